// Desktop stand-in for the phone's com.nokia.mid.impl.jms.core.LauncherException: a MIDlet suite could not be started.
package com.nokia.mid.impl.jms.core;

public class LauncherException extends Exception
{
    public LauncherException(String message)
    {
        super(message);
    }

    /**
     * The desktop launcher has a single failure kind: -1.
     */
    public int getErrorCode()
    {
        return -1;
    }
}
