/*
 * FriendMessage turns JSON chat messages between the local user and one other user into objects
 * and back, and sets up OneSignal push notification handling. createFriendMessage works out the
 * message direction by comparing the "from" and "to" names with Friend.mySelf's user name, and
 * toJSONObject writes that direction back out. fromJSONString wraps createFriendMessage for raw
 * strings. pushNotificationInitialization configures OneSignal and registers the opened and
 * foreground handlers. Those handlers look up or add the sender in FriendsManager, then either ask
 * it to fetch new messages or broadcast a local event when the sender is the local user. The
 * opened handler also brings MainActivity forward.
 */
package com.ixvimex.livesharing;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.MainActivity;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.GECServer;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendMessage {

    /**
     * toJSONObject stores a status as its ordinal and createFriendMessage reads it back by index,
     * so reordering or inserting constants changes the meaning of stored values.
     */
    public enum FriendMessageStatus
    {
        FriendsMessageNotRead,
        FriendsMessageRead,
        FriendsMessageDeleted
    };

    /**
     * These field names are shared by parsing and serializing, so a change here affects both
     * directions and any JSON already stored.
     */
    public static String FRIENDS_MESSAGE_ID_KEY = "messageid";
    public static String FRIENDS_MESSAGE_FROM_KEY = "from";
    public static String FRIENDS_MESSAGE_TO_KEY = "to";
    public static String FRIENDS_MESSAGE_ACTIONS_KEY = "actions";

    public static String FRIENDS_MESSAGE_ACTION_KEY = "action";
    public static String FRIENDS_MESSAGE_MESSAGE_KEY = "message";
    public static String FRIENDS_MESSAGE_LINK_KEY = "link";
    public static String FRIENDS_MESSAGE_FILENAME_KEY = "filename";
    public static String FRIENDS_MESSAGE_DATE_KEY = "date";
    public static String FRIENDS_MESSAGE_STATUS_KEY = "status";


    /**
     * These defaults are what a FriendMessage built from a null JSON object keeps, with ID -1 and
     * date 0.
     */
    private Integer mMessageID = -1;
    private String mText = "";
    private String mLinkedFile = "";
    private String mLinkedFileName = "";
    private Long mDate = Long.valueOf(0);
    /**
     * True only when the sender is someone other than the local user; mFriendUserName always holds
     * the other party, whichever direction the message went.
     */
    private Boolean mIsReceived = false;
    private String mFriendUserName = null;
    /**
     * Stays null unless the JSON carries a status key.
     */
    private FriendMessageStatus mStatus;


    /**
     * Returns null when the ID is missing, when no other party can be found, when both text and
     * file name are empty, or on a JSONException. A null jobj instead yields a default message.
     */
    public static FriendMessage createFriendMessage(Context context, JSONObject jobj)
    {
        FriendMessage result = new FriendMessage();
        if (jobj != null)
        {
            try {
                if (jobj.has(FRIENDS_MESSAGE_ID_KEY))
                {
                    result.mMessageID = jobj.getInt(FRIENDS_MESSAGE_ID_KEY);
                } else
                {
                    return null;
                }

                // Direction and partner are reset so that the from/to checks below alone decide
                // them.
                result.mIsReceived = false;
                result.mFriendUserName = null;

                // a sender other than myself marks the message as received
                if (jobj.has(FRIENDS_MESSAGE_FROM_KEY))
                {
                    String fromUserName = jobj.getString(FRIENDS_MESSAGE_FROM_KEY);
                    if (fromUserName != null && fromUserName.length() > 0 && !fromUserName.equals(Friend.mySelf(context).getUserName()))
                    {
                        result.mIsReceived = true;
                        result.mFriendUserName = fromUserName;
                    }
                }

                // "to" is read only for messages the local user sent. Example: from=me, to=alice
                // gives partner alice with mIsReceived false, while from=bob makes "to"
                // irrelevant.
                if (result.mIsReceived == false && jobj.has(FRIENDS_MESSAGE_TO_KEY))
                {
                    String toUserName = jobj.getString(FRIENDS_MESSAGE_TO_KEY);
                    if (toUserName != null && toUserName.length() > 0 && !toUserName.equals(Friend.mySelf(context).getUserName()))
                    {
                        result.mFriendUserName = toUserName;
                    }
                }

                // Null is returned when from and to are missing, empty or equal to the local user
                // name, as in a message to oneself.
                if (result.mFriendUserName == null)
                {
                    return null;
                }

                if (jobj.has(FRIENDS_MESSAGE_MESSAGE_KEY))
                {
                    result.mText = jobj.optString(FRIENDS_MESSAGE_MESSAGE_KEY, "");
                } else
                {
                    result.mText = "";
                }
                if (jobj.has(FRIENDS_MESSAGE_LINK_KEY))
                {
                    result.mLinkedFile = jobj.optString(FRIENDS_MESSAGE_LINK_KEY, "");
                    // A link whose text is "null" is treated as absent.
                    if (result.mLinkedFile.equals("null"))
                    {
                        result.mLinkedFile = "";
                    }
                } else
                {
                    result.mLinkedFile = "";
                }
                if (jobj.has(FRIENDS_MESSAGE_FILENAME_KEY))
                {
                    result.mLinkedFileName = jobj.optString(FRIENDS_MESSAGE_FILENAME_KEY, "");
                    if (result.mLinkedFileName.equals("null"))
                    {
                        result.mLinkedFileName = "";
                    }
                } else
                {
                    result.mLinkedFileName = "";
                }
                // A message needs text or a file name; a link without a file name alone is
                // rejected.
                if (result.mLinkedFileName.length() <= 0 && result.mText.length() <= 0)
                {
                    return null;
                }

                // Without a date key, mDate keeps its default of 0.
                if (jobj.has(FRIENDS_MESSAGE_DATE_KEY))
                {
                    result.mDate = jobj.optLong(FRIENDS_MESSAGE_DATE_KEY, 0);
                }

                if (jobj.has(FRIENDS_MESSAGE_STATUS_KEY))
                {
                   int intValue = jobj.optInt(FRIENDS_MESSAGE_STATUS_KEY,0);
                   FriendMessageStatus[] statusValues = FriendMessageStatus.values();
                   // An out-of-range ordinal falls back to the first constant. Example: status 5
                   // or -1 becomes FriendsMessageNotRead.
                   if (intValue < 0 || intValue >= statusValues.length)
                   {
                       intValue = 0;
                   }
                   result.mStatus = statusValues[intValue];
                }
                return result;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else
        {
            return result;
        }
        // Reached only after a JSONException has been caught.
        return null;
    }

    public FriendMessageStatus getStatus()
    {
        return mStatus;
    }

    public void setStatus( FriendMessageStatus value)
    {
        mStatus = value;
    }

    public Integer getMessageID()
    {
        return mMessageID;
    }

    public String getText()
    {
        return mText;
    }

    /**
     * Prefers the text, falls back to the linked file name, and gives "" when both are empty.
     */
    public String getDescription()
    {
        if (mText != null && mText.length() > 0)
        {
            return mText;
        } else if (mLinkedFileName != null && mLinkedFileName.length() >0)
        {
            return mLinkedFileName;
        }
        return "";
    }

    public String getLinkedFile()
    {
        return  mLinkedFile;
    }

    public String getLinkedFileName()
    {
        return  mLinkedFileName;
    }

    public String getFriendUserName()
    {
        return mFriendUserName;
    }

    public Long getDate()
    {
        return mDate;
    }

    public Boolean isReceived()
    {
        return  mIsReceived;
    }

    /**
     * An empty object is returned for messages lacking a partner, a date or any content, which are
     * the same cases createFriendMessage rejects.
     */
    public JSONObject toJSONObject() {
        JSONObject jobj = new JSONObject();
        if (mFriendUserName == null || mDate == null || (mLinkedFileName.length() <= 0 && mText.length() <= 0)) {
            return jobj;
        }
        try {
            jobj.put(FRIENDS_MESSAGE_ID_KEY, mMessageID);
            // Only the other party is written, as "from" for received and "to" for sent messages.
            // Parsing the result again on the same account therefore restores the same direction.
            if (mIsReceived && mFriendUserName != null && mFriendUserName.length() > 0) {
                jobj.put(FRIENDS_MESSAGE_FROM_KEY, mFriendUserName);
            } else if (!mIsReceived && mFriendUserName != null && mFriendUserName.length() > 0) {
                jobj.put(FRIENDS_MESSAGE_TO_KEY, mFriendUserName);
            }
            if (mText != null && mText.length() > 0)
            {
                jobj.put(FRIENDS_MESSAGE_MESSAGE_KEY, mText);
            }
            if  (mLinkedFile != null && mLinkedFile.length() > 0) {

                jobj.put(FRIENDS_MESSAGE_LINK_KEY, mLinkedFile);
            }
            if  (mLinkedFileName != null && mLinkedFileName.length() > 0) {

                jobj.put(FRIENDS_MESSAGE_FILENAME_KEY, mLinkedFileName);
            }
            // The date is always written, while the status is written only when set, as its
            // ordinal.
            jobj.put(FRIENDS_MESSAGE_DATE_KEY, mDate);
            if (mStatus != null)
            {
                jobj.put(FRIENDS_MESSAGE_STATUS_KEY, mStatus.ordinal());
            }
            return jobj;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj;
    }

    /**
     * Returns null for malformed JSON, for a missing ID, or whenever createFriendMessage itself
     * rejects the object.
     */
    public static FriendMessage fromJSONString(Context context, String jsonMessageString)
    {
        JSONObject jobj = null;
        try {
            jobj = new JSONObject(jsonMessageString);
            if (jobj.has(FRIENDS_MESSAGE_ID_KEY)) {
                return createFriendMessage(context, jobj);
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Equality uses only the message ID, so two instances with the same ID but different text or
     * status count as equal.
     */
    @Override
    public boolean equals(Object otherObj)
    {
        if (otherObj == null) {
            return false;
        }
        if (otherObj == this ) {
            return true;
        }
        if (!(otherObj instanceof FriendMessage)) {
            return false;
        }
        FriendMessage s = (FriendMessage) otherObj;
        return mMessageID.intValue() == s.mMessageID.intValue();
    }

    /**
     * The Integer ID is unboxed as the hash, which keeps this consistent with equals.
     */
    @Override
    public int hashCode() {
        return mMessageID;
    }

    /**
     * Verbose logging is enabled only in debug builds, and location sharing is turned off before
     * initWithContext. After the app ID and handlers are set, the external user ID is synced and
     * any shown notifications are cleared.
     */
    public static void pushNotificationInitialization(Context context)
    {
        if (MobileAppConstants.DEBUG)
        {
            OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
        }
        OneSignal.setLocationShared(false);
        OneSignal.initWithContext(context);
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
        {
            // The OneSignal app ID is chosen from APPTYPE, compared without regard to case.
            OneSignal.setAppId("ONESIGNAL_APP_ID_TERRAMAP");
        }
        else
        {
            OneSignal.setAppId("ONESIGNAL_APP_ID_DEFAULT");
        }
        OneSignal.setNotificationOpenedHandler(new MyNotificationOpenedHandler());

        OneSignal.setNotificationWillShowInForegroundHandler(new MyNotificationReceivedForgroundHandler());

        resetOurPushID();
        OneSignal.clearOneSignalNotifications();
    }


    /**
     * Links the OneSignal device to the logged-in account ID, or removes the link when nobody is
     * logged in. It reads the login state only at call time.
     */
    public static void resetOurPushID()
    {
        if (GECServer.get().isUserLoggedIn())
        {
            OneSignal.setExternalUserId(GECServer.get().userGECAccountID());
        } else
        {
            OneSignal.removeExternalUserId();
        }
    }

    public static void pushNotificationReset()
    {
        OneSignal.clearOneSignalNotifications();
    }


    /**
     * Being a non-static inner class, an instance needs an enclosing FriendMessage. When
     * FriendsManager is active, it registers an unknown sender and forces a message fetch.
     */
    public class MyNotificationReceivedHandler
            implements OneSignal.OSRemoteNotificationReceivedHandler
    {

        public MyNotificationReceivedHandler()
        {
            super();
        }

        @Override
        public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent osNotificationReceivedEvent) {
            JSONObject jFriendsLinkedInformation = osNotificationReceivedEvent.getNotification().getAdditionalData();
            String fromUserName;
            Log.d("PushNotification", "remotenotificationReceived");

            FriendsManager friendsManager = FriendsManager.get();
            // FriendsManager.get() can return null, and the same log line covers both a null
            // manager and a notification without additional data.
            if (jFriendsLinkedInformation != null && friendsManager != null)
            {
                fromUserName = jFriendsLinkedInformation.optString("from");
                if (fromUserName != null && fromUserName.length() > 0)
                {
                    if (friendsManager.getIsActive())
                    {
                        Friend friend = friendsManager.getFriend(fromUserName);
                        if (friend == null)
                        {
                            friend = new Friend(fromUserName, ApplicationContextProvider.getContext());
                            friendsManager.addFriend(friend);
                            // A newly seen sender is first added and then updated before messages
                            // are fetched.
                            friendsManager.updateFriend(friend);
                        }
                        friendsManager.forceGetNewFriendsMessages();
                    }
                }
            } else
            {
                Log.d("PushNotification", "FriendsManager is NULL");

            }
        }
    };

    /**
     * The intent is sent through LocalBroadcastManager, so only receivers registered in this app
     * process get it.
     */
    private static void sendNotificationAnchorRemoteShouldStart()
    {
        Intent intent = new Intent("Gec_Event_AARemoteShouldStart");
        //send the broadcast
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    /**
     * Unlike the remote handler, it checks whether the sender is the local user and broadcasts the
     * start event instead of fetching messages.
     */
    public static class MyNotificationReceivedForgroundHandler
            implements OneSignal.OSNotificationWillShowInForegroundHandler
    {

        public MyNotificationReceivedForgroundHandler()
        {
            super();
        }

        @Override
        public void notificationWillShowInForeground(OSNotificationReceivedEvent osNotificationReceivedEvent) {
            JSONObject jFriendsLinkedInformation = osNotificationReceivedEvent.getNotification().getAdditionalData();
            String fromUserName;
            Log.d("PushNotification", "notificationwillshowinforeground");

            FriendsManager friendsManager = FriendsManager.get();
            if (jFriendsLinkedInformation != null && friendsManager != null)
            {
                fromUserName = jFriendsLinkedInformation.optString("from");
                if (fromUserName != null && fromUserName.length() > 0)
                {
                    Friend friend = null;
                    friend = friendsManager.getFriend(fromUserName);

                    // An unknown sender gives a null friend, so only a sender already known to
                    // FriendsManager can be recognised as the local user.
                    if (friend != null && friend.isMySelf())
                    {
                        sendNotificationAnchorRemoteShouldStart();
                    }  else {
                        if (friendsManager.getIsActive())
                        {
                            if (friend == null) {
                                friend = new Friend(fromUserName, ApplicationContextProvider.getContext());
                                friendsManager.addFriend(friend);
                                friendsManager.updateFriend(friend);
                            }
                            friendsManager.forceGetNewFriendsMessages();
                        }

                    }
                }
            } else
            {
                Log.d("PushNotification", "FriendsManager is NULL");

            }
        }
    }

    /**
     * Handles a tapped notification by resolving the sender, then always starts MainActivity,
     * adding the chat partner when one was resolved.
     */
    private static class MyNotificationOpenedHandler
            implements OneSignal.OSNotificationOpenedHandler {
        public MyNotificationOpenedHandler()
        {
                super();
        }

        @Override
        public void notificationOpened(OSNotificationOpenedResult osNotificationOpenedResult) {
            JSONObject jFriendsLinkedInformation = osNotificationOpenedResult.getNotification().getAdditionalData();
            String fromUserName;
            Log.d("PushNotification", "notificationOpened");

            // This handler uses the two-argument FriendsManager.get with the application context,
            // whereas the other handlers use the no-argument form.
            FriendsManager friendsManager = FriendsManager.get(ApplicationContextProvider.getContext(), null);
            Friend friend = null;
            if (jFriendsLinkedInformation != null && friendsManager != null)
            {
                fromUserName = jFriendsLinkedInformation.optString("from");
                if (fromUserName != null && fromUserName.length() > 0)
                {
                    friend = friendsManager.getFriend(fromUserName);
                    if (friend != null && friend.isMySelf())
                    {
                        sendNotificationAnchorRemoteShouldStart();
                    } else {
                        if (friendsManager.getIsActive())
                        {
                            // A new sender is added here without the updateFriend call the other
                            // handlers make.
                            if (friend == null) {
                                friend = new Friend(fromUserName, ApplicationContextProvider.getContext());
                                friendsManager.addFriend(friend);
                            }
                        }
                    }
                }
            } else
            {
                Log.d("PushNotification", "FriendsManager is NULL");

            }

            // MainActivity is started even when the data or manager is missing. NEW_TASK is
            // required when starting from an application context, and REORDER_TO_FRONT brings an
            // existing instance forward.
            Intent intent = new Intent(ApplicationContextProvider.getContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // openChat is set only for a resolved friend and for a plain open or the "chat" or
            // "app" buttons. A self-sent notification therefore both broadcasts and opens a chat
            // with the local user's own name, while an unknown sender with an inactive manager
            // gets no extra.
            if (friend != null && (osNotificationOpenedResult.getAction().getType() == OSNotificationAction.ActionType.Opened ||
                    "chat".equalsIgnoreCase(osNotificationOpenedResult.getAction().getActionId()) ||
                    "app".equalsIgnoreCase(osNotificationOpenedResult.getAction().getActionId()))) {
                intent.putExtra("openChat", friend.getUserName());
                Log.d("PushNotification", "openChat = " + friend.getUserName());
            }
            ApplicationContextProvider.getContext().startActivity(intent);
            Log.d("PushNotification", "startActivity");
        }
    }
}
