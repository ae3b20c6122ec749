/*
 * Matches the phone's contacts against accounts on the chat server and sends each match a friend
 * request. autoFriendRequest walks the address book through the SignUp context, normalizes each
 * phone number, records it in all_contacts and contactNames, and builds a quoted, comma-separated
 * number list. A separate thread looks these numbers up as usernames in the server's ofuser table
 * over JDBC while the caller polls it every 500 ms. The matches collected in hm are then passed to
 * addEntry, which creates roster entries, sends subscribe presences and writes TALRIRIX_FRIENDS
 * rows. The calling thread is blocked until the lookup ends.
 */
package talririx.autofriendrequest;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import talririx.connection.Parameters;
import talririx.connection.StaticConnection;
import talririx.signup.SignUp;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.packet.Presence;

public class AutoFriendReq extends Activity implements Parameters {

    HashMap hm = new HashMap();
    HashMap contactNames = new HashMap();   // TO SAVE NAMES OF ALL CONTACTS
    String tempContact = "", username, password, countrycode;
    SignUp su;

    public AutoFriendReq(String username, String password, String countrycode, SignUp su) {
        this.username = username;
        this.password = password;
        this.countrycode = countrycode;
        this.su = su;
    }

    public void autoFriendRequest(SignUp su) throws InterruptedException {

        Log.d("AutoFriendReq Clss", "username : " + username + " countrycode : " + countrycode);

        // Room for 10000 phone rows; a longer address book throws ArrayIndexOutOfBoundsException.
        String[][] contacts = new String[10000][2]; // TO SAVE ALL FETCHED CONTACTS FROM PHONE BOOK(NAME & NUMBER)
        int count = 0;

        Context c = su.getApplicationContext();
        ContentResolver cr = c.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        StringBuilder allNumbers = new StringBuilder();
        if (cur.getCount() > 0) {
            System.out.println("SELECTING CONTACTS...");
            while (cur.moveToNext()) {

                String id = cur.getString(
                        cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts.DISPLAY_NAME));
                // The separate phone query runs only for contacts that report at least one phone
                // number.
                if (Integer.parseInt(cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    Cursor pCur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    while (pCur.moveToNext()) {
                        String phoneNo = pCur.getString(pCur.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER));
                        contacts[count][0] = name;
                        contacts[count++][1] = phoneNo;

                        // Everything but '+' and digits is removed, and numbers without a leading
                        // '+' get countrycode in front; for example "98-76 5" with "+1" becomes
                        // "+198765".
                        tempContact = contacts[count - 1][1].replaceAll("[^+0-9]+", "");
                        contactNames.put(tempContact.startsWith("+") ? tempContact : countrycode + tempContact, name);


                        // Apostrophes are dropped from the name because it is spliced into the
                        // statement between single quotes.
                        StaticConnection.db.execSQL("insert into all_contacts values('"+(tempContact.startsWith("+") ? tempContact : countrycode + tempContact)+"', '"+name.replaceAll("'", "")+"');");
                    }
                    pCur.close();


                    // Rebuilt from every number gathered so far after each contact with a phone,
                    // so the last rebuild covers all of them and ends with an extra ",'".
                    allNumbers = new StringBuilder();
                    allNumbers.append("'");
                    for (int i = 0; i < count; i++) {
                        String number = contacts[i][1].replaceAll("[^+0-9]+", "");
                        allNumbers.append((number.startsWith("+") ? number : countrycode + number) + "','");
                    }
                }
            }

            System.out.println("QUERY BUILT SUCCESS...");
        }
        cur.close();
        // Also guards the trim below, since an empty builder would make substring(0, -2) throw.
        if (count == 0) // no phone numbers, so no one to ask
            return;
        // Dropping the last two characters removes the trailing ",'"; for example "'+11','+12','"
        // becomes "'+11','+12'".
        final String numbers = allNumbers.substring(0, allNumbers.length() - 2);
        Thread th = new Thread(new Runnable() {
            @Override
            @SuppressLint("NewApi")
            public void run() {
                try {
                    Class.forName("com.mysql.jdbc.Driver");
                    // The try-with-resources closes the result set, statement and connection even
                    // when reading throws.
                    try (Connection con = DriverManager.getConnection("jdbc:mysql://" + hostName + "/openfire", "myuser", "DB_PASSWORD");
                         PreparedStatement stmt = prepareUsernameQuery(con, numbers);
                         ResultSet rs = stmt.executeQuery()) {
                        while (rs.next()) {
                            // Column 1 is the username, which equals the normalized number used as
                            // the key in contactNames, so the contact's name is looked up
                            // directly.
                            hm.put(rs.getString(1) + "@talririx", contactNames.get(rs.getString(1)));
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        th.start();
        // Polls every 500 ms until the lookup thread ends; an interrupt during sleep propagates
        // out as InterruptedException, and addEntry is then skipped.
        while (th.isAlive()) {
            System.out.println("HERE WAITING>...");
            Thread.sleep(500);

        }
        System.out.println("QUERY SUCCESS...");


        addEntry(hm);
    }

    /**
     * Splits on commas, trims each value, removes one pair of surrounding quotes and binds it to
     * its own placeholder; for example "'+11','+12'" binds +11 and +12 to "in (?,?)".
     */
    private static PreparedStatement prepareUsernameQuery(Connection con, String numbers) throws SQLException {
        String[] values = numbers.split(",");
        StringBuilder placeholders = new StringBuilder();
        for (int n = 0; n < values.length; n++) {
            placeholders.append(n == 0 ? "?" : ",?");
        }
        PreparedStatement stmt = con.prepareStatement("select * from ofuser where username in (" + placeholders + ")");
        for (int n = 0; n < values.length; n++) {
            String value = values[n].trim();
            if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                value = value.substring(1, value.length() - 1);
            }
            stmt.setString(n + 1, value);
        }
        return stmt;
    }

    // ADDER
    public void addEntry(HashMap hm) { // hm contains all contacts who has an account and name of contact
        System.out.println("USERNAME: " + username);
        Iterator i = hm.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry pair = (Map.Entry) i.next();
            try {
                // Set again on every pass; incoming subscription requests are then accepted
                // automatically.
                Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);
                String jid = (String) pair.getKey();
                StaticConnection.connection.getRoster().createEntry(jid, jid, null); // requesting for friend
                Presence pres = new Presence(Presence.Type.subscribe);
                pres.setTo(jid);
                StaticConnection.connection.sendPacket(pres);
                // The name is found under the username before the last '@'; if contactNames has
                // none, toString throws after the request has already been sent, and the catch
                // logs it and goes on to the next entry.
                StaticConnection.db.execSQL("insert into TALRIRIX_FRIENDS values('" + pair.getKey().toString().substring(0, pair.getKey().toString().lastIndexOf("@")) + "', '" + contactNames.get(pair.getKey().toString().substring(0, pair.getKey().toString().lastIndexOf("@"))).toString().replaceAll("'", "") + "');");
            } catch (Exception e) {
                Log.e("tag", "unable to add contact: ", e);
            }
        }
        // Emptied so that a second call on the same instance does not request the same users
        // again.
        hm.clear();
    }
}
