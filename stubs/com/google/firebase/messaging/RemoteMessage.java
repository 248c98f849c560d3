/*
 * Builds the message from push extras: "from" becomes the sender, and the other string-valued
 * extras become the data map.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's RemoteMessage: the sender and the data payload of a push message.
 */
public class RemoteMessage {
    private final String msFrom;
    private final Map<String, String> moData = new HashMap<String, String>();

    public RemoteMessage(Bundle extras) {
        msFrom = extras.getString("from");
        for (String lsKey : extras.keySet()) {
            if (!"from".equals(lsKey) && extras.get(lsKey) instanceof String) {
                moData.put(lsKey, extras.getString(lsKey));
            }
        }
    }

    public String getFrom() {
        return msFrom;
    }

    public Map<String, String> getData() {
        return moData;
    }
}
