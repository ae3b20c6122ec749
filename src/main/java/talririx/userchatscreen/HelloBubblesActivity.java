/*
 * Chat screen for one receiver number. onCreate registers the screen with StaticConnection, loads
 * the stored history for that number, and wires the text field and send button to
 * StaticConnection.sendMessage. Every edit of the field goes out as a typing preview ending in
 * '@incomplete', and a press of send goes out ending in '@completeMessage'. addRealItems and
 * showAllTypes do their work through runOnUiThread, so they can be called from the connection's
 * thread.
 */
package talririx.userchatscreen;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import talririx.allcurrentchats.AllChats;
import talririx.connection.StaticConnection;
import talririx.favourites.FavouritesList;
import talririx.talririx.R;

import java.util.HashMap;

// The conversation with one friend, the extra "receiver"
public class HelloBubblesActivity extends Activity {

    String receiver, name;
    ArrayAdapter<String> adapter;
    EditText text;
    TextView typing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hello_bubbles);
        StaticConnection.setClassObject(HelloBubblesActivity.this);

        receiver = getIntent().getStringExtra("receiver");
        Object contact = StaticConnection.idNames.get(receiver);
        // A number with no entry in idNames is shown as the number itself.
        name = contact == null ? receiver : contact.toString();
        setTitle(name);
        // Calling equals on Integer.valueOf keeps a missing allUsers entry from throwing; such an
        // entry shows as Offline.
        getActionBar().setSubtitle(Integer.valueOf(R.drawable.online).equals(StaticConnection.allUsers.get(receiver)) ? "Online" : "Offline");

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.listView1)).setAdapter(adapter);
        // The query has no ORDER BY; a sent value of 'false' marks a received message, which is
        // drawn under the friend's name.
        Cursor rs = StaticConnection.db.rawQuery("select message, sent from all_messages where user = ?;", new String[] { receiver });
        while (rs.moveToNext())
            addItem(rs.getString(0), rs.getString(1).equals("false"));
        rs.close();

        typing = (TextView) findViewById(R.id.typing);
        text = (EditText) findViewById(R.id.text);
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every edit, including the clear in the send handler, which sends an
                // empty '@incomplete' just before the complete message.
                StaticConnection.sendMessage(receiver, s + "@incomplete");
            }
        });
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = text.getText().toString();
                text.setText("");
                StaticConnection.sendMessage(receiver, message + "@completeMessage");
                // The own message is listed at once; StaticConnection.sendMessage stores it.
                addItem(message, false);
            }
        });
    }

    // left: the friend's message, else one's own
    void addItem(String message, boolean left) {
        // Gives rows such as 'Asha: hello' or 'Me: yo'.
        adapter.add((left ? name : "Me") + ": " + message);
    }

    public void addRealItems(final String message, final boolean left, String fromName) {
        // fromName must contain '@'; the part before its last '@' is the number, so
        // '+91123@talririx/phone' matches receiver '+91123'. Messages from any other sender are
        // dropped here.
        if (fromName.substring(0, fromName.lastIndexOf("@")).equals(receiver)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    typing.setText("");
                    addItem(message, left);
                }
            });
        }
    }

    public void showAllTypes(final HashMap messages) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Object message = messages.get(receiver);
                // A preview 'th@incomplete' shows as 'Asha: th'; when this receiver has no entry,
                // the line is cleared.
                typing.setText(message == null ? "" : name + ": " + message.toString().substring(0, message.toString().lastIndexOf("@incomplete")));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // back to the list that opened this chat
        Class list = "FavouritesList".equals(getIntent().getStringExtra("class")) ? FavouritesList.class : AllChats.class;
        startActivity(new Intent(this, list).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
