/*
 * Keeps one process-wide chat connection and its surrounding state in static fields.
 * doInBackground builds the connection configuration, then retries connect and login until
 * authenticated, registers the message and roster listeners, and polls while the session lasts.
 * The listeners write incoming chat, typing and presence state into the static maps and the SQLite
 * database in db. They then push updates to whatever object was last passed to setClassObject;
 * only HelloBubblesActivity, FavouritesList and AllChats are acted on. username, password and db
 * must be set before the task runs.
 */
package talririx.connection;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import talririx.allcurrentchats.AllChats;
import talririx.favourites.FavouritesList;
import talririx.talririx.R;
import talririx.userchatscreen.HelloBubblesActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class StaticConnection extends AsyncTask<Void, Void, Void> implements Parameters
{
	/**
	 * doInBackground creates this, and the static send methods dereference it, so they must not be
	 * called before the task has started.
	 */
	public static XMPPConnection connection = null;
	/**
	 * These must be set before the task runs; every retry logs in with them.
	 */
	public static String password, username;
	/**
	 * This must be opened before any message or roster event arrives, because the listeners,
	 * sendMessage and removeTalririxUser all write through it.
	 */
	public static SQLiteDatabase db = null;
	public static HashMap hm = new HashMap(), allUsers = new HashMap(), idNames = new HashMap(), typeMessages = new HashMap();
	/**
	 * The listeners dispatch on its runtime type; for any other type only the maps and database
	 * are updated.
	 */
	static Object classObject;

	public static void setClassObject(Object obj)
	{
		classObject = obj;
	}

	@Override // Here is where the communication establishes with the server...
	protected Void doInBackground(Void... params) 
	{
		// Permits network and disk access without StrictMode penalties on the thread running this
		// task.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// Create a connection to the talririx server on a specific port
		ConnectionConfiguration connConfig = new ConnectionConfiguration(hostName, port, serviceName);
		connection = new XMPPConnection(connConfig);

		// Android 4.0 and later expose the system certificate store as the AndroidCAStore type,
		// which needs no path or password; older versions fall back to a BKS file.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			connConfig.setTruststoreType("AndroidCAStore");
			connConfig.setTruststorePassword(null);
			connConfig.setTruststorePath(null);
		}
		else
		{
			connConfig.setTruststoreType("BKS");
			// The javax.net.ssl.trustStore property wins; otherwise cacerts.bks under
			// java.home/etc/security is used.
			String path = System.getProperty("javax.net.ssl.trustStore");
			if (path == null)
				path = System.getProperty("java.home") + File.separator + "etc"
						+ File.separator + "security" + File.separator
						+ "cacerts.bks";
			connConfig.setTruststorePath(path);
		} 

		// Retries without limit; i only numbers the attempts in the log.
		for(int i=0;;i++)
		{
			System.out.println("Connecting (" + i + ")");

			try
			{
				System.out.println("OKAY !");

				System.out.println("User name is : " + username);
				
				// If connect or login throws XMPPException, listener setup and the polling loop
				// are skipped and control goes straight to the pause below.
				connection.connect();

				connection.login(username, password);

				System.out.println("LOGIN SUCCESS !");

				// Runs only after a successful login, so the roster it reads belongs to an
				// authenticated session.
				initializeListeners();

				// Holds this background thread for the life of the session, checking every 1.5 s;
				// interrupts are swallowed, so only losing authentication ends the wait.
				while (connection.isAuthenticated()) 
				{
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) 
					{
					}
				}
			} catch(XMPPException e) 
			{
				e.printStackTrace();
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {

			}

			// Only a session that is still connected and authenticated here ends the task; any
			// other state goes round the loop again.
			if(connection.isConnected() && connection.isAuthenticated())
			{

				return null;
			}
			// the next connect() starts afresh: a failed login leaves its stream open, and a dropped
			// stream keeps its listeners and would be logged in again by connect() before login()
			connection.disconnect();
		} 
	}

	public static void sendMessage(String to, String s) 
	{
		if(connection.isAuthenticated() && connection.isConnected())
		{
			Message msg = new Message(to + "@talririx", Message.Type.chat);
		
			msg.setBody(s);

			connection.sendPacket(msg);

			ReconnectionThread.seconds = 0;
			
			if(s.endsWith("@completeMessage"))
			{
				db.execSQL("INSERT INTO all_messages(user,message,sent,isread) VALUES(?,?,'true','true');",
							new Object[] { to, s.substring(0, s.lastIndexOf("@completeMessage")) });
				
				// Deleting first keeps one row per user, and re-inserting makes that row the most
				// recently inserted.
				db.execSQL("delete from chatlist_sequence where user = ?;", new Object[] { to });
					
				db.execSQL("insert into chatlist_sequence(user) values(?);", new Object[] { to });
			}
		}
		else
		{
			System.out.println("Message cannot be sent, because you are offline...");
		}
	}
	
	/**
	 * Drops the presence without logging when offline, unlike sendMessage.
	 */
	public static void sendPres(Presence p)
	{
		if(connection.isAuthenticated() && connection.isConnected())
			connection.sendPacket(p);
	}

	// Here we intialize the listeners for messages, typing, contacts, and others.
	public void initializeListeners() {
		// Only chat-type messages reach the listener; the body suffix tags it as typing state
		// ('@incomplete') or a finished message ('@completeMessage').
		PacketFilter filter = new MessageTypeFilter(Message.Type.chat);

		connection.addPacketListener(new PacketListener() {

			public void processPacket(Packet packet) {
				Message message = (Message) packet;
				if (message.getBody() != null) {
					// The bare address drops any resource, and the key is then the text before the
					// last '@'. For example, bob@talririx/phone becomes bob@talririx, then bob.
					String fromName = StringUtils.parseBareAddress(message.getFrom());
					System.out.println("Got text [" + message.getBody()
							+ "] from [" + fromName + "]");

					if(message.getBody().endsWith("@incomplete"))
					{
						// Only the latest typing body per sender is kept.
						typeMessages.put(fromName.substring(0, fromName.lastIndexOf("@")), message.getBody());
					}
					if(message.getBody().endsWith("@completeMessage"))
					{
						// A finished message clears the sender's typing entry and is stored as
						// received (sent 'false') and already read; the sender then moves to the
						// newest chatlist_sequence row.
						typeMessages.remove(fromName.substring(0, fromName.lastIndexOf("@")));
						
						db.execSQL("insert into all_messages(user,message,sent,isread) values(?, ?,'false', 'true');",
								new Object[] { fromName.substring(0, fromName.lastIndexOf("@")),
										message.getBody().substring(0, message.getBody().lastIndexOf("@completeMessage")) }); 
						
						db.execSQL("delete from chatlist_sequence where user = ?;", new Object[] { fromName.substring(0, fromName.lastIndexOf("@")) });
						
						db.execSQL("insert into chatlist_sequence(user) values(?);", new Object[] { fromName.substring(0, fromName.lastIndexOf("@")) });
					}
					
					// The database writes above happen whatever screen is set; only the UI
					// reaction depends on classObject. Typing bodies hand over the whole
					// typeMessages map, and finished messages play the incoming sound.
					if(classObject instanceof HelloBubblesActivity)
					{
						if(message.getBody().endsWith("@incomplete"))
						{
							((HelloBubblesActivity)classObject).showAllTypes(typeMessages);
						}
						else if(message.getBody().endsWith("@completeMessage"))
						{
							MediaPlayer mp = MediaPlayer.create((HelloBubblesActivity)classObject, R.raw.incomingmessage);
							// Each player is released when its own sound ends, so overlapping
							// messages each use a separate player.
							mp.setOnCompletionListener(MediaPlayer::release);
							mp.start();
							((HelloBubblesActivity)classObject).addRealItems(message.getBody().substring(0, message.getBody().lastIndexOf("@completeMessage")), true, fromName);
						}
					}
					else if(classObject instanceof FavouritesList)
					{
						if(message.getBody().endsWith("@incomplete"))
						{
							((FavouritesList)classObject).showAllTypes(typeMessages);
						}
						else if(message.getBody().endsWith("@completeMessage"))
						{
							MediaPlayer mp = MediaPlayer.create((FavouritesList)classObject, R.raw.incomingmessage);
							mp.setOnCompletionListener(MediaPlayer::release);
							mp.start();
						}
					}
					else if(classObject instanceof AllChats)
					{
						if(message.getBody().endsWith("@incomplete"))
						{
							((AllChats)classObject).showAllTypes(typeMessages);
						}
						else if(message.getBody().endsWith("@completeMessage"))
						{
							MediaPlayer mp = MediaPlayer.create((AllChats)classObject, R.raw.incomingmessage);
							mp.setOnCompletionListener(MediaPlayer::release);
							mp.start();
							((AllChats)classObject).newUserAdd();// add the new user to the chats
						}
					}
				}
			}

		}, filter);

		// Contacts the server adds are subscribed back and recorded locally; presence changes
		// update the icon maps and the current screen.
		Roster roster = connection.getRoster();

		System.out.println("INITIALIZING ROSTERS....");

		roster.addRosterListener(new RosterListener() {

			public void entriesAdded(Collection<String> addresses) {
				// The cast needs the delivered collection to be an ArrayList so it can be indexed.
				ArrayList al = (ArrayList) addresses;

				System.out.println("NEW FRIEND REQUEST @@@@@@@@@@@@!!!!!");
				for (int i = 0; i < al.size(); i++) 
				{
					System.out.println(al.get(i));

					// Empty addresses skip both the subscription and the local bookkeeping.
					if(!(al.get(i).equals("")))
					{
						try{
						
					System.out.println("0000000000000000REQUEST NAME: " + al.get(i).toString());

					// Sets the global default so later subscription requests are accepted
					// automatically, then creates an entry named by its own JID and sends a
					// subscribe back. Failures are only logged, and the bookkeeping below still
					// runs.
					Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);
       
			        String jid= al.get(i).toString();                 
			        //Create an entry in Roster for each Buddy  
			        connection.getRoster().createEntry(jid, jid, null);  
			        Presence pres = new Presence(Presence.Type.subscribe);                  
			        pres.setTo(jid);  
			        connection.sendPacket(pres);
				}
				catch (Exception e)
				{
			        	Log.e("tag", "unable to add contact: ", e);
		        }
						// The local id is the text before the first '@', or the whole address if
						// there is none; a matching all_contacts row supplies the display name.
						Cursor rs = db.rawQuery("select * from all_contacts where user = ?;", 
						new String[] { (al.get(i).toString().contains("@") ? al.get(i).toString().substring(0, al.get(i).toString().indexOf("@")) 
								: al.get(i).toString()) });
						
						if(rs.moveToFirst())
						{
							System.out.println("INSERTING....");
							// Copies the first two columns of the all_contacts row into
							// TALRIRIX_FRIENDS.
							db.execSQL("insert into TALRIRIX_FRIENDS values(?, ?);", new Object[] { rs.getString(0), rs.getString(1) });
							System.out.println("INSERTED....");
						}else
						{
							db.execSQL("insert into TALRIRIX_FRIENDS values(?, 'Unknown');", 
									new Object[] { (al.get(i).toString().contains("@") ? al.get(i).toString().substring(0, al.get(i).toString().indexOf("@")) : al.get(i).toString()) });
						}
						// an unknown contact has no row in all_contacts, so its own id stands in
						String contactName = rs.getCount() > 0 ? rs.getString(1) 
								: (al.get(i).toString().contains("@") ? al.get(i).toString().substring(0, al.get(i).toString().indexOf("@")) : al.get(i).toString());
						System.out.println("REQUEST NAME: " + contactName + ", " + (rs.getCount() > 0 ? rs.getString(1) : "Unknown"));
						rs.close();

						// New entries start with the offline icon until a presence change arrives.
						allUsers.put((al.get(i).toString().contains("@") ? al.get(i).toString().substring(0, al.get(i).toString().indexOf("@")) : al.get(i).toString()), 
								R.drawable.offline);
						
						idNames.
						put((al.get(i).toString().contains("@") ? al.get(i).toString().substring(0, al.get(i).toString().indexOf("@")) : al.get(i).toString()), 
								contactName);
					}
				}
				
				// Only FavouritesList is refreshed for additions.
				if(classObject instanceof FavouritesList)
					((FavouritesList)classObject).listUpdater(allUsers);

				System.out.println("LIST UPDATED !!!!!!!!!!!!!!");

			}

			public void entriesDeleted(Collection<String> addresses) {
				ArrayList al = (ArrayList) addresses;

				if (al != null) {
					System.out.println("USERS DELETED: ");
					for (int i = 0; i < al.size(); i++) {
						// The key is the text before the last '@'. Only TALRIRIX_FRIENDS rows are
						// removed; the maps keep the user.
						db.execSQL("delete from TALRIRIX_FRIENDS where user = ?;", new Object[] { al.get(i).toString().substring(0, 
								al.get(i).toString().lastIndexOf("@")) });
						System.out.println(al.get(i));
					}
				}
			}

			public void entriesUpdated(Collection<String> addresses) {
			}

			public void presenceChanged(Presence presence) 
			{
				String user = presence.getFrom();

				// Asks the roster for the user's best presence across resources instead of relying
				// on this packet alone.
				Presence bestPresence = roster.getPresence(user);

				System.out.println("PRESENCE CHANGED !!! (" + user +")");

				// hm changes only for users it already holds, so the chat list gains no members
				// here, while allUsers gains any user whose presence arrives. The icon is offline
				// when the presence text contains "unavailable" and online otherwise.
				if(hm.containsKey(user.substring(0, user.indexOf("@"))))
				{
					hm.put(user.substring(0, user.indexOf("@")), 
							bestPresence.toString().contains("unavailable") ? R.drawable.offline : R.drawable.online);
				}

				allUsers.put(user.substring(0, user.indexOf("@")), 
						bestPresence.toString().contains("unavailable") ? R.drawable.offline : R.drawable.online);

				// AllChats receives the chat-list map and FavouritesList the full map.
				if(classObject instanceof AllChats)
				{
					((AllChats)classObject).listUpdater(hm);
				}
				else if(classObject instanceof FavouritesList)
				{
					((FavouritesList)classObject).listUpdater(allUsers);
				}
				else if(classObject instanceof HelloBubblesActivity)
				{
					final HelloBubblesActivity chat = (HelloBubblesActivity) classObject;
					// The subtitle change is posted to the UI thread because action bar views must
					// be changed there.
					chat.runOnUiThread(new Runnable() {
						public void run() {
							chat.getActionBar().setSubtitle(bestPresence.toString().contains("unavailable") ? "Offline" : "Online");
						}
					});
				}

				System.out.println("SIZE OF HM: " + hm.size());

				System.out.println(user + " : " + bestPresence);
			}
		});
	}
	
	/**
	 * Removes a user from the chat list and deletes its message history, and only AllChats is
	 * refreshed. The roster, TALRIRIX_FRIENDS, allUsers and idNames keep the user.
	 */
	public static void removeTalririxUser(String username)
	{
		hm.remove(username);
		db.execSQL("delete from chatlist_sequence where user=?;", new Object[] { username });
		db.execSQL("delete from all_messages where user=?;", new Object[] { username });
		
		if(classObject instanceof AllChats)
			((AllChats)classObject).listUpdater(hm);
	}
}
