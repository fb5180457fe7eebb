/*
 * Holds the string keys the app passes around, as public static final constants in one holder
 * class. In the code shown, KEY_DEVICE_ID and KEY_DEVICE_NAME carry a device's id and name in
 * intents into and out of DialogActivity. CHANGE_LANG and KEY_SWIPE_LEFT_ARROW name boolean flags
 * that the adapters read through Util.getPrefBoolean.
 */
package com.galnorel.samam;

public class Constants {

    /**
     * Names and values differ in places, for example KEY_POS is POSITION and KEY_MQTT is
     * MQTT_LOCAL, so any code matching a raw string has to use the value, not the constant's name.
     */
    public static final String KEY_USER = "USER";
    public static final String KEY_SIGN = "SIGN";
    public static final String KEY_SPLASH = "SPLASH";
    public static final String KEY_DEVICE = "DEVICE";
    public static final String KEY_CONNECT = "KEY_CONNECT";
    public static final String KEY_POS = "POSITION";
    public static final String KEY_LINK = "LINK";
    public static final String KEY_SENSORS = "SENSORS";
    public static final String KEY_ACTUATORS = "ACTUATORS";
    public static final String KEY_LOGS_PREF = "LOGS";
    public static final String KEY_MQTT = "MQTT_LOCAL";

    /**
     * These values are lower case except KEY_CHILD_LOGS_DB, which holds LOGS, the same value as
     * KEY_LOGS_PREF.
     */
    public static final String KEY_CHILD_SENSORS_DB = "sensors";
    public static final String KEY_CHILD_ACTUATORS_DB = "actuators";
    public static final String KEY_CHILD_DEVICES_DB = "devices";
    public static final String KEY_CHILD_LOGS_DB = "LOGS";
    public static final String KEY_CHILD_USER_DB = "user";
    public static final String KEY_USERS_DB = "USERS";

    public static final String KEY_DEVICES_ID_DB = "DEVICESID";
    public static final String KEY_FIELD_MOBILE_DB = "mobile";
    public static final String KEY_FIELD_NAME_DB = "name";
    public static final String KEY_FIELD_ID_DB = "id";
    public static final String KEY_FAQS_DB = "FAQS";
    public static final String KEY_FAQS_AR_DB = "FAQS_AR";
    public static final String KEY_WİFİ_SELECTED = "WİFİ_SELECTED";
    public static final String KEY_WİFİ_NAME = "WİFİ_NAME";
    public static final String KEY_WİFİ_PASS = "WİFİ_PASS";
    /**
     * Read as a boolean: when true, CityAdapter right-aligns its rows and ActuatorsArrayAdapter
     * uses its alternate set of state drawables.
     */
    public static final String CHANGE_LANG = "CHANGE_LANGUAGE";
    public static final String KEY_WRİTED = "WRİTED_ACT";
    public static final String KEY_WRİTED_SENSOR = "WRİTED_SENSOR";
    public static final String KEY_WİFİ_PASSSWORD = "KEY_WİFİ_PASSSWORD";
    public static final String KEY_DEVICES = "DEVICES";
    public static final String KEY_CREATE_SENSOR = "CREATE_SENSOR";
    public static final String KEY_CREATE_ACTUATOR = "CREATE_ACTUATOR";
    public static final String KEY_DEVICE_NAME = "DEVICE_NAME";
    public static final String KEY_DEVICE_ID = "DEVICE_ID";
    public static final String KEY_TEMP_SENSOR ="KEY_TEMP_SENSOR" ;
    public static final String KEY_TEMP_ACTUATOR = "KEY_TEMP_ACTUATOR";
    /**
     * Read once when an ActuatorsArrayAdapter is built; when true, each bound row hides its swipe
     * arrow.
     */
    public static final String KEY_SWIPE_LEFT_ARROW = "SWIPE_LEFT_ARROW";
    public static final String KEY_PROFILE = "PROFILE";
    public static final String KEY_FAQ = "FAQ";
    public static final String KEY_CC ="KEY_CC" ;
    public static final String KEY_MQTT_DB = "MQTT";
}
