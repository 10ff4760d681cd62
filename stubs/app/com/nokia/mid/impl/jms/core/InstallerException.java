// Desktop stand-in for the phone's com.nokia.mid.impl.jms.core.InstallerException: an install failure with its error code.
package com.nokia.mid.impl.jms.core;

/**
 * Codes used by the desktop installer: -100 storage write failed, -160 JAR size differs from
 * MIDlet-Jar-Size, -220 not a JAR, -280 DRM-protected content.
 */
public class InstallerException extends Exception
{
    private final int errorCode;

    public InstallerException(int errorCode)
    {
        super("Install failed: " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
