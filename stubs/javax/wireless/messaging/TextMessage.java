/*
 * Stand-in for WMA (JSR 120), which no registry serves: only the members the game calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

	public void setPayloadText(String data);
}
