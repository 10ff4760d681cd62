// Stand-in for the phone's SMS radio, which can't be had: MicroEmulator's Connector opens sms:// URLs through this class. It makes text messages and "sends" one by writing its address and text to the emulator's output; a URL without an address fails as a send to no one would.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
    private String address;

    public javax.microedition.io.Connection open(String name)
    {
        address = name.substring(name.indexOf("://") + 3);
        return this;
    }

    /**
     * Type ignored: always a text message; WMA throws on unknown types.
     */
    public Message newMessage(String type)
    {
        return new Text(address);
    }

    public void send(Message msg) throws IOException
    {
        Text text = (Text)msg;
        if (text.address.length() == 0)
        {
            throw new IOException("No address to send the message to");
        }
        System.out.println("SMS to " + text.address + ": " + text.payload);
    }

    public void close()
    {
    }

    private static final class Text implements TextMessage
    {
        final String address;
        String payload;

        Text(String address)
        {
            this.address = address;
        }

        public void setPayloadText(String data)
        {
            payload = data;
        }
    }
}
