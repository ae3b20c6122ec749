/*
 * Shows every user in StaticConnection.allUsers as a row of name, number and presence icon, and
 * opens the chat screen for a tapped row. onCreate registers the activity with StaticConnection
 * and then fills the list. listUpdater builds the row arrays on the calling thread and sets the
 * adapter only on the UI thread, so it may be called from other threads.
 */
package talririx.favourites;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import talririx.allcurrentchats.AllChats;
import talririx.connection.StaticConnection;
import talririx.talririx.R;
import talririx.userchatscreen.HelloBubblesActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FavouritesList extends Activity {

    ListView list;
    Toast t = null;
    Integer[] imageId = { R.drawable.default_profile_pic, R.drawable.notification };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new ListView(this);
        setContentView(list);
        t = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
        StaticConnection.setClassObject(FavouritesList.this);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                String row = parent.getItemAtPosition(i).toString();
                Intent i1 = new Intent(FavouritesList.this, HelloBubblesActivity.class);
                // The number is cut from between the last '(' and the last ')': row 'Asha(+91123)'
                // gives receiver '+91123'.
                i1.putExtra("receiver", row.substring(row.lastIndexOf("(") + 1, row.lastIndexOf(")")));
                // Tells the chat screen to come back here when back is pressed.
                i1.putExtra("class", "FavouritesList");
                startActivity(i1);
                finish();
            }
        });
        listUpdater(StaticConnection.allUsers);
    }

    // friends: number -> presence icon
    public void listUpdater(HashMap friends) {
        String[] web = new String[friends.size()];
        Integer[] imageId1 = new Integer[friends.size()];
        int count = 0;
        Iterator i = friends.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry pair = (Map.Entry) i.next();
            // A number with no entry in idNames gives a label like 'null(+91123)'; this label
            // format is what onItemClick parses back.
            web[count] = StaticConnection.idNames.get(pair.getKey().toString()) + "(" + pair.getKey() + ")";
            imageId1[count++] = (Integer) pair.getValue();
        }
        // count equals the map's size here, since every entry is copied.
        final CustomList adapter = new CustomList(FavouritesList.this, web, imageId, imageId1, count);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                list.setAdapter(adapter);
            }
        });
    }

    public void showAllTypes(final HashMap messages) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // AllChats.typingText turns the map of typing previews into the toast text; the
                // one toast made in onCreate is updated each time instead of new toasts being
                // stacked.
                t.setText(AllChats.typingText(messages));
                t.show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // the chats list comes again and takes the connection's updates
        startActivity(new Intent(this, AllChats.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
