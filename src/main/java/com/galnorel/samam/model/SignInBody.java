package com.galnorel.samam.model;

/**
 * The sign-in identifier (preference SIGN): the user's full mobile number.
 */
public class SignInBody {

    private String mail_or_token;

    public void setMail_or_token(String mail_or_token) {
        this.mail_or_token = mail_or_token;
    }
}
