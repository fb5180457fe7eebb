// Stand-in for Firebase Auth's FirebaseAuthUserCollisionException: the phone number belongs to another user.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthUserCollisionException extends FirebaseException {

    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
