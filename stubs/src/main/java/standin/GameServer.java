// STAND-IN for the game's server, which cannot be had: plain Java SE, for local runs and tests only.
// Start: java -cp target/classes standin.GameServer [port (7000)] [world file (stubs/world/world.properties)]
// It listens on 127.0.0.1, speaks the client's framing ('U' 'A' u32 total, then int16 type
// and the body) and answers each request from the world file and the request itself. No game rules.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class GameServer implements Runnable {
    /** An actor of the world file, or the player of one connection. */
    static class Body {
        int type, owner, id, scene, x, y, hp, mp, status, file, time, speed;
        String name;
    }

    private ServerSocket server;
    private Properties world = new Properties();
    private File worldFile;
    private Hashtable bodies = new Hashtable();
    private Vector clients = new Vector();
    private int nextRole;

    public GameServer(int port, String worldPath) throws IOException {
        worldFile = new File(worldPath);
        InputStreamReader in = new InputStreamReader(new FileInputStream(worldFile), "UTF-8");
        world.load(in);
        in.close();
        Enumeration keys = world.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (key.startsWith("actor.")) {
                // type,ownerId,actorId,scene,x,y,hp,mp,status,fileNo,name,speed
                String[] f = world.getProperty(key).split(",");
                Body b = new Body();
                b.type = num(f[0]); b.owner = num(f[1]); b.id = num(f[2]); b.scene = num(f[3]);
                b.x = num(f[4]); b.y = num(f[5]); b.hp = num(f[6]); b.mp = num(f[7]);
                b.status = num(f[8]); b.file = num(f[9]); b.name = f[10]; b.speed = num(f[11]);
                bodies.put(new Integer(b.id), b);
            }
        }
        nextRole = num(field("player", 0));
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
    }

    public static void main(String[] args) throws IOException {
        GameServer s = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 7000,
                args.length > 1 ? args[1] : "stubs/world/world.properties");
        System.out.println("stand-in game server on 127.0.0.1:" + s.getPort());
        s.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void start() {
        new Thread(this).start();
        new Thread() {
            public void run() {
                refresh();
            }
        }.start();
    }

    /**
     * Every 3 s, each client in the world gets a 115 of every other body: the client drops a unit
     * Config.playerTimeout (10 s) after its last 115.
     */
    void refresh() {
        while (!server.isClosed()) {
            try {
                Thread.sleep(3000);
                Enumeration e = bodies.elements();
                while (e.hasMoreElements()) {
                    Body b = (Body) e.nextElement();
                    byte[] frame = update(b);
                    for (int i = clients.size() - 1; i >= 0; i--) {
                        Client c = (Client) clients.elementAt(i);
                        if (c.player != b && bodies.get(new Integer(c.player.id)) == c.player) {
                            c.send(frame);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /** Closes the listening socket and every client, so each client sees its connection end. */
    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
        }
        for (int i = clients.size() - 1; i >= 0; i--) {
            ((Client) clients.elementAt(i)).close();
        }
    }

    public void run() {
        try {
            while (true) {
                Client c = new Client(server.accept());
                clients.addElement(c);
                new Thread(c).start();
            }
        } catch (IOException e) {
        }
    }

    static int num(String s) {
        return Integer.parseInt(s.trim());
    }

    String field(String key, int i) {
        return world.getProperty(key).split(",")[i].trim();
    }

    static byte[] read(File f) throws IOException {
        byte[] data = new byte[(int) f.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(f));
        in.readFully(data);
        in.close();
        return data;
    }

    void broadcast(byte[] frame) {
        for (int i = clients.size() - 1; i >= 0; i--) {
            ((Client) clients.elementAt(i)).send(frame);
        }
    }

    void broadcastOthers(Client self, byte[] frame) {
        for (int i = clients.size() - 1; i >= 0; i--) {
            if (clients.elementAt(i) != self) {
                ((Client) clients.elementAt(i)).send(frame);
            }
        }
    }

    /** Packet body builder; frame() gives 'U' 'A' u32 total, int16 type, body. */
    static class Out extends DataOutputStream {
        Out(int type) throws IOException {
            super(new ByteArrayOutputStream());
            writeShort(type);
        }

        byte[] frame() throws IOException {
            byte[] payload = ((ByteArrayOutputStream) out).toByteArray();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bos);
            d.writeByte('U');
            d.writeByte('A');
            d.writeInt(payload.length + 6);
            d.write(payload);
            return bos.toByteArray();
        }
    }

    /** 134 entry: u8 flags (bit7 leaving, type), int owner, int id, [u16 file number for 3/5]. */
    static void writePresence(Out o, Body b, boolean leaving) throws IOException {
        o.writeByte((leaving ? 0x80 : 0) | b.type);
        o.writeInt(b.owner);
        o.writeInt(b.id);
        if (b.type != 1 && !leaving) {
            o.writeShort(b.file);
        }
    }

    /** 115 with position, move (speed in pixels per second), vitals and status: the body's whole state. */
    static byte[] update(Body b) throws IOException {
        Out o = new Out(115);
        o.writeByte(0xF0 | b.type);
        o.writeInt(b.id);
        o.writeShort(b.scene);
        o.writeShort(b.x);
        o.writeShort(b.y);
        o.writeByte(0);
        o.writeInt(b.time);
        o.writeByte(b.speed);
        if (b.type != 1) {
            o.writeInt(-1);
        }
        o.writeByte(b.hp);
        o.writeByte(b.mp);
        o.writeShort(b.status);
        return o.frame();
    }

    class Client implements Runnable {
        Socket socket;
        DataInputStream in;
        DataOutputStream out;
        Body player = new Body();

        Client(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            // Each connection plays the world file's player under its own role id.
            synchronized (GameServer.this) {
                player.id = nextRole++;
            }
            player.type = 1;
            player.owner = player.id;
            player.name = field("player", 1);
            player.x = num(field("player", 3));
            player.y = num(field("player", 4));
            player.status = num(field("player", 6));
            player.speed = num(field("player", 7));
            player.hp = 200;
            player.mp = 200;
        }

        synchronized void send(byte[] frame) {
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        public void run() {
            try {
                while (true) {
                    if (in.readUnsignedByte() != 'U' || in.readUnsignedByte() != 'A') {
                        throw new IOException("Wrong protocol");
                    }
                    byte[] payload = new byte[in.readInt() - 6];
                    in.readFully(payload);
                    DataInputStream p = new DataInputStream(new java.io.ByteArrayInputStream(payload));
                    answer(p.readShort(), p);
                }
            } catch (Exception e) {
            }
            close();
            clients.removeElement(this);
            if (bodies.remove(new Integer(player.id)) != null) {
                try {
                    Out o = new Out(192);
                    o.writeInt(player.id);
                    broadcast(o.frame());
                } catch (IOException e) {
                }
            }
        }

        void answer(int type, DataInputStream p) throws IOException {
            System.out.println("stand-in server: request " + type);
            Out o;
            Body b;
            switch (type) {
                case 100: // login {UTF account} -> 101 role, 195 world, 102 level data
                    System.out.println("stand-in server: login " + p.readUTF() + " as " + player.id);
                    o = new Out(101);
                    o.writeInt(player.id);
                    o.writeUTF(player.name);
                    o.writeByte(num(field("player", 2)));
                    o.writeInt(player.x);
                    o.writeInt(player.y);
                    o.writeInt(num(field("player", 5)));
                    o.writeInt(player.status);
                    send(o.frame());
                    o = new Out(195);
                    for (int i = 0; i < 4; i++) {
                        o.writeInt(num(field("world", i)));
                    }
                    send(o.frame());
                    if (world.getProperty("level") != null) {
                        byte[] data = read(new File(worldFile.getAbsoluteFile().getParentFile(), world.getProperty("level").trim()));
                        o = new Out(102);
                        o.writeInt(data.length);
                        o.write(data);
                        send(o.frame());
                    }
                    break;
                case 103: // enter world {} -> 136 presence list of the others; 134 of this player to the others
                    o = new Out(136);
                    Vector all = new Vector();
                    Enumeration e = bodies.elements();
                    while (e.hasMoreElements()) {
                        all.addElement(e.nextElement());
                    }
                    o.writeByte(all.size());
                    for (int i = 0; i < all.size(); i++) {
                        writePresence(o, (Body) all.elementAt(i), false);
                    }
                    send(o.frame());
                    bodies.put(new Integer(player.id), player);
                    o = new Out(134);
                    writePresence(o, player, false);
                    broadcastOthers(this, o.frame());
                    break;
                case 105: // move {int t, short x, short y, byte dir, short status} -> 336 to all
                    player.time = p.readInt();
                    player.x = p.readShort();
                    player.y = p.readShort();
                    int dir = p.readByte();
                    player.status = p.readShort();
                    o = new Out(336);
                    o.writeInt(player.id);
                    o.writeInt(player.time);
                    o.writeShort(player.x);
                    o.writeShort(player.y);
                    o.writeByte(dir);
                    o.writeShort(player.status);
                    broadcast(o.frame());
                    break;
                case 107: // interaction {int t, int a, int b, byte} -> 297 (107) / 186 (108) to all
                case 108:
                    p.readInt();
                    o = new Out(type == 107 ? 297 : 186);
                    o.writeInt(player.id);
                    o.writeInt(p.readInt());
                    o.writeInt(p.readInt());
                    broadcast(o.frame());
                    break;
                case 162: // action {int a, int b, int c} -> 193 {player, a, b, 0, 0, c, 0} to all
                    o = new Out(193);
                    o.writeInt(player.id);
                    o.writeInt(p.readInt());
                    o.writeInt(p.readInt());
                    o.writeByte(0);
                    o.writeByte(0);
                    o.writeInt(p.readInt());
                    o.writeInt(0);
                    broadcast(o.frame());
                    break;
                case 174: // setting {int id, byte k, byte a, byte b} -> 194 {k, id, a, b}
                    int id = p.readInt();
                    o = new Out(194);
                    o.writeByte(p.readByte());
                    o.writeInt(id);
                    o.writeInt(p.readByte());
                    o.writeInt(p.readByte());
                    send(o.frame());
                    break;
                case 191: // chat {UTF account, UTF text} -> 189 with the same body, to all
                    o = new Out(189);
                    o.writeUTF(p.readUTF());
                    o.writeUTF(p.readUTF());
                    broadcast(o.frame());
                    break;
                case 196: // actor info {int id} -> 115 with its state, or 114 if unknown
                case 348: // actor detail {int id} -> the same (no client code reads a detail reply)
                    id = p.readInt();
                    b = (Body) bodies.get(new Integer(id));
                    if (b == null) {
                        o = new Out(114);
                        o.writeInt(id);
                        send(o.frame());
                    } else {
                        send(update(b));
                    }
                    break;
                case 188: // resource {UTF name} -> 187 {name, version, byte[]} from the resources directory, else -1
                    String name = p.readUTF();
                    File f = new File(new File(worldFile.getAbsoluteFile().getParentFile(), world.getProperty("resources", ".").trim()), name);
                    if (f.isFile()) {
                        byte[] data = read(f);
                        o = new Out(187);
                        o.writeUTF(name);
                        o.writeInt((int) (f.lastModified() / 1000));
                        o.writeInt(data.length);
                        o.write(data);
                        send(o.frame());
                        break;
                    }
                    // fall through: an unknown name is answered as an error
                default: // -1 error {int 0, short type, UTF message}
                    o = new Out(-1);
                    o.writeInt(0);
                    o.writeShort(type);
                    o.writeUTF("stand-in server: cannot answer request " + type);
                    send(o.frame());
            }
        }
    }
}
