/*
 * Keeps one parameter's key, value, name and break flag taken from an attribute table, plus a
 * lazily created list of child form fields.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class ParamEntry {
  private String[] keys;
  private String[] values;
  
  public Vector children;
  
  public ParamEntry(Hashtable hashtable) {
    this.keys = new String[] {"key", "value", "name", "break"};
    this.values = new String[4];
    // This default is always overwritten by the loop below, which stores null when the table has
    // no break entry; isBreak treats null as false.
    this.values[3] = "false";

    for (int i = 0; i < this.keys.length; i++)
      this.values[i] = (String)hashtable.get(this.keys[i]); 
  }
  public final boolean isBreak() {
    return "true".equals(this.values[3]);
  }
  public final String getValue() {
    return this.values[1];
  }
  public final String getName() {
    // A missing name comes back as an empty string, unlike getValue, which can return null.
    if (this.values[2] == null) return ""; 
    return this.values[2];
  }
  public final void addChild(FormField child) {
    if (this.children == null) this.children = new Vector(3); 
    this.children.addElement(child);
  }
}
