import com.nokia.mid.appl.prem.Local;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

// ═══════════════════════════════════════════════════════════════════
//   Disclaimer — a disclaimer or query element received from the
//   server.  Title and message may be literal text or localization
//   keys.  Implements Persistable so it can be written to and read
//   from a data stream.
// ═══════════════════════════════════════════════════════════════════
public class Disclaimer implements Persistable {

    /** Disclaimer element id. */
    public String  id = "";

    /** Value of the "responseUri" attribute (not persisted). */
    public String  responseUri;

    /** Value of the "force" attribute. */
    public String  force  = "";

    /** Stored message text; may be a literal message or a
     *  localization key like "clientDisclMsg". */
    public String  message = "";

    /** Value of the "optional" attribute (not persisted). */
    public String  optional;

    /** Semantic type, e.g. "disclaimer". */
    public String  semantics = "";

    /** Value of the "trigger" attribute. */
    public String  trigger = "";

    /** Stored title; may be a literal title or a localization
     *  key like "clientDisclTitle". */
    public String  title = "";

    /** Parallel arrays of known localization keys and their
     *  string catalog indices. */
    public static final int[]    messageCodes;
    /**
     * Parallel to messageCodes by index; lookupCode reads messageCodes[i] for the i-th key, so
     * both arrays must be reordered together.
     */
    public static final String[] messageKeys;

    // ─── Constructors ──────────────────────────────────────────────

    /** Public empty constructor for Persistable deserialization. */
    public Disclaimer () {

    }

    /** Reads id, semantics, force, trigger, responseUri and optional
     *  from a property bag. */
    public Disclaimer (Hashtable h) {
        if (h.get("id") != null) {
            id = (String)h.get("id");
        }
        if (h.get("semantics") != null) {
            semantics = (String)h.get("semantics");
        }
        if (h.get("force") != null) {
            force = (String)h.get("force");
        }
        if (h.get("trigger") != null) {
            trigger = (String)h.get("trigger");
        }

        // No null check here, unlike the fields above, so responseUri and optional stay null when
        // the attribute is absent.
        responseUri = (String)h.get("responseUri");
        optional    = (String)h.get("optional");
    }

    /** Semantics+text constructor. */
    public Disclaimer (String semantics, String title, String message) {
        this.semantics = semantics;
        // "-1" is not among the known keys, so the given title and message are always stored as
        // literal text.
        setTitle("-1", title);
        setMessage("-1", message);
    }

    /// ----------------------------------------------------------------------
    /**
     * setMessage
     * Sets the message to the label if it is a known localization key,
     * otherwise to the default message.
     */
    public final void setMessage (String label, String defaultMsg) {
        int msgCode = Disclaimer.lookupCode(label);
        // A label that maps to -1 counts as unknown, so it is stored only through the default and
        // the default text is kept.
        message = msgCode != -1 ? label : defaultMsg;
    }

    /// ----------------------------------------------------------------------
    /**
     * setTitle
     * Sets the title to the label if it is a known localization key,
     * otherwise to the default title.
     */
    public final void setTitle (String label, String defaultTitle) {
        int msgCode = Disclaimer.lookupCode(label);
        title = msgCode != -1 ? label : defaultTitle;
    }

    /// ----------------------------------------------------------------------
    /**
     * getTitle
     * Returns the title of the disclaimer, localized if it is a known key.
     */
    public final String getTitle () {
        int msgCode = Disclaimer.lookupCode(title);
        if(msgCode != -1) {
            // Stored title is a key here; the shown text comes from the string catalog at display
            // time, not from the stored field.
            return Local.getText(msgCode);
        }
        return title;
    }

    /// ----------------------------------------------------------------------
    /**
     * getMessage
     * Returns the message of the disclaimer, localized if it is a known key.
     */
    public final String getMessage () {
        int msgCode = Disclaimer.lookupCode(message);
        if(msgCode != -1) {
            return Local.getText(msgCode);
        }
        return message;
    }

    // ─── Wire-format dispatch ──────────────────────────────────────

    /**
     * Sets this disclaimer's message from a numeric error code.  The
     * generic text only overwrites an existing message if that one
     * is empty.
     */
    public final void loadMessage (int code, String modeName) {
        String msg = ServiceException.describe(code, modeName);

        if (msg == null || "".equals(msg))  return;

        // Text equal to the generic message 137 for this mode only replaces an empty or null
        // message; any other description always replaces it.
        if (!msg.equals(Local.getText(137, new String[] { modeName }))
            || message == null
            || "".equals(message)) {
            message = msg;
        }
    }

    /**
     * Returns the string catalog index for a localization key, or -1
     * if the key is unknown.
     */
    public static int lookupCode (String key) {
        for (int i = 0; i< Disclaimer.messageKeys.length; i++) {
            if (Disclaimer.messageKeys[i].equals(key)) {
                return Disclaimer.messageCodes[i];
            }
        }
        return -1;
    }

    /**
     * createDialog
     * Creates the dialog for this disclaimer.  dialogKind is mapped
     * from semantics: "disclaimer" → 1, everything else → 2.
     */
    public final Displayable createDialog (CommandListener listener) {
        // Only the exact semantics "disclaimer" selects kind 1; null or any other value gives 2.
        int dialogKind = "disclaimer".equals(semantics) ? 1 : 2;
        return AlertDialog.createDisplayable(getTitle(), getMessage(), dialogKind, listener);
    }

    // ─── Persistable implementation ───────────────────────────────

    /// ----------------------------------------------------------------------
    /**
     * read
     * Creates a Disclaimer from its serialized form.
     */
    public static Disclaimer read (DataInputStream is) throws IOException {
        Disclaimer result = new Disclaimer();
        result.readFrom(is);
        return result;
    }

    /// ----------------------------------------------------------------------
    /**
     * readFrom
     * Deserializes the disclaimer from the input stream.
     */
    public final void readFrom (DataInputStream is) throws IOException {
        // Six UTF strings: id, title, message, semantics,
        // trigger, force — in that order.
        id       = is.readUTF();
        // Field order must match writeTo exactly; responseUri and optional are not written, so
        // they are null after read.
        title    = is.readUTF();
        message  = is.readUTF();
        semantics = is.readUTF();
        trigger   = is.readUTF();
        force     = is.readUTF();
    }

    /// ----------------------------------------------------------------------
    /**
     * writeTo
     * Serializes the disclaimer to the output stream.
     */
    public final void writeTo (DataOutputStream os) throws IOException {
        // writeUTF throws NullPointerException on null, so every written field must be non-null,
        // as the "" defaults ensure.
        os.writeUTF(id);
        os.writeUTF(title);
        os.writeUTF(message);
        os.writeUTF(semantics);
        os.writeUTF(trigger);
        os.writeUTF(force);
    }

    static {
        messageKeys = new String[] {
            "clientDisclTitle",
            "clientDisclMsg",
            "opDisclTitle",
            "opDisclMsg",
            "authRequiredTitle",
            "authRequiredMsg",
            "authFailed",
            "opSkinUpdateTitle",
            "opSkinUpdateMsg",
            "ncdSkinUpdateTitle",
            "ncdSkinUpdateMsg",
            "opClientUpdateTitle",
            "opClientUpdateMsg",
            "ncdClientUpdateTitle",
            "ncdClientUpdateMsg",
            "langQueryTitle",
            "langQueryMsg",
            "opQueryTitle",
            "opQueryMsg" };

        messageCodes = new int[] {
            89, 90, -1, -1, -1, -1, 249, -1, 271, -1, 270, -1, 69, 68, 252, -1, 254, -1, -1 };

    }
}
