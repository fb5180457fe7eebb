// Stand-in for Firebase Auth's FirebaseAuth (phone sign-in only): accounts live in memory for the life of
// the process, one uid per phone number, made at its first sign-in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    /** phone number -> uid */
    private final Map<String, String> uids = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * The task is complete on return; Firebase's completes later, after a server check.
     */
    public synchronized Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String phone = PhoneAuthProvider.getInstance().verifiedNumber(credential);
        if (phone == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The SMS verification code is invalid."));
        }
        String uid = uids.get(phone);
        if (uid == null) {
            uid = PhoneAuthProvider.randomId(28);
            uids.put(phone, uid);
        }
        currentUser = new FirebaseUser(uid, phone);
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /**
     * Firebase removes the account, and a later sign-in with its number makes a new uid; here uids
     * keeps the entry and only the session ends.
     */
    synchronized Task<Void> delete(FirebaseUser user) {
        if (currentUser != null && currentUser.getUid().equals(user.getUid())) {
            currentUser = null;
        }
        return Tasks.forResult(null);
    }

    synchronized Task<Void> updatePhoneNumber(FirebaseUser user, PhoneAuthCredential credential) {
        if (currentUser == null || !currentUser.getUid().equals(user.getUid())) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("The user is not signed in."));
        }
        String phone = PhoneAuthProvider.getInstance().verifiedNumber(credential);
        if (phone == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The SMS verification code is invalid."));
        }
        String holder = uids.get(phone);
        if (holder != null && !holder.equals(user.getUid())) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("This phone number is already in use by another account."));
        }
        uids.remove(user.phoneNumber);
        uids.put(phone, user.getUid());
        user.phoneNumber = phone;
        currentUser.phoneNumber = phone;
        return Tasks.forResult(null);
    }
}
