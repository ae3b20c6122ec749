/*
 * Tests StaticConnection on its own thread against the local chat server: login retries,
 * receiving, sending and storing messages, recovery after a dropped stream, and the handling of
 * friend requests, presence and roster removals. Each test drives the static state directly and
 * checks it through the static maps, through the SQLite tables via TestApp.count, and through a
 * second client's view. TestApp.stop runs after each test, ends the loop and clears that state.
 */
package talririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static talririx.TestApp.account;
import static talririx.TestApp.await;
import static talririx.TestApp.client;
import static talririx.TestApp.count;

import android.os.AsyncTask;

import java.lang.reflect.Field;
import java.net.Socket;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import talririx.connection.StaticConnection;
import talririx.talririx.R;

@RunWith(RobolectricTestRunner.class)
public class StaticConnectionTest {

    @After
    public void stop() {
        TestApp.stop();
    }

    @Test
    public void loginRetriesUntilThePasswordIsRight() throws Exception {
        StaticConnection.username = account();
        StaticConnection.password = "wrong";
        // This is the same launch SignUp uses, on the thread pool, so the long-running loop does
        // not hold up other AsyncTasks.
        new StaticConnection().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Thread.sleep(3000);
        // After three seconds of failed attempts, the connection object exists but is not
        // authenticated.
        assertFalse(StaticConnection.connection.isAuthenticated());

        // The loop reads the static password again on its next attempt, so changing the value is
        // enough for it to log in.
        StaticConnection.password = "pw";
        await("logged in", () -> StaticConnection.connection.isAuthenticated());
    }

    @Test
    public void chatsAreReceivedSentAndStored() throws Exception {
        String me = account(), friend = account();
        XMPPConnection friendClient = client(friend, "phone");
        TestApp.start(me, "+91", new String[] { "Asha", friend });
        // Collects only the chat-type messages that reach the friend.
        PacketCollector received = friendClient.createPacketCollector(new MessageTypeFilter(Message.Type.chat));

        Chat chat = friendClient.getChatManager().createChat(me + "@talririx", null);
        chat.sendMessage("hel@incomplete");
        // The preview is kept under the bare number, with its '@incomplete' suffix.
        await("the typing preview", () -> "hel@incomplete".equals(StaticConnection.typeMessages.get(friend)));
        chat.sendMessage("hello@completeMessage");
        // The complete body is stored without its suffix and with sent 'false'; the friend's
        // preview is then removed.
        await("the message stored", () -> count("select * from all_messages where user = ? and message = 'hello' and sent = 'false'", friend) == 1);
        assertNull(StaticConnection.typeMessages.get(friend));

        StaticConnection.sendMessage(friend, "hi@completeMessage");
        assertEquals("hi@completeMessage", ((Message) received.nextResult(10000)).getBody());
        assertEquals(1, count("select * from all_messages where user = ? and message = 'hi' and sent = 'true'", friend));
        // Received and sent messages share one chatlist_sequence row for the friend.
        assertEquals(1, count("select * from chatlist_sequence where user = ?", friend));

        // the stream drops; the loop logs in again and each message is still stored once
        Field socket = XMPPConnection.class.getDeclaredField("socket");
        // The socket field of XMPPConnection is private; closing it drops the stream under the
        // library without a normal disconnect.
        socket.setAccessible(true);
        ((Socket) socket.get(StaticConnection.connection)).close();
        await("the stream dropped", () -> !StaticConnection.connection.isAuthenticated());
        await("logged in again", () -> StaticConnection.connection.isAuthenticated());
        chat.sendMessage("again@completeMessage");
        chat.sendMessage("next@incomplete");
        await("both handled", () -> "next@incomplete".equals(StaticConnection.typeMessages.get(friend)));
        // Exactly one row shows that, after logging in again, the message was handled once.
        assertEquals(1, count("select * from all_messages where message = 'again'"));
        assertTrue("the connection loop runs on", TestApp.loopRuns());

        StaticConnection.connection.disconnect();
        // After a plain disconnect, this message is not stored.
        StaticConnection.sendMessage(friend, "late@completeMessage");
        assertEquals(0, count("select * from all_messages where message = 'late'"));
        friendClient.disconnect();
    }

    @Test
    public void friendsAreAcceptedBackAndFollowed() throws Exception {
        String me = account(), friend = account(), stranger = account();
        TestApp.start(me, "+91", new String[] { "Asha", friend });
        await("the phone-book friend named", () -> "Asha".equals(StaticConnection.idNames.get(friend)));

        XMPPConnection strangerClient = client(stranger, "phone");
        // The stranger, who is not in the phone book, asks to be a friend.
        strangerClient.getRoster().createEntry(me + "@talririx", me, null);
        // The request is accepted back and stored under the name 'Unknown'; idNames then maps the
        // stranger to its own number.
        await("the request accepted back", () -> count("select * from TALRIRIX_FRIENDS where user = ? and name = 'Unknown'", stranger) > 0);
        assertEquals(stranger, StaticConnection.idNames.get(stranger));
        await("the stranger online", () -> Integer.valueOf(R.drawable.online).equals(StaticConnection.allUsers.get(stranger)));

        // The status 'busy', with mode dnd and priority 0, must reach the stranger's roster view.
        StaticConnection.sendPres(new Presence(Presence.Type.available, "busy", 0, Presence.Mode.dnd));
        await("the presence sent", () -> "busy".equals(strangerClient.getRoster().getPresence(me + "@talririx").getStatus()));

        strangerClient.disconnect();
        await("the stranger offline", () -> Integer.valueOf(R.drawable.offline).equals(StaticConnection.allUsers.get(stranger)));

        // Logs in as the same user from a second resource; removing the entry there must reach the
        // app's session and delete the friend row.
        XMPPConnection myPhone = client(me, "other");
        myPhone.getRoster().removeEntry(myPhone.getRoster().getEntry(stranger + "@talririx"));
        await("the deleted friend removed", () -> count("select * from TALRIRIX_FRIENDS where user = ?", stranger) == 0);
        myPhone.disconnect();
    }
}
