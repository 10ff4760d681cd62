// Stand-in catalog server: a forgiving reader for the app's request XML, which the app sends without escaping attribute values or text.
package catalogserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RequestXml
{
    /** One element: name and attribute names without their prefixes, the first text, children. */
    static final class Node
    {
        final String name;
        final Map<String, String> attrs = new LinkedHashMap<String, String>();
        String text;
        final List<Node> children = new ArrayList<Node>();

        Node(String name)
        {
            this.name = name;
        }

        String attr(String key)
        {
            return attrs.get(key);
        }

        Node child(String childName)
        {
            for (Node n : children)
            {
                if (n.name.equals(childName))
                {
                    return n;
                }
            }
            return null;
        }

        List<Node> children(String childName)
        {
            List<Node> found = new ArrayList<Node>();
            for (Node n : children)
            {
                if (n.name.equals(childName))
                {
                    found.add(n);
                }
            }
            return found;
        }

        /** Depth-first search below this element. */
        Node find(String childName)
        {
            for (Node n : children)
            {
                if (n.name.equals(childName))
                {
                    return n;
                }
                Node deeper = n.find(childName);
                if (deeper != null)
                {
                    return deeper;
                }
            }
            return null;
        }
    }

    private RequestXml()
    {
    }

    /** Returns the root element, or null when the text holds none. */
    static Node parse(String s)
    {
        Node root = null;
        List<Node> stack = new ArrayList<Node>();
        int i = 0;
        int len = s.length();
        while (i < len)
        {
            if (s.charAt(i) != '<')
            {
                int j = s.indexOf('<', i);
                if (j < 0)
                {
                    j = len;
                }
                String text = s.substring(i, j).trim();
                if (!stack.isEmpty() && text.length() > 0)
                {
                    Node top = stack.get(stack.size() - 1);
                    if (top.text == null)
                    {
                        top.text = unescape(text);
                    }
                }
                i = j;
            }
            else if (s.startsWith("<?", i))
            {
                i = skipPast(s, "?>", i);
            }
            else if (s.startsWith("<!--", i))
            {
                i = skipPast(s, "-->", i);
            }
            else if (s.startsWith("<![CDATA[", i))
            {
                int j = s.indexOf("]]>", i);
                if (j < 0)
                {
                    j = len;
                }
                if (!stack.isEmpty() && stack.get(stack.size() - 1).text == null)
                {
                    stack.get(stack.size() - 1).text = s.substring(i + 9, j);
                }
                i = Math.min(len, j + 3);
            }
            else if (s.startsWith("<!", i))
            {
                i = skipPast(s, ">", i);
            }
            else if (s.startsWith("</", i))
            {
                int j = s.indexOf('>', i);
                if (j < 0)
                {
                    j = len;
                }
                String name = localName(s.substring(i + 2, j).trim());
                // Closes up to the matching element; an unknown end tag is ignored.
                for (int k = stack.size() - 1; k >= 0; k--)
                {
                    if (stack.get(k).name.equals(name))
                    {
                        while (stack.size() > k)
                        {
                            stack.remove(stack.size() - 1);
                        }
                        break;
                    }
                }
                i = Math.min(len, j + 1);
                if (stack.isEmpty() && root != null)
                {
                    break;
                }
            }
            else
            {
                i = readStartTag(s, i + 1, stack);
                Node n = stack.get(stack.size() - 1);
                if (root == null)
                {
                    root = n;
                }
                if (i < 0)
                {
                    // self-closing
                    i = -i;
                    stack.remove(stack.size() - 1);
                    if (stack.isEmpty())
                    {
                        break;
                    }
                }
            }
        }
        return root;
    }

    /**
     * Reads a start tag from just after '<', pushes its node (linked to the parent on the stack)
     * and returns the index after '>', negated for a self-closing tag.
     */
    private static int readStartTag(String s, int i, List<Node> stack)
    {
        int len = s.length();
        int start = i;
        while (i < len && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '/' && s.charAt(i) != '>')
        {
            i++;
        }
        Node n = new Node(localName(s.substring(start, i)));
        if (!stack.isEmpty())
        {
            stack.get(stack.size() - 1).children.add(n);
        }
        stack.add(n);
        while (i < len)
        {
            char c = s.charAt(i);
            if (Character.isWhitespace(c))
            {
                i++;
            }
            else if (c == '>')
            {
                return i + 1;
            }
            else if (c == '/')
            {
                int j = s.indexOf('>', i);
                return -(j < 0 ? len : j + 1);
            }
            else
            {
                int nameStart = i;
                while (i < len && s.charAt(i) != '=' && s.charAt(i) != '>' && s.charAt(i) != '/'
                        && !Character.isWhitespace(s.charAt(i)))
                {
                    i++;
                }
                String name = s.substring(nameStart, i);
                while (i < len && Character.isWhitespace(s.charAt(i)))
                {
                    i++;
                }
                String value = "";
                if (i < len && s.charAt(i) == '=')
                {
                    i++;
                    while (i < len && Character.isWhitespace(s.charAt(i)))
                    {
                        i++;
                    }
                    if (i < len && (s.charAt(i) == '"' || s.charAt(i) == '\''))
                    {
                        char quote = s.charAt(i);
                        int j = s.indexOf(quote, i + 1);
                        if (j < 0)
                        {
                            j = len;
                        }
                        value = s.substring(i + 1, j);
                        i = Math.min(len, j + 1);
                    }
                    else
                    {
                        int valueStart = i;
                        while (i < len && s.charAt(i) != '>' && !Character.isWhitespace(s.charAt(i)))
                        {
                            i++;
                        }
                        value = s.substring(valueStart, i);
                    }
                }
                if (!name.startsWith("xmlns"))
                {
                    n.attrs.put(localName(name), unescape(value));
                }
            }
        }
        return len;
    }

    private static int skipPast(String s, String end, int i)
    {
        int j = s.indexOf(end, i);
        return j < 0 ? s.length() : j + end.length();
    }

    private static String localName(String name)
    {
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }

    /** Resolves the five entities and character references; anything else stays as written. */
    static String unescape(String s)
    {
        if (s.indexOf('&') < 0)
        {
            return s;
        }
        StringBuilder b = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length())
        {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi > i && semi - i <= 10)
            {
                String ref = s.substring(i + 1, semi);
                String value = null;
                if (ref.equals("amp"))
                {
                    value = "&";
                }
                else if (ref.equals("lt"))
                {
                    value = "<";
                }
                else if (ref.equals("gt"))
                {
                    value = ">";
                }
                else if (ref.equals("quot"))
                {
                    value = "\"";
                }
                else if (ref.equals("apos"))
                {
                    value = "'";
                }
                else if (ref.startsWith("#"))
                {
                    try
                    {
                        int code = ref.startsWith("#x") || ref.startsWith("#X")
                                ? Integer.parseInt(ref.substring(2), 16) : Integer.parseInt(ref.substring(1));
                        value = new String(Character.toChars(code));
                    }
                    catch (RuntimeException e)
                    {
                        value = null;
                    }
                }
                if (value != null)
                {
                    b.append(value);
                    i = semi + 1;
                    continue;
                }
            }
            b.append(c);
            i++;
        }
        return b.toString();
    }
}
