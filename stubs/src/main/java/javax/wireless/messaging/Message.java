// Stand-in for the phone's SMS device (JSR-120 javax.wireless.messaging), which no registry serves.
package javax.wireless.messaging;

/**
 * A message handed to a MessageConnection.
 */
public interface Message {
}
