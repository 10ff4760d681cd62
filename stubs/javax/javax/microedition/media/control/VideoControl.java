// Stand-in for MMAPI javax.microedition.media.control.VideoControl, which MicroEmulator 2.0.4 lacks: the members the app calls; the emulator's players never return one.
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Lacks MMAPI's other members and constants.
 */
public interface VideoControl extends Control
{
    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    int getSourceWidth();

    int getSourceHeight();

    void setVisible(boolean visible);
}
