/*
 * Holds one valve unit for lists and screens: its id and name, the last reported status, battery
 * and nrf id, and several codes and flags that other code sets through the setters. setValues
 * refreshes status, battery and nrf id from a comma-split MQTT message. Identity is the id alone,
 * so equals, hashCode and list lookups such as contains treat two objects with the same id as one
 * device, whatever their other fields.
 */
package com.galnorel.samam.model.devices;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A valve (SO) unit. closed: 0 closed, 1 open, 2 working, 3 disconnected. ssecode is the status
 * awaited after a command, 2 when none is awaited. Two actuators are equal when their ids are.
 */
public class Actuator implements Parcelable {

    private int id;
    private String name;
    private int closed;
    private int battery;
    private String nrfId;
    /**
     * Starts at 2, meaning nothing is awaited. Gson can use the public no-arg constructor, so JSON
     * without ssecode keeps 2.
     */
    private int ssecode = 2;
    private int soExpectedCode;
    private int timer;
    private boolean working;
    private boolean clicked;
    private boolean messageArrived;

    public Actuator() {
    }

    /**
     * An id-only instance is enough for equals-based lookups, as in MainActivity.newSensorId's
     * contains check.
     */
    public Actuator(int id) {
        this.id = id;
    }

    /**
     * Reads in exactly writeToParcel's order; the three booleans travel as bytes, where nonzero
     * means true.
     */
    protected Actuator(Parcel in) {
        id = in.readInt();
        name = in.readString();
        closed = in.readInt();
        battery = in.readInt();
        nrfId = in.readString();
        ssecode = in.readInt();
        soExpectedCode = in.readInt();
        timer = in.readInt();
        working = in.readByte() != 0;
        clicked = in.readByte() != 0;
        messageArrived = in.readByte() != 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getClosed() {
        return closed;
    }

    public void setClosed(int closed) {
        this.closed = closed;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public String getNrfId() {
        return nrfId;
    }

    public void setNrfId(String nrfId) {
        this.nrfId = nrfId;
    }

    public int getSsecode() {
        return ssecode;
    }

    public void setSsecode(int ssecode) {
        this.ssecode = ssecode;
    }

    public int getSoExpectedCode() {
        return soExpectedCode;
    }

    public void setSoExpectedCode(int soExpectedCode) {
        this.soExpectedCode = soExpectedCode;
    }

    public int getTimer() {
        return timer;
    }

    public void setTimer(int timer) {
        this.timer = timer;
    }

    public boolean isWorking() {
        return working;
    }

    public void setWorking(boolean working) {
        this.working = working;
    }

    public boolean isClicked() {
        return clicked;
    }

    public void setClicked(boolean clicked) {
        this.clicked = clicked;
    }

    public boolean isMessageArrived() {
        return messageArrived;
    }

    public void setMessageArrived(boolean messageArrived) {
        this.messageArrived = messageArrived;
    }

    /**
     * Takes status, battery and nrf id from the fields of an MQTT message
     * "device_type:A,device_id:ID,status:N,battery:N,nrf_id:X,tp:0" split at commas.
     */
    public void setValues(String[] values) {
        // Fields are read at fixed positions: index 2 status, 3 battery, 4 nrf id, each split at
        // ':' with the part after it used. For example "status:1" sets closed to 1, open. A short
        // array, a missing ':' or a non-number throws.
        closed = Integer.parseInt(values[2].split(":")[1].trim());
        battery = Integer.parseInt(values[3].split(":")[1].trim());
        nrfId = values[4].split(":")[1];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only id is compared, and instanceof lets a subclass instance with the same id count as
        // equal.
        return o instanceof Actuator && ((Actuator) o).id == id;
    }

    @Override
    public int hashCode() {
        // Using the id as hash keeps hashCode consistent with equals.
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the parcel constructor's read order field for field.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(closed);
        dest.writeInt(battery);
        dest.writeString(nrfId);
        dest.writeInt(ssecode);
        dest.writeInt(soExpectedCode);
        dest.writeInt(timer);
        dest.writeByte((byte) (working ? 1 : 0));
        dest.writeByte((byte) (clicked ? 1 : 0));
        dest.writeByte((byte) (messageArrived ? 1 : 0));
    }

    public static final Creator<Actuator> CREATOR = new Creator<Actuator>() {
        @Override
        public Actuator createFromParcel(Parcel in) {
            return new Actuator(in);
        }

        @Override
        public Actuator[] newArray(int size) {
            return new Actuator[size];
        }
    };
}
