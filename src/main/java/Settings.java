/*
 * Holds the application's string settings in static tables keyed "category::key", where saved
 * values override defaults. Defaults come from fixed values, from the embedded XML config parsed
 * through the XmlHandler callbacks, and from the master-server app property. Saved values, cookies
 * and ignored ids are loaded from and written to the record store through readFrom and writeTo.
 * init must run before any other static member, since it creates the tables that the constructor
 * fills. The constructor also checks stored data against the MIDlet and data versions, SMSC,
 * session id and operator, and decides whether the SIM card counts as changed.
 */
import com.nokia.mid.appl.prem.Local;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class Settings implements Persistable, XmlHandler {

	private static MIDlet midlet;
	private static String baseUrl = null;

	private static Hashtable settings;
	private static Hashtable defaults;
	private static Vector cookies;
	/**
	 * Counter for the key suffixes of attribute elements, reset to 0 by begin at the start of each
	 * parse.
	 */
	private int attributeIndex = 0;
	
	private static Vector ignoredIds;
	private static Settings instance;

	/**
	 * Short.equals compares values, so a fresh Short finds a stored id of the same value.
	 */
	public static boolean notIgnored(short id) {
		Short ii = new Short(id);
		if (!ignoredIds.contains(ii)) {
			return true;
		}
		return false;
	}
	
	/**
	 * The id -1 is never stored, and an id already present is not added twice.
	 */
	public static void addIgnored(short id) {
		if (id != -1) {
			if (notIgnored(id)) {
				ignoredIds.addElement(new Short(id));
			}
		}
	}

	/**
	 * The tables are created before the constructor runs because it reads and writes them;
	 * instance is assigned only after the constructor returns.
	 */
	public static void init(MIDlet midlet) {
		settings = new Hashtable();
		defaults = new Hashtable();
		cookies = new Vector();
		ignoredIds = new Vector();
		Settings.midlet = midlet;
		instance = new Settings();
		MidletHelper.setTextDirection();
	}

	public static MIDlet getMidlet() {
		return midlet;
	}

	public static String getBaseUrl() {
		return Settings.baseUrl;
	}

	public static void setBaseUrl(String baseUrl) {
		Settings.baseUrl = baseUrl;
	}

	/**
	 * The stored copy is dropped first, so an expired item deletes it; otherwise the item moves to
	 * the end of the list, or is dropped when its state is 3.
	 */
	public static void updateCookie(Cookie item) {
		cookies.removeElement(item);
		if (item.isExpired()) {
			return;
		}
		if (item.state != 3) {
			cookies.addElement(item);
		}
	}

	public static Vector getCookies() {
		return cookies;
	}
	public static void resetCookies() {
		cookies = new Vector();
	}

	/**
	 * Invalid cookies are filtered out first, so the count written ahead of them matches the
	 * number of entries that follow.
	 */
	public static void writeCookies (Vector items, DataOutputStream output) throws IOException {
		Vector v = new Vector();
		Enumeration e = items.elements();
		while (e.hasMoreElements()) {
			Cookie item = (Cookie) e.nextElement();
			if (!item.isValid()) {
				continue;
			}
			v.addElement(item);
		}
		output.writeInt(v.size());
		e = v.elements();
		while (e.hasMoreElements()) {
			Cookie item = (Cookie) e.nextElement();
			item.write(output);
		}
	}
	
	/**
	 * Each item passes through updateCookie, so expired items and items in state 3 are not kept in
	 * memory.
	 */
	private static void readCookies(DataInputStream input) throws IOException {
		int count = input.readInt();
		for (int i = 0; i < count; i++) {
			Cookie item = Cookie.read(input);
			updateCookie(item);
		}
	}

	private Settings() {
		// default config
		putDefault("large-folder", "limit", Integer.toString(40));
		putDefault("cache", "size", Integer.toString(100));
		
		putDefault("preview-confirm", "", "true");
		putDefault("purchase-confirm", "", "true");
		if (MidletHelper.isNokiaStackPresent()) {
			putDefault("dl-conf", "", "true");
			putDefault("dl-inter", "", "true");
		}

		putDefault("view", "grid-rows", "2");
		putDefault("view", "grid-columns", "2");
		putDefault("view", "global-modify", "true");
		putDefault("first-launch", "", "true");
		putDefault("mute", "", "false");

		putDefault("SIM-card changed", "", "false");
		putDefault("base-skin", "version", "1.0");
		
		// embedded config
		loadResource("/resource/config.xml");

		// Both are defaults and this one is put later, so a present app property replaces a
		// master-server uri from the embedded config.
		String value = getMidlet().getAppProperty("master-server");
		if (value != null) {
			putDefault("master-server", "uri", value);
		}

		// saved config
		RecordStoreManager.getInstance().load("Settings", this);
		
		String midletVersionValue = getMidlet().getAppProperty("MIDlet-Version");
		// clear the stored uri when the MIDlet version changes
		if (!midletVersionValue.equals(get("midlet-version", ""))) {
			put("master-server", "uri", null);
			put("midlet-version", "", midletVersionValue);
		}
		
		// clear the stored data when the data version changes
		String dataVersionValue = get("data-version", "");
		if (!Offer.dataVersion.equals(dataVersionValue)) {
			// On the first run no data version is stored, so nothing is cleared and only the
			// current version is recorded.
			if (dataVersionValue != null) {
				RecordStoreManager.getInstance().clearAll();
			}
			put("data-version", "", Offer.dataVersion);
		}

		// smsc
		String deviceValue = MidletHelper.getDeviceProperty((short) 9);
		String currentValue = get("smsc", "");
		// When the device reports no value, a real stored value is kept as oldSMSC and the literal
		// text "null" is stored, and later checks compare against that text.
		if (deviceValue != null) {
			if (currentValue == null || !currentValue.equals(deviceValue)) {
				put("smsc", "", deviceValue);
			}
		} else {
			if (currentValue != null && !currentValue.equals("null")) {
				put("oldSMSC", "", currentValue);
			}
			put("smsc", "", "null");
		}
		String simChanged = "false";

		// check cached ss-id
		String ssId = MidletHelper.getSessionId();
		String newId = MidletHelper.getImsiHash();
		// An empty hash never counts as a change; any other hash that differs from the cached
		// session id marks the SIM as changed.
		if ((ssId == null || !ssId.equals(newId)) && !("".equals(newId))) {
			simChanged = "true";
			put("ss-id", "", newId);
		}

		// check operator changed
		String smsc = get("smsc", ""); 
		// String concatenation turns a null device property into the text "null", so the id itself
		// is never null.
		String newOperatorId = smsc + MidletHelper.getDeviceProperty((short) 2) + MidletHelper.getDeviceProperty((short) 3);
		if (get("operatorId", "") == null || !get("operatorId", "").equals(newOperatorId)) {
			put("operatorId", "", newOperatorId);
			// On first launch a new operator id is only recorded; later, a change counts as a new
			// SIM only when the SMSC is known and differs from oldSMSC.
			if (!getBoolean("first-launch", "")) {
				if (!smsc.equals("null") && !smsc.equals(get("oldSMSC", ""))) {
					// consider a changed SIM card
					simChanged = "true";	
				}
			}
		}
		
		// Put as a default rather than a saved setting, so the flag is worked out again on every
		// launch instead of carried across runs.
		putDefault("SIM-card changed", "", simChanged);
		if (get("client-id", "") == null) {
			put("client-id", "", MidletHelper.newRandomId());
		}
		
		saveSettings();
	}
	
	public static void saveSettings() {
		if (Settings.instance == null) {
			return;
		}
		RecordStoreManager.getInstance().save("Settings", Settings.instance);
	}
	
	/**
	 * A null key is read as "", so get("mute", null) and get("mute", "") both look up "mute::"; a
	 * saved value wins over the default.
	 */
	public static String get(String category, String key) {
		if (key == null) {
			key = "";
		}
		String value = (String) settings.get(category + "::" + key);
		if (value == null) {
			value = (String) defaults.get(category + "::" + key);
		}
		return value;
	}

	/**
	 * A missing or non-numeric value gives 0, because the parse exception is swallowed.
	 */
	public static int getInt(String category, String key) {
		int value = 0;
		try {
			value = Integer.parseInt(get(category, key));
		} catch (Exception e) {
		}
		return value;
	}
	
	public static long getLong(String category, String key) {
		long value = 0;
		try {
			value = Long.parseLong(get(category, key));
		} catch (Exception e) {
		}
		return value;
	}
	
	public static boolean getBoolean(String category, String key) {
		return "true".equals(get(category, key));
	}

	/**
	 * A null value removes the saved entry, so get returns the default again; putting "3" under
	 * view, grid-rows hides the default "2" until it is put to null.
	 */
	public static void put(String category, String key, String value) {
		String id = category + "::" + key;
		if (value == null) {
			settings.remove(id);
		} else {
			settings.put(id, value);
		}
	}

	private static void putDefault(String category, String key, String value) {
		defaults.put(category + "::" + key, value);
	}

	// returns true if succeeded
	private boolean loadResource(String name) {
		try {
			return parseStream(name.getClass().getResourceAsStream(name));
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * True only when parsing finished without a ServiceException; the reader is
	 * closed in every case.
	 */
	private boolean parseStream(InputStream input) {
		boolean result = false;
		Reader reader = null;
		try {
			reader = new Utf8Reader(input);
			XmlParser parser = XmlSupport.createParser(reader, this, null);
			if (parser != null) {
				parser.finish();
			}
			result = true;
		} catch (ServiceException e) {
			// ignore
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e1) {
				// ignore
			}
		}
		return result;
	}

	public final void begin() throws ServiceException {
		this.attributeIndex = 0;
	}

	public final void startElement(String name, int depth, Hashtable attributes, String content) throws ServiceException {
		if ("internal-catalog".equals(name)) {
			String language = (String) attributes.get("language");
			String namespace = (String) attributes.get("namespace");
			String uri = (String) attributes.get("uri");
			String file = (String) attributes.get("file");
			if (language == null) {
				// An entry without a language fills the slot only when no file is known yet, while
				// one for the current language always overwrites, so the matching language wins in
				// any order.
				if (Settings.get(name, "file") == null) {
					Settings.putDefault(name, "namespace", (namespace == null) ? "" : namespace);
					Settings.putDefault(name, "uri", (uri == null) ? "" : uri);
					Settings.putDefault(name, "file", (file == null) ? "" : file);
				}
			} else if (language.equals(Local.language)) {
				Settings.putDefault(name, "namespace", (namespace == null) ? "" : namespace);
				Settings.putDefault(name, "uri", (uri == null) ? "" : uri);
				Settings.putDefault(name, "file", (file == null) ? "" : file);
			}
			return;
		}
		boolean first = true;
		Enumeration i = attributes.keys();
		while (i.hasMoreElements()) {
			String key = (String) i.nextElement();
			// For one element with keys a, b and c in enumeration order, a gets index 0, b gets 0
			// and moves the counter to 1, and c gets 1 and moves it to 2, giving a0, b0 and c1;
			// Hashtable order is not fixed, so which key comes first can vary.
			if ("attribute".equals(name)) {
				// from the second key on, the index moves forward after it is used
				int index = this.attributeIndex;
				if (!first) {
					this.attributeIndex++;
				}
				Settings.putDefault("client-info-attributes", key + Integer.toString(index), (String) attributes.get(key));
				first = false;
			} else {
				// Any other element turns each attribute into a default under the element name, so
				// <cache size="50"/> sets cache::size to "50".
				Settings.putDefault(name, key, (String) attributes.get(key));
			}
		}
	}

	public final void endElement(String name, int depth) throws ServiceException {
	}

	public final void fail(ServiceException error) throws ServiceException {
	}

	/**
	 * A count of zero or less stops reading right there, so cookies and ignored ids are only
	 * read when at least one setting was saved.
	 */
	public final void readFrom(DataInputStream input) throws IOException {
		int n = input.readInt();
		if (n <= 0) {
			return;
		}
		for (int i = 0; i < n; i++) {
			String key = input.readUTF();
			String value = input.readUTF();
			// Keys come back whole, already in "category::key" form as writeTo wrote them.
			Settings.settings.put(key, value);
		}
		readCookies(input);
		int m = input.readInt();
		// The stored list replaces the ignored ids in memory rather than merging with them.
		ignoredIds = new Vector();
		for (int j = 0; j < m; j++) {
			Short s = new Short(input.readShort());
			Settings.ignoredIds.addElement(s);
		}

	}

	public final void writeTo(DataOutputStream output) throws IOException {
		Enumeration i = Settings.settings.keys();
		while (i.hasMoreElements()) {
			String key = (String) i.nextElement();
			if (Settings.settings.get(key) == null) {
				Settings.settings.remove(key);
			}
		}
		// The layout is a count followed by key and value pairs, which is what readFrom reads.
		output.writeInt(Settings.settings.size());
		i = Settings.settings.keys();
		while (i.hasMoreElements()) {
			String key = (String) i.nextElement();
			String value = (String) Settings.settings.get(key);
			output.writeUTF(key);
			output.writeUTF(value);
		}
		writeCookies(Settings.cookies, output);
		
		// Written last so the layout matches readFrom: settings, cookies, then ignored ids.
		output.writeInt(ignoredIds.size());
		i = ignoredIds.elements();
		while (i.hasMoreElements()) {
			Short item = (Short) i.nextElement();
			output.writeShort(item.shortValue());
		}
	}
}
