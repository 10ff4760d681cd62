// Desktop stand-in for the phone's com.nokia.mid.impl.jms.core.NotifyLibrary: source of pending install-notify URLs.
package com.nokia.mid.impl.jms.core;

public class NotifyLibrary
{
    private NotifyLibrary()
    {
    }

    /**
     * The desktop keeps no pending install notifications: always null.
     */
    public static String fetchUrl()
    {
        return null;
    }
}
