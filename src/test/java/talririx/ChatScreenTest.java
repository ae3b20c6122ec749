/*
 * Runs one conversation end to end. The friend's message creates a chat row in AllChats, and
 * clicking it opens HelloBubblesActivity with the stored history. Previews and messages then pass
 * both ways, and the subtitle follows the friend's presence. A PacketCollector on the friend's
 * client captures, in order, what the app sends.
 */
package talririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talririx.TestApp.account;
import static talririx.TestApp.await;
import static talririx.TestApp.count;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import talririx.allcurrentchats.AllChats;
import talririx.connection.StaticConnection;
import talririx.talririx.R;
import talririx.userchatscreen.HelloBubblesActivity;

@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    @After
    public void stop() {
        TestApp.stop();
    }

    @Test
    public void twoFriendsChat() throws Exception {
        String me = account(), friend = account();
        XMPPConnection friendClient = TestApp.client(friend, "phone");
        // Created before the app starts, so no chat message the app sends is missed.
        PacketCollector received = friendClient.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        AllChats chats = TestApp.open(AllChats.class, TestApp.start(me, "+91", new String[] { "Asha", friend }));
        ListView rows = (ListView) chats.findViewById(R.id.list);
        Chat chat = friendClient.getChatManager().createChat(me + "@talririx", null);
        chat.sendMessage("hello@completeMessage");
        await("the chat listed", () -> rows.getAdapter().getCount() == 1);

        rows.performItemClick(null, 0, 0);
        // AllChats finishes itself once a chat is opened.
        assertTrue(chats.isFinishing());
        HelloBubblesActivity screen = TestApp.open(HelloBubblesActivity.class, chats);
        ListView conversation = (ListView) screen.findViewById(R.id.listView1);
        assertEquals("Asha", screen.getTitle());
        assertEquals("Online", screen.getActionBar().getSubtitle());
        // The message received before the screen opened is loaded from all_messages.
        assertEquals("Asha: hello", conversation.getAdapter().getItem(0));

        chat.sendMessage("th@incomplete");
        await("the friend's typing shown", () -> "Asha: th".equals(((TextView) screen.findViewById(R.id.typing)).getText().toString()));
        chat.sendMessage("there@completeMessage");
        await("the friend's message shown", () -> conversation.getAdapter().getCount() == 2);
        assertEquals("Asha: there", conversation.getAdapter().getItem(1));

        ((EditText) screen.findViewById(R.id.text)).setText("yo");
        // Setting the text fires the watcher, which sends the preview at once.
        assertEquals("yo@incomplete", ((Message) received.nextResult(10000)).getBody());
        screen.findViewById(R.id.send).performClick();
        // Clearing the field on send fires the watcher again with empty text, so this empty
        // preview arrives before the message itself.
        assertEquals("@incomplete", ((Message) received.nextResult(10000)).getBody());
        assertEquals("yo@completeMessage", ((Message) received.nextResult(10000)).getBody());
        assertEquals("Me: yo", conversation.getAdapter().getItem(2));
        // The sent message is stored without its suffix and with sent 'true'.
        assertEquals(1, count("select * from all_messages where user = ? and message = 'yo' and sent = 'true'", friend));

        friendClient.disconnect();
        // Waits up to 20 seconds for the presence map to change without idling the main looper, so
        // any UI update posted meanwhile stays queued.
        for (int i = 0; i < 200 && !Integer.valueOf(R.drawable.offline).equals(StaticConnection.allUsers.get(friend)); i++)
            Thread.sleep(100);
        Thread.sleep(500);
        assertEquals("Online", screen.getActionBar().getSubtitle()); // not yet: the subtitle changes on the UI thread
        // await idles the main looper, which lets the queued subtitle change run.
        await("the friend offline", () -> "Offline".equals(screen.getActionBar().getSubtitle()));

        screen.onBackPressed();
        // The chat was opened from AllChats with no 'class' extra, so back returns there.
        assertEquals(AllChats.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
