// Stand-in for Firebase Auth's FirebaseUser: a phone-number account of the in-memory FirebaseAuth.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final String uid;
    String phoneNumber;

    FirebaseUser(String uid, String phoneNumber) {
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    public String getUid() {
        return uid;
    }

    /** Ends the session of this user (its number keeps its uid). */
    public Task<Void> delete() {
        return FirebaseAuth.getInstance().delete(this);
    }

    /** Moves this user to the number the credential proves. */
    public Task<Void> updatePhoneNumber(PhoneAuthCredential credential) {
        return FirebaseAuth.getInstance().updatePhoneNumber(this, credential);
    }
}
