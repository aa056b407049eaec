// Stand-in for the OneSignal Android SDK 4.x class com.onesignal.OSNotificationReceivedEvent.
package com.onesignal;

public class OSNotificationReceivedEvent
{
    private final OSNotification notification;

    public OSNotificationReceivedEvent(OSNotification notification) { this.notification = notification; }

    public OSNotification getNotification() { return notification; }
}
