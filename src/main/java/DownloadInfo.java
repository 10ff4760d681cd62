/**
 * Holds a node reference plus a fixed array of 20 optional values read and written by byte index;
 * an out-of-range index reads as null, and a write to one is ignored. The copy constructor copies
 * the reference and each slot, so both objects share the stored values. The PurchaseEntry
 * constructor fills five slots and puts sku in slot 7 when trial is set, in slot 8 otherwise.
 * getDisplayName returns slot 7 when it holds a non-empty string, else slot 8.
 */
public final class DownloadInfo
{

    public DownloadInfo()
    {
        values = new Object[20];
    }

    public DownloadInfo(DownloadInfo info)
    {
        values = new Object[20];
        if(info == null)
        {
            throw new IllegalArgumentException("DownloadInfo(DownloadInfo)");
        } else
        {
            nodeId = info.nodeId;
            for(int i = 0; i < 20; i++)
            {
                values[i] = info.values[i];
            }

            return;
        }
    }

    public DownloadInfo(PurchaseEntry info, RemoteRef id)
    {
        values = null;
        if(info == null || id == null)
        {
            throw new IllegalArgumentException("DownloadInfo(PurchaseEntry, NodeId)");
        }
        values = new Object[20];
        nodeId = id;
        values[info.trial ? (byte)7 : (byte)8] = info.sku;
        values[(byte)5] = info.data;
        values[(byte)2] = info.category;
        values[(byte)3] = info.name;
        values[(byte)6] = info.payload;
    }

    public final Object getValue(byte index)
    {
        if(index < 0 || index >= 20)
        {
            return null;
        } else
        {
            return values[index];
        }
    }

    public final void setValue(byte index, Object obj)
    {
        if(index < 0 || index >= 20)
        {
            return;
        } else
        {
            values[index] = obj;
            return;
        }
    }

    public final boolean hasName()
    {
        String s = (String)values[(byte)7];
        boolean flag = false;
        if(s != null && !s.equals(""))
        {
            flag = true;
        }
        return flag;
    }

    public final String getDisplayName()
    {
        return hasName() ? (String)values[(byte)7] : (String)values[(byte)8];
    }

    public RemoteRef nodeId;
    private Object[] values;
}
