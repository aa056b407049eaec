/*
 * Drives TelegramManager against the server from TestApp.server, posting to /telegram/send through
 * StandInClient as a user writing to the bot would. A device pairs only once a message whose text
 * is the key has reached the server. Pairing stores that message's chat id and username, and
 * setting the manager active sends a notice to that chat. Each test uses a unique key and a
 * nanoTime chat id, so messages from other tests do not match. The tearDown turns the manager off
 * and calls StandInClient.closeAll.
 */
package com.ixvimex.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvimex.StandInClient;
import com.ixvimex.TestApp;
import com.ixvimex.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Anchor notices by Telegram: pairing the device with the bot by a key, then notices to that chat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class TelegramTest {

    @After
    public void close() {
        TelegramManager.get().setIsActive(false);
        StandInClient.closeAll();
    }

    @Test
    public void aKeySentToTheBotPairsTheDeviceAndNoticesGoToThatChat() throws Exception {
        StandInClient.startMap();
        TelegramManager telegram = TelegramManager.get();
        StandInServer server = TestApp.server();
        String key = StandInClient.uniqueName("K");
        String chat = String.valueOf(System.nanoTime());

        // No message carries the key before the post, so pairing fails; the same call succeeds
        // once the post is in.
        assertFalse("no one has sent the key yet", telegram.pairDeviceWithKey(key));
        StandInClient.post("/telegram/send", "chat_id", chat, "username", "skipper_ann", "text", key);
        assertTrue(telegram.pairDeviceWithKey(key));
        assertEquals(chat, telegram.chatID());
        assertEquals("skipper_ann", telegram.username());
        assertTrue(telegram.isPaired());

        telegram.setIsActive(true);
        // waitFor polls until the server records a message to this chat.
        assertTrue(StandInClient.waitFor(() -> sentTo(server, chat) != null));
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // The expected text is built from the app's notifications and enabled strings,
        // lower-cased, so it holds in whatever locale the resources load.
        assertEquals("the whole text", "AnchorLink " + app.getString(com.ixvimex.R.string.notifications).toLowerCase() + " - "
                + app.getString(com.ixvimex.R.string.enabled).toLowerCase(), sentTo(server, chat).get("text"));
    }

    @Test
    public void anEditedMessageAheadOfTheKeyDoesNotStopThePairing() throws Exception {
        StandInClient.startMap();
        StandInServer server = TestApp.server();
        String key = StandInClient.uniqueName("K");
        String chat = String.valueOf(System.nanoTime());
        // Telegram reports an edit of an earlier message as an update with "edited_message", not "message".
        Map<String, Object> edit = new LinkedHashMap<>(), edited = new LinkedHashMap<>();
        edited.put("text", "fair winds");
        edit.put("update_id", System.nanoTime());
        edit.put("edited_message", edited);
        // The update list is locked on the server object, as sentTo also locks it, and the edit is
        // added before any posted message.
        synchronized (server) {
            ReflectionHelpers.<List<Map<String, Object>>>getField(server, "telegramUpdates").add(edit);
        }

        StandInClient.post("/telegram/send", "chat_id", chat, "username", "skipper_bob", "text", key);
        // The update that has only edited_message and no message must be passed over rather than
        // end the scan, or the key posted after it would not be found.
        assertTrue("the key sent after the edit pairs the device", TelegramManager.get().pairDeviceWithKey(key));
        assertEquals(chat, TelegramManager.get().chatID());
    }

    private static Map<String, Object> sentTo(StandInServer server, String chat) {
        synchronized (server) {
            // Compares the id inside each sent message's chat map, as a string, with the chat id;
            // the first match is returned, and null if there is none.
            for (Map<String, Object> m : server.telegramSent)
                if (chat.equals(String.valueOf(((Map<?, ?>) m.get("chat")).get("id"))))
                    return m;
        }
        return null;
    }
}
