/*
 * Holds twelve label slots read by byte index and a growing Vector of ParamHolder items; setLabels
 * copies positionally, so passing more than twelve labels throws ArrayIndexOutOfBoundsException.
 */
import java.util.Vector;

public final class StringTable
{
   public String[] labels = new String[12];
   public Vector items = new Vector();
   
   public StringTable()
   {
      super();
   }
   
   public String getLabel(byte index)
   {
      return this.labels[index];
   }
   
   public void addItem(ParamHolder record)
   {
      this.items.addElement(record);
   }
   
   public void setLabels(String[] labels)
   {
      for (int i = 0; i < labels.length; i++)
      {
         this.labels[i] = labels[i];
      }
   }
}
