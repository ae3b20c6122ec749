/*
 * Shows the list of recent chat partners and sends a tap on a row to the chat screen. onCreate and
 * newUserAdd both read users from the chatlist_sequence table, newest message first, and store
 * each one in the shared StaticConnection.hm with its status from StaticConnection.allUsers. They
 * then pass the map to listUpdater, which builds "name(id)" labels and icons and attaches a
 * CustomList adapter. showToast and showAllTypes post message previews onto one reused top-left
 * Toast through mHandler. A long-click stores the row text in cp, and the context menu's Copy and
 * Delete Chat actions read it, so the long-click must come before the menu choice.
 */
package talririx.allcurrentchats;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import talririx.connection.Parameters;
import talririx.connection.PrefUtils;
import talririx.connection.StaticConnection;
import talririx.favourites.CustomList;
import talririx.favourites.FavouritesList;
import talririx.talririx.R;
import talririx.userchatscreen.HelloBubblesActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;

public class AllChats extends AppCompatActivity implements Parameters {

    CustomList adapter;
    ListView list;
    MediaPlayer mp;

    /**
     * Preference keys under which the login name and password are read in onCreate.
     */
    public static final String LOGIN_USERNAME_KEY = "__USERNAME__";
    public static final String LOGIN_PASSWORD_KEY = "__PASSWORD__";
    String username, password;

    XMPPConnection connection = null;
    Toast t = null;
    // Holds the text of the last long-clicked list row
    Map<String, String> cp = new HashMap<>();

    /**
     * Created together with the activity, so it runs on the main thread, and every posted UI
     * change runs there whichever thread posts it.
     */
    final Handler mHandler = new Handler();
    // This values will be fixed for all the list row items
    Integer[] imageId = { R.drawable.default_profile_pic, R.drawable.notification };
    /**
     * True only during the three seconds after a first Back press, when a second press leaves for
     * the home screen.
     */
    private Boolean exit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_chats);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setSubtitle("Chat karu Sukhat");
        actionBar.setTitle("Talririx");

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
        });

         /*
            StaticConnection class is helpful for communication between two class objects !
         */

        StaticConnection.setClassObject(AllChats.this);

        // When no value is stored, the given fallback text is returned, so username is never null
        // here.
        username = PrefUtils.getFromPrefs(this,LOGIN_USERNAME_KEY,"User Name Not Found");
        password = PrefUtils.getFromPrefs(this,LOGIN_PASSWORD_KEY,"User Password Not Found");
        System.out.println("username :" + username);

        // To show notification on the upper-left corner of screen
        t = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
        // A single Toast created up front lets showToast and showAllTypes replace its text, so a
        // new notice overwrites the one on screen instead of queueing behind it.
        t.setGravity(Gravity.TOP|Gravity.LEFT, 10, 65);
        // Rows come newest first, and hm is keyed by user, so a user already in the map keeps one
        // entry and only its status value is refreshed.
        Cursor rs = StaticConnection.db.rawQuery("select user from chatlist_sequence order by message_time desc;",null);
        Log.d("Ttal Row   :  ",""+rs.getCount());
        if(rs.moveToFirst()) {
            do {
                // The value is null when allUsers has no entry for the user, and listUpdater then
                // shows the offline icon.
                StaticConnection.hm.put(rs.getString(0), StaticConnection.allUsers.get(rs.getString(0)));
                System.out.println("History User: " + rs.getString(0));
            } while (rs.moveToNext());
        }
        rs.close();
        listUpdater(StaticConnection.hm);
    }

    /**
     * Repeats the load from onCreate against the current table contents and rebuilds the adapter;
     * it is public so it can be invoked on the instance registered through
     * StaticConnection.setClassObject.
     */
    public void newUserAdd() {
        Cursor rs = StaticConnection.db.rawQuery("select user from chatlist_sequence order by message_time desc;",null);
        Log.d("Ttal Row   :  ",""+rs.getCount());
        if(rs.moveToFirst() ) {
            do {
                StaticConnection.hm.put(rs.getString(0), StaticConnection.allUsers.get(rs.getString(0)));
                System.out.println("History User: "+rs.getString(0));
            } while (rs.moveToNext());
        }
        rs.close();
        listUpdater(StaticConnection.hm);
    }

    /**
     * The arrays hold at most 2000 rows, and a larger map throws ArrayIndexOutOfBoundsException;
     * count, passed to CustomList, is the number of filled slots.
     */
    public void listUpdater(HashMap hm) {
        String[] web = new String[2000];
        Integer[] imageId1 = new Integer[2000];
        Iterator i = hm.entrySet().iterator();
        int count = 0;
        while(i.hasNext()) {
            Map.Entry pair = (Map.Entry)i.next();
            System.out.println("KEY: "+ pair.getKey() +" AND VALUE: "+ pair.getValue());
            // For example, key u7 whose idNames entry is Alex gives the label Alex(u7), and the
            // click and delete handlers later parse the id back out of the parentheses.
            web[count] = StaticConnection.idNames.get(pair.getKey().toString())+"("+pair.getKey()+")";
            // A null status shows the offline drawable; any other value must be the text of an int
            // resource id, or parseInt throws NumberFormatException.
            if(pair.getValue() == null)
                imageId1[count++] = R.drawable.offline;
            else {
                imageId1[count++] = Integer.parseInt(pair.getValue().toString());
            }
        }
        System.out.println("UPPDATING LIST");
        adapter = new CustomList(AllChats.this,web, imageId, imageId1, count);
        list = (ListView) findViewById(R.id.list);
        // Attaching the adapter is posted to the main-thread handler, so a listUpdater call from
        // another thread does not touch the ListView directly.
        mHandler.post(new Runnable() {
                          @Override
                          public void run() {
                              list.setAdapter(adapter);
                              registerForContextMenu(list);
                          }
                      });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                 Toast.makeText(AllChats.this, "You Clicked at " +web[i], Toast.LENGTH_SHORT).show();
                 /* After user touch any USER this activity will come again
                  * after finish this activity.
                  * */
                 Intent i1 = new Intent(AllChats.this,HelloBubblesActivity.class);
                 // The receiver is the text between the last "(" and the last ")", so "Alex(u7)"
                 // gives "u7" even when the name itself contains parentheses.
                 i1.putExtra("receiver", web[i].substring(
                         web[i].lastIndexOf("(")+1, web[i].lastIndexOf(")")));
                 // Tags the intent with this activity's name as its origin before this screen is
                 // finished.
                 i1.putExtra("class", "AllChats");
                 startActivity(i1);
                 finish();
            }
        });
        // Returning false leaves the long-press unconsumed, so the context menu registered for the
        // list still opens after cp has been set.
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View v, int index, long arg3) {
                Log.d("in onLongClick", "");
                String str = list.getItemAtPosition(index).toString();
                cp.put("cp",str);
                Log.d("long click : "+str,"");
                // Open context menu here !
                return false;
            }
        });
    }

    public void showToast(final String message, final String fromName) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                t.setText(StaticConnection.idNames.get(fromName)+": "+
                        message.substring(0,message.lastIndexOf("@incomplete")));
                t.show();
            }
        });
    }

    /**
     * Builds the text inside the posted runnable, so the map is read when the main thread runs it
     * rather than at call time.
     */
    public void showAllTypes(final HashMap messages) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // To show notification on the upper-left corner of screen
                t.setText(typingText(messages));
                t.show();
            }
        });
    }

    // A line for each friend who is typing: name and the preview
    public static String typingText(HashMap messages) {
        String complete = "";
        Iterator i = messages.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry pair = (Map.Entry) i.next();
            // Falls back to the raw key when idNames has no name; for example {u7:
            // "hel@incomplete"} with u7 named Alex adds "Alex: hel" and a newline, and a value
            // without the marker throws.
            complete += (StaticConnection.idNames.get(pair.getKey()) == null ?
                    pair.getKey() : StaticConnection.idNames.get(pair.getKey()))
                    +
                    ": " + pair.getValue().toString().
                    substring(0, pair.getValue().toString().lastIndexOf("@incomplete")) + "\n";
        }
        return complete;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_allchats, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Settings is consumed with no action, while Refresh only shows a toast and then falls
        // through to the superclass result.
        if (id == R.id.action_settings) {
            return true;
        }
        else if(id == R.id.Favourites) {
            Intent i1 = new Intent(AllChats.this,FavouritesList.class);
            startActivity(i1);
            return true;
        }
        else if(id == R.id.Refresh) {
            Toast.makeText(AllChats.this, "You Clicked at Refresh", Toast.LENGTH_SHORT).show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // For example, a press at 0 s shows the hint and sets exit, a second press at 2 s goes
        // home, and a second press at 4 s only shows the hint again because the timer has reset
        // exit.
        if (exit) {
            // Starting the home screen as a new task sends this app to the background without
            // finishing the activity.
            Intent a = new Intent(Intent.ACTION_MAIN);
            a.addCategory(Intent.CATEGORY_HOME);
            a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(a);
        } else {
            Toast.makeText(this, "Press Back again to Exit.",
                    Toast.LENGTH_SHORT).show();
            exit = true;
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);

        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Options");
        // All three items share the list view's id, so onContextItemSelected tells them apart only
        // by title.
        menu.add(0, v.getId(), 0, "Copy");
        menu.add(0, v.getId(), 1, "Delete Chat");
        menu.add(0, v.getId(), 2, "Action 3");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Copies the row text saved by the last long-click; the menu position is used only in the
        // confirmation toast.
        if (item.getTitle()=="Copy"){
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int listItemPosition = info.position;
            // copy ka code
            ClipboardManager clipbord = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            clipbord.setText(cp.get("cp"));
            Toast.makeText(this, "Copy invoked  "+cp.get("cp")+"   "+listItemPosition, Toast.LENGTH_SHORT).show();
        }
        else if(item.getTitle()=="Delete Chat"){
            // "Alex(u7)" splits into "Alex" and "u7)", then into "u7"; text without "(" leaves
            // temp with one element, and temp[1] throws.
            String[] temp = cp.get("cp").split("\\(");
            String[] temp1 = temp[1].split("\\)");
            String contactTemp = temp1[0];
            StaticConnection.removeTalririxUser(contactTemp);
            Toast.makeText(this, "Delete invoked  "+contactTemp, Toast.LENGTH_SHORT).show();
        } else if(item.getTitle()=="Action 3"){
            Toast.makeText(this, "Action 3 invoked", Toast.LENGTH_SHORT).show();
        } else {
            // Unhandled items return false so other handlers can still process them.
            return false;
        }
        return true;

    }
}
