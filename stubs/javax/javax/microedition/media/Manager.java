// Stand-in for MMAPI javax.microedition.media.Manager: MicroEmulator 2.0.4's Manager (same players, same null for types it cannot play), placed ahead of microemu-midp on the class path, whose getSupportedContentTypes/getSupportedProtocols name the content types its players play instead of none.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager
{
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    /** What createPlayer(InputStream, type) plays; media reach it over HTTP. */
    private static final String[] CONTENT_TYPES = {"audio/x-wav", "audio/basic", "audio/mpeg", "audio/midi"};
    private static final String[] PROTOCOLS = {"http"};

    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol)
    {
        if (protocol == null || PROTOCOLS[0].equals(protocol))
        {
            return (String[]) CONTENT_TYPES.clone();
        }
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType)
    {
        if (contentType == null)
        {
            return (String[]) PROTOCOLS.clone();
        }
        for (int i = 0; i < CONTENT_TYPES.length; i++)
        {
            if (CONTENT_TYPES[i].equals(contentType))
            {
                return (String[]) PROTOCOLS.clone();
            }
        }
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException
    {
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
    {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg"))
        {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi"))
        {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException
    {
        pcTone.play(note, duration, volume);
    }
}
