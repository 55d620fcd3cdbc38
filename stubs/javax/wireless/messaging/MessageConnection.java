package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the WMA (JSR-120) message connection: only the members that SmsSender calls. The
 * emulator has no "sms://" protocol, so no connection of this type is ever opened and an order
 * always ends unpaid.
 */
public interface MessageConnection extends Connection {

	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message message) throws IOException;
}
