/*
 * Keeps a process-wide cache of Namespace objects keyed by name. Each holds cookies and
 * ServerSessions by URL and is persisted through RecordStoreManager. getEntry loads or creates the
 * namespace on first use, then returns or creates the session for a URL and links it back to its
 * namespace. saveNamespaces writes every cached namespace, and readFrom and writeTo define the
 * stored record: the name, then the cookies, then a session count followed by each session.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Namespace implements Persistable {
	private static Hashtable namespaces = new Hashtable();

	/** Namespace the entry {@link ServerSession}s reside in. */
	public String name;

	public Vector cookies = new Vector();

	/** Hashtable of {@link ServerSession}s by URL. */
	public Hashtable servers = new Hashtable();

	private Namespace(String name) {
		this.name = name;
	}

	/**
	 * Null or empty URLs are rejected, and the session's back-reference is reset on every lookup,
	 * including for an existing session.
	 */
	private ServerSession getOrCreateEntry(String url) {
		if (url == null || url.length() == 0) {
			throw new IllegalArgumentException("Namespace.getServer()");
		}
		ServerSession session = (ServerSession) servers.get(url);
		if (session == null) {
			session = new ServerSession(url);
			servers.put(url, session);
		}
		session.namespace = this;
		return session;
	}

	public static ServerSession getEntry(String namespace, String url) {
		Namespace ns = loadNamespace(namespace);
		return ns.getOrCreateEntry(url);
	}

	/**
	 * The key is NS followed by the name's hashCode, e.g. abc gives 97*961 + 98*31 + 99 = 96354,
	 * so the key is NS96354.
	 */
	private static String storageKey(String namespace) {
		return new StringBuffer().append("NS").append(namespace.hashCode())
				.toString();
	}

	public static Hashtable getNamespaces() {
		return namespaces;
	}

	/**
	 * The namespace is cached whether or not a stored record loads, so a name with no record
	 * yields an empty namespace that saveNamespaces will later store.
	 */
	private static Namespace loadNamespace(String namespace) {
		if (namespace == null || namespace.length() == 0) {
			throw new IllegalArgumentException("Namespace.loadNamespace");
		}
		Namespace ns = (Namespace) namespaces.get(namespace);
		if (ns != null) {
			return ns;
		}
		ns = new Namespace(namespace);
		if (RecordStoreManager.getInstance().load(storageKey(namespace), ns)) {
			namespaces.put(namespace, ns);
			return ns;
		}
		namespaces.put(namespace, ns);
		return ns;
	}

	public static void saveNamespaces() {
		for (Enumeration nss = namespaces.elements(); nss.hasMoreElements();) {
			Namespace ns = (Namespace) nss.nextElement();
			String key = storageKey(ns.name);
			RecordStoreManager.getInstance().save(key, ns);
		}
	}

	/**
	 * Must read in the same order that writeTo writes; each session is keyed again by its own url
	 * and pointed back at this namespace.
	 */
	public final void readFrom(DataInputStream in) throws IOException {
		name = in.readUTF();
		int cc = in.readInt();
		cookies = new Vector(cc);
		for (int i = 0; i < cc; i += 1) {
			Cookie cookie = Cookie.read(in);
			cookies.addElement(cookie);
		}
		int nc = in.readInt();
		servers = new Hashtable(nc);
		for (int i = 0; i < nc; i += 1) {
			ServerSession session = ServerSession.readFrom(in);
			session.namespace = this;
			servers.put(session.url, session);
		}
	}

	public final void writeTo(DataOutputStream out) throws IOException {
		out.writeUTF(name);
		Settings.writeCookies(cookies, out);
		out.writeInt(servers.size());
		for (Enumeration sss = servers.elements(); sss.hasMoreElements();) {
			ServerSession session = (ServerSession) sss.nextElement();
			session.writeTo(out);
		}
	}

	/**
	 * Lists the name, then one indented line for each cookie and each server session.
	 */
	public final String toString() {
		String s = new StringBuffer().append("Namespace: ").append(name)
				.append("\n").toString();
		s = new StringBuffer().append(s).append("  Cookies:\n").toString();
		for (Enumeration ccs = cookies.elements(); ccs.hasMoreElements();) {
			s = new StringBuffer().append(s).append("    ").append(ccs
					.nextElement()).append("\n").toString();
		}
		s = new StringBuffer().append(s).append("  Servers:\n").toString();
		for (Enumeration sss = servers.elements(); sss.hasMoreElements();) {
			s = new StringBuffer().append(s).append("    ").append(sss
					.nextElement()).append("\n").toString();
		}
		return s;
	}
}
