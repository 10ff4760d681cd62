package com.nokia.mid.appl.prem;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The application's texts. They are read once from the resource /resource/texts.txt, one text to a
 * line in the form id=text (UTF-8, "\n" stands for a line break). A text may hold slots {0}, {1},
 * ... that the params of getText(int, String[]) fill in order. An id with no text gives "".
 */
public final class Local
{
    private static final String RESOURCE = "/resource/texts.txt";

    /**
     * Language code of the phone, e.g. "en"; sent as Accept-Language and matched against the
     * language of the internal catalog entries in the configuration.
     */
    public static String language;

    /**
     * Locale of the phone, e.g. "en-US" (or the language code alone when the phone gives no
     * country); sent as the client's language.
     */
    public static String locale;

    private static Hashtable texts = new Hashtable();

    static
    {
        String property = System.getProperty("microedition.locale");
        // A missing or blank platform locale falls back to "en", so language is never null.
        if (property == null || property.trim().length() == 0)
        {
            property = "en";
        }
        // Underscores become dashes so "en_US" and "en-US" split the same way.
        property = property.trim().replace('_', '-');
        int dash = property.indexOf('-');
        // Only a dash after the first character splits off a country. For example, "EN_us" gives
        // language "en" and locale "en-us"; the country keeps its case.
        language = (dash > 0 ? property.substring(0, dash) : property).toLowerCase();
        if (language.length() == 0)
        {
            language = "en";
        }
        locale = dash > 0 ? language + property.substring(dash) : language;
        // Runs once, after language and locale are set; the texts are never reloaded.
        load();
    }

    private Local()
    {
    }

    private static void load()
    {
        InputStream in = null;
        try
        {
            in = Local.class.getResourceAsStream(RESOURCE);
            // Without the resource the table stays empty and every getText gives "".
            if (in == null)
            {
                return;
            }
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1)
            {
                // Only '\n' ends a line; '\r' is dropped, so CRLF files read the same as LF files.
                if (c == '\n')
                {
                    addLine(line.toString());
                    line.setLength(0);
                }
                else if (c != '\r')
                {
                    line.append((char) c);
                }
            }
            // The last line counts even without a trailing newline.
            addLine(line.toString());
        }
        catch (Exception e)
        {
            // Texts read before the failure are kept; the others give "".
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    private static void addLine(String line)
    {
        int eq = line.indexOf('=');
        // Lines with no '=' or with nothing before it are skipped.
        if (eq <= 0)
        {
            return;
        }
        try
        {
            // The id is trimmed but the text is not. A non-numeric id is skipped, and a later line
            // with the same id replaces the earlier one.
            int id = Integer.parseInt(line.substring(0, eq).trim());
            texts.put(new Integer(id), unescape(line.substring(eq + 1)));
        }
        catch (NumberFormatException e)
        {
        }
    }

    private static String unescape(String s)
    {
        if (s.indexOf('\\') == -1)
        {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            if (ch == '\\' && i + 1 < s.length())
            {
                char next = s.charAt(++i);
                // "\n" becomes a line break and any other escaped character stands for itself
                // ("\\" gives "\"). A backslash at the very end is kept as is.
                sb.append(next == 'n' ? '\n' : next);
            }
            else
            {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    public static String getText(int id)
    {
        return getText(id, null);
    }

    /**
     * The text of id with slot {i} replaced by params[i]; a slot with no param (or a null one)
     * becomes empty.
     */
    public static String getText(int id, String[] params)
    {
        String text = (String) texts.get(new Integer(id));
        if (text == null)
        {
            return "";
        }
        if (text.indexOf('{') == -1)
        {
            return text;
        }
        // The 32 extra characters are headroom for the params that get inserted.
        StringBuffer sb = new StringBuffer(text.length() + 32);
        int i = 0;
        int len = text.length();
        while (i < len)
        {
            char ch = text.charAt(i);
            if (ch == '{')
            {
                // "{}", "{x}", "{-1}" and a "{" with no closing "}" give no slot, so they are
                // copied literally. For example, "A {0} {x}" with {"b"} gives "A b {x}".
                int end = text.indexOf('}', i + 1);
                int slot = -1;
                if (end > i + 1)
                {
                    try
                    {
                        slot = Integer.parseInt(text.substring(i + 1, end));
                    }
                    catch (NumberFormatException e)
                    {
                        slot = -1;
                    }
                }
                if (slot >= 0)
                {
                    // A slot is dropped even when it has no param; the braces never survive.
                    if (params != null && slot < params.length && params[slot] != null)
                    {
                        sb.append(params[slot]);
                    }
                    i = end + 1;
                    continue;
                }
            }
            sb.append(ch);
            i++;
        }
        return sb.toString();
    }
}
