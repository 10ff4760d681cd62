/*
 * Sends content launching and saving to the ContentInstaller returned by MidletHelper.getStore,
 * and does nothing or returns false when there is none; createInstaller builds an installer by
 * reflection, but only when a device class can be loaded.
 */
import java.io.InputStream;

public final class LogFacade {
	public static void launchContent(String p) {
		ContentInstaller store;
		if ((store = MidletHelper.getStore()) == null) {
			return;
		}

		store.launchContent(p);
	}
	
	public static boolean writeStream(InputStream in, String filename) {
		ContentInstaller store;
		if ((store = MidletHelper.getStore()) == null) {
			return false;
		}
		return store.saveContent(in, filename);
	}
	
	/**
	 * Returns null whenever the device class or ContentInstaller cannot be loaded or created; every error is
	 * swallowed.
	 */
	public static ContentInstaller createInstaller() {
		try {
			// This probe runs first; if the class is absent, the installer is never instantiated
			// and null is returned.
			Class.forName("com.nokia.mid.impl.jms.device.Device");
			return (ContentInstaller)Class.forName("ContentInstaller").newInstance();
		} catch (ClassNotFoundException ex) {
			
		} catch (InstantiationException ex) {
			
		} catch (IllegalAccessException ex) {
			
		} catch (Throwable ex) {
			
		}
		
		return null;
	}
}
