/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: only the members
 * that the game calls. The sms:// connection in org.microemu.cldc.sms plays the device's part.
 */
package javax.wireless.messaging;

public interface Message {
	String getAddress();

	void setAddress(String address);
}
