// Stand-in for MMAPI javax.microedition.media.control.StopTimeControl, which MicroEmulator 2.0.4 lacks: the member the app calls; the emulator's players never return one.
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Lacks MMAPI's getStopTime and RESET.
 */
public interface StopTimeControl extends Control
{
    void setStopTime(long stopTime);
}
