package com.galnorel.samam.model.Log;

/**
 * One alarm entry: time as "yyyy-MM-dd HH:mm:ss", type "A" for a valve, else a sensor.
 */
public class Log_ {

    private Integer id;
    private String action;
    private String time;
    private String type;

    public Integer getId() {
        return id;
    }

    public String getAction() {
        return action;
    }

    public String getTime() {
        return time;
    }

    public String getType() {
        return type;
    }
}
