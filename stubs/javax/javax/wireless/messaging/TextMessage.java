// Stand-in for WMA (JSR-120) javax.wireless.messaging.TextMessage, which MicroEmulator 2.0.4 lacks: the member the app calls.
package javax.wireless.messaging;

/**
 * No getPayloadText, unlike WMA.
 */
public interface TextMessage extends Message
{
    void setPayloadText(String data);
}
