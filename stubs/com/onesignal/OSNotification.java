// Stand-in for the OneSignal Android SDK 4.x class com.onesignal.OSNotification (a received push).
package com.onesignal;

import org.json.JSONObject;

public class OSNotification
{
    private final JSONObject additionalData;

    public OSNotification(JSONObject additionalData) { this.additionalData = additionalData; }

    public JSONObject getAdditionalData() { return additionalData; }
}
