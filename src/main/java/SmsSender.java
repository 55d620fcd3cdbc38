import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the order messages through WMA and opens links through the platform. status: 0 ready,
 * 1 sending, 2 sent, 3 failed, 4 the device cannot send SMS (5 is set by PurchaseScreen).
 */
public final class SmsSender implements Runnable {

	public static int status;

	private String number;

	private String text;

	private int count;

	private SmsSender(String number, String text, int count) {
		this.number = number;
		this.text = text;
		this.count = count;
	}

	/** Starts sending count messages on a thread of its own, so the paint thread goes on. */
	public static void sendSms(String number, String text, int count) {
		status = 1;
		new Thread(new SmsSender(number, text, count)).start();
	}

	public void run() {
		MessageConnection connection;
		try {
			connection = (MessageConnection) Connector.open("sms://" + number);
		} catch (Throwable e) {
			status = 4;
			return;
		}
		try {
			for (int i = 1; i <= count; i++) {
				TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
				message.setPayloadText(text);
				connection.send(message);
				PurchaseScreen.recordProgress(i, count);
			}
			status = 2;
		} catch (Throwable e) {
			status = 3;
		}
		try {
			connection.close();
		} catch (Exception e) {
		}
	}

	/** Asks the platform to open url: 2 when the MIDlet must exit first, else 3. */
	public static void launchUrl(String url) {
		try {
			status = Gamelet.instance.platformRequest(url) ? 2 : 3;
		} catch (Exception e) {
			status = 3;
		}
	}
}
