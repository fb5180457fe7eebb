package com.galnorel.samam.model.Log;

/**
 * Reply of RetroInterface.getLog.
 */
public class Log {
}
