// Stand-in for the phone's SMS device (JSR-120 javax.wireless.messaging), which no registry serves.
package javax.wireless.messaging;

/**
 * A message with a text payload.
 */
public interface TextMessage extends Message {
    void setPayloadText(String text);

    String getPayloadText();
}
