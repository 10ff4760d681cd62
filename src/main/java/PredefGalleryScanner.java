/*
 * Looks for device identification in the files of the predefined gallery directory and, on
 * success, puts a variant and a reference-model string into the caller's hashtable. scanGallery
 * lists the files matching "User Content Package*" and feeds each to scanStream, stopping at the
 * first one that yields a result; each stream is closed before the next file is opened.
 */
import com.nokia.mid.impl.jms.file.File;
import com.nokia.mid.impl.jms.file.FileInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class PredefGalleryScanner
{
    private PredefGalleryScanner()
    {
    }

    // Reads the stream in blocks until a reference model ("RM-") line is found.
    private static boolean scanStream(Hashtable h, InputStream is)
    {
        // done ends true only when the reference-model check succeeds on the latest block, because
        // that check overwrites the result of the Content check.
        boolean done = false;
        String variant = "";
        String model = "";
        try
        {
            int br;
            // The whole stream read so far is kept in content, so a marker split across two
            // 32-byte blocks is still found on the next pass.
            byte[] block = new byte[32];
            br = 0;
            String content = "";
            while (br != -1)
            {
                try
                {
                    br = is.read(block);
                }
                catch (IOException e)
                {
                    return false;
                }
                if (br == -1)
                {
                    break;
                }
                int i;
                content += new String(block, 0, br);
                if ((i = content.indexOf("Content: ")) != -1
                        && content.length() > (i + 2))
                {
                    variant = content.substring(i + "Content: ".length());
                    if ((i = variant.indexOf("\n")) != -1)
                    {
                        variant = variant.substring(0, i).trim();
                    }
                    done = true;
                }
                else
                {
                    done = false;
                }
                // At least four characters must follow "RM-". For a buffer ending in "RM-123\n"
                // the length is i + 7, which passes, and the text is cut at the newline to "123";
                // without a newline the rest of the buffer is taken untrimmed.
                if ((i = content.indexOf("RM-")) != -1
                        && content.length() > (i + "RM-".length() + 3))
                {
                    model = content.substring(i + "RM-".length());
                    if ((i = model.indexOf("\n")) != -1)
                    {
                        model = model.substring(0, i).trim();
                    }
                    done = true;
                }
                else
                {
                    done = false;
                }
                if (done)
                {
                    break;
                }
            }
        }
        catch (Throwable t)
        {
        }
        // Nothing is written unless a model was found; variant is whatever the last Content match
        // gave.
        if (done)
        {
            h.put("variant-identification", variant);
            h.put("reference-model", model);
        }
        return done;
    }

    public static void scanGallery(Hashtable h)
    {
        File gallery;
        // Without the directory the hashtable is left untouched.
        if (!(gallery = File.getFile(
                "C:\\predefgallery\\")).exists())
        {
            return;
        }
        try
        {
            File[] contents;

            boolean done = false;
            FileInputStream fis = null;
            int index = 0;
            contents = gallery.listContents(true, "User Content Package*");
            while (index < contents.length)
            {
                try
                {
                    fis = new FileInputStream(contents[index]);
                    // done is replaced for each file, so only the file just scanned decides
                    // whether to stop.
                    done = scanStream(h, fis);
                }
                catch (Throwable t)
                {
                }
                finally
                {
                    if (fis != null)
                    {
                        try
                        {
                            fis.close();
                        }
                        catch (IOException e)
                        {
                        }
                        fis = null;
                    }
                }
                if (done)
                {
                    break;
                }
                index++;
            }
        }
        catch (Throwable t)
        {
            return;
        }
    }
}
