// Stand-in for the OneSignal Android SDK 4.x class com.onesignal.OneSignal (push service).
// It registers with no server and delivers no push by itself, so every call is accepted and does nothing.
package com.onesignal;

import android.content.Context;

public class OneSignal
{
    public enum LOG_LEVEL { NONE, VERBOSE }

    public interface OSRemoteNotificationReceivedHandler
    {
        void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent);
    }

    public interface OSNotificationWillShowInForegroundHandler
    {
        void notificationWillShowInForeground(OSNotificationReceivedEvent notificationReceivedEvent);
    }

    public interface OSNotificationOpenedHandler
    {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    public static void setLogLevel(LOG_LEVEL logLevel, LOG_LEVEL visualLevel) { }

    public static void setLocationShared(boolean enable) { }

    public static void initWithContext(Context context) { }

    public static void setAppId(String appId) { }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) { }

    public static void setNotificationWillShowInForegroundHandler(OSNotificationWillShowInForegroundHandler handler) { }

    public static void setExternalUserId(String externalId) { }

    public static void removeExternalUserId() { }

    // No notification is ever posted by this stand-in, so there is nothing to clear.
    public static void clearOneSignalNotifications() { }
}
