// Stand-in for Firebase's too-many-requests exception (the stand-in never throws it).
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
