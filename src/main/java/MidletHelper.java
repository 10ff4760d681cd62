import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Static helpers shared by the whole application: record strings, memory and shutdown, phone
 * values, feature names, text and date formatting, the installed-application entry strings and
 * the launch or open actions for bought content.
 */
public final class MidletHelper
{
    /**
     * Protocol names of the features, indexed by feature id (0 to 29, the ids ServerSession keeps).
     * Id 3 is subscriptions (subscribable content, the downloads command, subscription status) and
     * id 29 is cancelling a purchase on the server. No other id has a known name, so those entries
     * are null: they are never announced and no server name maps to them.
     */
    public static final String[] featureNames = new String[30];

    /**
     * indexOfFeature matches names by equality, so a name must appear at only one id.
     */
    static
    {
        featureNames[3] = "subscriptions";
        featureNames[29] = "purchaseCancel";
    }

    /** True when the user interface runs right to left. */
    public static boolean rightToLeft = false;

    /** Horizontal text anchor matching the direction: Graphics.RIGHT or Graphics.LEFT. */
    public static int textAnchor = Graphics.LEFT;

    /** Set as the first step of shutdown; record store errors are not reported after that. */
    public static boolean shuttingDown = false;

    private static ContentInstaller store = null;
    /**
     * The flag lets a null result be kept as well, so a platform without a store is asked only
     * once.
     */
    private static boolean storeChecked = false;

    private static Registry registry = null;
    private static boolean registryChecked = false;

    private static Random random = null;

    private static final String base64Chars =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private MidletHelper()
    {
    }

    // ─── Record strings ────────────────────────────────────────────────

    /**
     * Writes a flag and, when the string is not null, the string itself, so null and "" both
     * read back unchanged.
     */
    public static void writeOptionalString(String s, DataOutputStream out) throws IOException
    {
        // The flag goes first because readOptionalString reads it before deciding whether a string
        // follows.
        out.writeBoolean(s != null);
        if (s != null)
        {
            out.writeUTF(s);
        }
    }

    /**
     * Reads a string written by writeOptionalString; null comes back as null.
     */
    public static String readOptionalString(DataInputStream in) throws IOException
    {
        if (in.readBoolean())
        {
            return in.readUTF();
        }
        return null;
    }

    // ─── Memory and lifecycle ──────────────────────────────────────────

    /**
     * Runs a collection only when less than an eighth of the heap is free, since this is called
     * for every parser event.
     */
    public static void collectGarbage()
    {
        Runtime rt = Runtime.getRuntime();
        // E.g. with 1 MB of heap, a collection runs only below 128 KB free.
        if (rt.freeMemory() < rt.totalMemory() / 8)
        {
            System.gc();
        }
    }

    /**
     * Drops the cached images and collects. Several callers are out-of-memory handlers, so this
     * never throws.
     */
    public static void releaseResources()
    {
        try
        {
            // Throwable is caught because this runs while memory is short, when clearing the cache
            // can itself fail.
            ImageResource.clearCache();
        }
        catch (Throwable e)
        {
        }
        System.gc();
    }

    /**
     * Stops the network queue, saves the cached entries, namespaces and settings, closes the
     * record store and ends the MIDlet. Only the first call does anything, so destroyApp can call
     * it again.
     */
    public static void shutdown()
    {
        if (shuttingDown)
        {
            return;
        }
        // Set before any step, so a call made while shutting down, such as from destroyApp,
        // returns at once.
        shuttingDown = true;
        // Each step has its own catch, so a failure in one does not skip the saves after it.
        try
        {
            RequestQueue.getInstance().shutdown();
        }
        catch (Throwable e)
        {
        }
        try
        {
            Offer.prepareCache();
        }
        catch (Throwable e)
        {
        }
        try
        {
            Namespace.saveNamespaces();
        }
        catch (Throwable e)
        {
        }
        try
        {
            Settings.saveSettings();
        }
        catch (Throwable e)
        {
        }
        // Released only after all the saves above have run.
        try
        {
            RecordStoreManager.getInstance().release();
        }
        catch (Throwable e)
        {
        }
        MIDlet midlet = Settings.getMidlet();
        // Without a MIDlet, data is still saved but the application is not ended here.
        if (midlet != null)
        {
            midlet.notifyDestroyed();
        }
    }

    /**
     * The content store of the platform, created once; null where the platform has none.
     */
    public static ContentInstaller getStore()
    {
        if (!storeChecked)
        {
            // The result is kept even when null, so the lookup is not repeated.
            store = LogFacade.createInstaller();
            storeChecked = true;
        }
        return store;
    }

    // ─── Phone and platform ────────────────────────────────────────────

    /**
     * A value of the phone or its network: 0/1 home MCC/MNC, 2/3 current MCC/MNC, 4 service
     * provider name, 5 operator name, 6 cell id, 7 IMEI, 8 IMSI, 9 SMS centre. Null when the
     * phone does not give it.
     */
    public static String getDeviceProperty(short id)
    {
        switch (id)
        {
            case 0:
            case 1:
            {
                // The IMSI starts with the home MCC (3 digits) and MNC (3 digits in North
                // America, 2 elsewhere).
                String imsi = getDeviceProperty((short) 8);
                // Fewer than six digits cannot hold the MCC and a three-digit MNC.
                if (imsi == null || imsi.length() < 6)
                {
                    return null;
                }
                String mcc = imsi.substring(0, 3);
                if (id == 0)
                {
                    return mcc;
                }
                // String comparison works because both sides are three digits. E.g. IMSI
                // "310150123456789" gives MNC "150", and "234150123456789" gives "15".
                return imsi.substring(3, mcc.compareTo("300") >= 0 && mcc.compareTo("316") <= 0 ? 6 : 5);
            }
            case 2:
            case 3:
            case 5:
            {
                // The network id reads "<MCC><MNC> (<operator name>)"; spaces between the digits
                // are skipped.
                String network = systemProperty("com.nokia.mid.networkid");
                if (network == null)
                {
                    return null;
                }
                int open = network.indexOf('(');
                if (id == 5)
                {
                    // A name needs both brackets and at least one character between them; e.g.
                    // "310 26 (Net)" gives "Net".
                    int close = network.indexOf(')', open + 1);
                    if (open == -1 || close == -1 || close == open + 1)
                    {
                        return null;
                    }
                    return network.substring(open + 1, close);
                }
                StringBuffer digits = new StringBuffer();
                // Without '(' the whole text is scanned for digits.
                int end = open == -1 ? network.length() : open;
                for (int i = 0; i < end; i++)
                {
                    char c = network.charAt(i);
                    if (c >= '0' && c <= '9')
                    {
                        digits.append(c);
                    }
                }
                // Needs three MCC digits and at least one MNC digit; e.g. "310 26 (Net)" gives MCC
                // "310" and MNC "26".
                if (digits.length() < 4)
                {
                    return null;
                }
                return id == 2 ? digits.toString().substring(0, 3) : digits.toString().substring(3);
            }
            case 6:
                return systemProperty("com.nokia.mid.cellid");
            case 7:
                return systemProperty("com.nokia.mid.imei");
            case 8:
                return systemProperty("com.nokia.mid.imsi");
            case 9:
                return systemProperty("wireless.messaging.sms.smsc");
            default:
                return null;
        }
    }

    /**
     * A system property with surrounding blanks removed; null when unset, blank or refused.
     */
    private static String systemProperty(String key)
    {
        try
        {
            String value = System.getProperty(key);
            if (value != null && value.trim().length() > 0)
            {
                return value.trim();
            }
        }
        catch (Throwable e)
        {
            // Some phones refuse protected keys with a SecurityException.
        }
        return null;
    }

    /**
     * A hash of the SIM identity (IMSI) as 16 hexadecimal digits; the same SIM always gives the
     * same value. "" when the phone gives no SIM identity.
     */
    public static String getImsiHash()
    {
        String imsi = getDeviceProperty((short) 8);
        if (imsi == null)
        {
            return "";
        }
        // 64-bit FNV-1a over the characters.
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; i < imsi.length(); i++)
        {
            // Each char is mixed in as its code; IMSI digits are below 0x80, so this equals
            // hashing the ASCII bytes.
            hash ^= imsi.charAt(i);
            hash *= 0x100000001b3L;
        }
        // High word first, each padded to eight digits, so the result is always 16 characters.
        return hex((int) (hash >>> 32)) + hex((int) hash);
    }

    /**
     * The SIM hash saved at start-up ("ss-id"); null until a SIM identity was seen.
     */
    public static String getSessionId()
    {
        return Settings.get("ss-id", "");
    }

    /**
     * A new random client id of 16 hexadecimal digits.
     */
    public static String newRandomId()
    {
        if (random == null)
        {
            // Seeded only once; the free-memory term makes two starts in the same millisecond less
            // likely to share a seed.
            random = new Random(System.currentTimeMillis() ^ Runtime.getRuntime().freeMemory());
        }
        return hex(random.nextInt()) + hex(random.nextInt());
    }

    /** Eight hexadecimal digits, with leading zeros. */
    private static String hex(int value)
    {
        // toHexString drops leading zeros; e.g. 0xAB becomes "000000ab", while a negative int
        // already has eight digits.
        String s = Integer.toHexString(value);
        while (s.length() < 8)
        {
            s = "0" + s;
        }
        return s;
    }

    /**
     * Whether the platform installer is there (the same test FileStore.getInstance makes for
     * downloads and installs).
     */
    public static boolean isNokiaStackPresent()
    {
        return getRegistry() != null;
    }

    /**
     * The platform installer as a registry of installed applications and saved files, looked up
     * once; null where there is none.
     */
    private static Registry getRegistry()
    {
        if (!registryChecked)
        {
            try
            {
                // The cast succeeds only when the installer class also implements Registry. A
                // ClassCastException is caught like a missing class.
                registry = (Registry) FileStore.getInstance();
            }
            catch (Throwable e)
            {
                registry = null;
            }
            registryChecked = true;
        }
        return registry;
    }

    /**
     * True when a tiny MIDI sequence cannot be turned into a ready player, so sounds are not
     * played at all.
     */
    public static boolean isMidiBroken()
    {
        // Header chunk (format 0, one track, 96 ticks) and a track holding only its end event.
        byte[] midi = {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0
        };
        Player player = null;
        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(midi), "audio/midi");
            if (player == null)
            {
                return true;
            }
            // Reaching realize is enough. The player is never started, so no sound plays.
            player.realize();
            return false;
        }
        catch (Throwable e)
        {
            return true;
        }
        finally
        {
            if (player != null)
            {
                try
                {
                    // Closed in every case, so the check leaves no player behind.
                    player.close();
                }
                catch (Throwable e)
                {
                }
            }
        }
    }

    /**
     * A short vibration and backlight flash once the application is up.
     */
    public static void promptVibrationAndLights()
    {
        try
        {
            Display display = Display.getDisplay(Settings.getMidlet());
            display.vibrate(300);
            display.flashBacklight(300);
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Sends a text message through the Wireless Messaging API; null means sent, else the
     * connection error.
     */
    public static ServiceException sendSms(String address, String text)
    {
        MessageConnection connection = null;
        try
        {
            connection = (MessageConnection) Connector.open("sms://" + address);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            return null;
        }
        catch (Exception e)
        {
            // Every failure, including a refused address or a rejected message, gives -5; the
            // cause is not kept.
            return new ServiceException(-5);
        }
        finally
        {
            if (connection != null)
            {
                try
                {
                    connection.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    /**
     * Adds the client identification (platform, profile and configuration) to a request. The
     * session is not used for headers: its id travels in the request body.
     */
    public static void addRequestHeaders(HttpConnection connection, ServerSession session)
    {
        String agent = System.getProperty("microedition.platform");
        String profile = System.getProperty("microedition.profiles");
        String configuration = System.getProperty("microedition.configuration");
        StringBuffer value = new StringBuffer(agent != null ? agent : "");
        if (profile != null)
        {
            value.append(" Profile/").append(profile);
        }
        if (configuration != null)
        {
            value.append(" Configuration/").append(configuration);
        }
        // With no platform, profile or configuration, the header is left as it was.
        if (value.length() == 0)
        {
            return;
        }
        try
        {
            // trim drops the leading blank when only profile or configuration is known; e.g. "
            // Profile/MIDP-2.0" becomes "Profile/MIDP-2.0".
            connection.setRequestProperty("User-Agent", value.toString().trim());
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Null when a master server is configured; otherwise error -24, and no request is made.
     */
    public static ServiceException checkMasterServer()
    {
        if (Settings.get("master-server", "uri") == null)
        {
            return new ServiceException(-24);
        }
        return null;
    }

    // ─── Features and text direction ───────────────────────────────────

    /**
     * The feature id of a protocol name, or -1 for an unknown name.
     */
    public static short indexOfFeature(String name)
    {
        if (name != null)
        {
            // Null entries never match, since equals is called on name.
            for (short i = 0; i < featureNames.length; i++)
            {
                if (name.equals(featureNames[i]))
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Sets the text direction from the phone's language: right to left for Arabic, Hebrew,
     * Persian and Urdu.
     */
    public static void setTextDirection()
    {
        String locale = System.getProperty("microedition.locale");
        // Only the first two letters count, so "ar-SA" matches. "iw" is the older ISO code for
        // Hebrew that Java locales use.
        String language = locale != null && locale.length() >= 2 ? locale.substring(0, 2).toLowerCase() : "";
        rightToLeft = language.equals("ar") || language.equals("he") || language.equals("iw")
            || language.equals("fa") || language.equals("ur");
        textAnchor = rightToLeft ? Graphics.RIGHT : Graphics.LEFT;
    }

    // ─── Text, formatting and encoding ─────────────────────────────────

    /**
     * Replaces & < > " and ' by their entities, so the text can go into a request as it is.
     */
    public static String escapeXml(String text)
    {
        if (text == null)
        {
            return null;
        }
        // Characters are handled one at a time, so the '&' of an added entity is never escaped
        // again.
        StringBuffer result = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&':
                    result.append("&amp;");
                    break;
                case '<':
                    result.append("&lt;");
                    break;
                case '>':
                    result.append("&gt;");
                    break;
                case '"':
                    result.append("&quot;");
                    break;
                case '\'':
                    result.append("&apos;");
                    break;
                default:
                    result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Decodes %XX escapes and '+' (space) into bytes, then reads them in the given encoding. Null
     * stays null; a '%' without two hex digits is kept as it is.
     */
    public static String urlDecode(String text, String encoding)
    {
        if (text == null)
        {
            return null;
        }
        // Bytes are collected first, so a character escaped as several bytes decodes as one; e.g.
        // "%C3%A9" in UTF-8 gives 'é'.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '+')
            {
                bytes.write(' ');
            }
            else if (c == '%' && i + 2 < text.length() && hexValue(text.charAt(i + 1)) != -1
                     && hexValue(text.charAt(i + 2)) != -1)
            {
                bytes.write(hexValue(text.charAt(i + 1)) * 16 + hexValue(text.charAt(i + 2)));
                i += 2;
            }
            else if (c < 0x80)
            {
                bytes.write(c);
            }
            else
            {
                // A character that was never escaped is kept in the same encoding.
                try
                {
                    byte[] b = String.valueOf(c).getBytes(encoding);
                    bytes.write(b, 0, b.length);
                }
                catch (IOException e)
                {
                    // An encoding the platform lacks turns such a character into '?', and the
                    // final decoding falls back to the default encoding.
                    bytes.write('?');
                }
            }
        }
        try
        {
            return new String(bytes.toByteArray(), encoding);
        }
        catch (IOException e)
        {
            return new String(bytes.toByteArray());
        }
    }

    private static int hexValue(char c)
    {
        if (c >= '0' && c <= '9')
        {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f')
        {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F')
        {
            return c - 'A' + 10;
        }
        return -1;
    }

    /**
     * Decodes standard Base64; characters outside the alphabet (line breaks, blanks) are skipped
     * and the first '=' ends the data. Null stays null.
     */
    public static byte[] base64Decode(String text)
    {
        if (text == null)
        {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 3 / 4);
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '=')
            {
                break;
            }
            int value = base64Chars.indexOf(c);
            if (value == -1)
            {
                continue;
            }
            // Only the low bits of buffer matter, since each byte written is masked with 0xFF.
            // E.g. "TWFu" gives 24 bits, the three bytes of "Man". Fewer than 8 leftover bits at
            // the end are dropped.
            buffer = (buffer << 6) | value;
            bits += 6;
            if (bits >= 8)
            {
                bits -= 8;
                out.write((buffer >> bits) & 0xFF);
            }
        }
        return out.toByteArray();
    }

    /**
     * The text cut to at most max characters; null gives "".
     */
    public static String truncate(String text, int max)
    {
        if (text == null)
        {
            return "";
        }
        if (text.length() <= max)
        {
            return text;
        }
        return text.substring(0, max);
    }

    /**
     * The whole text when it fits the width in the font; otherwise the longest start of it that
     * fits together with "...". Null gives "".
     */
    public static String truncateToWidth(String text, Font font, int maxWidth)
    {
        if (text == null)
        {
            return "";
        }
        if (font.stringWidth(text) <= maxWidth)
        {
            return text;
        }
        int room = maxWidth - font.stringWidth("...");
        // With no room even for "...", the result is "" rather than a cut ellipsis.
        if (room < 0)
        {
            return "";
        }
        // Starts one character short because the whole text is known not to fit. length can reach
        // 0, giving just "...".
        int length = text.length() - 1;
        while (length > 0 && font.substringWidth(text, 0, length) > room)
        {
            length--;
        }
        return text.substring(0, length) + "...";
    }

    /**
     * The date as day.month.year, for example "31.12.2008", the form the application reads dates
     * in. Every caller passes true for the flag; the date is always given without the time.
     */
    public static String formatDate(Date date, boolean flag)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar counts months from 0; e.g. 5 March 2009 gives "05.03.2009".
        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH) + 1;
        return (day < 10 ? "0" : "") + day + "." + (month < 10 ? "0" : "") + month + "."
            + c.get(Calendar.YEAR);
    }

    /**
     * Reads day.month.year ("31.12.2008") or year-month-day with an optional time
     * ("2008-12-31T23:59:00"), in local time; the text may go on after the date. Null when the
     * text is not such a date.
     */
    public static Date parseDate(String text)
    {
        if (text == null)
        {
            return null;
        }
        int[] fields = new int[6];
        int count = 0;
        int firstLength = 0;
        int i = 0;
        while (i < text.length() && count < 6)
        {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9')
            {
                int start = i;
                int value = 0;
                // At most four digits per field, so "20081231" reads as 2008 and 1231, too few
                // fields, and gives null.
                while (i < text.length() && text.charAt(i) >= '0' && text.charAt(i) <= '9' && i - start < 4)
                {
                    value = value * 10 + (text.charAt(i) - '0');
                    i++;
                }
                if (count == 0)
                {
                    // Only the length of the first field picks the order: four digits mean year
                    // first.
                    firstLength = i - start;
                }
                fields[count++] = value;
            }
            else if (c == '.' || c == '-' || c == 'T' || c == ':')
            {
                i++;
            }
            else
            {
                // Any other character ends parsing, so "2008-12-31 23:59" keeps only the date,
                // with the time at midnight.
                break;
            }
        }
        if (count < 3)
        {
            return null;
        }
        int year, month, day;
        if (firstLength == 4)
        {
            year = fields[0];
            month = fields[1];
            day = fields[2];
        }
        else
        {
            day = fields[0];
            month = fields[1];
            year = fields[2];
        }
        // The day is checked only against 31, not against its month. The year is taken as it
        // stands, so "31.12.08" gives year 8.
        if (month < 1 || month > 12 || day < 1 || day > 31 || fields[3] > 23 || fields[4] > 59
            || fields[5] > 59)
        {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month - 1);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, fields[3]);
        c.set(Calendar.MINUTE, fields[4]);
        c.set(Calendar.SECOND, fields[5]);
        // Cleared because getInstance starts from the current time; without it, the same text
        // would give different Dates.
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Now plus the given number of minutes. Null, empty, non-numeric or negative input gives
     * Offer.farFuture itself (never null), which cookies test by reference.
     */
    public static Date minutesFromNow(String minutes)
    {
        Date date = ParamUtil.parseExpiry(minutes);
        return date != null ? date : Offer.farFuture;
    }

    // ─── Versions, card numbers, URLs ──────────────────────────────────

    /**
     * True when version b is at least version a ("a is not newer"). Versions are dotted numbers
     * compared field by field on the leading digits of each field; a missing field, null or ""
     * counts as 0.
     */
    public static boolean isNotNewer(String a, String b)
    {
        String va = a != null ? a : "";
        String vb = b != null ? b : "";
        int ia = 0;
        int ib = 0;
        // Runs until both strings are used up; the shorter one reads 0 for its missing fields, so
        // "1" and "1.0" are equal.
        while (ia < va.length() || ib < vb.length())
        {
            int na = versionField(va, ia);
            int nb = versionField(vb, ib);
            if (na != nb)
            {
                // Fields compare as numbers, so isNotNewer("1.2", "1.10") is true; "2a" reads as
                // 2.
                return nb > na;
            }
            ia = nextField(va, ia);
            ib = nextField(vb, ib);
        }
        return true;
    }

    /** The number of leading digits of the field starting at start; 0 without digits. */
    private static int versionField(String version, int start)
    {
        int value = 0;
        for (int i = start; i < version.length(); i++)
        {
            char c = version.charAt(i);
            if (c < '0' || c > '9')
            {
                break;
            }
            value = value * 10 + (c - '0');
        }
        return value;
    }

    /** The start of the field after the one starting at start, or the length when none follows. */
    private static int nextField(String version, int start)
    {
        int dot = version.indexOf('.', start);
        return dot == -1 ? version.length() : dot + 1;
    }

    /**
     * The Luhn (mod 10) check of a card number; empty text or any character other than a digit
     * fails.
     */
    public static boolean isValidLuhn(String number)
    {
        if (number == null || number.length() == 0)
        {
            return false;
        }
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--)
        {
            char c = number.charAt(i);
            if (c < '0' || c > '9')
            {
                return false;
            }
            int digit = c - '0';
            if (doubled)
            {
                // Every second digit from the right is doubled, the check digit itself not; e.g.
                // "79927398713" sums to 70 and passes.
                digit *= 2;
                if (digit > 9)
                {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    /**
     * The URL without its query, up to and including the last '/': the base for relative URLs.
     * Null stays null.
     */
    public static String getBaseUrl(String url)
    {
        if (url == null)
        {
            return null;
        }
        int query = url.indexOf('?');
        if (query != -1)
        {
            url = url.substring(0, query);
        }
        int scheme = url.indexOf("://");
        int slash = url.lastIndexOf('/');
        if (scheme != -1 && slash < scheme + 3)
        {
            // Only a host, no path.
            return url + "/";
        }
        return url.substring(0, slash + 1);
    }

    // ─── Installed-application entries ─────────────────────────────────

    /**
     * An entry naming an installed application: "vendor,name,version,id". Vendor and name come
     * first, so a content code "vendor,name" reads the same way.
     */
    public static String buildEntry(int id, String vendor, String name, String version)
    {
        // A null part becomes an empty field, so every entry has four fields; e.g. (7, "V", "App",
        // null) gives "V,App,,7".
        return (vendor != null ? vendor : "") + "," + (name != null ? name : "") + ","
            + (version != null ? version : "") + "," + id;
    }

    /** The vendor of an entry. */
    public static String getEntryVendor(String entry)
    {
        return entryField(entry, 0);
    }

    /** The application name of an entry. */
    public static String getEntryName(String entry)
    {
        return entryField(entry, 1);
    }

    /** The version of an entry. */
    public static String getEntryVersion(String entry)
    {
        return entryField(entry, 2);
    }

    /** The application id of an entry, or -1 when it has none. */
    public static int parseEntryCode(String entry)
    {
        try
        {
            // An entry built with id -1 reads back as -1, the same as an entry with no id.
            return Integer.parseInt(entryField(entry, 3));
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /** Field index of a comma-separated entry; "" when missing. */
    private static String entryField(String entry, int index)
    {
        if (entry == null)
        {
            return "";
        }
        int start = 0;
        for (int i = 0; i < index; i++)
        {
            // A missing comma makes indexOf give -1, which start turns into 0; e.g. field 3 of
            // "V,App" is "".
            start = entry.indexOf(',', start) + 1;
            if (start == 0)
            {
                return "";
            }
        }
        int end = entry.indexOf(',', start);
        return end == -1 ? entry.substring(start) : entry.substring(start, end);
    }

    // ─── Launching and opening bought content ──────────────────────────

    /**
     * The entry (app) or file path (not app) of bought content: the one saved in the purchase,
     * otherwise the one the content code gives ("vendor,name" for an application, a path for a
     * file). Null when there is none.
     */
    private static String targetOf(boolean app, PurchaseEntry purchase, String code, String version)
    {
        if (app)
        {
            // For an application the purchase keeps the entry in priceLabel; for a file it keeps
            // the path in pricingText. An empty value falls back to the content code.
            if (purchase != null && purchase.priceLabel != null && purchase.priceLabel.length() > 0)
            {
                return purchase.priceLabel;
            }
            // A code with a comma is read as "vendor,name". For a file, a comma rules the code out
            // as a path.
            if (code != null && code.indexOf(',') != -1)
            {
                return buildEntry(-1, getEntryVendor(code), getEntryName(code), version);
            }
        }
        else
        {
            if (purchase != null && purchase.pricingText != null && purchase.pricingText.length() > 0)
            {
                return purchase.pricingText;
            }
            if (code != null && code.length() > 0 && code.indexOf(',') == -1)
            {
                return FileUtils.resolvePath(code);
            }
        }
        return null;
    }

    /**
     * For app: whether the application is installed and up to date. Otherwise: whether the saved
     * file exists. False where the platform has no installer.
     */
    public static boolean checkTarget(boolean app, PurchaseEntry purchase, String code, String version)
    {
        Registry r = getRegistry();
        if (r == null)
        {
            return false;
        }
        String target = targetOf(app, purchase, code, version);
        if (target == null || target.length() == 0)
        {
            return false;
        }
        return app ? r.isInstalled(target) : r.fileExists(target);
    }

    /**
     * Whether the application of the content code is installed in an older version than the
     * given one, so an update is available.
     */
    public static boolean verifyEntry(String code, String version)
    {
        Registry r = getRegistry();
        if (r == null || code == null || code.indexOf(',') == -1)
        {
            return false;
        }
        return r.hasUpdate(buildEntry(-1, getEntryVendor(code), getEntryName(code), version));
    }

    /**
     * For app: starts the installed application of the item (error -21 is shown when that
     * fails). Otherwise: opens the saved file of the item. Does nothing where the platform has no
     * installer.
     */
    public static void dispatchTarget(boolean app, RemoteRef item)
    {
        Registry r = getRegistry();
        if (r == null || item == null)
        {
            return;
        }
        Offer offer = Offer.fromItem(item);
        // offer.altCode is passed as the version of the entry.
        String target = targetOf(app, PurchaseStore.get(item), offer != null ? offer.code : null,
                                 offer != null ? offer.altCode : null);
        if (target == null || target.length() == 0)
        {
            return;
        }
        if (app)
        {
            // Only -21 is acted on; other results of launch are not reported.
            if (r.launch(target) == -21)
            {
                ProgressAlert.showError(new ServiceException(-21));
            }
        }
        else
        {
            r.openContent(target);
        }
    }

    /**
     * True for a theme: the content type or the tags of the offer name a theme.
     */
    public static boolean isThemeLink(Offer offer)
    {
        if (offer == null)
        {
            return false;
        }
        // A match in either field, in any letter case, is enough; e.g. tags "Themes,Dark".
        return (offer.target != null && offer.target.toLowerCase().indexOf("theme") != -1)
            || (offer.tags != null && offer.tags.toLowerCase().indexOf("theme") != -1);
    }
}
