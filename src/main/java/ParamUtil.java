/*
 * Turns a minute count into an absolute expiry Date, and copies named values from a Hashtable into
 * the array slots whose names appear in an order array.
 */
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public final class ParamUtil {


    public static Date parseExpiry(String expiryStr) {
        Date date = null;

        try {
            if (expiryStr != null && !expiryStr.equals("")) {
                try {

                    // Negative counts map to Offer.farFuture; "30" gives now plus 1,800,000 ms.
                    // Null, empty or non-numeric text, or a value outside int range, yields null.
                    int intExpires = Integer.parseInt(expiryStr);
                    if (intExpires < 0) {
                        date = Offer.farFuture;
                    } else {
                        date = new Date();
                        // Transform minutes to milliseconds
                        long expires = Long.parseLong(expiryStr) * 1000L * 60L;
                        date.setTime(date.getTime() + expires);
                    }
                } catch (NumberFormatException nfe) {
                    date = null;
                }
            }
        } catch (Exception e) {
            date = null;
        }
        return date;
    }


    public static String[] copyParams(Hashtable src, String[] order,
            String[] params, int offset) {
        String name = null;
        String value = null;
        Enumeration e = src.keys();
        Object key;
        while (e.hasMoreElements()) {
            key = e.nextElement();
            name = key.toString();
            value = src.get(name).toString();
            params = setMatchingValue(name, value, order, params, offset);
        }
        return params;
    }


    /**
     * Searches order from offset and writes to the first matching slot, changing params in place;
     * a name found only before offset, or not at all, leaves params unchanged.
     */
    public static String[] setMatchingValue(String name, String value,
            String[] order, String[] params, int offset) {
        int pos;
        for (pos = offset; pos < order.length; pos++) {
            if (name.equals(order[pos])) {
                break;
            }
        }
        if (pos != order.length) {
            params[pos] = value;
        }
        return params;
    }
}
