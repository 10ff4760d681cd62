/**
 * Gives access to the XmlRequestTask that an implementer uses as its device.
 */
public interface DeviceHolder {
	
	public XmlRequestTask getDevice();
}
