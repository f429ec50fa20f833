package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * One instance owns the stream. Running it starts two child instances that have no streams of
 * their own and read, write and loop on the parent's fields.
 */
public class NetworkConnection implements Runnable {
    
    public final byte[] header = { 0x55, 0x41 }; // UA protocol header bytes
    public final byte[] headerMarker = { 0x55 }; // First byte of protocol header

    // Network connection state
    public DataInputStream input; // Input stream for receiving data
    public DataOutputStream output; // Output stream for sending data
    public StreamConnection connection; // Underlying stream connection
    public NetworkConnection reader; // Child instance running the receive loop (role 0)
    public NetworkConnection writer; // Child instance running the send loop (role 1)
    public boolean connected; // Connection status flag

    // Message queue and timing
    public static Vector outbox = new Vector(); // Message queue for pending outgoing messages
    private boolean forceDisconnect; // Flag to force disconnection (for testing)

    // Thread management
    private Thread thread = null; // Thread started by start()
    public long lastSendTime = System.currentTimeMillis(); // Timestamp of last successful send
    public long lastReceiveTime = System.currentTimeMillis(); // Timestamp of last successful receive

    // Static flags
    public static boolean sendDisabled = false; // Flag to disable message sending globally

    // Parent/child relationship
    private NetworkConnection parent; // Parent connection (for child readers/writers)
    private byte role; // Role of this instance: 0=reader, 1=writer
    

    /**
     * Main connection constructor for initial connection establishment.
     * Parses URL for optional session ID, opens stream connection, and sends
     * session data if provided.
     *
     * @param url The connection URL, optionally with session ID suffix (#ID)
     * @throws IOException If connection fails
     */
    public NetworkConnection(String url) throws IOException {
        // Parse URL for optional session ID suffix
        int hashIndex = url.indexOf("#");
        long sessionId = 0;
        if (hashIndex != -1) {
            String sessionIdStr = url.substring(hashIndex + 1);
            url = url.substring(0, hashIndex);
            // The suffix is parsed as hex; a non-hex suffix throws NumberFormatException. An ID of
            // 0 is treated as absent and nothing is sent.
            sessionId = Long.parseLong(sessionIdStr, 16); // Parse session ID from hexadecimal
        }

        // Open the stream connection
        this.connection = (StreamConnection) Connector.open(url, 3, true);
        try {
            this.input = this.connection.openDataInputStream();
            this.output = this.connection.openDataOutputStream();
            this.connected = true;
            // The outbox is static, so messages queued before this connection opened are dropped.
            outbox.removeAllElements();

            // Send session ID if provided
            if (sessionId != 0) {
                // Only the low 48 bits go out, as 4 bytes then 2: "123456789ABC" sends 0x12345678 then
                // 0x9ABC.
                this.output.writeInt((int) (sessionId >> 16));
                this.output.writeShort((short) sessionId);
                this.output.flush();
            }
        } catch (IOException e) {
            // nothing else holds this instance yet, so what was opened is released here
            this.close();
            throw e;
        }
    }

    /**
     * Child connection constructor for dedicated reader/writer instances.
     *
     * @param parent The parent connection instance
     * @param role   Role of this instance (0 = reader, 1 = writer)
     */
    public NetworkConnection(NetworkConnection parent, byte role) {
        this.parent = parent;
        this.role = role;
    }

    /**
     * Runnable implementation.
     * Uses parent/role pattern to implement multiple behaviors:
     * - As parent (parent == null): creates and starts both child
     * instances
     * - As child with role 0: handles receiving messages and processing
     * - As child with role 1: handles sending messages from outbox
     */
    public void run() {
        if (this.parent == null) {
            // Main parent instance: start both child instances
            this.reader = new NetworkConnection(this, (byte) 0);
            // The role 0 child runs readLoop and the role 1 child runs writeLoop. Both exit once
            // the parent's connected flag is false.
            new Thread(this.reader).start();

            this.writer = new NetworkConnection(this, (byte) 1);
            new Thread(this.writer).start();
        } else if (this.role == 0) {
            // Child reader: loop receiving messages
            this.readLoop();
        } else {
            // Child writer: loop sending messages from outbox
            this.writeLoop();
        }
    }

    /**
     * Starts the connection thread.
     */
    public void start() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Enqueues a message to be sent asynchronously.
     * Adds message to the outbox queue for writer thread to process.
     *
     * @param packet The network packet/message to send
     */
    public static void sendMessage(Packet packet) {
        // One static queue is shared by every connection. Vector's methods are synchronized, so
        // game threads can enqueue while the writer drains.
        outbox.addElement(packet);
    }

    /**
     * Writes a single framed message to the output stream.
     * Frames message with headers and length prefix for proper parsing on receiver.
     *
     * @param packet The packet to frame and send
     * @throws IOException If write fails
     */
    public void writeMessage(Packet packet) throws IOException {
        // finish runs even when sending is disabled, and the packet is then discarded, not
        // requeued.
        packet.finish();

        // Skip sending if disabled
        if (sendDisabled) {
            return;
        }

        // Frame the message: [header][length][data]
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteStream);
        dataOut.write(this.header); // Write protocol header bytes
        // The length counts the 2 header bytes and the 4 length bytes as well, so 10 data bytes
        // give 16. With 'U','A' the reader expects this 4-byte form.
        dataOut.writeInt(packet.data.length + this.header.length + 4); // Write total length
        dataOut.write(packet.data); // Write message data

        // Send the framed message
        dataOut.flush();
        // The whole frame goes out in one write call.
        this.output.write(byteStream.toByteArray());
        this.output.flush();

        dataOut.close();
    }

    /**
     * Reads exactly buf.length bytes from stream, zeroing any unread remainder.
     * Enforces complete read or throws IOException if stream ends prematurely.
     *
     * @param stream The input stream to read from
     * @param buf    The buffer to fill with data
     * @return Number of bytes actually read
     * @throws IOException If insufficient bytes are available
     */
    public static int readFully(InputStream stream, byte[] buf) throws IOException {
        int bytesRead = 0;
        try {
            // Read exact number of bytes or fail
            while (bytesRead < buf.length) {
                int n = stream.read(buf, bytesRead, buf.length - bytesRead);
                if (n < 0) {
                    throw new IOException("Wrong protocol");
                }
                bytesRead += n;
            }
        } finally {
            // If we didn't read all expected bytes, pad rest with zeros
            for (int ix = bytesRead; ix < buf.length; ix++) {
                buf[ix] = 0;
            }
        }
        return bytesRead;
    }

    /**
     * Reads a single framed message from the input stream.
     * Parses message header, length, and data.
     *
     * @return The complete Packet object, or null if insufficient data is available
     * @throws IOException If protocol is wrong or insufficient data
     */
    public Packet readMessage() throws IOException {
        // Read the 2-byte protocol header
        byte[] bytes = new byte[2];
        if (readFully(this.input, bytes) != bytes.length) {
            return null;
        }

        // Verify protocol header
        for (int i = 0; i < this.headerMarker.length; i++) {
            if (this.header[i] != bytes[i]) {
                throw new IOException("Wrong protocol");
            }
        }

        // Determine length encoding size from bytes[1]
        byte[] lengthField = null;
        switch (bytes[1]) {
            case 'A':
                lengthField = new byte[4]; // 4-byte length
                break;
            case 'B':
                lengthField = new byte[2]; // 2-byte length
                break;
            case 'C':
                lengthField = new byte[1]; // 1-byte length
                break;
            default:
                throw new IOException("Wrong protocol");
        }

        // Read the length field
        if (readFully(this.input, lengthField) != lengthField.length) {
            return null;
        }

        // Calculate message length based on encoding
        int len = 0;
        switch (bytes[1]) {
            case 'A':
                // A value above 0x7FFFFFFF turns negative here, so dataLen is not positive and the
                // packet is empty.
                len = (int) Packet.readUnsigned(lengthField, 0, 4);
                break;
            case 'B':
                len = (int) (Packet.readUnsigned(lengthField, 0, 2) & 0xFFFF);
                break;
            case 'C':
                len = (int) (Packet.readUnsigned(lengthField, 0, 1) & 0xFF);
                break;
        }

        // Read the message data
        int dataLen = len - (bytes.length + lengthField.length);
        byte[] ret = null;
        // With no body, the packet is built with null data.
        if (dataLen > 0) {
            // Grow the buffer only as data actually arrives
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Reads at most 4096 bytes at a time, so a large declared length does not allocate its
            // full size up front.
            byte[] chunk = new byte[Math.min(dataLen, 4096)];
            int remaining = dataLen;
            while (remaining > 0) {
                int n = this.input.read(chunk, 0, Math.min(chunk.length, remaining));
                if (n < 0) {
                    throw new IOException("Not enough input");
                }
                body.write(chunk, 0, n);
                remaining -= n;
            }
            ret = body.toByteArray();
        }

        return new Packet(ret);
    }

    /**
     * Handles a received message/packet.
     * Delegates to NetTask for processing.
     *
     * @param packet The received Packet to process
     * @throws IOException If message handling fails
     */
    public void dispatchMessage(Packet packet) throws IOException {
        NetTask.enqueue(packet);
    }

    /**
     * Called after a connection error.
     * Delegates to NetTask cleanup.
     */
    public void onReset() {
        NetTask.release();
    }

    public void close() {
        this.connected = false;
        // Each stream is closed separately, so one failing close does not stop the others.
        if (this.input != null) {
            try {
                this.input.close();
            } catch (IOException ioException) {
            }
        }
        if (this.output != null) {
            try {
                this.output.close();
            } catch (IOException ioException) {
            }
        }
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (IOException ioException) {
            }
        }
        this.input = null;
        this.output = null;
        this.connection = null;
    }

    /**
     * Main receive loop (runs in child reader thread).
     * Continuously reads framed messages and processes them.
     * On error while connected, cleans up and signals listeners.
     */
    public void readLoop() {
        // A null packet only retries; the loop ends on an exception or once the parent is no
        // longer connected.
        while (this.parent.connected) {
            try {
                // Handle forced disconnection (for testing)
                if (this.parent.forceDisconnect) {
                    throw new Exception("断网测试");
                }

                // Read next framed message
                Packet packet = this.parent.readMessage();
                if (packet == null) {
                    continue;
                }

                // Update timestamp and process message
                this.parent.lastReceiveTime = System.currentTimeMillis();
                this.parent.dispatchMessage(packet);
                continue;
            } catch (Exception error) {
                // Handle reception error or disconnection
                try {
                    // Skipped when close() cleared connected first, so a deliberate close sends no
                    // DisConnected event. Either loop can reach this path.
                    if (this.parent.connected) {
                        NetTask.closeConnection();
                        this.parent.onReset();
                        // Signal disconnection to listeners
                        Channel vm = Scene.findById(Scene.gameWorldId).getVm();
                        // The event is sent while holding the VM's lock, as the other callers of
                        // that VM presumably expect.
                        synchronized (vm) {
                            int[] paramslist = null;
                            vm.invoke("DisConnected", paramslist);
                        }
                    }
                } catch (Exception cleanupError) {
                    break;
                }
                break;
            }
        }
    }

    /**
     * Main send loop (runs in child writer thread).
     * Continuously processes messages from outbox queue and sends them.
     * Sleeps briefly between iterations to prevent busy-waiting.
     */
    public void writeLoop() {
        while (this.parent.connected) {
            try {
                // Handle forced disconnection (for testing)
                if (this.parent.forceDisconnect) {
                    throw new Exception("断网测试");
                }

                // Process all queued messages
                while (outbox.size() != 0) {
                    Packet packet = (Packet) outbox.elementAt(0);
                    outbox.removeElementAt(0);
                    this.parent.writeMessage(packet);
                    this.parent.lastSendTime = System.currentTimeMillis();
                }
            } catch (Exception error) {
                // Handle send error or disconnection
                try {
                    if (this.parent.connected) {
                        NetTask.closeConnection();
                        this.parent.onReset();
                        // Signal disconnection to listeners
                        Channel vm = Scene.findById(Scene.gameWorldId).getVm();
                        synchronized (vm) {
                            int[] params = null;
                            vm.invoke("DisConnected", params);
                        }
                    }
                } catch (Exception cleanupError) {
                    break;
                }
                break;
            } finally {
                // Brief sleep to prevent busy-waiting
                try {
                    // Also runs after an error, before the loop breaks.
                    Thread.sleep(50L);
                } catch (Exception exception) {
                }
            }
        }
    }

}
