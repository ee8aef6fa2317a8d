/*
 * Stand-in for WMA (JSR 120), which no registry serves: only the members the game calls.
 */
package javax.wireless.messaging;

public interface Message {

	public void setAddress(String address);
}
