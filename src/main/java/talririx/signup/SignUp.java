/*
 * Collects the number, password and country code, then starts the chat session. The credentials go
 * to preferences, the local database and its tables are opened, and the StaticConnection task is
 * launched. A worker thread then waits for login before it sends friend requests and opens
 * AllChats.
 */
package talririx.signup;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import talririx.allcurrentchats.AllChats;
import talririx.autofriendrequest.AutoFriendReq;
import talririx.connection.PrefUtils;
import talririx.connection.StaticConnection;
import talririx.talririx.R;

public class SignUp extends Activity {

    EditText username, password, countrycode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        countrycode = (EditText) findViewById(R.id.countrycode);

        // The contacts permission is asked at runtime only from API 23 (M) on; older versions
        // grant it at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, 0);

        findViewById(R.id.signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signUp(username.getText().toString(), password.getText().toString(), countrycode.getText().toString());
            }
        });
    }

    void signUp(String user, String pass, String code) {
        PrefUtils.saveToPrefs(this, AllChats.LOGIN_USERNAME_KEY, user);
        PrefUtils.saveToPrefs(this, AllChats.LOGIN_PASSWORD_KEY, pass);

        // The database and its tables exist before the connection task starts, since the
        // connection stores incoming messages in them; 'if not exists' lets a repeated sign-up
        // reuse them.
        StaticConnection.db = openOrCreateDatabase("talririx", MODE_PRIVATE, null);
        StaticConnection.db.execSQL("create table if not exists all_messages(user text, message text, sent text, isread text);");
        StaticConnection.db.execSQL("create table if not exists chatlist_sequence(user text, message_time datetime default current_timestamp);");
        StaticConnection.db.execSQL("create table if not exists all_contacts(user text, name text);");
        StaticConnection.db.execSQL("create table if not exists TALRIRIX_FRIENDS(user text, name text);");

        // The connection task reads these static fields, so they are set before it is launched.
        StaticConnection.username = user;
        StaticConnection.password = pass;
        // it stays connected in doInBackground, so it gets a thread of its own
        new StaticConnection().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        final AutoFriendReq friendRequests = new AutoFriendReq(user, pass, code, this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Polls every 500 ms, with no time limit, until the connection exists and is
                    // authenticated, so friend requests go out only after login.
                    while (StaticConnection.connection == null || !StaticConnection.connection.isAuthenticated())
                        Thread.sleep(500);
                    friendRequests.autoFriendRequest(SignUp.this);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // This also runs after an interrupt, so AllChats opens whenever the wait ends; it
                // is started from this worker thread.
                startActivity(new Intent(SignUp.this, AllChats.class));
            }
        }).start();
    }
}
