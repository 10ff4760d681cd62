// Desktop stand-in for the phone's com.nokia.mid.impl.jms.core.InstallerException: an install failure with its error code.
package com.nokia.mid.impl.jms.core;

/**
 * Codes used by the desktop installer: -100 storage write failed, -160 JAR size differs from
 * MIDlet-Jar-Size, -180 descriptor and manifest disagree, -200 invalid descriptor, -220 invalid JAR
 * or DRM wrapper, -240 profile or configuration not supported, -260 signature does not verify,
 * -261 certificate not valid at this time, -280 DRM-protected content without usable rights.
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
