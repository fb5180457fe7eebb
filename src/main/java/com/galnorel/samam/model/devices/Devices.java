/*
 * Holds a user's sensors and actuators and carries them between Android components as a Parcel.
 * The Parcel constructor reads the two typed lists in the same order that writeToParcel writes
 * them, sensors then actuators. Changing one order without the other swaps or corrupts the lists.
 */
package com.galnorel.samam.model.devices;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's sensors and actuators; both lists start empty.
 */
public class Devices implements Parcelable {

    private List<Sensor> sensors = new ArrayList<>();
    private List<Actuator> actuators = new ArrayList<>();

    public Devices() {
    }

    protected Devices(Parcel in) {
        sensors = in.createTypedArrayList(Sensor.CREATOR);
        actuators = in.createTypedArrayList(Actuator.CREATOR);
    }

    public List<Sensor> getSensors() {
        return sensors;
    }

    public void setSensors(List<Sensor> sensors) {
        this.sensors = sensors;
    }

    public List<Actuator> getActuators() {
        return actuators;
    }

    public void setActuators(List<Actuator> actuators) {
        this.actuators = actuators;
    }

    /**
     * This checks for null because the setters accept null, and a null list written to a parcel
     * comes back as null. It is true when either list holds at least one element.
     */
    public boolean hasSensorOrActuator() {
        return (sensors != null && !sensors.isEmpty()) || (actuators != null && !actuators.isEmpty());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(sensors);
        dest.writeTypedList(actuators);
    }

    public static final Creator<Devices> CREATOR = new Creator<Devices>() {
        @Override
        public Devices createFromParcel(Parcel in) {
            return new Devices(in);
        }

        @Override
        public Devices[] newArray(int size) {
            return new Devices[size];
        }
    };
}
