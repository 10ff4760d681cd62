/*
 * Holds one cookie with its values, storage state, expiry and optional SIM binding. parseState
 * turns config words into state codes. isValid decides whether the cookie is kept, and canSend
 * whether it is sent; each combines the state with the expiry and the session check. read and
 * write use the same binary field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public final class Cookie
{
    private final static String SAVE_AND_SEND = "saveAndSend";
    private final static String SAVE = "save";
    private final static String SEND = "send";
    private final static String REMOVE = "remove";
    
    // XML config attribute values
    private final static int SAVED = 1; // do not send
    private final static int SAVE_AND_SENT = 0; // cache on disk and send
    private final static int SENT = 2; // send but do not cache
    private final static int REMOVED = 3; // asks to remove the cookie, hence neither cache nor send.
    
    // Cookie attributes
    public String name;
    /**
     * New cookies default to being saved and sent, with the shared far-future expiry.
     */
    public int state = SAVE_AND_SENT;
    public Date expires = Offer.farFuture;
    public Vector values = new Vector();
    public String simId;

    /**
     * Unknown or null text falls back to SAVE_AND_SENT, the same as "saveAndSend".
     */
    static public int parseState(String text)
    {
        if (SAVE_AND_SEND.equals(text))
        {
            return Cookie.SAVE_AND_SENT;
        }
        if (SAVE.equals(text))
        {
            return Cookie.SAVED;
        }
        if (REMOVE.equals(text))
        {
            return Cookie.REMOVED;
        }
        if (SEND.equals(text))
        {
            return Cookie.SENT;
        }
        return Cookie.SAVE_AND_SENT;
    }
    
    public Cookie(String name)
    {
        this.name = name;
    }


    /**
     * Null and duplicate values are dropped, so each string is kept once in arrival order.
     */
    public final void addValue(String value)
    {
        if (value != null && !values.contains(value))
        {
            values.addElement(value);
        }
    }


    /**
     * Kept only in the two saved states, only while not expired, and only when unbound or bound to
     * the current session id.
     */
    public final  boolean isValid()
    {
        if (state != Cookie.SAVED && state != Cookie.SAVE_AND_SENT)
        {
            return false;
        }

        if (isExpired())
        {
            return false;
        }

        if (simId != null &&
            !simId.equals(MidletHelper.getSessionId()))
        {
            return false;
        }

        return true;
    }
    
    
    /**
     * Unlike isValid, SENT passes here and SAVED fails; REMOVED fails in both.
     */
    public final boolean canSend()
    {
        if (state == Cookie.SAVED || state == Cookie.REMOVED)
        {
            return false;
        }

        if (isExpired())
        {
            return false;
        }

        if (simId != null &&
            !simId.equals(MidletHelper.getSessionId()))
        {
            return false;
        }

        return true;
    }
    

    /**
     * Both sentinel dates are matched by identity, so only those exact instances skip the clock;
     * any other Date is compared with the current time in milliseconds.
     */
    public final boolean isExpired()
    {
        if (expires == Offer.farFuture)
        {
            return false;
        }
        
        if (expires == Offer.epochDate)
        {
            return true;
        }
        
        if (System.currentTimeMillis() > expires.getTime())
        {
            return true;
        }
        
        return false;
    }


    public static Cookie read(DataInputStream in) throws IOException
    {
        String name = in.readUTF();
 
        int state = in.readInt();
        Date expires = null;
        long expiresTime = in.readLong();
        // Long.MAX_VALUE maps back to the shared farFuture instance, so the identity check in
        // isExpired recognises it.
        if (expiresTime == Long.MAX_VALUE)
        {
            expires = Offer.farFuture;
        }
        else
        {
            expires = new Date(expiresTime);
        }

        Cookie cookie = new Cookie(name);
        cookie.state = state;
        cookie.expires = expires;

        int valuesCount = in.readInt();
        for (int i = 0; i < valuesCount; i++)
        {
            cookie.addValue(in.readUTF());
        }
        // An empty string here means no SIM binding, matching what write stores for null.
        cookie.simId = in.readUTF();
        if (cookie.simId.equals(""))
        {
            cookie.simId = null;
        }

        return cookie;
    }

    /**
     * Field order must match read: name, state, expiry millis, value count, values, SIM id.
     */
    public final void write(DataOutputStream out) throws IOException
    {
        out.writeUTF(name);
        out.writeInt(state);
        out.writeLong(expires.getTime());
        out.writeInt(values.size());
        for (Enumeration en = values.elements(); en.hasMoreElements();)
        {
            out.writeUTF((String) en.nextElement());
        }
        // Last element is the SIM ID - if it is null, write a "" string so
        // we'll know on read time.
        out.writeUTF(simId == null ? "" : simId);
    }
    
    
    public final boolean equals(Object o)
    {
        // empty exception handler instead of cast test and null check 
        try
        {
            // A null or non-Cookie argument throws inside the try and ends as false.
            Cookie c = (Cookie) o;
            if (!name.equals(c.name))
            {
                return false;
            }
            if (simId == null && c.simId == null)
            {
                return true;
            }
            // Reached with at least one simId set; if this one is null the exception is caught and
            // the cookies count as different.
            return this.simId.equals(c.simId);
        } 
        catch (Exception ca)
        {
        }

        return false;
    }
    
    
    public final String toString()
    {
        String s = "[Cookie '" + name + "'" +
                   " simId=" + simId +
                   " expires on " + expires + ": ";
        if (values.size() > 0)
        {
            s = s + " values: ";
            // Joins all but the last value with ", " and then appends the last, so no separator
            // trails.
            for (int i = 0; i < values.size() - 1; i++)
            {
                s = s + values.elementAt(i) + ", ";
            }
            s += values.lastElement();
        }
        s = s + "]";
        return s;
    }
}
