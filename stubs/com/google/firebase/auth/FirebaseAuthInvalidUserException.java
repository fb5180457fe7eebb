// Stand-in for Firebase Auth's FirebaseAuthInvalidUserException: the user is no longer signed in (deleted or signed out).
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidUserException extends FirebaseException {

    public FirebaseAuthInvalidUserException(String message) {
        super(message);
    }
}
