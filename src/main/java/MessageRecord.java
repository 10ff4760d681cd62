/*
 * Stores one message as a fixed array of string values addressed by the byte index constants, and
 * offers typed readers that turn absent values into defaults such as empty text, "content" or -1.
 * The numeric readers parse the stored string on every call, and the two flag readers accept only
 * the exact string "true". readFrom and writeTo move eighteen slots through MidletHelper's
 * optional-string helpers in one fixed order, and that order must match in both for a written
 * record to read back correctly.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class MessageRecord implements Persistable
{
   /**
    * Slot numbers into values; set and every reader address the array through these, and
    * FIELD_COUNT has to stay one greater than the highest slot used.
    */
   public static byte id = 0;
   public static byte name = 1;
   public static byte type = 2;
   public static byte link = 3;
   public static byte contentType = 5;
   public static byte text = 6;
   public static byte altText = 7;
   public static byte url = 8;
   public static byte action = 9;
   public static byte channelId = 10;
   public static byte extra = 11;
   public static byte title = 12;
   public static byte description = 13;
   public static byte autoPlay = 14;
   public static byte sourceType = 15;
   public static byte autoStart = 16;
   public static byte sourceKind = 17;
   public static byte duration = 18;
   public static byte priority = 19;
   public static byte retries = 20;
   public static byte FIELD_COUNT = 21;
   /**
    * The runtime array type is String[], so storing anything other than a String or null through
    * set throws ArrayStoreException, and every reader casts back to String.
    */
   public Object[] values = new String[FIELD_COUNT];
   
   public MessageRecord()
   {
      super();
   }
   
   /**
    * Writes a slot only when index lies in 0..FIELD_COUNT-1; any other index, including a negative
    * one, is ignored without error.
    */
   public void set(byte index, Object value)
   {
      if (index >= 0 && index < FIELD_COUNT)
      {
         this.values[index] = value;
      }
   }
   
   public String getId()
   {
      return (String)this.values[id];
   }
   
   public String getName()
   {
      return (String)this.values[name];
   }
   
   public String getType()
   {
      return (String)this.values[type];
   }
   
   public boolean isAutoPlay()
   {
      // True only for the exact, case-sensitive string "true"; null, "TRUE" or "yes" give false.
      return this.values[autoPlay] != null && ((String)this.values[autoPlay]).equals("true");
   }
   
   public boolean isAutoStart()
   {
      return this.values[autoStart] != null && ((String)this.values[autoStart]).equals("true");
   }
   
   /**
    * Falls back to the alternative text when the main text is null or empty; for example, text ""
    * and altText "Hi" return "Hi", and both null return "".
    */
   public String getDisplayText()
   {
      String str = (String)this.values[text];
      if (str == null)
      {
         str = "";
      }
      String alternative = (String)this.values[altText];
      if (alternative == null)
      {
         alternative = "";
      }
      if (str.equals(""))
      {
         str = alternative;
      }
      return str;
   }
   
   public String getUrl()
   {
      return (String)this.values[url];
   }
   
   /**
    * Missing priority yields -1; a stored "3" yields 3, while a non-numeric string makes
    * Integer.parseInt throw NumberFormatException.
    */
   public int getPriority()
   {
      int value;
      if (this.values[priority] == null)
      {
         value = -1;
      }
      else
      {
         value = Integer.parseInt((String)this.values[priority]);
      }
      return value;
   }
   
   /**
    * Same rule as getPriority: -1 when absent, otherwise the parsed integer.
    */
   public int getRetries()
   {
      int value;
      if (this.values[retries] == null)
      {
         value = -1;
      }
      else
      {
         value = Integer.parseInt((String)this.values[retries]);
      }
      return value;
   }
   
   public String getLink()
   {
      return (String)this.values[link];
   }
   
   public String getDescription()
   {
      return (String)this.values[description];
   }
   
   public String getTitle()
   {
      return (String)this.values[title];
   }
   
   /**
    * Unlike getDisplayText there is no null fallback here, so the text slot must be set before
    * calling; a null text raises NullPointerException.
    */
   public boolean isTextEmpty()
   {
      return this.values[text].equals("");
   }
   
   /**
    * An unset content type reads as "content", which isActionable does not count as an actionable
    * type.
    */
   public String getContentType()
   {
      String str = (String)this.values[contentType];
      if (str == null)
      {
         str = "content";
      }
      return str;
   }
   
   /**
    * Returns -1 when no duration is stored, which isActionable treats as not positive.
    */
   public int getDuration()
   {
      int value;
      if (this.values[duration] == null)
      {
         value = -1;
      }
      else
      {
         value = Integer.parseInt((String)this.values[duration]);
      }
      return value;
   }
   
   /**
    * Both null and empty strings count as no action.
    */
   public boolean hasAction()
   {
      return this.values[action] != null && !((String)this.values[action]).equals("");
   }
   
   public String getAction()
   {
      return (String)this.values[action];
   }
   
   public boolean isActionable()
   {
      // Example: content type "content", empty url and duration "0" give false; the same record
      // with duration "30" gives true because 30 > 0.
      return getContentType().equals("subscription") || getContentType().equals("renew") || getContentType().equals("upgrade") || (this.values[url] != null && !((String)this.values[url]).equals("")) || this.getDuration() > 0;
   }
   
   public RemoteRef getRemoteRef()
   {
      // Looks up through Offer.findItem, passing the action slot and the channelId slot as its two
      // arguments.
      return Offer.findItem((String)this.values[action], (String)this.values[channelId]);
   }
   
   /**
    * Reads slots in the order writeTo writes them, not in index order; extra and retries are not
    * in the sequence, so they keep whatever values they held before.
    */
   public void readFrom(DataInputStream stream) throws IOException
   {
      this.values[id] = MidletHelper.readOptionalString(stream);
      this.values[name] = MidletHelper.readOptionalString(stream);
      this.values[type] = MidletHelper.readOptionalString(stream);
      this.values[autoPlay] = MidletHelper.readOptionalString(stream);
      this.values[text] = MidletHelper.readOptionalString(stream);
      this.values[sourceKind] = MidletHelper.readOptionalString(stream);
      this.values[sourceType] = MidletHelper.readOptionalString(stream);
      this.values[altText] = MidletHelper.readOptionalString(stream);
      this.values[contentType] = MidletHelper.readOptionalString(stream);
      this.values[duration] = MidletHelper.readOptionalString(stream);
      this.values[priority] = MidletHelper.readOptionalString(stream);
      this.values[link] = MidletHelper.readOptionalString(stream);
      this.values[title] = MidletHelper.readOptionalString(stream);
      this.values[url] = MidletHelper.readOptionalString(stream);
      this.values[action] = MidletHelper.readOptionalString(stream);
      this.values[channelId] = MidletHelper.readOptionalString(stream);
      this.values[description] = MidletHelper.readOptionalString(stream);
      this.values[autoStart] = MidletHelper.readOptionalString(stream);
   }
   
   /**
    * Any change to this sequence must be mirrored in readFrom, otherwise stored records decode
    * into the wrong slots.
    */
   public void writeTo(DataOutputStream stream) throws IOException
   {
      MidletHelper.writeOptionalString((String)this.values[id], stream);
      MidletHelper.writeOptionalString((String)this.values[name], stream);
      MidletHelper.writeOptionalString((String)this.values[type], stream);
      MidletHelper.writeOptionalString((String)this.values[autoPlay], stream);
      MidletHelper.writeOptionalString((String)this.values[text], stream);
      MidletHelper.writeOptionalString((String)this.values[sourceKind], stream);
      MidletHelper.writeOptionalString((String)this.values[sourceType], stream);
      MidletHelper.writeOptionalString((String)this.values[altText], stream);
      MidletHelper.writeOptionalString((String)this.values[contentType], stream);
      MidletHelper.writeOptionalString((String)this.values[duration], stream);
      MidletHelper.writeOptionalString((String)this.values[priority], stream);
      MidletHelper.writeOptionalString((String)this.values[link], stream);
      MidletHelper.writeOptionalString((String)this.values[title], stream);
      MidletHelper.writeOptionalString((String)this.values[url], stream);
      MidletHelper.writeOptionalString((String)this.values[action], stream);
      MidletHelper.writeOptionalString((String)this.values[channelId], stream);
      MidletHelper.writeOptionalString((String)this.values[description], stream);
      MidletHelper.writeOptionalString((String)this.values[autoStart], stream);
   }
}
