/*
 * Pull parser over a Reader that returns an integer event code from each next() call: 2 start tag,
 * 8 text, 4 no text, 16 end tag, 32 end of document. currentChar always holds the one lookahead
 * character, so each parse method must leave it where the next call expects to start. A start tag
 * pushes its name onto openTags and an end tag removes it again, and the two adjust depth between
 * them. Tag names are exposed through getText, and element text is read through nextText.
 * Attribute values and text are entity-unescaped when they are handed out, and text accumulates in
 * textBuffer until reset clears it at the next start tag.
 */
import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Extremely limited class used to mimic a subset of kXML2 API.
 */
public final class XmlReader {

    private Reader reader;
    /**
     * Starts at -1 so the first start tag brings it to 0.
     */
    private int depth = -1;
    private int eventType = 0;
    private int currentChar = 0;
    private String text;
    private StringBuffer textBuffer;
    private Vector openTags;
    private Vector attributeNames;
    public Hashtable attributes;
    private Hashtable entities;
    /**
     * Counts every character read, including skipped control characters.
     */
    private long position = -1;


    public XmlReader(Reader reader) throws IOException {
        this.reader = reader;
        readChar();
        openTags = new Vector(5);
        attributeNames = new Vector(3);
        attributes = new Hashtable(3);
        entities = new Hashtable(7);
        entities.put("amp", "&");
        entities.put("gt", ">");
        entities.put("lt", "<");
        entities.put("apos", "'");
        entities.put("quot", "\"");
        reset();
    }

    public final String getText() {
        // Returns the name of the last start or end tag, not element content; content comes from
        // nextText.
        return text.toString();
    }

    // reads the next character, skipping control characters other than newline
    private void readChar() {
        // Starting at -1 forces at least one read. Tabs, carriage returns and other characters
        // below 32 except '\n' are dropped, so "\r\n" arrives as a single '\n'.
        currentChar = -1;
        try {
            while (currentChar < 32 && currentChar != '\n') {
                currentChar = reader.read();
                // At end of stream the reader is closed and currentChar stays -1, which next()
                // reports as event 32.
                if (currentChar == -1) {
                    reader.close();
                    return;
                }
                position++;
            }
        } catch (IOException e) {
            // A read failure is treated as end of document.
            currentChar = -1;
        }
    }

    public final int next() throws IOException {
        try {
            switch (currentChar) {
                case -1:
                    eventType = 32; // end of document
                    break;
                // Reached after a self-closing start tag such as "<br/>", because parseStartTag
                // stops on the '/'; the end tag then takes its name from the still-set text.
                case '/':
                    parseEndTag();
                    break;
                case '<':
                    readChar();
                    if (currentChar == '?'
                            || currentChar == '!'
                            || currentChar == '[') {
                        // Declarations, comments and CDATA produce no event of their own: after
                        // skipping, the recursive call returns the following event.
                        skipMarkup();
                        next();
                    } else if (currentChar == '/') {
                        parseEndTag();
                    } else {
                        parseStartTag();
                    }
                    break;
                // parseStartTag leaves currentChar on '>', so the call after a start tag always
                // consumes it and yields text (8) or no text (4) before any child tag is seen.
                case '>':
                    readChar();
                    // fall through
                default:
                    parseText();
                    break;
            }
        } catch (Error e) {
            // do nothing at the moment
        }
        MidletHelper.collectGarbage();
        return eventType;
    }

    private void parseEndTag() throws IOException {
        readChar();
        // When '>' follows directly, as in "/>", text keeps the start tag name instead of being
        // cleared.
        if (currentChar != '>') {
            text = "";
        }
        while (currentChar != '>' && currentChar != -1) {
            text += (char) currentChar;
            readChar();
        }
        if (openTags.isEmpty()) {
            throw new IOException();
        }
        // "</>" closes the innermost open tag.
        if (text.equals("")) {
            text = (String) openTags.lastElement();
        }
        int index;
        // lastIndexOf removes the most recent tag with that name even if it is not the innermost
        // one: with [a, b] open, "</a>" leaves [b]. An unknown name or an empty stack throws
        // IOException.
        if ((index = openTags.lastIndexOf(text)) > -1) {
            openTags.removeElementAt(index);
            depth--;
        } else {
            throw new IOException();
        }
        // Any text between a closing tag and the next '<' is discarded here.
        while (currentChar != '<' && currentChar != -1) {
            readChar();
        }
        eventType = 16; // end tag
        MidletHelper.collectGarbage();
    }

    private void reset() {
        text = "";
        textBuffer = new StringBuffer();
        attributeNames.removeAllElements();
        attributes.clear();
        MidletHelper.collectGarbage();
    }

    private void parseStartTag() throws IOException {
        // Clears the tag name, textBuffer and attributes, so text from the previous element does
        // not leak into this one.
        reset();
        while (true) {
            switch (currentChar) {
                case -1:
                    throw new IOException();
                case '\n':
                    // fall through
                case ' ':
                    // Whitespace after the name hands over to parseAttributes, which returns on
                    // the '/' or '>' that this loop then handles.
                    parseAttributes();
                    break;
                case '/':
                    // fall through
                case '>':
                    depth++;
                    // An empty name increments depth but pushes nothing onto openTags.
                    if (!text.equals("")) {
                        openTags.addElement(text);
                    }
                    eventType = 2; // start tag
                    return;
                default:
                    text += (char) currentChar;
                    readChar();
                    break;
            }
        }
    }

    private void parseText() {
        try {
            // The buffer grows by 1024 each time it fills: 1500 characters fill the first 1024
            // slots, then continue in a 2048-char copy.
            char[] chunk = new char[1024];
            int read = 0;
            while (currentChar != '<' && currentChar != -1) {
                if (read >= chunk.length) {
                    char[] buffer = new char[chunk.length + 1024];
                    System.arraycopy(chunk, 0, buffer, 0, chunk.length);
                    chunk = buffer;
                }
                chunk[read] = (char) currentChar;
                readChar();
                read++;
            }
            if (read > 0) {
                // Appends rather than replaces, so successive text events before the next start
                // tag build up in textBuffer.
                textBuffer.append(chunk, 0, read);
                eventType = 8; // text
                return;
            }
            eventType = 4; // no text
        } catch (OutOfMemoryError e) {
            // If memory runs out, the rest of the text up to the next '<' is skipped and reported
            // as no text.
            MidletHelper.collectGarbage();
            while (currentChar != '<' && currentChar != -1) {
                readChar();
            }
            eventType = 4;
        }
    }

    private void parseAttributes() throws IOException {
        // Consumes the whitespace that triggered the call.
        readChar();
        StringBuffer name = new StringBuffer();
        boolean nameFound = false;
        while (true) {
            switch (currentChar) {
                case -1:
                    throw new IOException();
                case '=':
                    if (name.length() == 0) {
                        throw new IOException(); // broken document
                    }
                    // Names go into attributeNames in document order; a repeated name appears
                    // twice there, while the attributes table keeps only its last value.
                    attributeNames.addElement(name.toString());
                    StringBuffer value = new StringBuffer();
                    while (true) {
                        readChar();
                        if (currentChar == ' '
                                || currentChar == '\n') {
                            // skip
                        } else if (currentChar == '"'
                                || currentChar == '\'') {
                            // Either quote style is accepted and the value runs to the matching
                            // quote, so "it's" is valid inside double quotes.
                            int quote = currentChar;
                            while (true) {
                                readChar();
                                if (currentChar == quote
                                        || currentChar == -1) {
                                    break;
                                }
                                value.append((char) currentChar);
                            }
                            if (currentChar == -1) {
                                throw new IOException();
                            }
                            attributes.put(name.toString(), unescape(value.toString()));
                            // Moves past the closing quote before the next attribute is scanned.
                            readChar();
                            name = new StringBuffer();
                            nameFound = false;
                            break;
                        } else {
                            throw new IOException(); // broken document
                        }
                    }
                    break;
                case '\n':
                    // fall through
                case ' ':
                    // Whitespace before '=' is allowed: for a = "x", the space is followed by '=',
                    // so the name is kept and the '=' case takes over.
                    readChar();
                    // A bare attribute name followed by whitespace and then not by '=' is stored
                    // with an empty value.
                    if (nameFound && currentChar != ' ' && currentChar != '\n' && currentChar != '=') {
                        attributeNames.addElement(name.toString());
                        attributes.put(name.toString(), "");
                        name = new StringBuffer();
                        nameFound = false;
                    }
                    break;
                case '/':
                    // fall through
                case '>':
                    // A bare name directly before '>' or '/', as in <x a>, is dropped without
                    // being stored.
                    return;
                default:
                    name.append((char) currentChar);
                    readChar();
                    nameFound = true;
                    break;
            }
        }
    }

    private void skipMarkup() throws IOException {
        int opener;
        boolean commentStarted;
        // Counts the '<' already consumed; nested '<' raise it and '>' lower it.
        int gtCount = 1;
        if ((opener = currentChar) == '!') {
            readChar();
            int dash = '-';
            // After "<!" only a comment ("-") or a '[' followed by 'C' is accepted; anything else,
            // such as a DOCTYPE, throws IOException.
            if (currentChar == '-') {
                // comment
            } else if (currentChar == '[') {
                dash = ']';
                readChar();
                if (currentChar != 'C' || currentChar == -1) {
                    throw new IOException();
                }
            } else {
                throw new IOException();
            }
            boolean secondCharSeen = false, seenBracket = false;
            // skip until end of markup reached
            while ((!secondCharSeen || !seenBracket) || gtCount > 0) {
                switch (currentChar) {
                    case -1:
                        throw new IOException();
                    case '-':
                        // fall through
                    case ']':
                        if (currentChar == dash) {
                            if (secondCharSeen) {
                                if (!seenBracket) {
                                    seenBracket = true;
                                }
                            } else {
                                secondCharSeen = true;
                            }
                        } else {
                            secondCharSeen = seenBracket = false;
                        }
                        readChar();
                        break;
                    case '<':
                        gtCount++;
                        seenBracket = secondCharSeen = false;
                        readChar();
                        break;
                    case '>':
                        gtCount--;
                        readChar();
                        break;
                    default:
                        seenBracket = secondCharSeen = false;
                        readChar();
                        break;
                }
            }
            commentStarted = true;
        } else {
            // For "<?" and "<[" the scan stops at the next occurrence of the same character, as at
            // the second '?' of "<?xml?>".
            do {
                readChar();
            } while (currentChar != opener && currentChar != -1);
            commentStarted = false;
        }
        // Skips everything up to the next '<' or end of stream, so text following a skipped
        // construct is lost.
        while (true) {
            if (commentStarted) {
                if (currentChar == '<' || currentChar == -1) {
                    eventType = 64; // skipped markup
                    return;
                }
                commentStarted = false;
            } else {
                readChar();
                commentStarted = true;
            }
        }
    }

    /**
     * Slightly different semantics than in kXml atm
     */
    public final String nextText() {
        String value = "";
        // Called right after a start tag, this consumes '>' and parses the element text itself;
        // otherwise it returns whatever text is already buffered.
        if (currentChar == '>') {
            readChar();
            parseText();
        }
        value = getResolvedText();
        return value;
    }

    private String getResolvedText() {
        // Text is returned only when the last event was a text event; after event 4 the result is
        // "".
        if (eventType == 8) {
            return unescape(textBuffer.toString());
        }
        return "";
    }

    private String unescape(String value) {
        int POS = 0;
        try {
            // After a replacement the search continues past the inserted text, so "&amp;lt;"
            // becomes "&lt;" and not "<".
            for (int end, start = 0; (POS = value.indexOf("&", start)) != -1;) {
                if ((end = value.indexOf(";", POS + 1)) == -1) {
                    // Without a closing ';' the value is returned as it stands, keeping any
                    // replacements made so far.
                    return value;
                }
                String entity = value.substring(POS + 1, end);
                String unescaped;
                if ((unescaped = (String) entities.get(entity)) == null) {
                    // Names missing from the entity table are tried as character references; if
                    // that also fails, the text stays literal and the search moves one character
                    // past the '&'.
                    unescaped = resolveCharRef(entity);
                }
                if (unescaped != null) {
                    value = value.substring(0, POS) + unescaped + value.substring(end + 1);
                    start = POS + unescaped.length();
                } else {
                    // entity not found
                    start = POS + 1;
                }
            }
        } catch (Error e) {
            // An Error during unescaping, such as running out of memory, yields an empty value.
            value = "";
        }
        return value;
    }

    /**
     * "#x41" is parsed as hex 0x41 and "#65" as decimal 65, both giving "A". Other forms return
     * null, and so does a number that cannot be parsed, such as "#" alone.
     */
    private static String resolveCharRef(String idOrHex)  {
        int output = 0;
        try {
            if (idOrHex.startsWith("#x")) {
                output = Integer.parseInt(idOrHex.substring(2), 16);
            } else if (idOrHex.startsWith("#")) {
                output = Integer.parseInt(idOrHex.substring(1));
            } else {
                return null;
            }
            // The cast keeps only the low 16 bits, so code points above 0xFFFF do not come out as
            // the intended character.
            return String.valueOf((char) output);
        } catch (Exception e) {
            return null;
        }
    }
}
