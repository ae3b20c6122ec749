/*
 * Stand-in for the app's chat server (not part of the app): Apache Vysper serves the XMPP domain
 * talririx on 127.0.0.1:5222, and its accounts are the rows of the MariaDB table openfire.ofuser
 * (openfire.sql). Rosters and offline messages live in memory. Start: README.md.
 */
package talririx.stubs;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.DefaultWriteRequest;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.StanzaWriteInfo;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.OpenStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.authorization.AccountCreationException;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.UserAuthorization;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.modules.roster.persistence.MemoryRosterManager;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.Stanza;

public class ChatServer implements UserAuthorization, AccountManagement, Endpoint {

    static final String DATABASE = "jdbc:mysql://127.0.0.1/openfire";

    ServerRuntimeContext context;
    NioSocketAcceptor acceptor;

    public static void main(String[] args) throws Exception {
        launch();
    }

    public static XMPPServer launch() throws Exception {
        // Vysper speaks only TLS: a self-signed certificate, made at the first start
        File keystore = new File("target/chatserver.jks");
        if (!keystore.exists())
            new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "talririx", "-dname", "CN=talririx",
                    "-validity", "3650", "-storetype", "JKS", "-keystore", keystore.getPath(), "-storepass", "talririx",
                    "-keypass", "talririx").inheritIO().start().waitFor();

        ChatServer accounts = new ChatServer();
        OpenStorageProviderRegistry registry = new OpenStorageProviderRegistry();
        registry.add(accounts);
        registry.add(new MemoryRosterManager());
        registry.add(new MemoryOfflineStorageProvider());

        XMPPServer server = new XMPPServer("talririx");
        server.setStorageProviderRegistry(registry);
        server.setTLSCertificateInfo(keystore, "talririx");
        server.addEndpoint(accounts);
        server.start();
        // one thread each, so that a user's stanzas arrive in the order sent
        oneThread(server.getServerRuntimeContext().getStanzaProcessor());
        oneThread(field(server.getServerRuntimeContext().getStanzaRelay(), "internalRelay"));
        return server;
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void oneThread(Object owner) throws Exception {
        ((ThreadPoolExecutor) field(owner, "executor")).setCorePoolSize(1);
    }

    static String password(String username) {
        try (Connection con = DriverManager.getConnection(DATABASE, "myuser", "DB_PASSWORD");
             PreparedStatement stmt = con.prepareStatement("select plainPassword from ofuser where username = ?")) {
            stmt.setString(1, username);
            ResultSet rs = stmt.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    static void update(String sql, String first, String second) throws AccountCreationException {
        try (Connection con = DriverManager.getConnection(DATABASE, "myuser", "DB_PASSWORD");
             PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setString(1, first);
            stmt.setString(2, second);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new AccountCreationException(e.getMessage());
        }
    }

    public boolean verifyCredentials(Entity jid, String passwordCleartext, Object credentials) {
        return verifyCredentials(jid.getNode(), passwordCleartext, credentials);
    }

    public boolean verifyCredentials(String username, String passwordCleartext, Object credentials) {
        // Only the plainPassword column is read and the credentials argument is ignored, so a user
        // whose row holds a null plainPassword can never log in here, unlike the real server,
        // which can also check passwords stored in hashed form.
        return passwordCleartext != null && passwordCleartext.equals(password(username.split("@")[0]));
    }

    public boolean verifyAccountExists(Entity jid) {
        // A row whose plainPassword is null counts as no account here, although the row exists in
        // ofuser.
        return password(jid.getNode()) != null;
    }

    public void addUser(Entity jid, String password) throws AccountCreationException {
        update("insert into ofuser(username, plainPassword) values(?, ?)", jid.getNode(), password);
    }

    public void changePassword(Entity jid, String password) throws AccountCreationException {
        update("update ofuser set plainPassword = ? where username = ?", password, jid.getNode());
    }

    public void setServerRuntimeContext(ServerRuntimeContext context) {
        this.context = context;
    }

    public void start() throws java.io.IOException {
        XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter() {
            public void inputClosed(IoSession session) {
                session.closeNow();
            }
        };
        handler.setServerRuntimeContext(context);
        acceptor = new NioSocketAcceptor();
        acceptor.getFilterChain().addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
        // Vysper may flag a reply for the XML prolog that belongs only before the stream opener
        acceptor.getFilterChain().addLast("prolog", new IoFilterAdapter() {
            public void filterWrite(NextFilter next, IoSession session, WriteRequest request) throws Exception {
                if (request.getMessage() instanceof StanzaWriteInfo) {
                    Stanza stanza = ((StanzaWriteInfo) request.getMessage()).getStanza();
                    request = new DefaultWriteRequest(new StanzaWriteInfo(stanza, "stream".equals(stanza.getName())), request.getFuture());
                }
                next.filterWrite(session, request);
            }
        });
        acceptor.setHandler(handler);
        acceptor.setReuseAddress(true);
        acceptor.bind(new InetSocketAddress("127.0.0.1", 5222));
    }

    public void stop() {
        acceptor.dispose();
    }
}
