/*
 * Runs one background network job per instance (an HTTP request, starting the shared socket
 * connection, or sending a text message) and reports the outcome to a Channel. It also holds
 * static game-wide state: small system font metrics, display references, two timers and a
 * two-bits-per-key input bitmap. A caller builds a NetTask with a url and mode, may set postBody
 * and headers, and then invokes run(); afterwards status and response hold the result. The static
 * connectionTask is the one NetworkConnection shared by startConnection, send and closeConnection.
 * pressKey and releaseKey write keyState, while consumeKey, consumeFirst and hasKeys test
 * keyPressed.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class NetTask implements Runnable {
    public static final Font font;
    public static int fontHeight;
    public static int lineHeight;
    public static int cjkWidth;
    /**
     * The single live NetworkConnection, or null when disconnected; while null, send() prints a
     * warning instead of sending.
     */
    public static NetworkConnection connectionTask;
    public static boolean paused;
    public static int frameTicks;
    /**
     * Each key slot owns two bits starting at bit slot*2. The low bit latches a press, and the
     * high bit stays set only while the key is held. Slots reach 22, so the highest pair is bits
     * 44-45.
     */
    public static long keyState;
    /**
     * Uses the same layout as keyState. hasKeys and consumeKey test this field, and consumeKey and
     * clearKeys clear it.
     */
    public static long keyPressed;
    public static Vector pendingRequests;
    public static Display display;
    public static Displayable current;
    public static Graphics screenGraphics;
    public static long startTime;
    public static long resumeTime;
    public static int elapsedBase;

    static {
        connectionTask = null;
        paused = false;
        frameTicks = 0;
        pendingRequests = new Vector();
        startTime = System.currentTimeMillis();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = NetTask.font.getHeight();
        lineHeight = NetTask.fontHeight;
        // Pixel width of the one-character sample string in the small font.
        cjkWidth = NetTask.font.stringWidth("\u56fd");
    }

    public Channel listener;
    public byte[] response;
    public byte[] postBody;
    public OrderedMap headers;
    public int status;
    private String url;
    private int mode;
    private boolean silent;

    /**
     * Returns milliseconds since class load. If the clock reads earlier than startTime, startTime
     * moves to now, so a backward clock step never gives a negative result. The int cast wraps
     * after 2^31 ms, about 24.8 days.
     */
    public static int elapsedMillis() {
        long currentTime = System.currentTimeMillis();
        if (currentTime < startTime) {
            startTime = currentTime;
        }
        return (int) (currentTime - startTime);
    }

    /**
     * Starts a second clock that getElapsed reads as offset plus the milliseconds since this call.
     * For example, resetTimer(5000) followed 1200 ms later by getElapsed() gives 6200.
     */
    public static void resetTimer(int offset) {
        resumeTime = System.currentTimeMillis();
        elapsedBase = offset;
    }

    public static int getElapsed() {
        return elapsedBase + (int) (System.currentTimeMillis() - resumeTime);
    }

    public static void setDisplay(Display display, Canvas current) {
        NetTask.display = display;
        NetTask.current = current;
    }

    /**
     * status starts at 1 while the job is pending; run sets it to 2 on success or 0 on any
     * Throwable. postBody and headers are public and only take effect if assigned before run.
     */
    public NetTask(String url, int mode, Channel handler, boolean silent) {
        this.url = url;
        this.mode = mode;
        listener = handler;
        this.silent = silent;
        status = 1;
    }

    public void run() {
        boolean success = true;
        try {
            // Mode 0 is an HTTP request, and only this mode fills response.
            if (mode == 0) {
                HttpConnection httpConn = null;
                try {
                    // A leading 'p' is stripped and passes true to Packet.openConnection; the rest
                    // of the url is opened as given.
                    if (url.startsWith("p")) {
                        httpConn = Packet.openConnection(url.substring(1), true);
                    } else {
                        httpConn = Packet.openConnection(url, false);
                    }
                    // Any non-null postBody selects POST, even a zero-length one; otherwise the
                    // request is a GET.
                    if (postBody != null) {
                        httpConn.setRequestMethod("POST");
                    } else {
                        httpConn.setRequestMethod("GET");
                    }
                    // copy the extra request headers
                    if (headers != null) {
                        Object[] keys = headers.getKeys();
                        for (int i = 0; i < keys.length; i++) {
                            String key = (String) keys[i];
                            httpConn.setRequestProperty(key, (String) headers.get(key));
                        }
                    }
                    // send the request body if we have one
                    if (postBody != null) {
                        OutputStream out = httpConn.openOutputStream();
                        out.write(postBody);
                        out.close();
                    }
                    int httpCode = httpConn.getResponseCode();
                    // Any code outside 200-299, such as 304 or 404, becomes an IOException. The
                    // outer handler then sets status 0, and response is left unassigned.
                    if (httpCode < 200 || httpCode >= 300) {
                        throw new IOException();
                    }
                    DataInputStream dis = httpConn.openDataInputStream();
                    try {
                        response = readAll(dis);
                    } finally {
                        dis.close();
                    }
                } catch (Throwable t) {
                    throw t;
                } finally {
                    // The connection is closed on both success and failure, and a close error is
                    // ignored so it cannot change the outcome.
                    if (httpConn != null) {
                        try {
                            httpConn.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            } else if (mode == 1) {
                // Mode 1 uses url as the domain for the shared NetworkConnection. It does nothing
                // if one is already open, and that still counts as success.
                startConnection(url);
            } else if (mode == 2) {
                // Mode 2 expects url as a number, a newline, then the message text. With no
                // newline, indexOf gives -1, substring throws, and the job fails with status 0.
                int sep = url.indexOf('\n');
                String number = url.substring(0, sep);
                String body = url.substring(sep + 1);
                MessageConnection mc = null;
                mc = (MessageConnection) Connector.open(new StringBuffer().append("sms://").append(number).toString());
                try {
                    TextMessage tm = (TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE);
                    tm.setPayloadText(body);
                    mc.send(tm);
                } finally {
                    try {
                        mc.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            status = 2;
        } catch (Throwable e) {
            success = false;
            status = 0;
        }
        // The listener receives 1 for success or 0 for failure unless silent is set; status is
        // already final when it is called.
        if (listener != null && !silent) {
            listener.onComplete(success ? 1 : 0);
        }
    }

    /**
     * Only a call made while connectionTask is null creates and starts a connection. Later calls
     * are ignored until closeConnection clears the field.
     */
    public static void startConnection(String domain) throws Exception {
        if (connectionTask == null) {
            connectionTask = new NetworkConnection(domain);
            connectionTask.start();
        }
    }

    /**
     * After a lost connection (NetworkConnection.onReset): the world and every scene but
     * game_world, which is told DisConnected next, are dropped, so entering again starts clean.
     */
    public static void release() {
        closeConnection();
        GameWorld.resetState();
        Scene.clearOthers("game_world");
    }

    /**
     * The field is cleared before close(), so send() stops using the connection at once, and the
     * field stays null even if close throws. System.gc runs whether or not a connection existed.
     */
    public static void closeConnection() {
        if (connectionTask != null) {
            try {
                NetworkConnection conn = connectionTask;
                connectionTask = null;
                conn.close();
            } catch (Exception ignored) {
            }
        }
        System.gc();
    }

    /**
     * Returns p.sequence in both branches, including when nothing was sent.
     */
    public static int send(Packet p) {
        if (connectionTask != null) {
            NetworkConnection.sendMessage(p);
        } else {
            System.out.println("==============warning: connection is null. request not sent");
        }
        return p.sequence;
    }

    /**
     * Only appends to pendingRequests; no code here sends these packets.
     */
    public static void enqueue(Packet p) {
        pendingRequests.addElement(p);
    }

    /**
     * Negative key codes are folded to positive. A mapped key sets both bits of its pair, marking
     * it held and latched; for example, key 3 maps to slot 2 and sets bits 4-5 (0x30).
     */
    public static void pressKey(int gameKey) {
        int key = Math.abs(gameKey);
        try {
            int joystickBit = numberKeyBit(key);
            if (joystickBit >= 0) {
                keyState |= 3L << (joystickBit << 1);
            }
            int extraBit = extraKeyBit(key);
            if (extraBit >= 0) {
                keyState |= 3L << (extraBit << 1);
            }
            // Each key equal to the next entry of Engine.cheatCodes advances cheatIndex. Any other
            // key resets the index to 0 and is not retried as the first entry. Whenever cheatIndex
            // is at least length-1 after advancing, Engine.debugModel toggles and is stored as
            // varDebugModel. Reaching the full length resets the index and flips
            // NetworkConnection.sendDisabled.
            if (Engine.cheatCodes[Engine.cheatIndex] == key) {
                Engine.cheatIndex++;
                if (Engine.cheatIndex >= Engine.cheatCodes.length - 1) {
                    Engine.debugModel = !Engine.debugModel;
                    GameUtil.setSetting("varDebugModel", new Integer(Engine.debugModel ? 1 : 0));
                }
                if (Engine.cheatIndex >= Engine.cheatCodes.length) {
                    Engine.cheatIndex = 0;
                    NetworkConnection.sendDisabled = !NetworkConnection.sendDisabled;
                    return;
                }
                return;
            } else {
                Engine.cheatIndex = 0;
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears only the high (held) bit and leaves the low bit latched, so the press can still be
     * consumed later. For example, key 3 clears bit 5 and keeps bit 4.
     */
    public static void releaseKey(int gameKey) {
        int key = Math.abs(gameKey);
        try {
            int joystickBit = numberKeyBit(key);
            if (joystickBit >= 0) {
                keyState &= ~(2L << (joystickBit << 1));
            }
            int extraBit = extraKeyBit(key);
            if (extraBit >= 0) {
                keyState &= ~(2L << (extraBit << 1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the pair, then clears its high bit, leaving just the latch: a tap recorded without the
     * key held. A negative bit is ignored.
     */
    public static void setKey(int bit) {
        if (bit >= 0) {
            keyState |= 3L << (bit << 1);
        }
        if (bit >= 0) {
            keyState &= ~(2L << (bit << 1));
        }
    }

    /**
     * Marks the slot as both held and latched, as pressKey does for a mapped key.
     */
    public static void setKeyOn(int bit) {
        if (bit >= 0) {
            keyState |= 3L << (bit << 1);
        }
    }

    /**
     * Marks the slot as released but keeps its latch, as releaseKey does.
     */
    public static void setKeyOff(int bit) {
        if (bit >= 0) {
            keyState &= ~(2L << (bit << 1));
        }
    }

    /**
     * Key codes 1 to 5 map to slots 0 to 4; any other code gives -1, which callers skip as
     * unmapped.
     */
    public static int numberKeyBit(int key) {
        switch (key) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
            default:
                return -1;
        }
    }

    /**
     * Codes 6 and 7 map to slots 9 and 10, pound and star to 21 and 22, and digit codes to 11-20;
     * for example, KEY_NUM5 (53) gives 53-48+11 = 16. Neither mapper produces slots 5 to 8.
     */
    public static int extraKeyBit(int key) {
        switch (key) {
            case 6:
                return 9;
            case 7:
                return 10;
            case Canvas.KEY_POUND:
                return 21;
            case Canvas.KEY_STAR:
                return 22;
            default:
                if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                    return key - Canvas.KEY_NUM0 + 11;
                }
                return -1;
        }
    }

    public static final boolean hasKeys() {
        return keyPressed != 0;
    }

    /**
     * Tests keyPressed, not keyState, for either bit of the pair. When consume is set, the pair is
     * cleared in both fields, so one press is reported once. Slots above 31 would wrap the shift.
     */
    public static final boolean consumeKey(int bit, boolean consume) {
        long mask = 3L << (bit << 1);
        boolean was = (keyPressed & mask) != 0;
        if (consume && was) {
            keyState &= ~mask;
            keyPressed &= ~mask;
        }
        return was;
    }

    public static void clearKeys() {
        keyPressed = 0;
        keyState = 0;
    }

    /**
     * Checks bits in array order and returns the first whose pair is set in keyPressed, consuming
     * only that one when asked. Returns -1 when nothing matches or the array is empty.
     */
    public static int consumeFirst(int[] bits, boolean consume) {
        int len = bits.length;
        for (int i = 0; i < len; i++) {
            if (consumeKey(bits[i], consume)) {
                return bits[i];
            }
        }
        return -1;
    }

    /**
     * Copies the stream in 64-byte chunks until read returns -1 and returns all the bytes; closing
     * in is left to the caller.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int nRead = 0;
        int total = 0;
        byte[] buffer = new byte[64];
        while ((nRead = in.read(buffer)) != -1) {
            total += nRead;
            bos.write(buffer, 0, nRead);
        }
        byte[] ret = bos.toByteArray();
        bos.close();
        return ret;
    }
}
