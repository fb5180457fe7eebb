/*
 * Plain data record of one user, with no logic beyond getters and setters. Gson maps it to and
 * from its keys by field name, except logs, which the annotation maps to LOGS. It nests the
 * Devices holder for the user's sensors and actuators and the list of log entries, so one read or
 * write of a User carries both.
 */
package com.galnorel.samam.model.profile;

import com.galnorel.samam.model.Log.Log_;
import com.galnorel.samam.model.devices.Devices;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The record USERS/&lt;uid&gt;. Field names are its keys; the log list is kept under "LOGS".
 */
public class User {

    private String name;
    private String mobile;
    private String city;
    private String country;
    private String ccode;
    /**
     * joinDate has a setter but no getter, so code here can only write it. Gson reads fields
     * directly, so the value is still serialized.
     */
    private String joinDate;
    private String bleCode;
    private Devices devices;
    private String subscribeTopic;
    private String publishTopic;
    /**
     * Renaming this field is harmless while the annotation stays. Renaming any other field changes
     * the key it is read from and written to, so stored records would no longer fill it.
     */
    @SerializedName("LOGS")
    private List<Log_> logs;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCcode() {
        return ccode;
    }

    public void setCcode(String ccode) {
        this.ccode = ccode;
    }

    public void setJoinDate(String joinDate) {
        this.joinDate = joinDate;
    }

    public String getBleCode() {
        return bleCode;
    }

    public void setBleCode(String bleCode) {
        this.bleCode = bleCode;
    }

    public Devices getDevices() {
        return devices;
    }

    public void setDevices(Devices devices) {
        this.devices = devices;
    }

    public String getSubscribeTopic() {
        return subscribeTopic;
    }

    public void setSubscribeTopic(String subscribeTopic) {
        this.subscribeTopic = subscribeTopic;
    }

    public String getPublishTopic() {
        return publishTopic;
    }

    public void setPublishTopic(String publishTopic) {
        this.publishTopic = publishTopic;
    }

    public List<Log_> getLogs() {
        return logs;
    }

    public void setLogs(List<Log_> logs) {
        this.logs = logs;
    }
}
