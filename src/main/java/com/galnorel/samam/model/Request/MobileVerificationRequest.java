package com.galnorel.samam.model.Request;

/**
 * Body type kept by LoginActivity for mobile verification.
 */
public class MobileVerificationRequest {
}
