/*
 * Gson target holding one list; getCountries returns null if the key is missing.
 */
package com.galnorel.samam.model;

import java.util.List;

/**
 * The shape of res/raw/countries.json.
 */
public class Countries {

    private List<Country> countries;

    public List<Country> getCountries() {
        return countries;
    }
}
