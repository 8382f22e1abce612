/*
 * Stand-in for the device's SMS service: the sms:// scheme for MicroEmulator, whose Connector looks
 * a scheme up as org.microemu.cldc.<scheme>.Connection. Sending is the device's part; this
 * stand-in plays it by appending the address and text of each sent message, one line each
 * ("address<TAB>text"), to the file named by the system property "sms.outbox"
 * (default target/sms-outbox.txt).
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
	private String address;
	private boolean closed;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		if (!"text".equals(type)) {
			throw new IllegalArgumentException(type);
		}
		Text message = new Text();
		message.setAddress(address);
		return message;
	}

	public void send(Message message) throws IOException {
		if (closed) {
			throw new IOException("closed");
		}
		String to = message.getAddress();
		if (to == null || !to.startsWith("sms://") || to.length() <= 6) {
			throw new IllegalArgumentException(to);
		}
		String text = message instanceof TextMessage ? ((TextMessage) message).getPayloadText() : null;
		String line = to.substring(6) + "\t" + (text == null ? "" : text.replace('\n', ' ')) + "\n";
		java.io.File file = new java.io.File(System.getProperty("sms.outbox", "target/sms-outbox.txt"));
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		synchronized (Connection.class) {
			OutputStream out = new FileOutputStream(file, true);
			try {
				out.write(line.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		}
	}

	public void close() {
		closed = true;
	}

	private static class Text implements TextMessage {
		private String address;
		private String text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
