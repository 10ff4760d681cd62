// Desktop stand-in for the phone's com.nokia.mid.impl.jms.device.Device: present so that a lookup by name finds the phone's Java management API.
package com.nokia.mid.impl.jms.device;

public class Device
{
}
