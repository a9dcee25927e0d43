// Stand-in for Firebase Remote Config's error type (remote config is not part of this build).
package com.google.firebase.remoteconfig;

/**
 * Extends Exception directly, while the real one extends FirebaseException and carries an error
 * code.
 */
public class FirebaseRemoteConfigException extends Exception {
    public FirebaseRemoteConfigException(String message) {
        super(message);
    }
}
