package javax.wireless.messaging;

/**
 * Stand-in for the WMA (JSR-120) message type, which no registry serves and MicroEmulator does
 * not have. Only the types that SmsSender uses; no SMS is ever sent through it.
 */
public interface Message {
}
