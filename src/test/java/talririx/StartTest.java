/*
 * Covers the sign-up path and the background friend requests against the local chat server and the
 * TestApp phone book. It checks preferences, login, contact rows and friend requests, and that no
 * database connections stay open.
 */
package talririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talririx.TestApp.await;
import static talririx.TestApp.count;

import android.Manifest;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import talririx.allcurrentchats.AllChats;
import talririx.autofriendrequest.BackgroundRequests;
import talririx.connection.PrefUtils;
import talririx.connection.StaticConnection;
import talririx.signup.SignUp;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void stop() {
        TestApp.stop();
    }

    @Test
    public void signUpLogsInSyncsThePhoneBookAndOpensTheChats() throws Exception {
        String me = TestApp.account(), friend = TestApp.account();
        XMPPConnection friendClient = TestApp.client(friend, "phone");

        // the friend's number without its country code, and a number that is no user
        SignUp signUp = TestApp.start(me, "+91", new String[] { "Asha", friend.substring(3) }, new String[] { "Ravi", "+1 555-0100" });

        // TestApp.start took the request's intent off, but the shadow still records it as the last
        // requested permission.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(signUp).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(AllChats.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
        assertEquals(me, PrefUtils.getFromPrefs(signUp, AllChats.LOGIN_USERNAME_KEY, null));
        assertEquals("pw", PrefUtils.getFromPrefs(signUp, AllChats.LOGIN_PASSWORD_KEY, null));
        assertTrue(StaticConnection.connection.isAuthenticated());
        // The friend's number was given without '+91'; the stored row has the sign-up country code
        // in front.
        assertEquals(1, count("select * from all_contacts where user = ? and name = 'Asha'", friend));
        // The space and the hyphen are removed from a number that already carries its own '+1'
        // code.
        assertEquals(1, count("select * from all_contacts where user = '+15550100' and name = 'Ravi'"));
        await("the friend request reached the friend", () -> friendClient.getRoster().getEntry(me + "@talririx") != null);
        // Only numbers that are users become friends; Ravi's number gets a contact row but no
        // friend row.
        assertTrue(count("select * from TALRIRIX_FRIENDS where user = ? and name = 'Asha'", friend) > 0);
        assertEquals(0, count("select * from TALRIRIX_FRIENDS where user = '+15550100'"));
        // Sleeps two seconds first; any database connection that sign-up left open would be
        // counted.
        assertEquals(0, TestApp.idleDatabaseConnections());
        friendClient.disconnect();
    }

    @Test
    public void anEmptyPhoneBookStillOpensTheChats() throws Exception {
        // With no phone-book arguments the contact list is empty, and sign-up must still reach
        // AllChats.
        SignUp signUp = TestApp.start(TestApp.account(), "+91");
        assertEquals(AllChats.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backgroundRequestsAskTheNumbersThatAreUsers() throws Exception {
        String me = TestApp.account(), friend = "+91" + TestApp.next; // in the phone book, and a user only after the start
        TestApp.start(me, "+91", new String[] { "Asha", friend }, new String[] { "Ravi", "+1 555-0100" });
        // Confirms the number was the one account() hands out next, so that account is created
        // only now.
        assertEquals(friend, TestApp.account());
        XMPPConnection friendClient = TestApp.client(friend, "phone");

        // The argument is a comma-separated list of quoted numbers; get() waits until the task is
        // done.
        new BackgroundRequests("'+15550100','" + friend + "'").execute().get();

        assertEquals(0, ShadowLog.getLogsForTag("tag").size()); // the friend's row stored with its phone-book name
        await("the friend request reached the friend", () -> friendClient.getRoster().getEntry(me + "@talririx") != null);
        // Ravi's number is no user, so no roster entry is made for it.
        assertEquals(null, StaticConnection.connection.getRoster().getEntry("+15550100@talririx"));
        assertEquals(0, TestApp.idleDatabaseConnections());
        friendClient.disconnect();
    }
}
