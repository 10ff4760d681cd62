/*
 * Holds a skin: colors, flags, text styles and image sources under short keys, filled first with
 * defaults from the device theme and then from a binary definition read from a bundled resource or
 * a record-store cache. Lookups fall back from a skin to the static base skin, so init or select
 * must set base before a non-base skin or getActiveId is used. The static base and current skins
 * are chosen by init, select, activate and tryActivate. A download started by open runs through
 * ContentFetcher callbacks: onData caches the definition, reloads it through isCached, queues
 * URL-only images with loadPending, and hands the skin to the callback once pendingCount is back
 * at zero.
 */
import com.nokia.mid.appl.prem.Local;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Skin implements Persistable, DownloadCallback, CommandListener {
   public static boolean active = false;
   public String skinId;
   public String version;
   /**
    * Receives the skin once the download and its image fetches finish, or after the definition
    * fetch fails.
    */
   private ResultCallback callback;
   /**
    * Fetch for the skin definition; loadPending attaches image fetches as its children, and detach
    * cancels it.
    */
   private ContentFetcher loader = null;
   /**
    * Short key to Integer, Boolean, String, byte[] or TextPainter; defaults from applyDefaults are
    * overwritten by entries read later under the same key.
    */
   private Hashtable values = new Hashtable(40);
   /**
    * Image name to an image key in imageSources; names read from a definition are lowercased, and
    * keys 303 and 304 are stored under their own Short.
    */
   private Hashtable imageNames;
   public boolean valid = false;
   /**
    * Image key to a three-slot array of bundled resource path, download URL and inline bytes.
    */
   private Hashtable imageSources;
   private static TextPainter defaultStyle;
   private ProgressAlert dialog = null;
   /**
    * Image downloads still outstanding; onData finishes the skin when this is back at zero.
    */
   private int pendingCount = 0;
   private static Skin base;
   /**
    * Skin in use now: base, or one switched in by select, activate or tryActivate.
    */
   private static Skin current;

   private Skin(String skinId, String version) {
      this.imageNames = new Hashtable(10);
      this.imageSources = new Hashtable(10);
      this.skinId = skinId;
      this.version = version;
   }

   /**
    * Looks in this skin's own table, then in base; base ends the chain, and a key missing from
    * both gives null.
    */
   public final Object getValue(short key) {
      Object value;
      if((value = this.values.get(new Short(key))) == null && this != base) {
         value = base.getValue(key);
      }

      return value;
   }

   /**
    * A missing key or one holding another type gives 0; getBoolean gives false and getStyle gives
    * defaultStyle in the same case.
    */
   public final int getInt(short key) {
      Object value;
      return (value = this.getValue(key)) instanceof Integer?((Integer)value).intValue():0;
   }

   public final boolean getBoolean(short key) {
      Object value;
      return (value = this.getValue(key)) instanceof Boolean?((Boolean)value).booleanValue():false;
   }

   public final TextPainter getStyle(short key) {
      Object value;
      return (value = this.getValue(key)) instanceof TextPainter?(TextPainter)value:defaultStyle;
   }

   /**
    * Scales only when both sizes are nonzero and differ from the image's own; fit picks scaleToFit
    * over resizeImage. Running out of memory gives null, while any other failure keeps the
    * unscaled image already loaded.
    */
   public final Image getScaledImage(short key, int width, int height, boolean fit) {
      Image image = null;

      try {
         if((image = this.getImageById(key)) != null && width != 0 && height != 0 && (image.getWidth() != width || image.getHeight() != height)) {
            if(fit) {
               image = ImageResource.scaleToFit(image, width, height);
            } else {
               image = ImageResource.resizeImage(image, width, height);
            }
         }
      } catch (OutOfMemoryError e) {
         image = null;
      } catch (Exception e) {
         ;
      }

      return image;
   }

   public final Image getImageById(short key) {
      return this.loadImage(new Short(key));
   }

   public final Image getImageByKey(Object key, int width, int height) {
      Object source = null;
      if(key != null) {
         source = this.imageNames.get(key);
      }

      if(source == null && key instanceof String) {
         String name = (String)key;
         int slash;
         // fall back to a "group/*" wildcard entry, then to the global "*" entry
         if((slash = name.indexOf(47)) > 0) {
            source = this.imageNames.get(name.substring(0, slash) + "/*");
         }

         if(source == null) {
            source = this.imageNames.get("*");
         }
      }

      // A found image is always passed through scaleToFit to the requested size; an unknown name
      // or an image that cannot load gives null.
      if(source != null && (source = this.loadImage(source)) != null) {
         source = ImageResource.scaleToFit((Image)source, width, height);
      } else {
         source = null;
      }

      return (Image)source;
   }

   /**
    * Inline bytes win; a URL source uses bytes cached under entryKey; the bundled resource path is
    * opened only when no bytes were found. A missing source, a missing resource or bytes that fail
    * to decode give null.
    */
   private Image loadImage(Object key) {
      Object[] source;
      if((source = (Object[])this.imageSources.get(key)) != null) {
         byte[] data = null;
         InputStream stream = null;
         if(source[2] instanceof byte[]) {
            data = (byte[])source[2];
         } else if(source[1] instanceof String) {
            // For a URL source the bytes come from the record store under this skin's entry key;
            // until loadPending has fetched them only a bundled resource can be shown.
            data = RecordStoreManager.getInstance().readBytes(entryKey(this.skinId, this.version, key));
         }

         if(data == null && source[0] instanceof String) {
            stream = this.getClass().getResourceAsStream((String)source[0]);
         }

         try {
            if(data != null) {
               return Image.createImage(data, 0, data.length);
            } else if(stream == null) {
               return null;
            } else {
               Image image = Image.createImage(stream);
               stream.close();
               return image;
            }
         } catch (Exception e) {
            return null;
         }
      } else {
         return null;
      }
   }

   private void putInt(short key, int value) {
      this.values.put(new Short(key), new Integer(value));
   }

   private void putBoolean(short key, boolean value) {
      this.values.put(new Short(key), new Boolean(value));
   }

   /**
    * Puts other's source array under the same key, so both skins share one array.
    */
   private void copyImage(Object key, Skin other) {
      Object source;
      if(other != null && (source = other.imageSources.get(key)) != null) {
         this.imageSources.put(key, source);
      }

   }

   /**
    * Copies both the name mapping and the source it points to, so getImageByKey can resolve the
    * name in this skin.
    */
   private void copyImageAlias(String name, Skin other) {
      Object key;
      if(other != null && (key = other.imageNames.get(name)) != null) {
         this.imageNames.put(name, key);
         Object source;
         if((source = other.imageSources.get(key)) != null) {
            this.imageSources.put(key, source);
         }
      }

   }

   /**
    * Runs before any definition is read, so later readFrom entries replace these defaults key by
    * key.
    */
   private void applyDefaults() {
      Display display = ScreenStack.getInstance().display;
      int background = display.getColor(Display.COLOR_BACKGROUND);
      int foreground = display.getColor(Display.COLOR_FOREGROUND);
      int highlightForeground = display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
      int highlightBackground = display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
      int highlightBorder = display.getColor(Display.COLOR_HIGHLIGHTED_BORDER);
      // Only the low 24 RGB bits are compared. A white foreground becomes black on white, and a
      // foreground equal to its background is reset the same way so text stays visible.
      if((foreground & 16777215) == 16777215) {
         foreground = 0;
         background = 16777215;
      }

      if((highlightForeground & 16777215) == 16777215) {
         highlightForeground = 0;
      }

      if((foreground & 16777215) == (background & 16777215)) {
         foreground = 0;
         background = 16777215;
      }

      if((highlightForeground & 16777215) == (highlightBackground & 16777215)) {
         highlightForeground = 0;
         highlightBackground = 8421504;
      }

      // Equal-weight mix of the two backgrounds; example: background 0xFFFFFF with highlight
      // background 0x000000 gives 0x7F7F7F.
      int mixed = blend(background, 1, highlightBackground, 1);
      this.putInt((short)100, foreground);
      this.putInt((short)101, background);
      this.putInt((short)102, 48);
      this.putInt((short)103, 48);
      this.putInt((short)104, highlightBackground);
      this.putInt((short)105, highlightBorder);
      this.putInt((short)151, background);
      this.putInt((short)150, foreground);
      this.putInt((short)106, -1);
      this.putInt((short)108, -1);
      this.putBoolean((short)114, true);
      this.putBoolean((short)115, true);
      this.putInt((short)110, highlightBackground);
      this.putInt((short)111, mixed);
      this.putInt((short)112, background);
      this.putInt((short)150, foreground);
      this.putInt((short)151, background);
      this.putInt((short)152, highlightBackground);
      this.putInt((short)153, mixed);
      this.putInt((short)154, highlightBackground);
      this.putInt((short)155, background);
      this.putInt((short)170, 2000);
      TextPainter plainStyle = new TextPainter(createFont((String)null, (String)null, (String)null), foreground);
      TextPainter smallStyle = new TextPainter(createFont((String)null, "small", (String)null), foreground);
      TextPainter boldStyle = new TextPainter(createFont("bold", "medium", (String)null), foreground);
      TextPainter smallHighlightStyle = new TextPainter(createFont((String)null, "small", (String)null), highlightForeground);
      TextPainter boldHighlightStyle = new TextPainter(createFont("bold", "medium", (String)null), highlightForeground);
      this.values.put(new Short((short)400), plainStyle);
      this.values.put(new Short((short)401), boldStyle);
      this.values.put(new Short((short)402), boldStyle);
      this.values.put(new Short((short)403), smallStyle);
      this.values.put(new Short((short)404), boldHighlightStyle);
      this.values.put(new Short((short)405), smallHighlightStyle);
      this.values.put(new Short((short)406), plainStyle);
      this.values.put(new Short((short)407), boldStyle);
      // A non-base skin starts with these images and name aliases shared from base, which its own
      // definition can replace. In select they come from the base being replaced, since base is
      // reassigned only afterwards.
      if(this != base && base != null) {
         this.copyImage(new Short((short)203), base);
         this.copyImage(new Short((short)204), base);
         this.copyImage(new Short((short)218), base);
         this.copyImage(new Short((short)219), base);
         this.copyImage(new Short((short)208), base);
         this.copyImage(new Short((short)209), base);
         this.copyImage(new Short((short)210), base);
         this.copyImage(new Short((short)211), base);
         this.copyImage(new Short((short)212), base);
         this.copyImage(new Short((short)213), base);
         this.copyImage(new Short((short)214), base);
         this.copyImage(new Short((short)215), base);
         this.copyImage(new Short((short)216), base);
         this.copyImage(new Short((short)217), base);
         this.copyImageAlias("catalogs/smsAction", base);
         this.copyImageAlias("catalogs/homeAction", base);
         this.copyImageAlias("catalogs/searchAction", base);
         this.copyImageAlias("catalogs/nextAction", base);
      }

   }

   public final void writeTo(DataOutputStream out) throws IOException {
   }

   /**
    * Entries are added to values without clearing it, so defaults stay for keys the stream lacks.
    * A wrong header leaves valid false, and valid becomes true only when skinId is non-empty.
    */
   public final void readFrom(DataInputStream in) throws IOException {
      this.valid = false;
      if("PreminetSkin_1.0".equals(in.readUTF())) {
         this.readEntries(in, this.values, Integer.MAX_VALUE);
         if(this.skinId != null && !"".equals(this.skinId)) {
            this.valid = true;
         }

      }
   }

   /**
    * Reads up to remaining entries, each a short key, a short type and a payload, until the stream
    * runs out; the top level passes Integer.MAX_VALUE so it reads everything. An unknown type
    * stops this level at once.
    */
   private void readEntries(DataInputStream in, Hashtable target, int remaining) throws IOException {
      while(in.available() > 0 && remaining > 0) {
         short key = in.readShort();
         short type = in.readShort();
         Object value = null;
         switch(type) {
         case 0:
            value = new Integer(in.readInt());
            break;
         case 1:
            value = new Boolean(in.readBoolean());
            break;
         case 2:
            value = in.readUTF();
            break;
         case 3:
            int length = in.readInt();
            // The length is checked against the bytes available before allocating, so a corrupt
            // length throws IOException rather than sizing a huge array.
            if(length < 0 || length > in.available()) {
               throw new IOException();
            }

            value = new byte[length];
            in.readFully((byte[])value);
            break;
         case 4:
            // nested group: sub-type, entry count, then the entries themselves
            short subType = in.readShort();
            int count = in.readInt();
            Hashtable children = new Hashtable();
            // Example: a group with count 3 reads the next three entries into children, which
            // readEntry turns into a style, image source or alias; the group leaves value null, so
            // nothing is stored under its own key in target.
            this.readEntries(in, children, count);
            this.readEntry(key, subType, children);
            break;
         default:
            return;
         }

         --remaining;
         if(value != null) {
            target.put(new Short(key), value);
         }
      }

   }

   /**
    * A child that the chosen sub-type needs but lacks raises NullPointerException, which is caught
    * so that entry is simply skipped.
    */
   private void readEntry(short key, short type, Hashtable props) {
      try {
         switch(type) {
         case 0:
            TextPainter style;
            if((style = readStyle(props)) != null) {
               this.values.put(new Short(key), style);
            }

            return;
         case 1:
            // For key 301 the image key is child 1000's value rather than the group key.
            if(key == 301) {
               this.putImageEntry(props.get(new Short((short)1000)), props);
            } else {
               this.putImageEntry(new Short(key), props);
            }
            break;
         case 2:
            // Keys 303 and 304 are registered under their own Short; any other alias uses the
            // lowercased text of child 1001. Either way the name maps to child 1000, the key of an
            // entry in imageSources.
            Object name = key != 303 && key != 304?props.get(new Short((short)1001)).toString().toLowerCase():new Short(key);
            this.imageNames.put(name, props.get(new Short((short)1000)));
         default:
         }

      } catch (NullPointerException e) {
         ;
      }
   }

   /**
    * Slot 0 takes child 1003, the resource path; slot 1 child 1002, the URL; slot 2 child 1004,
    * the bytes. Absent children leave null slots.
    */
   private void putImageEntry(Object key, Hashtable props) {
      Object[] source;
      (source = new Object[3])[0] = (String)props.get(new Short((short)1003));
      source[1] = (String)props.get(new Short((short)1002));
      source[2] = (byte[])props.get(new Short((short)1004));
      this.imageSources.put(key, source);
   }

   /**
    * Opens the store without creating it; any failure, including a missing store, reports false.
    */
   public static boolean exists(String id, String version) {
      String storeName = buildKey(id, version);

      try {
         RecordStore store;
         (store = RecordStore.openRecordStore(storeName, false)).closeRecordStore();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Gives null without fetching when the URL is null or ends in .zip in any case, or when a valid
    * cached copy already exists. Otherwise the new skin is both tag and listener of the definition
    * fetch queued on RequestQueue.
    */
   public static Skin open(String url, String id, String version, ResultCallback callback) {
      if(url != null && !url.toLowerCase().endsWith(".zip")) {
         Skin skin;
         if((skin = new Skin(id, version)).isCached()) {
            return null;
         } else {
            skin.callback = callback;
            skin.loader = new ContentFetcher(url, skin, skin);
            RequestQueue.getInstance().enqueue(skin.loader);
            return skin;
         }
      } else {
         return null;
      }
   }

   public final void detach() {
      RequestQueue.getInstance().cancel(this.loader);
   }

   /**
    * Queues one child fetch for each image that has only a URL, tagged with its image key.
    * Example: three such images set pendingCount to 3 and the callback runs after the third
    * arrives; with none, onData finishes at once.
    */
   private void loadPending() {
      this.pendingCount = 0;
      Enumeration keys = this.imageSources.keys();

      while(keys.hasMoreElements()) {
         Object key = keys.nextElement();
         Object[] source;
         if((source = (Object[])this.imageSources.get(key))[2] == null && source[0] == null && source[1] instanceof String) {
            String url = (String)source[1];
            ContentFetcher fetcher = new ContentFetcher(url, key, this);
            ++this.pendingCount;
            this.loader.addChild(fetcher);
         }
      }

   }

   /**
    * Any command on the progress dialog cancels the download.
    */
   public final void commandAction(Command command, Displayable displayable) {
      this.detach();
   }

   /**
    * Only the definition fetch, tagged with this skin, shows the progress gauge.
    */
   public final void onStart(Object source) {
      if(source == this) {
         this.dialog = ProgressAlert.createGauge(Local.getText(268), this, 0);
         ScreenStack.getInstance().push(this.dialog);
      }

   }

   public final boolean handleStream(InputStream stream) {
      return false;
   }

   public final void onProgress(int current, int total) {
   }

   /**
    * The definition is written to the record store and read back through isCached before images
    * are queued. If writing fails or the result is invalid, pendingCount stays 0 and the callback
    * still runs, with valid false.
    */
   public final void onData(Object source, byte[] data) {
      if(source == this) {
         String storeName = buildKey(this.skinId, this.version);
         if(RecordStoreManager.getInstance().writeBytes(storeName, data) && this.isCached()) {
            this.loadPending();
         }
      } else if(source instanceof Short || source instanceof String) {
         --this.pendingCount;
         // Image bytes go under entryKey, where loadImage later reads them.
         RecordStoreManager.getInstance().writeBytes(entryKey(this.skinId, this.version, source), data);
      }

      if(this.pendingCount == 0) {
         if(this.callback != null) {
            this.callback.accept(this);
         }

         ScreenStack.getInstance().remove(this.dialog);
      }

   }

   /**
    * A failed image fetch cancels the whole loader and returns without calling the callback; a
    * failed definition fetch deletes any cached store, marks the skin invalid, notifies the
    * callback and closes the dialog.
    */
   public final boolean onError(Object source, ServiceException error) {
      if(source instanceof Short || source instanceof String) {
         this.detach();
         return true;
      } else {
         removeCache(this.skinId, this.version);
         this.valid = false;
         if(this.callback != null) {
            this.callback.accept(this);
         }

         ScreenStack.getInstance().remove(this.dialog);
         return true;
      }
   }

   private static void removeCache(String id, String version) {
      String storeName = buildKey(id, version);
      RecordStoreManager.getInstance().deleteStore(storeName);
   }

   /**
    * When settings name a chosen skin, its cached definition is loaded on top of the bundled one;
    * if that leaves it invalid, base is rebuilt from the bundled definition alone instead of
    * keeping whatever the failed load added.
    */
   public static void init() {
      base = loadBase();
      String id;
      String version;
      if((id = Settings.get("base-skin", "id")) != null) {
         version = Settings.get("base-skin", "version");
         base.skinId = id;
         base.version = version;
         base.isCached();
         if(!base.valid) {
            base = null;
            base = loadBase();
         }
      }

   }

   /**
    * Saves the choice, then makes the new skin both base and current even without a valid cached
    * copy, in which case it holds only defaults and images copied from the old base.
    */
   public static void select(String id, String version) {
      Settings.put("base-skin", "id", id);
      Settings.put("base-skin", "version", version);
      Settings.saveSettings();
      Skin skin;
      (skin = new Skin(id, version)).applyDefaults();
      skin.isCached();
      base = skin;
      current = skin;
   }

   public static String getActiveId() {
      String id;
      // An unset or empty base id reports "_preinstalled".
      return (id = base.skinId) != null && !id.equals("")?id:"_preinstalled";
   }

   public static String getActiveVersion() {
      return base.version == null?"":base.version;
   }

   /**
    * Takes id, version and URL from the offer's language, region and sku. The root item reverts to
    * base and reports whether that changed anything; an id already current gives false. A valid
    * cached copy is switched in at once; otherwise a download starts with the offer as callback
    * and false is returned with current unchanged.
    */
   public static boolean activate(Offer offer) {
      String id = offer.language;
      String version = offer.region;
      String url = offer.sku;
      if(offer.item.equals(CatalogController.rootId)) {
         if(current != base) {
            current = base;
            return true;
         } else {
            return false;
         }
      } else if(id != null && !id.equals("")) {
         if(current != null && id.equals(current.skinId)) {
            return false;
         } else {
            Skin skin;
            (skin = new Skin(id, version)).applyDefaults();
            skin.isCached();
            if(skin.valid) {
               current = skin;
               return true;
            } else {
               open(url, id, version, offer);
               return false;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * An empty id, the base id, or a skin with no valid cache all end with current set to base and
    * true; only an id already current returns false without change.
    */
   public static boolean tryActivate(String id, String version) {
      if(id != null && !id.equals("") && !id.equals(base.skinId)) {
         if(current != null && id.equals(current.skinId)) {
            return false;
         }

         Skin skin;
         (skin = new Skin(id, version)).applyDefaults();
         skin.isCached();
         if(skin.valid) {
            current = skin;
            return true;
         }
      }

      current = base;
      return true;
   }

   public static Skin getCurrent() {
      return current;
   }

   /**
    * The definition path comes from the settings file entry, then the uri entry, then the bundled
    * default, and the version is always empty. A missing resource or read error is swallowed,
    * leaving defaults with valid false.
    */
   private static Skin loadBase() {
      String path;
      if((path = Settings.get("base-skin", "file")) == null) {
         path = Settings.get("base-skin", "uri");
      }

      if(path == null) {
         path = "/resource/skin.skin";
      }

      String id;
      if((id = Settings.get("base-skin", "id")) == null) {
         id = "_preinstalled";
      }

      Skin skin;
      (skin = new Skin(id, "")).applyDefaults();

      try {
         InputStream resource = skin.getClass().getResourceAsStream(path);
         DataInputStream in = new DataInputStream(resource);
         skin.readFrom(in);
         in.close();
         resource.close();
      } catch (Exception e) {
         ;
      }

      return skin;
   }

   /**
    * A store that loads gives back the valid flag readFrom left; a failed load clears valid.
    */
   private boolean isCached() {
      if(RecordStoreManager.getInstance().load(buildKey(this.skinId, this.version), this)) {
         return this.valid?true:false;
      } else {
         this.valid = false;
         return false;
      }
   }

   private static String buildKey(String id, String version) {
      // Example: id "a" (hash 97) and version "" (hash 0) give "SKIN610,".
      return "SKIN" + Integer.toHexString(id.hashCode()) + Integer.toHexString(version.hashCode()) + ",";
   }

   // images keyed by id get an "i" marker, images keyed by name a "d" marker
   private static String entryKey(String id, String version, Object key) {
      String prefix = key instanceof Short?"i":"d";
      // Example: Short 5 in that skin gives "SKIN610,i5", since a Short hashes to its own value.
      return buildKey(id, version) + prefix + Integer.toHexString(key.hashCode());
   }

   /**
    * The byte literals are the face, style and size values passed to Font.getFont; a null or
    * unrecognised word keeps the starting value, so all nulls keep all three starting values.
    */
   private static Font createFont(String style, String size, String face) {
      byte faceValue = 64;
      byte styleValue = 0;
      byte sizeValue = 0;
      if("small".equals(size)) {
         sizeValue = 8;
      } else if("large".equals(size)) {
         sizeValue = 16;
      }

      if("bold".equals(style)) {
         styleValue = 1;
      } else if("italic".equals(style)) {
         styleValue = 2;
      }

      if("monospaced".equals(face)) {
         faceValue = 32;
      } else if("system".equals(face)) {
         faceValue = 0;
      }

      return Font.getFont(faceValue, styleValue, sizeValue);
   }

   /**
    * Children 2001, 2000 and 2002 give the style, size and face words; 2003 is the color, 0 if
    * absent or not an Integer, and 2004 an optional second color whose presence is passed as a
    * flag.
    */
   private static TextPainter readStyle(Hashtable props) {
      Font font = createFont((String)props.get(new Short((short)2001)), (String)props.get(new Short((short)2000)), (String)props.get(new Short((short)2002)));
      Object color = props.get(new Short((short)2003));
      Object secondColor = props.get(new Short((short)2004));
      boolean hasSecondColor = secondColor instanceof Integer;
      int colorValue = color instanceof Integer?((Integer)color).intValue():0;
      int secondColorValue = hasSecondColor?((Integer)secondColor).intValue():0;
      return new TextPainter(font, colorValue, secondColorValue, hasSecondColor);
   }

   // weighted average of two RGB colors, per channel
   public static int blend(int first, int firstWeight, int second, int secondWeight) {
      // Masking after the division drops bits that spill into the channel below. Example: red
      // 0xFF0000 and 0 with weights 1 and 1 give 0x7F8000, masked to 0x7F0000. Weights summing to
      // zero make the division throw ArithmeticException.
      return (((first & 16711680) * firstWeight + (second & 16711680) * secondWeight) / (firstWeight + secondWeight) & 16711680) + (((first & '\uff00') * firstWeight + (second & '\uff00') * secondWeight) / (firstWeight + secondWeight) & '\uff00') + (((first & 255) * firstWeight + (second & 255) * secondWeight) / (firstWeight + secondWeight) & 255);
   }

   static {
     // Fallback for getStyle when a key holds no TextPainter.
     defaultStyle = new TextPainter(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0);
   }
}
