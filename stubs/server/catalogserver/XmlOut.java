// Stand-in catalog server: writes the compact XML replies (no whitespace between elements, double-quoted attributes, escaped text, BMP characters only) that the app's own parser reads.
package catalogserver;

import java.util.ArrayList;
import java.util.List;

final class XmlOut
{
    private final StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    private final List<String> open = new ArrayList<String>();
    private boolean inStartTag = false;

    XmlOut start(String name)
    {
        closeStartTag();
        out.append('<').append(name);
        open.add(name);
        inStartTag = true;
        return this;
    }

    /** A null value leaves the attribute out. */
    XmlOut attr(String name, String value)
    {
        if (value != null)
        {
            out.append(' ').append(name).append("=\"").append(escape(value)).append('"');
        }
        return this;
    }

    XmlOut text(String text)
    {
        closeStartTag();
        out.append(escape(text));
        return this;
    }

    XmlOut end()
    {
        String name = open.remove(open.size() - 1);
        if (inStartTag)
        {
            out.append("/>");
            inStartTag = false;
        }
        else
        {
            out.append("</").append(name).append('>');
        }
        return this;
    }

    /** An element holding only text; a null or empty text leaves the element out. */
    XmlOut element(String name, String text)
    {
        if (text != null && text.length() > 0)
        {
            start(name).text(text).end();
        }
        return this;
    }

    private void closeStartTag()
    {
        if (inStartTag)
        {
            out.append('>');
            inStartTag = false;
        }
    }

    /**
     * Escapes the five XML characters; line breaks and tabs become spaces, other control
     * characters and characters outside the BMP are dropped.
     */
    static String escape(String s)
    {
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&':
                    b.append("&amp;");
                    break;
                case '<':
                    b.append("&lt;");
                    break;
                case '>':
                    b.append("&gt;");
                    break;
                case '"':
                    b.append("&quot;");
                    break;
                case '\'':
                    b.append("&apos;");
                    break;
                case '\n':
                case '\r':
                case '\t':
                    b.append(' ');
                    break;
                default:
                    if (c >= 32 && !Character.isSurrogate(c))
                    {
                        b.append(c);
                    }
            }
        }
        return b.toString();
    }

    public String toString()
    {
        while (!open.isEmpty())
        {
            end();
        }
        return out.toString();
    }
}
