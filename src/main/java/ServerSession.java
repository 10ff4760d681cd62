import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A single "server session" consists of a server URL and a
 * corresponding session identifier.  A single server session is
 * bound to one namespace.
 *
 */
public final class ServerSession
{
  public String     url;
  public String     sessionId;
  public Namespace  namespace;
  /**
   * Only these session cookies are written by writeTo; the namespace's cookies are not.
   */
  private Vector    cookies;  // kept apart from the namespace's cookies
  public String     realm;
  private Vector    flags;
  
  public ServerSession(String url) {
    this.url     = url;
    this.cookies = new Vector();
    this.flags = new Vector();
  }
  
  public final boolean isFlagSet(short val) {
    // A flag that Settings ignores always reads as unset, even when it is stored.
    return Settings.notIgnored(val) && 
           flags.contains(new Short(val));
  }
  
  public final void setFlag(short val) {
    // Only values from 0 to 29 are kept; any other value is silently dropped.
    if (val > -1 && val < 30) {
      if (!isFlagSet(val)) {
        flags.addElement(new Short(val));
      }
    }
  }
  
  public static ServerSession readFrom(DataInputStream din) 
    throws IOException {
    String url = din.readUTF();
    ServerSession ss = new ServerSession(url);
    int cnt = din.readInt();
    for (int i = 0; i < cnt; i++) {
      Cookie c = Cookie.read(din);
      ss.cookies.addElement(c);
    }
    ss.realm = din.readUTF();
    // An empty realm is written for null, so reading one back restores null.
    if(ss.realm.length() == 0) {
      ss.realm = null;
    }
    cnt = din.readInt();
    ss.flags = new Vector(cnt);
    for (int i = 0; i < cnt; i++) {
      // Flags are read back without the 0..29 check that setFlag applies.
      Short val = new Short(din.readShort());
      ss.flags.addElement(val);
    }
    
    return ss;
  }
  
  public final void writeTo(DataOutputStream dout) throws IOException {
    dout.writeUTF(url);
    Settings.writeCookies(cookies, dout);
    // the namespace's cookies are not written here
    dout.writeUTF(realm == null ? "" : realm);
    dout.writeInt(flags.size());
    Enumeration flagsEnum = flags.elements();
    while(flagsEnum.hasMoreElements()){
      dout.writeShort(((Short)flagsEnum.nextElement()).shortValue());
    }
  }
  
  public final boolean hasSession() {
    return this.sessionId != null && !this.sessionId.equals("");
  }
  
  public final void updateCookie(Cookie cookie) {
    if (cookie == null) {
      return;
    }
    
    // remove any previous values
    cookies.removeElement(cookie);

    // check if this cookie is expired for some reason and don't add
    // if it is
    if (cookie.isExpired()) {
      // clean and return
      return;
    }

    // add new cookie if not marked for delete
    if (cookie.state != 3) {
      cookies.addElement(cookie);
    }
  }
  
  /**
   * Priority runs namespace, then session, then Settings. A later source that holds an equal
   * cookie replaces the earlier one and moves it to the end.
   */
  public final Vector getCookies() {
    Vector cookies = new Vector();
    
    if (namespace != null) {
      Enumeration en = namespace.cookies.elements();
      while (en.hasMoreElements()) {
        Cookie c = (Cookie)en.nextElement();
        if (c.canSend()) {
          cookies.addElement(c);
        }  
      }
    }
    
    Enumeration en = this.cookies.elements();
    while (en.hasMoreElements()) {
      Cookie c = (Cookie)en.nextElement();
      if (c.canSend()) {
        if (cookies.contains(c)) {
          cookies.removeElement(c);
        }
        cookies.addElement(c);
      }
    }
    
    en = Settings.getCookies().elements();
    while (en.hasMoreElements()) {
      Cookie c = (Cookie)en.nextElement();
      if (c.canSend()) {
        if (cookies.contains(c)) {
          cookies.removeElement(c);
        }
        cookies.addElement(c);
      }
    }
    
    return cookies;
  }
  
  public final boolean equals(Object objt) {
    try {
      ServerSession other = (ServerSession)objt;
      if (!this.url.equals(other.url)) {
        return false;
      }

      // A null namespace here throws, which the catch turns into false. hashCode is not overridden
      // to match this equals.
      if (!namespace.equals(other.namespace)) {
        return false;
      }
    } catch (Exception ex) {
      return false;
    }

    // url and namespace match
    return true;
  }
  
  public final String toString() {
    String desc = "Server: " + url + "; session=" + 
           (sessionId == null ? "<none>" : sessionId) +
           " (namespace=" + (namespace.name + ")");
    if (!cookies.isEmpty()) {
      desc += "; cookies: " + cookies.toString();
    }
    
    return desc;
  }
}
