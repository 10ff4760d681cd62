/*
 * Identifies a remote item by its id, kind and namespace, which together decide equality, hashing
 * and the getKey string, while index, label and handle travel along without affecting identity.
 * The constructors reject a null id or namespace and normalize handle and label, and write and
 * read serialize the six fields in one fixed order that read feeds back through the main
 * constructor.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RemoteRef
{
   public String remoteId;
   public String namespace;
   public short kind;
   public String label;
   public int index;
   public String handle;
   
   /**
    * A null handle becomes "-1" and an empty label becomes null, so a stored label is either null
    * or non-empty.
    */
   public RemoteRef(int index,
                    String remote,
                    String label,
                    short kind,
                    String handle,
                    String namespace)
   {
      this.index = -1;
      if (remote == null)
      {
         throw new IllegalArgumentException("remote ID cannot be null");
      }
      this.remoteId = remote;
      this.kind = kind;
      this.index = index;
      setHandle(handle);
      setNamespace(namespace);
      this.label = label;
      if ("".equals(this.label))
      {
         this.label = null;
      }
   }
   
   public RemoteRef(int index,
                    String remote,
                    String label,
                    String handle,
                    String namespace)
   {
      this(index, remote, label, (short)0, handle, namespace);
   }
   
   public void setNamespace(String namespace)
   {
      if (namespace == null)
      {
         throw new IllegalArgumentException("namespace cannot be null");
      }
      this.namespace = namespace;
   }
   
   public void setHandle(String handle)
   {
      if (handle == null)
      {
         handle = "-1";
      }
      this.handle = handle;
   }
   
   private boolean isVideo()
   {
      return this.kind != 0;
   }
   
   /**
    * Example: kind 0, namespace "a" (hash 97) and id "b" (hash 98) give "C_097n98"; any nonzero
    * kind switches the prefix to "VC_".
    */
   public String getKey()
   {
      String str = isVideo() ? "VC_" : "C_";
      str += Integer.toString(this.kind);
      return str + this.namespace.hashCode() + 'n' + this.remoteId.hashCode();
   }
   
   /**
    * Writes id, index, kind, handle, namespace, label; a null label goes out as an empty string,
    * which read turns back into null.
    */
   public void write(DataOutputStream stream) throws IOException
   {
      stream.writeUTF(this.remoteId);
      stream.writeInt(this.index);
      stream.writeShort(this.kind);
      stream.writeUTF(this.handle);
      stream.writeUTF(this.namespace == null ? "" : this.namespace);
      stream.writeUTF(this.label == null ? "" : this.label);
   }
   
   /**
    * Rebuilding through the constructor reapplies its checks, so an empty namespace stays "" while
    * an empty label becomes null.
    */
   public static RemoteRef read(DataInputStream stream) throws IOException
   {
      String remote = stream.readUTF();
      int index = stream.readInt();
      short kind = stream.readShort();
      String handle = stream.readUTF();
      String namespace = stream.readUTF();
      String label;
      if ((label = stream.readUTF()).equals(""))
      {
         label = null;
      }
      return new RemoteRef(index, remote, label, kind, handle, namespace);
   }
   
   /**
    * A non-RemoteRef argument makes the cast throw, which the catch turns into false; index, label
    * and handle play no part in the comparison.
    */
   public boolean equals(Object other)
   {
      RemoteRef ref;
      try
      {
         ref = (RemoteRef)other;
         if (ref == this)
         {
            return true;
         }
         if (ref == null)
         {
            return false;
         }
         if (ref.kind != this.kind)
         {
            return false;
         }
         if (!this.remoteId.equals(ref.remoteId))
         {
            return false;
         }
         return this.namespace == ref.namespace || this.namespace.equals(ref.namespace);
      }
      catch (Exception e)
      {
         return false;
      }
   }
   
   /**
    * Uses the same three fields as equals, so equal references share a hash code.
    */
   public int hashCode()
   {
      return this.kind + this.remoteId.hashCode() + this.namespace.hashCode();
   }
   
   /**
    * Produces text like "[97]#b(0)" for namespace "a", id "b" and kind 0.
    */
   public String toString()
   {
      StringBuffer buffer = new StringBuffer();
      if (this.namespace != null)
      {
         buffer.append("[").append(this.namespace.hashCode()).append("]");
      }
      buffer.append("#").append(this.remoteId).append("(" + Integer.toString(this.kind) + ")");
      return buffer.toString();
   }
}
