// Stand-in for WMA (JSR-120) javax.wireless.messaging.MessageConnection, which MicroEmulator 2.0.4 lacks: the constant and members the app uses; sms:// connections are opened by org.microemu.cldc.sms.Connection.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Lacks WMA's receive and listener members.
 */
public interface MessageConnection extends Connection
{
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
