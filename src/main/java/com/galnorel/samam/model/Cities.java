/*
 * Gson target; getStates returns null when the key is absent.
 */
package com.galnorel.samam.model;

import java.util.List;

/**
 * The shape of res/raw/cities.json.
 */
public class Cities {

    private List<State> states;

    public List<State> getStates() {
        return states;
    }
}
