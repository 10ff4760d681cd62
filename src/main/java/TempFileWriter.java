import com.nokia.mid.appl.prem.Local;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes content to a temporary file.
 */
public final class TempFileWriter {

	/**
	 * Writes the given content to a temporary file.
	 *
	 * @param content the content
	 *
	 * @throws ServiceException the service exception
	 */
	public TempFileWriter(byte content[], boolean largeContent) throws ServiceException {
		// Starts empty so the catch block has a path to delete even if setup fails.
		String tempFile = "";

		ByteArrayInputStream input = new ByteArrayInputStream(content);
		OutputStream output = null;

		try {
			String extension = Local.getText(218);
			tempFile = Settings.get("temp-content", "path") + extension;
			FileStore fs = FileStore.getInstance();

			int suffix = 1;

			// Deletes any file at the candidate name, then moves to a numbered name, for example
			// path-1, path-2, until one is free.
			while(fs.fileExists(tempFile)) {
				InstallController.deleteFile(tempFile);
				tempFile = Settings.get("temp-content", "path") + extension + "-" + suffix++;
			}

			boolean result = true;
			if (largeContent) {
				result = LogFacade.writeStream(input, tempFile);
			}
			else {
				output = FileStore.openOutput(tempFile, false, true, true);
				output.write(content);
				output.close();
			}
			input.close();
			input = null;

			// A failed stream write is reported as -102; other failures become -18 below unless
			// already a ServiceException.
			if (!result) {
				throw new ServiceException(-102, "", Local.getText(161), "");
			}

			LogFacade.launchContent(FileUtils.toDosPath(tempFile));
		} catch (Throwable t) {
			// Only a failed write deletes the file; a written one is left for the viewer it was
			// handed to, and the next write clears it.
			InstallController.deleteFile(tempFile);
			if ( t instanceof ServiceException) {
				throw (ServiceException)t;
			}
			throw new ServiceException(-18);
		} finally {
			if (input != null) {
				try {input.close();} catch(IOException io) {}
			}

			if (output != null) {
				try {output.close();} catch(IOException io) {}
			}
		}

	}

}
