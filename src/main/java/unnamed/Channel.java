package unnamed;

import com.tordetix.sanguo.SanguoMIDlet;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The script VM of a scene. A script is gzipped UTF-8 text, one statement per line: "use" lines
 * name the dependencies, "var" lines the VM's globals, "fn Name args" and "on N" open a function
 * or the handler of event N up to "end"; other top-level lines run once at start. Every value is
 * an int; objects travel as handles of the static registry shared by all VMs.
 */
public class Channel {
    /**
     * Integer handle to object, plus the identity hash (a Long) to the Vector of handles with that
     * hash, so the same object gets the same handle even when equals says otherwise.
     */
    public static Hashtable registry = new Hashtable();
    private static int lastHandle;
    public String[] dependencies = new String[0];
    public boolean screen;

    private Scene owner;
    private Hashtable functions = new Hashtable();
    // functions in file order; evaluate's index is the position here plus 1
    private Vector byIndex = new Vector();
    private Node[] events = new Node[6];
    private Node init;
    private Hashtable vars = new Hashtable();
    private int[] globals = new int[0];
    private boolean stopped;
    // the tasks started by connect, by the thread that runs each; onComplete reports its own
    private Hashtable tasks = new Hashtable();
    private int ret;

    // parser state
    private Vector lines;
    private int line, pos;
    private String[] toks;
    private Hashtable locals;
    private String term;

    private static final String[] NATIVES = {"+", "-", "*", "/", "%", "==", "!=", "<", ">", "<=", ">=", "and", "or", "not",
        "ints", "get", "put", "len", "int", "cat", "str", "calli", "load", "store", "take", "close", "destroy", "unit", "label",
        "attach", "activate", "handler", "configure", "text", "color", "column", "layout", "focus", "draw", "box", "key",
        "packet", "ptype", "rint", "rutf", "rbytes", "newpacket", "wutf", "send", "consume", "connect", "request", "done",
        "setprop", "savedata", "exit", "child", "count", "setting", "requeue", "messagebox", "ticker", "player", "solid",
        "sprites", "show", "message", "hudstate", "location", "say", "hud", "response", "element", "scroll",
        "nexttarget", "selecttarget", "settarget", "target", "routeto", "findroute", "exitscreen", "place", "refresh",
        "effect", "emitter", "emitterprop", "record", "writerecord", "readrecord", "writebyte", "readbyte", "clearrecord",
        "cutrecord", "recordentry", "saveactor", "flushrecords", "unsetting", "hudsheet", "timer", "banner", "counter",
        "countdown", "tickertext", "sound"};
    private static Hashtable nativeIndex = new Hashtable();

    static {
        for (int i = 0; i < NATIVES.length; i++) {
            nativeIndex.put(NATIVES[i], new Integer(i));
        }
    }

    /**
     * One parsed expression, statement or function. Kinds: 0 int, 1 string, 2 local, 3 global,
     * 4 native, 5 script call; 10 set local, 11 set global, 12 if, 13 while, 14 return, 15 call.
     */
    static class Node {
        int kind;
        // int value, slot, native number, or a function's argument count
        int val;
        String name;
        Node[] kids;
        Node[] body, alt;
        // a function's local count
        int size;
    }

    /**
     * The owner is null for the VM that only reads a dependency list.
     */
    public Channel(Scene owner) {
        this.owner = owner;
    }

    public synchronized void loadSource(byte[] data) throws IOException {
        parse(data, false);
    }

    public synchronized void loadCode(byte[] data) throws IOException {
        parse(data, true);
    }

    /**
     * Runs the top-level statements; dependencies (type 2 scenes) get no event 0, so this is
     * where a library sets itself up.
     */
    public synchronized void start() {
        call(init, null);
    }

    /**
     * Afterwards every call is a no-op returning 0, as callers still hold the VM.
     */
    public synchronized void stop() {
        stopped = true;
    }

    public synchronized void fire(int event) {
        if (event >= 0 && event < 6) {
            call(events[event], null);
        }
    }

    /**
     * Looks the name up here, then in the dependencies' VMs; an unknown name gives 0.
     */
    public synchronized int invoke(String name, int[] args) {
        Channel c = vmFor(name);
        if (c == null) {
            return 0;
        }
        return c == this ? call((Node) functions.get(name), args) : c.invoke(name, args);
    }

    /**
     * By 1-based position in the file; 0 means none.
     */
    public synchronized int evaluate(int index, int[] args) {
        if (index <= 0 || index > byIndex.size()) {
            return 0;
        }
        return call((Node) byIndex.elementAt(index - 1), args);
    }

    public synchronized void onComplete(int ok) {
        invoke("NetResult", new int[]{ok, toIndex(tasks.remove(Thread.currentThread()))});
    }

    public int toIndex(Object o) {
        if (o == null || stopped) {
            return 0;
        }
        synchronized (registry) {
            Long key = new Long(System.identityHashCode(o));
            Vector same = (Vector) registry.get(key);
            if (same == null) {
                same = new Vector();
                registry.put(key, same);
            }
            for (int i = 0; i < same.size(); i++) {
                Integer h = (Integer) same.elementAt(i);
                if (registry.get(h) == o) {
                    return h.intValue();
                }
            }
            Integer h = new Integer(++lastHandle);
            registry.put(h, o);
            same.addElement(h);
            return h.intValue();
        }
    }

    public int toId(int handle) {
        return handle;
    }

    public Object find(int handle) {
        return registry.get(new Integer(handle));
    }

    public void remove(int handle) {
        synchronized (registry) {
            Integer h = new Integer(handle);
            Object o = registry.remove(h);
            if (o != null) {
                Long key = new Long(System.identityHashCode(o));
                Vector same = (Vector) registry.get(key);
                same.removeElement(h);
                if (same.size() == 0) {
                    registry.remove(key);
                }
            }
        }
    }

    private Channel vmFor(String name) {
        if (stopped) {
            return null;
        }
        if (functions.get(name) != null) {
            return this;
        }
        for (int i = 0; i < dependencies.length; i++) {
            Scene s = Scene.findByName(dependencies[i]);
            Channel c = s == null || s.vm == null ? null : s.vm.vmFor(name);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    private int call(Node fn, int[] args) {
        if (stopped || fn == null) {
            return 0;
        }
        int[] loc = new int[fn.size];
        for (int i = 0; args != null && i < args.length && i < fn.val; i++) {
            loc[i] = args[i];
        }
        return exec(fn.body, loc) ? ret : 0;
    }

    /**
     * True when a return ran; its value is in ret.
     */
    private boolean exec(Node[] body, int[] loc) {
        for (int i = 0; i < body.length; i++) {
            Node s = body[i];
            switch (s.kind) {
                case 10:
                    loc[s.val] = eval(s.kids[0], loc);
                    break;
                case 11:
                    globals[s.val] = eval(s.kids[0], loc);
                    break;
                case 12:
                    if (exec(eval(s.kids[0], loc) != 0 ? s.body : s.alt, loc)) {
                        return true;
                    }
                    break;
                case 13:
                    while (!stopped && eval(s.kids[0], loc) != 0) {
                        if (exec(s.body, loc)) {
                            return true;
                        }
                    }
                    break;
                case 14:
                    ret = s.kids.length > 0 ? eval(s.kids[0], loc) : 0;
                    return true;
                default:
                    eval(s.kids[0], loc);
            }
        }
        return false;
    }

    private int eval(Node n, int[] loc) {
        switch (n.kind) {
            case 0:
                return n.val;
            case 1:
                return toIndex(n.name);
            case 2:
                return loc[n.val];
            case 3:
                return globals[n.val];
        }
        int[] a = new int[n.kids.length];
        for (int i = 0; i < a.length; i++) {
            a[i] = eval(n.kids[i], loc);
        }
        if (n.kind == 4) {
            return natives(n.val, a);
        }
        Channel c = vmFor(n.name);
        if (c == null) {
            return 0;
        }
        return c == this ? call((Node) functions.get(n.name), a) : c.invoke(n.name, a);
    }

    private String string(int h) {
        return (String) find(h);
    }

    /**
     * An element is reached through its values array (values[33] is what callbacks get) or
     * through the element object itself.
     */
    private Element element(int h) {
        Object o = find(h);
        if (o instanceof int[]) {
            return Scene.findObjectById(((int[]) o)[29]);
        }
        return (Element) o;
    }

    /**
     * The engine calls, numbered as in NATIVES. Objects come back as handles, booleans as 0/1.
     */
    private int natives(int n, int[] a) {
        Object o;
        switch (n) {
            case 0: return a[0] + a[1];
            case 1: return a[0] - a[1];
            case 2: return a[0] * a[1];
            case 3: return a[0] / a[1];
            case 4: return a[0] % a[1];
            case 5: return a[0] == a[1] ? 1 : 0;
            case 6: return a[0] != a[1] ? 1 : 0;
            case 7: return a[0] < a[1] ? 1 : 0;
            case 8: return a[0] > a[1] ? 1 : 0;
            case 9: return a[0] <= a[1] ? 1 : 0;
            case 10: return a[0] >= a[1] ? 1 : 0;
            case 11: return a[0] != 0 && a[1] != 0 ? 1 : 0;
            case 12: return a[0] != 0 || a[1] != 0 ? 1 : 0;
            case 13: return a[0] == 0 ? 1 : 0;
            case 14: // ints n
                return toIndex(new int[a[0]]);
            case 15: // get array i: an int of an int[], a handle of an Object[] entry
                o = find(a[0]);
                return o instanceof int[] ? ((int[]) o)[a[1]] : toIndex(((Object[]) o)[a[1]]);
            case 16: // put ints i v
                ((int[]) find(a[0]))[a[1]] = a[2];
                return a[2];
            case 17: // len
                o = find(a[0]);
                if (o instanceof String) {
                    return ((String) o).length();
                }
                return o instanceof int[] ? ((int[]) o).length : o instanceof byte[] ? ((byte[]) o).length : ((Object[]) o).length;
            case 18: // int Integer
                return ((Integer) find(a[0])).intValue();
            case 19: // cat a b
                return toIndex(new StringBuffer().append(find(a[0])).append(find(a[1])).toString());
            case 20: // str n
                return toIndex(String.valueOf(a[0]));
            case 21: // calli index args...
                int[] rest = new int[a.length - 1];
                System.arraycopy(a, 1, rest, 0, rest.length);
                return evaluate(a[0], rest);
            case 22: // load name type
                return Scene.load(string(a[0]), (byte) a[1], true);
            case 23: // store key object
                return Scene.storeObject(string(a[0]), find(a[1]));
            case 24: // take key
                return toIndex(Scene.takeObject(string(a[0])));
            case 25: // close name
                Scene.closeByName(string(a[0]));
                return 0;
            case 26: // destroy name
                Scene.destroy(string(a[0]));
                return 0;
            case 27: // unit values selectable
                return owner.createElement(0, (int[]) find(a[0]), a[1] != 0, "").values[33];
            case 28: // label values
                return new TextLabel(owner, 0, (int[]) find(a[0]), "").values[33];
            case 29: // attach parent child
                owner.attach((Container) element(a[0]), element(a[1]));
                return 0;
            case 30: // activate unit
                owner.activate((Unit) element(a[0]));
                return 0;
            case 31: // handler kind unit name
                owner.setHandler(a[0], (Unit) element(a[1]), string(a[2]));
                return 0;
            case 32: // configure label text outline color outlineColor alignment
                ((TextLabel) element(a[0])).configure(string(a[1]), a[2] != 0, a[3], a[4], a[5]);
                return 0;
            case 33: // text label string; a TextPanel re-wraps it to its width
                o = element(a[0]);
                if (o instanceof TextPanel) {
                    ((TextPanel) o).setText(string(a[1]));
                } else {
                    ((TextLabel) o).setText(string(a[1]));
                }
                return 0;
            case 34: // color label color
                ((TextLabel) element(a[0])).textColor = a[1];
                return 0;
            case 35: // column container gap alignment
                ((Container) element(a[0])).setColumnLayout(a[1], a[2]);
                return 0;
            case 36: // layout container
                ((Container) element(a[0])).layout();
                return 0;
            case 37: // focus unit element
                ((Unit) element(a[0])).setFocus(element(a[1]));
                return 0;
            case 38: // draw element: the paint marks 1 (collapsed container) and 3 (Paintable)
                Element e = element(a[0]);
                if (e instanceof Container && ((Container) e).collapsed) {
                    ((Container) e).drawTree();
                } else if (e instanceof Paintable) {
                    ((Paintable) e).draw();
                }
                return 0;
            case 39: // box values color: fills the element's rectangle
                int[] v = (int[]) find(a[0]);
                Graphics g = NetTask.screenGraphics;
                g.setColor(a[1]);
                g.fillRect(v[7] + v[31], v[8] + v[32], v[5], v[6]);
                return 0;
            case 40: // key bit: consumes a pressed key
                return NetTask.consumeKey(a[0], true) ? 1 : 0;
            case 41: // packet: the one being dispatched
                return toIndex(Engine.reader.packet);
            case 42: // ptype packet
                return ((Packet) find(a[0])).type;
            case 43: // rint packet
                return ((Packet) find(a[0])).readInt();
            case 44: // rutf packet
                return toIndex(((Packet) find(a[0])).readString());
            case 45: // rbytes packet
                return toIndex(((Packet) find(a[0])).readByteArray());
            case 46: // newpacket type
                return toIndex(new Packet(a[0]));
            case 47: // wutf packet string
                try {
                    ((Packet) find(a[0])).writeString(string(a[1]));
                } catch (IOException x) {
                }
                return 0;
            case 48: // send packet
                return NetTask.send((Packet) find(a[0]));
            case 49: // consume packet: lower scenes and units do not see it
                ((Packet) find(a[0])).closed = true;
                return 0;
            case 50: // connect url mode [body name value...]: runs a NetTask whose end calls NetResult(ok, task)
                // a body (0 = none) makes an HTTP request a POST; name/value pairs are its headers
                NetTask task = new NetTask(string(a[0]), a[1], this, false);
                try {
                    if (a.length > 2 && a[2] != 0) {
                        task.postBody = string(a[2]).getBytes("UTF-8");
                    }
                } catch (IOException x) {
                }
                if (a.length > 4) {
                    task.headers = new OrderedMap();
                    for (int i = 3; i + 1 < a.length; i += 2) {
                        task.headers.put(string(a[i]), string(a[i + 1]));
                    }
                }
                Thread thread = new Thread(task);
                tasks.put(thread, task);
                thread.start();
                return toIndex(task);
            case 51: // request type name
                return Engine.engine.resourceLoader.enqueue((byte) a[0], string(a[1]), null);
            case 52: // done id
                return Engine.engine.resourceLoader.isDone(a[0]) ? 1 : 0;
            case 53: // setprop key object
                GameWorld.instance.setProperty(string(a[0]), find(a[1]));
                return 0;
            case 54: // savedata bytes: the level data ResourceLoader type 6 waits for
                GameWorld.saveData = (byte[]) find(a[0]);
                return 0;
            case 55: // exit
                SanguoMIDlet.exitGame();
                return 0;
            case 56: // child container i
                return ((Element) ((Container) element(a[0])).childAt(a[1])).values[33];
            case 57: // count container
                return ((Container) element(a[0])).children.size();
            case 58: // setting key string
                GameUtil.setSetting(string(a[0]), find(a[1]));
                return 0;
            case 59: // requeue packet: dispatched again next tick
                GameWorld.queueMessage((Packet) find(a[0]));
                return 0;
            case 60: // messagebox x y w h layer phase color: the HUD's message box
                return GameWorld.hud.createMessageBox(a[0], a[1], a[2], a[3], a[4], a[5], a[6]);
            case 61: // ticker x y w h layer phase color: the HUD's ticker line
                return GameWorld.hud.createTicker(a[0], a[1], a[2], a[3], a[4], a[5], a[6]);
            case 62: // player: the player actor, 0 until ResourceLoader request 5 has made it
                return toIndex(GameWorld.selection);
            case 63: // solid actor: blocked tiles stop it
                ((Actor) find(a[0])).setSolid(true);
                return 0;
            case 64: // sprites actor name: requests the sprite set; command 10020 tells when it is loaded
                ((Actor) find(a[0])).runScripts(new String[]{string(a[1])});
                return 0;
            case 65: // show actor name: the loaded set becomes the actor's enabled animation, drawn from now on
                Actor actor = (Actor) find(a[0]);
                actor.attachAnimation(string(a[1]));
                actor.setAnimationState(string(a[1]), true);
                actor.setMotionVisible(true);
                return 0;
            case 66: // message box text color limit: a line in the HUD's message box
                GameWorld.hud.addMessageText(a[0], string(a[1]), a[2], a[3]);
                return 0;
            case 67: // hudstate n: 3 shows the panel (loadLevel sets 1)
                GameWorld.hud.setState(a[0]);
                return 0;
            case 68: // location x y color outlineColor anchor layer: the HUD's map name and position label
                GameWorld.hud.setLocationLabel(a[0], a[1], a[2], a[3], a[4], a[5]);
                return 0;
            case 69: // say text: chat as the account; the server sends it back to all as 189
                GameUtil.sendText(string(a[0]));
                return 0;
            case 70: // hud op object: a GameCommand to game_panel
                GameWorld.hud.sendCommand(a[0], find(a[1]));
                return 0;
            case 71: // response task: a finished HTTP task's body as a String, 0 when none
                byte[] r = ((NetTask) find(a[0])).response;
                try {
                    return r == null ? 0 : toIndex(new String(r, "UTF-8"));
                } catch (IOException x) {
                    return 0;
                }
            case 72: // element kind values: kind 0 Container, 1 TextPanel, 2 Icon, 3 NumberItem, 4 CounterItem,
                // 5 SpriteHolder, 6 SpriteLayer
                v = (int[]) find(a[1]);
                switch (a[0]) {
                    case 0: return new Container(owner, 0, v, "").values[33];
                    case 1: return new TextPanel(owner, 0, v, "").values[33];
                    case 2: return new Icon(owner, 0, v, "").values[33];
                    case 3: return new NumberItem(owner, 0, v, "").values[33];
                    case 4: return new CounterItem(owner, 0, v, "").values[33];
                    case 5: return new SpriteHolder(owner, 0, v, "").values[33];
                    case 6: return new SpriteLayer(owner, 0, v, "").values[33];
                }
                return 0;
            case 73: // scroll element dir: dir > 0 scrolls to the next line or child, otherwise the previous
                if (a[1] > 0) {
                    ((Container) element(a[0])).scrollNext();
                } else {
                    ((Container) element(a[0])).scrollPrev();
                }
                return 0;
            case 74: // nexttarget player: the next target in reach, nearest first
                ((PlayerRole) find(a[0])).pickNextTarget();
                return 0;
            case 75: // selecttarget player id: unless the current target is active
                ((PlayerRole) find(a[0])).selectTarget(a[1]);
                return 0;
            case 76: // settarget player id: the actor if it is in reach, else none
                ((PlayerRole) find(a[0])).setTargetById(a[1]);
                return 0;
            case 77: // target player
                return toIndex(((PlayerRole) find(a[0])).getTarget());
            case 78: // routeto actor v speed other: walks a path to the other actor (speed < 0: its own)
                return ((Actor) find(a[0])).routeTo(a[1], a[2], (Actor) find(a[3]), null, false) ? 1 : 0;
            case 79: // findroute actor v x y speed: walks a path to x,y
                return ((Actor) find(a[0])).findRoute(a[1], a[2], a[3], a[4], null, false) ? 1 : 0;
            case 80: // exitscreen name x y entry: an exit of the current level, run by game_exit
                o = ExitScreen.createExitScreen(string(a[0]), a[1], a[2], a[3]);
                GameWorld.particles.addElement(o);
                return toIndex(o);
            case 81: // place actor x y
                ((Actor) find(a[0])).setTile(a[1], a[2]);
                return 0;
            case 82: // refresh actor flag: stops the actor, flag is its mirrored state
                ((Actor) find(a[0])).refreshState(a[1] != 0);
                return 0;
            case 83: // effect actor name frame mode event: plays the loaded set from frame; its end sends GameCommand event
                ((Actor) find(a[0])).playEffect(string(a[1]), a[2], a[3], a[4]);
                return 0;
            case 84: // emitter type gravity capacity speed spread velocityY color lifetime maxRipples expireTime
                Engine.activeEmitter = new ParticleEmitter(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9]);
                return toIndex(Engine.activeEmitter);
            case 85: // emitterprop emitter code value
                ((ParticleEmitter) find(a[0])).setProperty(a[1], a[2]);
                return 0;
            case 86: // record id data: the record's bytes (a String as UTF-8); 1, or -1 on failure
                return GameWorld.instance.storeRecord(a[0], bytes(a[1]));
            case 87: // writerecord id slot offset length data
                return GameWorld.instance.writeRecord(a[0], a[1], a[2], a[3], bytes(a[4]));
            case 88: // readrecord id delimiter: the text up to the delimiter, 0 when there is no record
                return toIndex(GameWorld.instance.readString(a[0], string(a[1])));
            case 89: // writebyte id value
                GameWorld.instance.writeByte(a[0], a[1]);
                return 0;
            case 90: // readbyte id
                return GameWorld.instance.readByte(a[0]);
            case 91: // clearrecord id slot offset length
                GameWorld.instance.clearRecord(a[0], a[1], a[2], a[3]);
                return 0;
            case 92: // cutrecord id offset length
                GameWorld.instance.deleteRecord(a[0], a[1], a[2]);
                return 0;
            case 93: // recordentry id slot value
                GameWorld.instance.setRecordEntry(a[0], a[1], a[2]);
                return 0;
            case 94: // saveactor actor
                GameWorld.instance.saveActor((Actor) find(a[0]));
                return 0;
            case 95: // flushrecords
                GameWorld.instance.flushStorage();
                return 0;
            case 96: // unsetting key
                GameUtil.removeSetting(string(a[0]));
                return 0;
            case 97: // hudsheet name: the sheet's index for the HUD entries below
                return GameWorld.hud.addSpriteSheet(Engine.engine.loadSprite(string(a[0]), true));
            case 98: // timer ms: a timer handle for countdown
                return TimerRegistry.start(a[0]);
            case 99: // banner sheet frame color text layer
                GameWorld.hud.queueBanner(a[0], a[1], a[2], string(a[3]), a[4]);
                return 0;
            case 100: // counter sheet frame digitSheet digitFrame amount layer
                GameWorld.hud.queueCounter(a[0], a[1], a[2], a[3], a[4], a[5]);
                return 0;
            case 101: // countdown layer sheet frame x y anchor timer arg: at 0 sends 15060 with {arg}
                return GameWorld.hud.addCountdown(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7]);
            case 102: // tickertext ticker text color limit
                GameWorld.hud.addTickerText(a[0], string(a[1]), a[2], a[3]);
                return 0;
            case 103: // sound on: the game setting; while it is on, the loader stores server data at once
                GameWorld.instance.setSoundEnabled(a[0] != 0);
                return 0;
        }
        return 0;
    }

    private byte[] bytes(int h) {
        Object o = find(h);
        try {
            return o instanceof String ? ((String) o).getBytes("UTF-8") : (byte[]) o;
        } catch (IOException x) {
            return null;
        }
    }

    /**
     * Reads the dependencies, and with code also the globals, functions, handlers and start
     * statements. A syntax error throws, so the scene does not load.
     */
    private void parse(byte[] data, boolean code) throws IOException {
        String[] text = GameUtil.splitString(new String(data, "UTF-8"), '\n');
        lines = new Vector();
        for (int i = 0; i < text.length; i++) {
            String[] t = tokens(text[i]);
            if (t.length > 0) {
                lines.addElement(t);
            }
        }
        Vector deps = new Vector();
        for (int i = 0; i < lines.size(); i++) {
            String[] t = (String[]) lines.elementAt(i);
            for (int j = 1; j < t.length; j++) {
                if (t[0].equals("use")) {
                    deps.addElement(t[j]);
                } else if (t[0].equals("var")) {
                    vars.put(t[j], new Integer(vars.size()));
                }
            }
            if (t[0].equals("fn")) {
                Node f = new Node();
                f.val = t.length - 2;
                functions.put(t[1], f);
                byIndex.addElement(f);
            }
        }
        dependencies = new String[deps.size()];
        deps.copyInto(dependencies);
        if (!code) {
            return;
        }
        globals = new int[vars.size()];
        Vector start = new Vector();
        Hashtable startLocals = new Hashtable();
        line = 0;
        while (line < lines.size()) {
            String[] t = (String[]) lines.elementAt(line);
            if (t[0].equals("fn") || t[0].equals("on")) {
                Node f = t[0].equals("fn") ? (Node) functions.get(t[1]) : new Node();
                locals = new Hashtable();
                for (int j = 2; j < t.length; j++) {
                    locals.put(t[j], new Integer(j - 2));
                }
                line++;
                f.body = block();
                f.size = locals.size();
                if (t[0].equals("on")) {
                    events[Integer.parseInt(t[1])] = f;
                }
            } else if (t[0].equals("use") || t[0].equals("var")) {
                line++;
            } else {
                locals = startLocals;
                start.addElement(statement());
            }
        }
        init = new Node();
        init.body = new Node[start.size()];
        start.copyInto(init.body);
        init.size = startLocals.size();
        lines = null;
    }

    /**
     * Words, parentheses and "strings" (kept with their opening quote); # starts a comment.
     */
    private static String[] tokens(String s) {
        Vector v = new Vector();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (c == '#') {
                break;
            }
            int j = i + 1;
            if (c == '"') {
                // \n in a string is a newline
                StringBuffer b = new StringBuffer("\"");
                for (; s.charAt(j) != '"'; j++) {
                    c = s.charAt(j);
                    if (c == '\\' && s.charAt(j + 1) == 'n') {
                        c = '\n';
                        j++;
                    }
                    b.append(c);
                }
                v.addElement(b.toString());
                j++;
            } else if (c > ' ') {
                while (c != '(' && c != ')' && j < n && s.charAt(j) > ' ' && "()#".indexOf(s.charAt(j)) < 0) {
                    j++;
                }
                v.addElement(s.substring(i, j));
            }
            i = j;
        }
        String[] t = new String[v.size()];
        v.copyInto(t);
        return t;
    }

    /**
     * Statements up to "end" or "else", which is consumed and left in term.
     */
    private Node[] block() {
        Vector v = new Vector();
        while (true) {
            String k = ((String[]) lines.elementAt(line))[0];
            if (k.equals("end") || k.equals("else")) {
                line++;
                term = k;
                break;
            }
            v.addElement(statement());
        }
        Node[] b = new Node[v.size()];
        v.copyInto(b);
        return b;
    }

    private Node statement() {
        toks = (String[]) lines.elementAt(line++);
        pos = 1;
        String k = toks[0];
        Node s = new Node();
        if (k.equals("if") || k.equals("while")) {
            s.kind = k.equals("if") ? 12 : 13;
            s.kids = new Node[]{expr()};
            s.body = block();
            s.alt = s.kind == 12 && term.equals("else") ? block() : new Node[0];
        } else if (k.equals("set")) {
            pos = 2;
            s.kids = new Node[]{expr()};
            Integer slot = (Integer) locals.get(toks[1]);
            if (slot == null && vars.get(toks[1]) != null) {
                s.kind = 11;
                s.val = ((Integer) vars.get(toks[1])).intValue();
            } else {
                if (slot == null) {
                    slot = new Integer(locals.size());
                    locals.put(toks[1], slot);
                }
                s.kind = 10;
                s.val = slot.intValue();
            }
        } else if (k.equals("return")) {
            s.kind = 14;
            s.kids = toks.length > 1 ? new Node[]{expr()} : new Node[0];
        } else {
            // a bare line is a call: "attach p l" is "(attach p l)"
            s.kind = 15;
            pos = k.equals("(") ? 1 : 0;
            s.kids = new Node[]{call(k.equals("("))};
        }
        return s;
    }

    private Node call(boolean paren) {
        Node n = new Node();
        n.name = toks[pos++];
        Vector a = new Vector();
        while (paren ? !toks[pos].equals(")") : pos < toks.length) {
            a.addElement(expr());
        }
        pos++;
        n.kids = new Node[a.size()];
        a.copyInto(n.kids);
        Integer nat = (Integer) nativeIndex.get(n.name);
        n.kind = nat != null ? 4 : 5;
        n.val = nat != null ? nat.intValue() : 0;
        return n;
    }

    private Node expr() {
        String t = toks[pos++];
        if (t.equals("(")) {
            return call(true);
        }
        Node n = new Node();
        char c = t.charAt(0);
        if (c == '"') {
            n.kind = 1;
            n.name = t.substring(1);
        } else if (c == '@') {
            // a function's index, as put into element values slots 22 to 26
            n.val = byIndex.indexOf(functions.get(t.substring(1))) + 1;
        } else if (t.startsWith("0x")) {
            n.val = (int) Long.parseLong(t.substring(2), 16);
        } else if (c >= '0' && c <= '9' || c == '-' && t.length() > 1) {
            n.val = Integer.parseInt(t);
        } else if (locals.get(t) != null) {
            n.kind = 2;
            n.val = ((Integer) locals.get(t)).intValue();
        } else if (vars.get(t) != null) {
            n.kind = 3;
            n.val = ((Integer) vars.get(t)).intValue();
        } else {
            throw new IllegalArgumentException("unknown name " + t + " in " + ((String[]) lines.elementAt(line - 1))[0]);
        }
        return n;
    }
}
