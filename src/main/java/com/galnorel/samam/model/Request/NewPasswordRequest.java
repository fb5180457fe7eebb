package com.galnorel.samam.model.Request;

/**
 * Body type kept by LoginActivity for a new password.
 */
public class NewPasswordRequest {
}
