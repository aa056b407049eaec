// Stand-in for the OneSignal Android SDK 4.x class com.onesignal.OSNotificationOpenedResult (a tapped push).
package com.onesignal;

public class OSNotificationOpenedResult
{
    private final OSNotification notification;
    private final OSNotificationAction action;

    public OSNotificationOpenedResult(OSNotification notification, OSNotificationAction action)
    {
        this.notification = notification;
        this.action = action;
    }

    public OSNotification getNotification() { return notification; }

    public OSNotificationAction getAction() { return action; }
}
