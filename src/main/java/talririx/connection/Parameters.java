/*
 * Connection constants inherited by StaticConnection; a system property can override the host.
 */
package talririx.connection;

public interface Parameters {
	 public static final String hostName = System.getProperty("talririx.host", "192.168.0.6");
	 public static final int port = 5222;
	 public static final String serviceName = "talririx";
}
