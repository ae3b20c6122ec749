/*
 * Robolectric tests for the two friend lists, each driven by a real friend client logged into the
 * local chat server. The first checks that AllChats shows a typing toast, lists a new chat with
 * its presence icon, and copies and deletes it through the long-press menu. The second opens
 * FavouritesList from the options menu, follows a presence change and opens a chat from it.
 * TestApp.stop runs after each test and ends the session, so static state does not carry into the
 * next test.
 */
package talririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talririx.TestApp.account;
import static talririx.TestApp.await;
import static talririx.TestApp.count;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.lang.reflect.Proxy;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import talririx.allcurrentchats.AllChats;
import talririx.connection.StaticConnection;
import talririx.favourites.FavouritesList;
import talririx.talririx.R;

@RunWith(RobolectricTestRunner.class)
public class ChatListsTest {

    @After
    public void stop() {
        TestApp.stop();
    }

    static int icon(ListView list, int row) {
        // Renders the row again through the adapter, so the icon reflects the data at the time of
        // the call, then reads which drawable resource it was made from.
        ImageView presence = (ImageView) list.getAdapter().getView(row, null, list).findViewById(R.id.img1);
        return shadowOf(presence.getDrawable()).getCreatedFromResId();
    }

    // the long-press menu's item with this title, on the list's first row
    static MenuItem contextItem(String title) {
        // A dynamic proxy answers getTitle with the given title and getMenuInfo with an
        // AdapterContextMenuInfo for position 0; every other method returns 0.
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class[] { MenuItem.class },
                (proxy, method, args) -> method.getName().equals("getTitle") ? title
                        : method.getName().equals("getMenuInfo") ? new AdapterView.AdapterContextMenuInfo(null, 0, 0) : 0);
    }

    @Test
    public void chatsListShowsNewChatsCopiesAndDeletesThem() throws Exception {
        String me = account(), friend = account();
        XMPPConnection friendClient = TestApp.client(friend, "phone");
        AllChats chats = TestApp.open(AllChats.class, TestApp.start(me, "+91", new String[] { "Asha", friend }));
        ListView list = (ListView) chats.findViewById(R.id.list);
        assertEquals(0, list.getAdapter().getCount());
        // The icon checks below depend on the friend's presence having arrived first.
        await("the friend online", () -> Integer.valueOf(R.drawable.online).equals(StaticConnection.allUsers.get(friend)));

        Chat chat = friendClient.getChatManager().createChat(me + "@talririx", null);
        chat.sendMessage("he@incomplete");
        // The '@incomplete' body is shown as a toast preview, without the suffix and under the
        // phone-book name.
        await("the friend's typing shown", () -> "Asha: he\n".equals(ShadowToast.getTextOfLatestToast()));
        chat.sendMessage("hello@completeMessage");
        // Only the '@completeMessage' body adds the chat row.
        await("the new chat listed", () -> list.getAdapter().getCount() == 1);
        assertEquals("Asha(" + friend + ")", list.getAdapter().getItem(0));
        assertEquals(R.drawable.online, icon(list, 0));

        // The row is long-pressed first, as on a device, before the menu item is chosen.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        chats.onContextItemSelected(contextItem("Copy"));
        assertEquals("Asha(" + friend + ")", ((ClipboardManager) chats.getSystemService(ClipboardManager.class)).getText().toString());

        chats.onContextItemSelected(contextItem("Delete Chat"));
        // Deleting removes the chat's rows from both tables, not just from the list.
        await("the chat deleted", () -> list.getAdapter().getCount() == 0);
        assertEquals(0, count("select * from all_messages where user = ?", friend));
        assertEquals(0, count("select * from chatlist_sequence where user = ?", friend));
        friendClient.disconnect();
    }

    @Test
    public void favouritesListFriendsWithPresenceAndOpenAChat() throws Exception {
        String me = account(), friend = account();
        XMPPConnection friendClient = TestApp.client(friend, "phone");
        AllChats chats = TestApp.open(AllChats.class, TestApp.start(me, "+91", new String[] { "Asha", friend }));
        await("the friend online", () -> Integer.valueOf(R.drawable.online).equals(StaticConnection.allUsers.get(friend)));

        shadowOf(chats).clickMenuItem(R.id.Favourites);
        FavouritesList favourites = TestApp.open(FavouritesList.class, chats);
        ListView list = (ListView) shadowOf(favourites).getContentView();
        assertEquals("Asha(" + friend + ")", list.getAdapter().getItem(0));
        assertEquals(R.drawable.online, icon(list, 0));

        friendClient.disconnect();
        // icon renders the row again on each poll, so any new adapter set on the list is picked
        // up.
        await("the friend offline", () -> icon(list, 0) == R.drawable.offline);

        // The click finishes the favourites screen and passes the clicked number along with this
        // screen's name for the way back.
        list.performItemClick(null, 0, 0);
        Intent chat = shadowOf(favourites).getNextStartedActivity();
        assertEquals(friend, chat.getStringExtra("receiver"));
        assertEquals("FavouritesList", chat.getStringExtra("class"));
        assertTrue(favourites.isFinishing());
    }
}
