/*
 * Counts five-second ticks in an endless loop and wraps past 290; sendMessage resets the shared
 * count after each send.
 */
package talririx.connection;

class ReconnectionThread extends StaticConnection implements Runnable
{
	static int seconds = 0; 
	
	public void run()
	{
		while(true)
		{
			try {
				Thread.sleep(5000);
			} catch(InterruptedException ie)
			{
				ie.printStackTrace();
			}
			seconds++;
			if(seconds > 290) seconds = 0; 
		}
	}
}
