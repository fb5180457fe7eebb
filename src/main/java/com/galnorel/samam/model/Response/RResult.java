package com.galnorel.samam.model.Response;

/**
 * Reply of RetroInterface.register.
 */
public class RResult {
}
