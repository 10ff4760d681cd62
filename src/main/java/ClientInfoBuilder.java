/*
 * Builds the XML blocks that describe the client to the server: network codes, software version,
 * capabilities, settings-driven details, and hardware and display data. The two public builders
 * set the shared prefix field first, and every nested builder reads it for its element names. The
 * configuration request therefore uses unprefixed child elements, while the configuration uses the
 * "cp:" prefix. The root, client and network elements and all attribute names never take the
 * prefix. Values that are null or empty are left out rather than written as empty attributes or
 * elements.
 */
import com.nokia.mid.appl.prem.Local;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class ClientInfoBuilder {	
	/**
	 * Shared by all builders below and reassigned by each public builder, so the nested builders
	 * must only run through those entry points.
	 */
	private String prefix = "";
	
	private static void addIfPresent(XmlBlock tag, String name, String value)
	{
		if(value != null && !value.equals(""))
			tag.setAttribute(name, value);
	}
	
	private static void addChildIfPresent(XmlBlock tag, String name, String value)
	{
		if(value != null && !value.equals(""))
			tag.addChild(new XmlBlock(name, value));
	}
	
	/**
	 * Reports ten fixed entries of the feature name table; entries that are null or empty add no
	 * capability child.
	 */
	private XmlBlock buildCapabilities()
	{
		XmlBlock capabilities = new XmlBlock(prefix + "capabilities");

		addChildIfPresent(capabilities, prefix + "capability", MidletHelper.featureNames[1]);
		addChildIfPresent(capabilities, prefix + "capability", MidletHelper.featureNames[3]);
		addChildIfPresent(capabilities, prefix + "capability", MidletHelper.featureNames[4]);
		addChildIfPresent(capabilities, prefix + "capability", MidletHelper.featureNames[15]);
		addChildIfPresent(capabilities, prefix + "capability", MidletHelper.featureNames[19]);
		addChildIfPresent(capabilities, prefix + "capability", MidletHelper.featureNames[21]);
		addChildIfPresent(capabilities, prefix + "capability", MidletHelper.featureNames[26]);
		addChildIfPresent(capabilities, prefix + "capability", MidletHelper.featureNames[27]);
		addChildIfPresent(capabilities, prefix + "capability", MidletHelper.featureNames[28]);
		addChildIfPresent(capabilities, prefix + "capability", MidletHelper.featureNames[29]);
		
		return capabilities;
	}
	
	/**
	 * Reads name0/value0, name1/value1 and so on until either half of a pair is missing; with
	 * name0, value0 and name1 set but value1 absent, exactly one detail is produced.
	 */
	private XmlBlock buildDetails() {
		XmlBlock data = new XmlBlock(prefix + "details");
		int i = 0;
		
		while(true) {
			String name = Settings.get(
					"client-info-attributes", "name" + i);
			String val = Settings.get(
					"client-info-attributes", "value" + i);
			
			if(name == null || val == null) break;
			
			XmlBlock item = new XmlBlock(prefix + "detail");
			
			addIfPresent(item, "id", name);
			addIfPresent(item, "value", val);
			data.addChild(item);
			++i;
		}
		
		// The active skin version is added as one more detail only when it is non-empty.
		if(!Skin.getActiveVersion().equals("")) {
			XmlBlock item = new XmlBlock(prefix + "detail");
			item.setAttribute("id", "skinId");
			item.setAttribute("value", Skin.getActiveVersion());
			data.addChild(item);
		}
		
		return data;
	}
	
	private XmlBlock buildSoftware() {
		MIDlet midlet = Settings.getMidlet();
		
		XmlBlock software = new XmlBlock(prefix + "software");
		
		addIfPresent(software, "type", "vanilla");
		addIfPresent(software, "version", midlet.getAppProperty("MIDlet-Version"));
		addIfPresent(software, "id", Settings.get("client-id", ""));
		addIfPresent(software, "ssid", MidletHelper.getSessionId());
		addChildIfPresent(software, prefix + "language", Local.locale);
		software.addChild(buildCapabilities());
		software.addChild(buildDetails());
		
		return software;
	}

	private XmlBlock buildDisplay() {
		XmlBlock display = new XmlBlock(prefix + "display");
		
		addIfPresent(display, "width", Integer.toString(CommandRegistry.screenWidth));
		addIfPresent(display, "height", Integer.toString(CommandRegistry.screenHeight));
		addIfPresent(display, "colors", Integer.toString(
					Display.getDisplay(Settings.getMidlet()).numColors()));
		
		return display;
	}
	
	/**
	 * Returns null when no store is available; otherwise each gallery key and value from the scan
	 * becomes one detail.
	 */
	private XmlBlock buildDeviceDetails()
	{
		ContentInstaller store;
		XmlBlock details = null;
		
		if((store = MidletHelper.getStore()) != null)
		{
			details = new XmlBlock(prefix + "details");
			Hashtable table = new Hashtable();
			store.scanGallery(table);
			
			for(Enumeration e = table.keys(); e.hasMoreElements();)
			{
				String key = (String) e.nextElement();
				String value = (String) table.get(key);

				XmlBlock detail = new XmlBlock(prefix + "detail");
				detail.setAttribute("id", key);
				detail.setAttribute("value", value);
				details.addChild(detail);
			}
		}
		
		return details;
	}
	
	/**
	 * The platform property is split at the first '/': "ABC/1.2" gives identification "ABC" and
	 * firmware "1.2". Without a slash the whole value becomes the identification, model stays
	 * empty and the firmware child is skipped.
	 */
	private XmlBlock buildHardware()
	{
		XmlBlock hardware = new XmlBlock(prefix + "hardware");
		String id = System.getProperty("microedition.platform");
		String model = "";
		String firmwareversion = "";
		int j;
	
		if(id != null)
		{
			if((j = id.indexOf('/')) != -1)
			{
				model = id.substring(0, j);
				addChildIfPresent(hardware, prefix + "identification", model);
				firmwareversion = id.substring(j + 1);
			} else
				addChildIfPresent(hardware, prefix + "identification", id);
		}
		
		// The manufacturer and model children are added only when the model part contains the
		// manufacturer name; that name's five characters are then cut from the front and the rest
		// trimmed.
		if(model != null && model.indexOf("Nokia") != -1)
		{
			addChildIfPresent(hardware, prefix + "manufacturer", "Nokia");
			addChildIfPresent(hardware, prefix + "model", model.substring(5).trim());
		}
		
		addChildIfPresent(hardware, prefix + "language", Local.locale);
		addChildIfPresent(hardware, prefix + "platform", "S40");
		addChildIfPresent(hardware, prefix + "firmwareVersion", firmwareversion);
		
		hardware.addChild(buildDisplay());
		hardware.addChild(buildDeviceDetails());
		
		return hardware;
	}
	
	private XmlBlock buildClient(boolean info) {
		XmlBlock cln = new XmlBlock("client");
		
		cln.addChild(buildSoftware());
		if(info) cln.addChild(buildHardware());
		
		return cln;
	}
	
	private static XmlBlock buildNone() {
		return null;
	}
	
	/**
	 * Stored network settings are set first and the device's own readings after them, under the
	 * same attribute names.
	 */
	private XmlBlock buildNetwork() {
		XmlBlock n = new XmlBlock("network");
		
		addIfPresent(n, "mcc", Settings.get("network", "mcc"));
		addIfPresent(n, "mnc", Settings.get("network", "mnc"));
		addIfPresent(n, "currentMcc", Settings.get("network", "currentMcc"));
		addIfPresent(n, "currentMnc", Settings.get("network", "currentMnc"));
		
		addIfPresent(n, "mcc", MidletHelper.getDeviceProperty((short) 0));
		addIfPresent(n, "mnc", MidletHelper.getDeviceProperty((short) 1));
		addIfPresent(n, "currentMcc", MidletHelper.getDeviceProperty((short) 2));
		addIfPresent(n, "currentMnc", MidletHelper.getDeviceProperty((short) 3));
		addIfPresent(n, "smsc", MidletHelper.getDeviceProperty((short) 9));
		
		Cookie ck;
		Vector cks = Settings.getCookies();
		
		// Each cookie named sendCellID whose first value is "true" adds the cell id attribute.
		for(int i = 0; i < cks.size(); ++i) {
			if((ck = (Cookie) cks.elementAt(i)).name.equals(
					"sendCellID") &&
					(((String) ck.values.elementAt(0)).equals("true"))) {
				addIfPresent(n, "cellId", MidletHelper.getDeviceProperty((short) 6));
			}
		}
		
		addChildIfPresent(n, prefix + "serviceProviderName",
				MidletHelper.getDeviceProperty((short) 4));
		
		addChildIfPresent(n,
				prefix + "operatorName",
				MidletHelper.getDeviceProperty((short) 5));
		
		n.addChild(buildNone());
		
		return n;
	}
	
	private static String getProtocolVersion() {
		return "1.0";
	}
	
	/**
	 * The cookie block from RequestBuilder is added last, using the empty prefix set here.
	 */
	public final XmlBlock buildConfigurationRequest() {
		prefix = "";
		XmlBlock r = new XmlBlock("configurationRequest");
		addIfPresent(r, "version", getProtocolVersion());
		addIfPresent(r, "type", "preminet");
		
		addIfPresent(r, "xmlns", "http://nokia.com/preminet/protocol/configuration/v/1/0");
		r.addChild(buildNetwork());
		r.addChild(buildClient(true));
		r.addChild(RequestBuilder.buildCookies(Settings.getCookies(), prefix));
		
		return r;		
	}
	
	/**
	 * Unlike the request, this block carries no version, type, namespace or cookies.
	 */
	public final XmlBlock buildConfiguration() {
		prefix = "cp:";
		XmlBlock r = new XmlBlock("configuration");
		r.addChild(buildNetwork());
		r.addChild(buildClient(true));
		
		return r;
	}
}
