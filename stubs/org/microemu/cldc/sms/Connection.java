/*
 * Stand-in for the billing SMS gateway: MicroEmulator's Connector.open("sms://...") loads this
 * class. It builds the text message and answers unpaid: send fails unless a test's own call has
 * set paid.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

	public static boolean paid = false;

	public javax.microedition.io.Connection open(String name) throws IOException {
		return new Connection();
	}

	/**
	 * The type is ignored: any type gives a text message here, whereas WMA gives a binary message
	 * for the binary type.
	 */
	public Message newMessage(String type) {
		return new Text();
	}

	public void send(Message msg) throws IOException {
		if (!paid) {
			throw new IOException("billing refused: not paid");
		}
	}

	public void close() {
	}

	static class Text implements TextMessage {
		String address;
		String payload;

		public void setAddress(String address) {
			this.address = address;
		}

		public void setPayloadText(String data) {
			this.payload = data;
		}
	}
}
