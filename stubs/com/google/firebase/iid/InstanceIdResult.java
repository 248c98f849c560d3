package com.google.firebase.iid;

/**
 * Stand-in for Firebase's InstanceIdResult: the install's notification token.
 */
public interface InstanceIdResult {
    /**
     * Firebase's version also has getId(); this one has only the token.
     */
    String getToken();
}
