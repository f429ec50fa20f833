// Stand-in for the phone's SMS device (JSR-120 javax.wireless.messaging), which no registry serves.
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

/**
 * A connection that makes and sends messages.
 */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
