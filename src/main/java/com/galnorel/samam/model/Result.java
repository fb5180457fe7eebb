package com.galnorel.samam.model;

/**
 * Reply of RetroInterface's login and device calls.
 */
public class Result {
}
