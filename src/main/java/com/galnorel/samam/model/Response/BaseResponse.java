package com.galnorel.samam.model.Response;

/**
 * Reply of RetroInterface's SMS and password calls.
 */
public class BaseResponse {
}
