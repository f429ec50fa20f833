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
    @BeforeClass
    public static void setUp() {
        Emu.init();
        Engine.engine = Engine.loader = Engine.reader = Engine.commands = new Engine();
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

    /**
     * A game_world script connects (mode 1) and logs in; through the loop each scene reads the role
     * packet's body from its start; the server stopping gives DisConnected and drops the other scenes.
     */
    @Test
    public void j5ScriptConnectsToStandInServer() throws Exception {
        GameServer server = new GameServer(0, "stubs/world/world.properties");
        server.start();
        String role = "var id\non 2\n if (== (ptype (packet)) 101)\n  set id (rint (packet))\n end\nend\n"
                + "fn Id\n  return id\nend\n";
        ScriptSupport.put("peer", role);
        Scene.load("peer", (byte) 0, true);
        ScriptSupport.put("game_world", role + "connect \"socket://127.0.0.1:" + server.getPort() + "\" 1\n"
                + "fn NetResult ok t\n  set p (newpacket 100)\n  wutf p \"guest\"\n  send p\nend\n"
                + "fn DisConnected\n  setting \"net\" \"gone\"\nend\n");
        Scene.load("game_world", (byte) 0, true);
        waitFor(false, 3);
        assertEquals(195, ((Packet) NetTask.pendingRequests.elementAt(1)).type);
        assertEquals(102, ((Packet) NetTask.pendingRequests.elementAt(2)).type);
        Config.tick();
        assertEquals(1001, Scene.findByName("peer").getVm().invoke("Id", null));
        assertEquals(1001, Scene.findByName("game_world").getVm().invoke("Id", null));
        server.stop();
        for (int i = 0; i < 100 && GameUtil.getObjectSetting("net") == null; i++) {
            Thread.sleep(50);
        }
        assertNull(NetTask.connectionTask);
        assertEquals("gone", GameUtil.getObjectSetting("net"));
        assertNull(Scene.findByName("peer"));
    }

    /** Local HTTP server: answers "method:body" and records the X-Online-Host and X-Test headers; /moved is 302. */
    static String seen;

    static HttpServer http() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                byte[] body = NetTask.readAll(ex.getRequestBody());
                seen = ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Test") + " "
                        + ex.getRequestHeaders().getFirst("X-Online-Host");
                byte[] out = (ex.getRequestMethod() + ":" + new String(body, "UTF-8")).getBytes("UTF-8");
                ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/moved") ? 302 : 200, out.length);
                ex.getResponseBody().write(out);
                ex.close();
            }
        });
        server.start();
        return server;
    }

    /** Loads the scene "web": Go runs `connect url mode body "X-Test" "yes"`, NetResult keeps ok and the response. */
    static Channel web() {
        ScriptSupport.put("web", "var ok text\nfn Go url mode body\n  set ok -1\n"
                + "  connect url mode body \"X-Test\" \"yes\"\nend\nfn NetResult k t\n  set text (response t)\n"
                + "  set ok k\nend\nfn Ok\n  return ok\nend\nfn Text\n  return text\nend\nfn Sms\n  return \"10658\\nbuy 1\"\nend\n");
        Scene.load("web", (byte) 0, true);
        return Scene.findByName("web").getVm();
    }

    /** Calls Go and waits for NetResult; gives "ok response". */
    static String go(Channel vm, String url, int mode, String body) throws Exception {
        vm.invoke("Go", new int[]{vm.toIndex(url), mode, vm.toIndex(body)});
        for (int i = 0; i < 100 && vm.invoke("Ok", null) < 0; i++) {
            Thread.sleep(50);
        }
        return vm.invoke("Ok", null) + " " + vm.find(vm.invoke("Text", null));
    }

    @Test
    public void j6ScriptHttpGetPostAndFailure() throws Exception {
        HttpServer server = http();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Channel vm = web();
            assertEquals("1 GET:", go(vm, base + "/a?x=1", 0, null));
            assertEquals("/a?x=1 yes null", seen);
            assertEquals("1 POST:hello", go(vm, base + "/b", 0, "hello"));
            assertEquals("0 null", go(vm, base + "/moved", 0, null));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void proxyBranchSendsOriginalHost() throws Exception {
        HttpServer server = http();
        System.setProperty("sanguo.proxy", "127.0.0.1:" + server.getAddress().getPort());
        try {
            assertEquals("1 GET:", go(web(), "phttp://game.example:8080/c", 0, null));
            assertEquals("/c yes game.example:8080", seen);
        } finally {
            System.clearProperty("sanguo.proxy");
            server.stop(0);
        }
    }

    @Test
    public void j7ScriptSmsToDeviceAndUrlWithoutNewline() throws Exception {
        File file = File.createTempFile("sms", ".txt");
        file.delete();
        System.setProperty("sms.file", file.getPath());
        try {
            Channel vm = web();
            // the number and the body, split by "\n" in the script's string
            assertEquals("1 null", go(vm, (String) vm.find(vm.invoke("Sms", null)), 2, null));
            assertEquals("sms://10658: buy 1", new String(Files.readAllBytes(file.toPath()), "UTF-8").trim());
            // the device's connection is given back once the message is out
            assertEquals(0, org.microemu.cldc.sms.Connection.openCount);
            assertEquals("0 null", go(vm, "10658", 2, null));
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
