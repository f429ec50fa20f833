package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import standin.GameServer;

/** J5 game connection, J6 HTTP, J7 SMS, and the framing and proxy branches they rest on. */
public class NetTest {
    static int told = -1;

    /** Stands in for the script VM that started the task; records what it is told. */
    static class Listener extends Channel {
        Listener() {
            super(null);
        }

        public void onComplete(int ok) {
            told = ok;
        }
    }

    @BeforeClass
    public static void setUp() {
        Emu.init();
    }

    @After
    public void tearDown() {
        NetTask.closeConnection();
        NetTask.pendingRequests.removeAllElements();
    }

    /** Waits up to 5 s until the connection is gone (closed == true) or n packets are queued. */
    static void waitFor(boolean closed, int n) throws Exception {
        for (int i = 0; i < 100 && (closed ? NetTask.connectionTask != null : NetTask.pendingRequests.size() < n); i++) {
            Thread.sleep(50);
        }
        assertTrue(closed ? NetTask.connectionTask == null : NetTask.pendingRequests.size() >= n);
    }

    /** A game_world script connects (mode 1) and logs in; the answers queue up; the server stopping gives DisConnected. */
    @Test
    public void j5ScriptConnectsToStandInServer() throws Exception {
        GameServer server = new GameServer(0, "stubs/world/world.properties");
        server.start();
        ScriptSupport.put("game_world", "connect \"socket://127.0.0.1:" + server.getPort() + "\" 1\n"
                + "fn NetResult ok t\n  set p (newpacket 100)\n  wutf p \"guest\"\n  send p\nend\n"
                + "fn DisConnected\n  setting \"net\" \"gone\"\nend\n");
        Scene.load("game_world", (byte) 0, true);
        waitFor(false, 3);
        Packet role = (Packet) NetTask.pendingRequests.elementAt(0);
        assertEquals(101, role.type);
        assertEquals(1001, role.readInt());
        assertEquals("Liubei", role.readString());
        assertEquals(195, ((Packet) NetTask.pendingRequests.elementAt(1)).type);
        assertEquals(102, ((Packet) NetTask.pendingRequests.elementAt(2)).type);
        server.stop();
        for (int i = 0; i < 100 && GameUtil.getObjectSetting("net") == null; i++) {
            Thread.sleep(50);
        }
        assertNull(NetTask.connectionTask);
        assertEquals("gone", GameUtil.getObjectSetting("net"));
    }

    /** Local HTTP server: answers "method:body" and records the X-Online-Host and X-Test headers; /missing is 404. */
    static String seen;

    static HttpServer http() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                byte[] body = NetTask.readAll(ex.getRequestBody());
                seen = ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Test") + " "
                        + ex.getRequestHeaders().getFirst("X-Online-Host");
                byte[] out = (ex.getRequestMethod() + ":" + new String(body, "UTF-8")).getBytes("UTF-8");
                ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, out.length);
                ex.getResponseBody().write(out);
                ex.close();
            }
        });
        server.start();
        return server;
    }

    @Test
    public void j6HttpGetPostAndFailure() throws Exception {
        HttpServer server = http();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            NetTask get = new NetTask(base + "/a?x=1", 0, new Listener(), false);
            get.headers = new OrderedMap();
            get.headers.put("X-Test", "yes");
            get.run();
            assertEquals(2, get.status);
            assertEquals(1, told);
            assertEquals("GET:", new String(get.response, "UTF-8"));
            assertEquals("/a?x=1 yes null", seen);

            NetTask post = new NetTask(base + "/b", 0, new Listener(), false);
            post.postBody = "hello".getBytes("UTF-8");
            post.run();
            assertEquals("POST:hello", new String(post.response, "UTF-8"));

            NetTask missing = new NetTask(base + "/missing", 0, new Listener(), false);
            missing.run();
            assertEquals(0, missing.status);
            assertEquals(0, told);
            assertNull(missing.response);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void proxyBranchSendsOriginalHost() throws Exception {
        HttpServer server = http();
        System.setProperty("sanguo.proxy", "127.0.0.1:" + server.getAddress().getPort());
        try {
            NetTask task = new NetTask("phttp://game.example:8080/c", 0, new Listener(), false);
            task.run();
            assertEquals(2, task.status);
            assertEquals("/c null game.example:8080", seen);
        } finally {
            System.clearProperty("sanguo.proxy");
            server.stop(0);
        }
    }

    @Test
    public void j7SmsToDeviceAndUrlWithoutNewline() throws Exception {
        File file = File.createTempFile("sms", ".txt");
        file.delete();
        System.setProperty("sms.file", file.getPath());
        try {
            NetTask sms = new NetTask("10658\nbuy 1", 2, new Listener(), false);
            sms.run();
            assertEquals(2, sms.status);
            assertEquals(1, told);
            assertEquals("sms://10658: buy 1", new String(Files.readAllBytes(file.toPath()), "UTF-8").trim());

            NetTask bad = new NetTask("10658", 2, new Listener(), false);
            bad.run();
            assertEquals(0, bad.status);
            assertEquals(0, told);
        } finally {
            System.clearProperty("sms.file");
            file.delete();
        }
    }

    /** A server frame with no type bytes, then one cut short, each ends the connection with nothing queued. */
    @Test
    public void badFramesEndTheConnection() throws Exception {
        byte[][] frames = { { 'U', 'A', 0, 0, 0, 6 }, { 'U', 'A', 0, 0, 0, 16, 0, 115, 1 } };
        for (int i = 0; i < frames.length; i++) {
            ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            new NetTask("socket://127.0.0.1:" + server.getLocalPort(), 1, null, true).run();
            Socket s = server.accept();
            s.getOutputStream().write(frames[i]);
            s.shutdownOutput();
            waitFor(true, 0);
            assertEquals(0, NetTask.pendingRequests.size());
            s.close();
            server.close();
        }
    }
}
