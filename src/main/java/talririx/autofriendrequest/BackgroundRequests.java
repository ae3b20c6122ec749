/*
 * Repeats the friend-request pass of AutoFriendReq as an AsyncTask, for a number list supplied by
 * the caller. doInBackground reloads number-to-name pairs from all_contacts and runs the username
 * lookup in another thread, which it polls every 500 ms. It then passes the matches collected in
 * hm to addEntry, which creates roster entries, sends subscribe presences and records
 * TALRIRIX_FRIENDS rows.
 */
package talririx.autofriendrequest;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import talririx.connection.Parameters;
import talririx.connection.StaticConnection;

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

public class BackgroundRequests extends AsyncTask<Void, Void, Void> implements Parameters{

    HashMap hm = new HashMap();
    HashMap contactNames = new HashMap();   // TO SAVE NAMES OF ALL CONTACTS

    /**
     * Comma-separated usernames, with or without surrounding single quotes, because
     * prepareUsernameQuery removes them.
     */
    String all;     // TO HOLD ALL CONTACTS

    public BackgroundRequests(String all) {
        this.all = all;
    }

    @Override
    protected Void doInBackground(Void... params) {
        System.out.println("REQUEST SENDER....");
        // Keys are the normalized numbers, the same form as the usernames returned by the lookup
        // below.
        Cursor names = StaticConnection.db.rawQuery("select user, name from all_contacts;", null); // as AutoFriendReq saved them
        while (names.moveToNext())
            contactNames.put(names.getString(0), names.getString(1));
        names.close();
        Thread th = new Thread(new Runnable() {
            @Override
            @SuppressLint("NewApi")
            public void run() {
                try {
                    Class.forName("com.mysql.jdbc.Driver");
                    try (Connection con = DriverManager.getConnection("jdbc:mysql://" + hostName + "/openfire", "myuser", "DB_PASSWORD");
                         PreparedStatement stmt = prepareUsernameQuery(con, all);
                         ResultSet rs = stmt.executeQuery()) {
                        while (rs.next()) {
                            // Stores the username with the "@talririx" suffix, paired with the
                            // contact name found for it, or null when all_contacts has no row for
                            // it.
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
        // Waits even though doInBackground already runs off the main thread; an interrupt is
        // printed and the polling goes on.
        while (th.isAlive()) {
            System.out.println("HERE WAITING>...");
            try {
                Thread.sleep(500);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
        addEntry(hm);
        return null;
    }

    /**
     * Same binding as in AutoFriendReq: one placeholder per comma-separated value, quotes removed;
     * an empty list still binds a single empty string.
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

    public void addEntry(HashMap hm) { // hm contains all contacts who has an account and name of contact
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
                System.out.println("REQUEST SENT !" + pair.getKey());
                // When contactNames holds no name for the user, toString throws after the request
                // has been sent, and the catch logs it and continues with the next entry.
                StaticConnection.db.execSQL("insert into TALRIRIX_FRIENDS values('" + pair.getKey().toString().substring(0, pair.getKey().toString().lastIndexOf("@")) + "', '" + contactNames.get(pair.getKey().toString().substring(0, pair.getKey().toString().lastIndexOf("@"))).toString().replaceAll("'", "") + "');");
            } catch (Exception e) {
                Log.e("tag", "unable to add contact: ", e);
            }
        }
        // Clearing hm means that running the same instance again sends no repeat requests.
        hm.clear();
        System.out.println("REQUESTS SENT SUCCESS...");
    }
}
