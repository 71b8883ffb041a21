// Stand-in for Firebase Auth: signs in with a phone credential whose code matched the one sent.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        if (credential.phoneNumber == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("Invalid verification code"));
        }
        currentUser = new FirebaseUser(credential.phoneNumber);
        return Tasks.forResult(new AuthResult());
    }
}
