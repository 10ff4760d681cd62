// Stand-in catalog server: makes the catalog's small media at run time from their descriptions in the data file: PNG images (ImageIO), MIDI tunes (javax.sound.midi), skin files in the app's skin format and DRM messages holding an image.
package catalogserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

final class Media
{
    private static final int TICKS_PER_QUARTER = 96;

    private Media()
    {
    }

    /** The bytes of an image, tune, skin or message; base is the server's address, for a skin's image URLs. */
    static byte[] make(Catalog.MediaSpec spec, String base) throws IOException
    {
        if (spec.kind.equals("image"))
        {
            return png(spec.attrs);
        }
        if (spec.kind.equals("message"))
        {
            return message("image/png", png(spec.attrs));
        }
        if (spec.kind.equals("tune"))
        {
            try
            {
                return midi(spec.attrs);
            }
            catch (InvalidMidiDataException e)
            {
                throw new IOException("tune " + spec.attrs.get("name") + ": " + e.getMessage(), e);
            }
        }
        return skin(spec, base);
    }

    static String mimeOf(String fileName)
    {
        String lower = fileName.toLowerCase();
        if (lower.endsWith(".png"))
        {
            return "image/png";
        }
        if (lower.endsWith(".mid"))
        {
            return "audio/midi";
        }
        if (lower.endsWith(".dm"))
        {
            return "application/vnd.oma.drm.message";
        }
        if (lower.endsWith(".jad"))
        {
            return "text/vnd.sun.j2me.app-descriptor";
        }
        if (lower.endsWith(".jar"))
        {
            return "application/java-archive";
        }
        return "application/octet-stream";
    }

    /** "WxH" of an image. */
    static String resolution(Catalog.MediaSpec spec)
    {
        return intAttr(spec.attrs, "width", 48) + "x" + intAttr(spec.attrs, "height", 48);
    }

    /** "m:ss" playing time of a tune. */
    static String length(Catalog.MediaSpec spec)
    {
        long ticks = 0;
        String[] notes = spec.attrs.get("notes").trim().split("\\s+");
        for (int i = 0; i < notes.length; i++)
        {
            ticks += durationTicks(notes[i]);
        }
        int bpm = intAttr(spec.attrs, "tempo", 120);
        long seconds = Math.round(ticks * 60.0 / (TICKS_PER_QUARTER * bpm));
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }

    /**
     * Image: width, height (48), background colour, optional "to" colour for a vertical gradient,
     * shape disc | square | triangle | stripes | note | none drawn in "color".
     */
    private static byte[] png(Map<String, String> a) throws IOException
    {
        int w = intAttr(a, "width", 48);
        int h = intAttr(a, "height", 48);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color background = color(a.get("background"), Color.WHITE);
        if (a.get("to") != null)
        {
            g.setPaint(new GradientPaint(0, 0, background, 0, h, color(a.get("to"), background)));
        }
        else
        {
            g.setColor(background);
        }
        g.fillRect(0, 0, w, h);
        g.setColor(color(a.get("color"), Color.BLACK));
        int size = Math.min(w, h) * 3 / 5;
        int x = (w - size) / 2;
        int y = (h - size) / 2;
        String shape = Catalog.nonNull(a.get("shape"));
        if (shape.equals("disc"))
        {
            g.fillOval(x, y, size, size);
        }
        else if (shape.equals("square"))
        {
            g.fillRoundRect(x, y, size, size, size / 4, size / 4);
        }
        else if (shape.equals("triangle"))
        {
            Polygon p = new Polygon();
            p.addPoint(w / 2, y);
            p.addPoint(x + size, y + size);
            p.addPoint(x, y + size);
            g.fillPolygon(p);
        }
        else if (shape.equals("stripes"))
        {
            int band = Math.max(1, h / 8);
            for (int top = band; top < h; top += 2 * band)
            {
                g.fillRect(0, top, w, band);
            }
        }
        else if (shape.equals("note"))
        {
            int head = Math.max(4, size / 3);
            g.fillOval(x, y + size - head, head + head / 3, head);
            g.setStroke(new BasicStroke(Math.max(1, size / 12)));
            int stemX = x + head + head / 3 - 1;
            g.drawLine(stemX, y + size - head / 2, stemX, y);
            g.drawLine(stemX, y, stemX + size / 3, y + size / 4);
        }
        else if (!shape.equals("none") && shape.length() > 0)
        {
            throw new IOException("unknown shape " + shape + " of image " + a.get("name"));
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * Tune: tempo (beats per minute, 120), instrument (General MIDI program, 0) and notes such as
     * "C5/4 E5/8 G#5/2 -/4": pitch with octave (C4 is middle C) or "-" for a rest, then "/" and the
     * note value (4 a quarter, the default).
     */
    private static byte[] midi(Map<String, String> a) throws InvalidMidiDataException, IOException
    {
        Sequence seq = new Sequence(Sequence.PPQ, TICKS_PER_QUARTER);
        Track track = seq.createTrack();
        int bpm = intAttr(a, "tempo", 120);
        int microsPerQuarter = 60000000 / bpm;
        byte[] tempo = new byte[] {(byte) (microsPerQuarter >> 16), (byte) (microsPerQuarter >> 8), (byte) microsPerQuarter};
        track.add(new MidiEvent(new MetaMessage(0x51, tempo, 3), 0));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, intAttr(a, "instrument", 0), 0), 0));
        long tick = 0;
        String[] notes = a.get("notes").trim().split("\\s+");
        for (int i = 0; i < notes.length; i++)
        {
            long ticks = durationTicks(notes[i]);
            int pitch = pitch(notes[i]);
            if (pitch >= 0)
            {
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, pitch, 100), tick));
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, pitch, 0), tick + ticks - 1));
            }
            tick += ticks;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MidiSystem.write(seq, 0, out);
        return out.toByteArray();
    }

    private static long durationTicks(String note)
    {
        int slash = note.indexOf('/');
        int value = slash < 0 ? 4 : Integer.parseInt(note.substring(slash + 1));
        return 4L * TICKS_PER_QUARTER / value;
    }

    /** MIDI note number, or -1 for a rest. */
    private static int pitch(String note)
    {
        int slash = note.indexOf('/');
        String p = (slash < 0 ? note : note.substring(0, slash)).trim();
        if (p.equals("-"))
        {
            return -1;
        }
        int semitone = "C D EF G A B".indexOf(Character.toUpperCase(p.charAt(0)));
        if (semitone < 0)
        {
            throw new IllegalArgumentException("bad note " + note);
        }
        int i = 1;
        if (p.length() > 1 && p.charAt(1) == '#')
        {
            semitone++;
            i++;
        }
        else if (p.length() > 1 && p.charAt(1) == 'b')
        {
            semitone--;
            i++;
        }
        int octave = Integer.parseInt(p.substring(i));
        return 12 * (octave + 1) + semitone;
    }

    /**
     * DRM message (forward lock): one MIME part of the given type, its boundary named on the
     * message's first line.
     */
    private static byte[] message(String type, byte[] data) throws IOException
    {
        String boundary = "boundary-1";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("--" + boundary + "\r\nContent-type: " + type + "\r\nContent-Transfer-Encoding: binary\r\n\r\n")
                .getBytes("US-ASCII"));
        out.write(data);
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("US-ASCII"));
        return out.toByteArray();
    }

    /**
     * Skin file: the header "PreminetSkin_1.0", then entries (short key, short type, value):
     * <color key value="#rrggbb"/> and <int key value/> as ints (type 0); <image key src/> as a group
     * (type 4, sub-type 1) holding the image's URL on this server (key 1002, UTF string).
     */
    private static byte[] skin(Catalog.MediaSpec spec, String base) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("PreminetSkin_1.0");
        for (Map<String, String> part : spec.parts)
        {
            String tag = part.get("");
            short key = Short.parseShort(part.get("key"));
            if (tag.equals("color"))
            {
                out.writeShort(key);
                out.writeShort(0);
                out.writeInt(color(part.get("value"), Color.BLACK).getRGB() & 0xFFFFFF);
            }
            else if (tag.equals("int"))
            {
                out.writeShort(key);
                out.writeShort(0);
                out.writeInt(Integer.parseInt(part.get("value")));
            }
            else if (tag.equals("image"))
            {
                out.writeShort(key);
                out.writeShort(4);
                out.writeShort(1);
                out.writeInt(1);
                out.writeShort(1002);
                out.writeShort(2);
                out.writeUTF(base + "/content/" + part.get("src"));
            }
            else
            {
                throw new IOException("unknown skin entry <" + tag + "> in " + spec.attrs.get("name"));
            }
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static Color color(String hex, Color fallback)
    {
        if (hex == null)
        {
            return fallback;
        }
        return new Color(Integer.parseInt(hex.startsWith("#") ? hex.substring(1) : hex, 16));
    }

    static int intAttr(Map<String, String> a, String key, int fallback)
    {
        String v = a.get(key);
        return v == null ? fallback : Integer.parseInt(v.trim());
    }
}
