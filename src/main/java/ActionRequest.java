/*
 * Holds one user action parsed from a catalog response and persists it. Search data (entity ids,
 * an optional filter) and SMS attributes are filled in while parsing, then execute() runs the
 * action chosen by type. execute() closes levels, opens a search over remote references built from
 * the ids, or shows a confirmation alert. commandAction() sends the SMS once that alert is
 * confirmed. writeTo() and readFrom() must stay in the same field order.
 */
import com.nokia.mid.appl.prem.Local;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ActionRequest implements Persistable, CommandListener {
	/**
	 * Four slots once created by fillParams; slot 0 is the label used for search entries and slot
	 * 1 the namespace, both defaulted from serviceInfo when empty.
	 */
	private String[] params;
	public RemoteRef serviceInfo;
	
	// SEARCH
	private Vector entityIds;
	private XmlBlock filter;
	
	// SEARCH & OPEN
	private Vector entries;
	
	// SMS
	private Hashtable attributes;
	public String label;
	/**
	 * Stays -1 until set by the constructor or readFrom; any value other than the three constants
	 * below gets the generic title and does nothing in execute().
	 */
	public int type = -1;
	
	public final static int OPEN_AFTER_SEARCH = 0xFF02;
	public final static int CLOSE_LEVELS = 0xFF03;
	public final static int SEND_SMS = 0xFF06;
	
	public ActionRequest(int type) {
		this.type = type;		
	}
	
	public final String getTitle() {
		if(type == CLOSE_LEVELS) return Local.getText(24);
		if(type == OPEN_AFTER_SEARCH) return Local.getText(29);
		if(type == SEND_SMS) return Local.getText(30);
		return Local.getText(313);
	}
	
	/**
	 * Creates the four-slot array on first use and copies src[start] through src[3], so src needs
	 * at least four elements; slots below start keep earlier values.
	 */
	public final void fillParams(String[] src, int start) {
		if(params == null) params = new String[4];
		
		for(int i = start; i < 4; i++)
			params[i] = src[i];
	}
	
	/**
	 * Ids accumulate across calls because the vector is reused; entity elements without an id
	 * attribute are skipped, and only the first entityFilter child is kept.
	 */
	public final void readSearchBlock(XmlBlock elem) {
		System.out.println("SEARCHBLOCK " + elem);
		
		Vector v = elem.getChildrenNamed("entity"); // v <- <entity></entity>
		if(entityIds == null) entityIds = new Vector();
		
		for(int i = 0, l = v.size(); i < l; i++) {
			XmlBlock entity = (XmlBlock) v.elementAt(i);
			String id;
			
			if((id = entity.getAttribute("id")) != null) {
				entityIds.addElement(id);
			}
		}
		
		if((v = elem.getChildrenNamed("entityFilter")) != null)
			filter = (XmlBlock) v.elementAt(0);
	}
	
	public final void putAttribute (String key, String val) {
		if(attributes == null) attributes = new Hashtable(3);
		attributes.put(key, val);
	}
	
	/**
	 * Needs params and serviceInfo to be set, since both are read without a null check.
	 */
	private void fillDefaults() {
		// set missing values from context
		String e = params[1];
		if(e == null || e.equals("")) {
			params[1] = serviceInfo.namespace;
		}
		
		e = params[0];
		if(e == null || e.equals(""))
			params[0] = serviceInfo.label;
	}
	
	public final void execute() {
		if(type == CLOSE_LEVELS) {
			CatalogController.getInstance().goBackTo(0);
		} else
		if(type == OPEN_AFTER_SEARCH) {
			fillDefaults();
			
			// Entries are built only once, so later changes to params or entityIds do not reach an
			// already executed search.
			if(entries == null) {
				entries = new Vector();
				for(int i = 0, l = entityIds.size(); i < l; i++) {
					RemoteRef ref = new RemoteRef(-1,
							(String) entityIds.elementAt(i),
							params[0],
							"-1",
							params[1]);
					entries.addElement(ref);
				}
			}
			
			SearchScreen list = new SearchScreen(CatalogController.getInstance().getCurrentEntry());
			SearchScreen.openSearchPage();
			list.search(entries, filter);
		} else
		if(type == SEND_SMS) {
			// The SMS itself is not sent here; this object is the alert's listener and sends it in
			// commandAction.
			String t = Local.getText(31, new String[] { (String) attributes.get("smsAddress") });
			ScreenStack.getInstance().push(ProgressAlert.createAlert(t, 1, this));
		}
	}
	
	/**
	 * Layout: params count or -1, then each value with null written as ""; filter marker 0 or -1,
	 * name and body; id count or -1; entry count or -1; attribute count, with 0 for none; type
	 * last.
	 */
	public final void writeTo(DataOutputStream dos) throws IOException {
		if(params != null) {
			dos.writeInt(params.length);
			for(int i = 0; i < params.length; ++i) {
				dos.writeUTF(params[i] == null ? "" : params[i]);
			}
		} else dos.writeInt(-1);
		
		if(filter != null) {
			dos.writeInt(0);
			dos.writeUTF(filter.name);
			filter.writeTo(dos);
		} else dos.writeInt(-1);
		
		if(entityIds != null) {
			dos.writeInt(entityIds.size());
			for(int i = 0, l = entityIds.size(); i < l; ++i) {
				dos.writeUTF((String) entityIds.elementAt(i));
			}
		} else dos.writeInt(-1);
		
		if(entries != null) {
			dos.writeInt(entries.size());
			for(int i = 0, l = entries.size(); i < l; ++i) {
				((RemoteRef) entries.elementAt(i)).write(dos);
			}
		} else dos.writeInt(-1);
		dos.writeInt((attributes == null) ? 0 : (attributes.size()));
		if(attributes != null)
			for(Enumeration e = attributes.keys(); e.hasMoreElements();) {
				String k = (String) e.nextElement();
				dos.writeUTF(k);
				dos.writeUTF((String) attributes.get(k));
			}
		
		dos.writeInt(type);
	}
	
	/**
	 * Fields whose marker is -1 are left as they are, not cleared; null params come back as "",
	 * and an empty attribute table comes back as null because only a count above 0 creates it.
	 */
	public final void readFrom(DataInputStream dis) throws IOException {
		int v;
		
		if((v = dis.readInt()) > -1) {
			params = new String[v];
			for(int i = 0; i < v; ++i) {
				params[i] = dis.readUTF();
			}
		}
		
		if((v = dis.readInt()) > -1) {
			filter = new XmlBlock(dis.readUTF());
			filter.readFrom(dis);
		}
		
		if((v = dis.readInt()) > -1) {
			entityIds = new Vector(v);
			for(int i =0; i < v; ++i) entityIds.addElement(dis.readUTF());
		}
		
		if((v = dis.readInt()) > -1) {
			entries = new Vector(v);
			for(int i =0; i < v; ++i) entries.addElement(RemoteRef.read(dis));
		}
		

		if((v = dis.readInt()) > 0) {
			attributes = new Hashtable(v);
			for(int i = 0; i < v; ++i)
				attributes.put(dis.readUTF(), dis.readUTF());
		}
			
		type = dis.readInt();
	}

	/**
	 * Only OK on the progress alert sends the message, and a failure is shown as an error alert;
	 * any command removes the displayable.
	 */
	public final void commandAction(Command c, Displayable d) {
		if(c == CommandRegistry.okCommand &&
				d instanceof ProgressAlert) {
			ServiceException e;
			if((e = MidletHelper.sendSms(
					(String) attributes.get("smsAddress"),
					(String) attributes.get("smsMessage"))) != null) {
				ProgressAlert.showError(e);
			}
		}
		ScreenStack.getInstance().remove(d);
	}
}
