/*
 * Holds one input field of a server-described form: its attributes, the LCDUI item that edits it,
 * its choice options and nested subfields, and it writes the user's answer back as XML. The
 * constructor copies attributes by key, addOption and addChild build the option list and subfield
 * tree, and getItem creates the item lazily. isValid checks the entered value, and appendResponse
 * emits a response element for this field and then, recursively, for its active subfields.
 * Options, choice group entries and selection flags share one index, so the options must be
 * complete before getItem first runs.
 */
import com.nokia.mid.appl.prem.Local;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public final class FormField {

    /**
     * Indexed like attributeKeys: 0 type, 1 id, 2 semantics, 4 label, 5 message, 7 variant, 8
     * optional, 9 and 10 the pin image URI and MIME type. Keys absent from the table stay null.
     */
    private String[] attributes;
    // Text field, nothing for configuration, or a single or multi select choice group.
    private Item item = null;
    /**
     * Once set, appendResponse sends empty values and skips all subfields.
     */
    private boolean locked = false;
    private boolean submitDisabled = false;
    /**
     * ParamEntry objects in choice order, null until addOption first runs.
     */
    private Vector options;
    /**
     * Subfields answered after this field. appendResponse replaces this with the children of the
     * last selected option.
     */
    private Vector children;
    public ItemNode questionnaire;
    public Image image = null;


    // form field keys
    public static final String[] fieldKeys = {
        "msisdn",
        "email",
        "cardNumber",
        "cardExpYear",
        "cardExpMonth",
        "cardOwner",
        "cardVerificationCode",
        "cardType",
        "addressStreet",
        "addressZip",
        "addressCity",
        "addressCountry",
        "userName",
        "password",
        "pinCode",
        "pinImage",
    };


    // localized title codes of the form field keys
    public static final int[] fieldCodes = {
        206,    // msisdn
        101,    // email
        62,     // cardNumber
        61,     // cardExpYear
        60,     // cardExpMonth
        63,     // cardOwner
        65,     // cardVerificationCode
        64,     // cardType
        273,    // addressStreet
        298,    // addressZip
        66,     // addressCity
        -1,     // addressCountry
        297,    // userName
        210,    // password
        213,    // pinCode
        213         // pinImage
    };


    // attribute keys, in the order of the attributes array
    private String[] attributeKeys = {
        "type",
        "id",
        "semantics",
        "target",
        "label",
        "message",
        "description",
        "variant",
        "optional",
        "pinImageUri",
        "pinImageMime",
    };


    /**
     * Only keys listed in attributeKeys are read. Other table entries are ignored, and the table
     * itself is not kept.
     */
    public FormField(Hashtable attrTable) {
        attributes = new String[11];

        for (int i = 0; i < attributeKeys.length; i++) {
            attributes[i] = (String) attrTable.get(attributeKeys[i]);
        }
    }

    //---------------------------------------------------------------------

    public final String getType(){
        return attributes[0];
    }

    public final String getLabel(){
        return attributes[4];
    }

    public final String getMessage(){
        return attributes[5];
    }

    /**
     * Only the exact string "true" counts, so null or "TRUE" mean the field is required.
     */
    public final boolean isOptional(){
        return "true".equals(attributes[8]);
    }

    public final boolean isNotConfiguration() {
        if (!"configuration".equals(attributes[0])) {
            return true;
        }

        return false;
    }

    /**
     * Linear search that returns -1 for unknown or null keys, which validateText treats as needing
     * no format check.
     */
    private static int indexOfField(String fldKey){
        for (int i = 0; i < fieldKeys.length; i++) {
            if (fieldKeys[i].equals(fldKey)) {
                return i;
            }
        }
        return -1;
    }

    //---------------------------------------------------------------------

    public final boolean isValid() {
        // A required multiselect needs at least one checked option, while singleselect always
        // passes because its exclusive group keeps one choice. Both the item and options must
        // already exist.
        if (attributes[0].equalsIgnoreCase("multiselect")) {
            if (isOptional()) {
                return true;
            }
            boolean[] selections = new boolean[options.size()];
            ((ChoiceGroup) item).getSelectedFlags(selections);
            for (int i = 0; i < selections.length; i++) {
                if (selections[i]) {
                    return true;
                }
            }
            return false;
        }

        if (attributes[0].equalsIgnoreCase("singleselect")){
            return true;
        }

        return validateText();
    }

    private boolean validateText() {
        // The trimmed text decides, so "  " counts as empty: it is accepted when optional and
        // rejected otherwise.
        String text = ((TextField) item).getString().trim();
        boolean isOpt = isOptional();
        int textFieldType = indexOfField(attributes[2]);

        if (isOpt && text.equals("")) {
            return true;
        }

        if (text.equals("")) {
            return false;
        }

        switch (textFieldType) {
            case 0: // msisdn
            {
                return true;
            }

            case 1: // email
            {
                int eaPos, periodPos;

                if (isOpt && text.equals("@")) {
                    return true;
                }

                if (text.length() < 5) {
                    return false;
                }

                eaPos = text.indexOf('@');
                if (eaPos == -1) {
                    return false;
                }

                periodPos = text.indexOf('.');
                if (periodPos == -1) {
                    return false;
                }

                return true;
            }

            case 2: // cardNumber
            {
                return MidletHelper.isValidLuhn(text);
            }
            case 3: // cardExpYear
            {
                // Both bounds are exclusive: "2024" passes, while "1900", "2999" and "24" fail.
                // Non-numeric text fails through the exception.
                try {
                    int year = Integer.parseInt(text);
                    if (year > 1900 && year < 2999) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (NumberFormatException ex) {
                    return false;
                }
            }

            case 4: // cardExpMonth, checked against the localized month entries
            {
                // The month must equal one of twelve localized strings exactly; no numeric parsing
                // is done.
                if (text.equals(Local.getText(73))) {
                    return true;
                }
                if (text.equals(Local.getText(77))) {
                    return true;
                }
                if (text.equals(Local.getText(78))) {
                    return true;
                }
                if (text.equals(Local.getText(79))) {
                    return true;
                }
                if (text.equals(Local.getText(80))) {
                    return true;
                }
                if (text.equals(Local.getText(81))) {
                    return true;
                }
                if (text.equals(Local.getText(82))) {
                    return true;
                }
                if (text.equals(Local.getText(83))) {
                    return true;
                }
                if (text.equals(Local.getText(84))) {
                    return true;
                }
                if (text.equals(Local.getText(74))) {
                    return true;
                }
                if (text.equals(Local.getText(75))) {
                    return true;
                }
                if (text.equals(Local.getText(76))) {
                    return true;
                }

                return false;
            }

            case 6: // cardVerificationCode
            {
                // Only the length is checked, so any 3 or 4 characters pass.
                if (text.length() == 3 || text.length() == 4) {
                    return true;
                } else {
                    return false;
                }
            }

            // msisdn, cardOwner, cardType, the address fields, userName, password, pinCode,
            // pinImage and unknown semantics need only be non-empty.
            default:
                return true;
        }
    }

    /**
     * Sets the attribute named key to label. If value is one of fieldKeys, the localized title for
     * that key is stored instead, e.g. key "label" with value "email" stores Local.getText(101).
     * An unknown key changes nothing.
     */
    public final void setAttributeValue(String key, String value, String label) {
        for (int i = 0; i < attributeKeys.length; i++) {
            if (!attributeKeys[i].equals(key)) {
                continue;
            }

            attributes[i] = label;

            for (int j = 0; j < fieldKeys.length; j++) {
                if (!fieldKeys[j].equals(value)) {
                    continue;
                }

                attributes[i] = Local.getText(fieldCodes[j]);
                break;
            }
        }
    }

    /**
     * True when any checked option is marked as a break. Always false for text and configuration
     * fields.
     */
    public final boolean hasSelectedBreak() {
        if (item instanceof ChoiceGroup) {
            ChoiceGroup cg = (ChoiceGroup) item;
            boolean[] selections = new boolean[options.size()];
            cg.getSelectedFlags(selections);

            for (int i = 0; i < selections.length; i++) {
                if (((ParamEntry) options.elementAt(i)).isBreak() 
                && selections[i] == true) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void lock() {
        locked = true;
    }

    // selected options are sent as an empty value
    public final void disableSubmit() {
        submitDisabled = true;
    }

    /**
     * Null entries are ignored. Options must be added before getItem first runs, since the choice
     * group copies them only once. A later addChild attaches to the newest option.
     */
    public final void addOption(ParamEntry entry) {
        if (entry == null) {
            return;
        }

        if (options == null) {
            options = new Vector(3);
        }

        options.addElement(entry);
    }


    public final void setPinImage(String imageUri, String pinImageMime) {
        attributes[9] = imageUri;
        attributes[10] = pinImageMime;
    }

    public final String getPinImageUri() {
        return attributes[9];
    }

    //---------------------------------------------------------------------

    public final Item getItem() {
        // The item is built on the first call and reused afterwards. Configuration fields keep
        // null and have no visible item.
        if (item != null) {
            return item;
        }

        if (attributes[0].equalsIgnoreCase("multiselect") 
        || attributes[0].equalsIgnoreCase("singleselect")) {
            item = createChoiceGroup();
        }

        else if (attributes[0].equals("configuration")) {
            item = null;
        }

        else {
            // regular text input
            
            String initialValue = null;
            int length = 100;
            int constraints = 0;

            // A numeric type or variant gives NUMERIC, and a numeric cardNumber field is limited
            // to 16 characters instead of 100.
            if (attributes[0].equals("numeric") 
            || "numeric".equals(attributes[7])) {
                constraints |= TextField.NUMERIC;
                if (fieldKeys[2].equals(attributes[2])) {
                    length = 16;
                }
            }

            // E-mail and msisdn replace the constraints rather than adding to them, so a numeric
            // e-mail field ends up EMAILADDR only.
            if (fieldKeys[1].equals(attributes[2])) {
                constraints = TextField.EMAILADDR;
                initialValue = "@";
            }
            
            else if (fieldKeys[0].equals(attributes[2])) {
                constraints = TextField.PHONENUMBER;
            }

            // PASSWORD is added on top of the constraints chosen above. The check compares the
            // semantics attribute, not the type, with "password".
            if ("hidden".equals(attributes[7]) 
            || "password".equals(attributes[2])) {
                constraints |= TextField.PASSWORD;
            }

            item = new TextField(attributes[4], initialValue, length, constraints);
        }

        return item;
    }


    private ChoiceGroup createChoiceGroup() {
        // Anything other than singleselect becomes a multiple choice group. Entries are appended
        // in options order, so selection flag i matches options.elementAt(i). options must not be
        // null.
        int choiceType = attributes[0].equalsIgnoreCase("singleselect")
            ? Choice.EXCLUSIVE : Choice.MULTIPLE;
        ChoiceGroup cg = new ChoiceGroup(attributes[4], choiceType);

        for (int i = 0; i < options.size(); i++) {
            cg.append(((ParamEntry) options.elementAt(i)).getName(), null);
        }

        return cg;
    }


    public final void appendResponse(XmlBlock parent) {
        // The response element is always added to parent, even with no value child, as for a
        // configuration field whose semantics is not "imei".
        XmlBlock response = new XmlBlock(ScreenNavigator.prefix + "response");
        response.setAttribute("id", attributes[1]);
        boolean breakEncountered = false;   // break = stops the responses of listeners/children

        if (item instanceof ChoiceGroup) {
            ChoiceGroup cg = (ChoiceGroup) item;
            boolean[] selections = new boolean[options.size()];
            cg.getSelectedFlags(selections);

            // A locked or submit-disabled choice group sends one empty value instead of its
            // selections and keeps the field's own children.
            if (locked || submitDisabled) {
                XmlBlock optVal = new XmlBlock(ScreenNavigator.prefix + "value", "");
                response.addChild(optVal);
            } 
            else {
                ParamEntry param = null;

                // Each checked option adds its value. Once any checked option is a break,
                // breakEncountered stays true and no subfields are answered.
                for (int i = 0; i < options.size(); i++) {
                    if (selections[i]) {
                        param = (ParamEntry) options.elementAt(i);
                        XmlBlock optVal = new XmlBlock(ScreenNavigator.prefix + "value", param.getValue());
                        response.addChild(optVal);
                        if (!breakEncountered) {
                            breakEncountered = param.isBreak();
                        }
                        // The last selected option's children replace the field's, so for
                        // multiselect only that option's subfields answer.
                        children = param.children;
                    }
                }
            }
        }

        else if (item instanceof TextField) {
            XmlBlock optVal = new XmlBlock(ScreenNavigator.prefix + "value");
            // A locked text field sends an empty value element; otherwise the text is XML-escaped.
            if (!locked) {
                optVal.text = MidletHelper.escapeXml(((TextField) item).getString());
            }
            response.addChild(optVal);
        }

        else if ("configuration".equals(attributes[0])) {
            XmlBlock optVal = new XmlBlock(ScreenNavigator.prefix + "value");
            if ("imei".equals(attributes[2])) {
                // Only "imei" semantics yields a value, and it is read from a device property.
                optVal.text = MidletHelper.getDeviceProperty((short) 7);
                response.addChild(optVal);
            }
        }

        parent.addChild(response);

        // Subfield responses go into the same parent as siblings of this response, not nested
        // inside it.
        if ((children != null) && !locked && !breakEncountered) {
            for (int i = 0; i < children.size(); i++) {
                ((FormField) children.elementAt(i)).appendResponse(parent);
            }
        }
    }


    /**
     * With options and a non-negative index, returns that option's subfields. Otherwise, or with
     * index -1, returns the field's own subfields, which may be null.
     */
    public final Vector getChildren(int index) {
        if ((options != null) && (index >= 0)) {
            ParamEntry opt = (ParamEntry) options.elementAt(index);
            return opt.children;
        }
        return children;
    }


    /**
     * When options exist, a subfield belongs to the most recently added option. Callers must
     * therefore add an option and then its subfields before adding the next option.
     */
    public final void addChild(FormField field) {
        if (options != null) {
            ParamEntry opt = (ParamEntry) options.elementAt(options.size() - 1);
            opt.addChild(field);
            return;
        }

        if (children == null) {
            children = new Vector(3);
        }

        children.addElement(field);
    }

}
