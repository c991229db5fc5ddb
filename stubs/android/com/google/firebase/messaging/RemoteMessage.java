// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging; its AAR and the
// Play services it drags in are not part of this build): a received message.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final byte[] rawData;

    public RemoteMessage(Map<String, String> data, byte[] rawData) {
        this.data = data != null ? data : Collections.<String, String>emptyMap();
        this.rawData = rawData;
    }

    public Map<String, String> getData() {
        return data;
    }

    public byte[] getRawData() {
        return rawData;
    }
}
