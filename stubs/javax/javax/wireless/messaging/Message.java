// Stand-in for WMA (JSR-120) javax.wireless.messaging.Message, which MicroEmulator 2.0.4 lacks: the type the app receives from MessageConnection.newMessage.
package javax.wireless.messaging;

/**
 * Empty, unlike WMA's Message.
 */
public interface Message
{
}
