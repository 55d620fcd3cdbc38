package javax.wireless.messaging;

/**
 * Stand-in for the WMA (JSR-120) text message: only the member that SmsSender calls.
 */
public interface TextMessage extends Message {

	void setPayloadText(String text);
}
