package com.galnorel.samam.model.devices;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnorel.samam.R;

/**
 * A gas and temperature sensor. Two sensors are equal when their ids are.
 */
public class Sensor implements Parcelable {

    private static final String SAFE = "Safe , No Leak";
    private static final String DANGER = "Danger , Leaking";
    private static final String ALERT = "alert";

    private Integer id;
    private String name;
    private int temp;
    private String gas;

    public Sensor() {
    }

    public Sensor(int id) {
        this.id = id;
    }

    protected Sensor(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        temp = in.readInt();
        gas = in.readString();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }

    public void setGas(String gas) {
        this.gas = gas;
    }

    public String getTempStr() {
        return temp + " °C";
    }

    /**
     * The gas status as one of the three known texts ("Safe , No Leak", "Danger , Leaking",
     * "alert"); the message may carry just its first word, since its fields are split at commas.
     * Any other value is returned as it is.
     */
    public String getGasStr() {
        if (gas == null)
            return "";
        String g = gas.trim().toLowerCase();
        if (g.startsWith("safe"))
            return SAFE;
        if (g.startsWith("danger"))
            return DANGER;
        if (g.startsWith(ALERT))
            return ALERT;
        return gas;
    }

    /**
     * Animation-list drawable of the temperature.
     */
    public int getTempRes() {
        return R.drawable.sensor_temp_anim;
    }

    /**
     * Animation-list drawable of the gas status: danger, alert, else safe.
     */
    public int getGasRes() {
        switch (getGasStr()) {
            case DANGER:
                return R.drawable.gas_danger_anim;
            case ALERT:
                return R.drawable.gas_alert_anim;
            default:
                return R.drawable.gas_safe_anim;
        }
    }

    /**
     * Takes gas and temperature from the fields of an MQTT message
     * "device_type:S,device_id:ID,gas:TEXT,temp:N,tp:0" split at commas.
     */
    public void setValues(String[] values) {
        gas = values[2].split(":")[1];
        temp = Integer.parseInt(values[3].split(":")[1].trim());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Sensor)) return false;
        Integer other = ((Sensor) o).id;
        return id == null ? other == null : id.equals(other);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(name);
        dest.writeInt(temp);
        dest.writeString(gas);
    }

    public static final Creator<Sensor> CREATOR = new Creator<Sensor>() {
        @Override
        public Sensor createFromParcel(Parcel in) {
            return new Sensor(in);
        }

        @Override
        public Sensor[] newArray(int size) {
            return new Sensor[size];
        }
    };
}
