/*
 * Shared setup for the Robolectric tests. It makes sure the chat server is listening, creates
 * numbered accounts in the server's ofuser table and logs in extra clients. It also runs SignUp
 * with a phone book served by PhoneBook, and polls for asynchronous results while idling the main
 * looper. stop must run after each test, since StaticConnection keeps its session in static fields
 * that would otherwise carry into the next test.
 */
package talririx;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.widget.EditText;

import java.net.Socket;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import talririx.connection.Parameters;
import talririx.connection.StaticConnection;
import talririx.signup.SignUp;
import talririx.stubs.ChatServer;
import talririx.talririx.R;

// What the tests share: the chat-server stand-in, accounts in ofuser, a friend's client, the phone book
public class TestApp {

    /**
     * Current milliseconds modulo 10^10 keep at most ten digits, so each run starts its '+91'
     * numbers from a new point, and account() counts up from there.
     */
    static long next = System.currentTimeMillis() % 10000000000L;

    static {
        try {
            // A successful connect means a server already listens on the port. Only a failed probe
            // launches ChatServer, and a failed launch makes the class fail to initialise.
            new Socket("127.0.0.1", Parameters.port).close();
        } catch (Exception notRunning) {
            try {
                ChatServer.launch();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static java.sql.Connection database() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1/openfire", "myuser", "DB_PASSWORD");
    }

    // a new account in ofuser, password "pw"
    public static String account() throws Exception {
        // Numbers are '+91' followed by the counter; the insert gives values for exactly two
        // columns, the user and 'pw'.
        String user = "+91" + next++;
        try (java.sql.Connection con = database();
             PreparedStatement stmt = con.prepareStatement("insert into ofuser values(?, 'pw')")) {
            stmt.setString(1, user);
            stmt.executeUpdate();
        }
        return user;
    }

    // the database connections still open after two idle seconds
    public static int idleDatabaseConnections() throws Exception {
        // The two seconds let connections that were just released close; this query's own
        // connection is busy, not in Sleep, so it is not counted.
        Thread.sleep(2000);
        try (java.sql.Connection con = database();
             ResultSet rs = con.createStatement().executeQuery("select count(*) from information_schema.processlist where user = 'myuser' and command = 'Sleep' and time >= 1")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    public static XMPPConnection client(String user, String resource) throws Exception {
        XMPPConnection client = new XMPPConnection(new org.jivesoftware.smack.ConnectionConfiguration("127.0.0.1", Parameters.port, Parameters.serviceName));
        // A plain Smack client; the resource lets the same user log in beside the app, as the
        // 'other' resource in a test does.
        client.connect();
        client.login(user, "pw", resource);
        return client;
    }

    // The app's start: SignUp filled in and its button pressed, with this phone book (name, number)
    public static SignUp start(String user, String code, String[]... phoneBook) {
        // The provider and the media info are registered before the activity is built, so the
        // contact reads and the incoming-message sound during the run find them; the sound is
        // given 250 ms of length and no preparation delay.
        PhoneBook.contacts = phoneBook;
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new PhoneBook());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://talririx.talririx/" + R.raw.incomingmessage),
                new ShadowMediaPlayer.MediaInfo(250, 0));
        final SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
        shadowOf(signUp).getNextStartedActivity(); // the READ_CONTACTS request
        ((EditText) signUp.findViewById(R.id.username)).setText(user);
        ((EditText) signUp.findViewById(R.id.password)).setText("pw");
        ((EditText) signUp.findViewById(R.id.countrycode)).setText(code);
        signUp.findViewById(R.id.signup).performClick();
        // Peeking leaves the AllChats intent in place for open() or the test to take.
        await("the chats list opened", () -> shadowOf(signUp).peekNextStartedActivity() != null);
        return signUp;
    }

    public static <T extends Activity> T open(Class<T> screen, Activity from) {
        // Takes the intent that from started, so each started intent is used once; from must have
        // started one.
        return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    public static void await(String what, Callable<Boolean> done) {
        try {
            // Tries up to 200 times, 100 ms apart, about 20 seconds in all. Idling the main looper
            // first lets runOnUiThread work run before each check, and an exception from the check
            // fails the test under the label.
            for (int i = 0; i < 200; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (done.call())
                    return;
                Thread.sleep(100);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out: " + what);
    }

    public static int count(String sql, String... args) {
        // Queries the app's own database; args bind the '?' placeholders in order.
        Cursor rs = StaticConnection.db.rawQuery(sql, args);
        int count = rs.getCount();
        rs.close();
        return count;
    }

    public static boolean loopRuns() {
        // True while any thread's stack contains StaticConnection.doInBackground.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.toString(stack).contains("StaticConnection.doInBackground"));
    }

    // Ends the app's session; its connection loop stops at the cleared connection
    public static void stop() {
        if (StaticConnection.connection != null)
            StaticConnection.connection.disconnect();
        StaticConnection.connection = null;
        await("the connection loop ended", () -> !loopRuns());
        // The maps are cleared only after the loop is gone, so it cannot fill them again.
        StaticConnection.hm.clear();
        StaticConnection.allUsers.clear();
        StaticConnection.idNames.clear();
        StaticConnection.typeMessages.clear();
        StaticConnection.setClassObject(null);
    }

    public static class PhoneBook extends ContentProvider {
        /**
         * Rows of {name, number}, set by start before SignUp runs.
         */
        static String[][] contacts;

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The Contacts URI gives one row per entry, with its index as _ID and a phone flag of
            // 1; any other URI is taken as a phone query whose first argument is that _ID.
            if (uri.equals(Contacts.CONTENT_URI)) {
                MatrixCursor cursor = new MatrixCursor(new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER });
                for (int i = 0; i < contacts.length; i++)
                    cursor.addRow(new Object[] { i, contacts[i][0], 1 });
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(new String[] { Phone.NUMBER });
            // args[0] must be a row index taken from the Contacts query.
            cursor.addRow(new Object[] { contacts[Integer.parseInt(args[0])][1] });
            return cursor;
        }

        /**
         * Returning true marks the provider as ready; the write methods below change nothing.
         */
        public boolean onCreate() {
            return true;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
