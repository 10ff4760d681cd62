/*
 * Installs MIDlet suites and other downloaded content into the device's Java registry, launches
 * installed suites and answers queries about installed versions. Type 14 content is copied from a
 * file to a folder by LogFacade. Other types open the file as a JAR, tag it with a MIME type
 * chosen from the type, and take a JAD from the supplied bytes or generate one from the JAR before
 * calling Installer. checkExistingSuite, reached through checkJad or from install when a JAD is
 * generated, prompts the user and sets installRoot, suiteExists and allowUpgrade, which install
 * later reads from the same instance. Blocking dialogs share dialogLock and dialogAccepted with
 * commandAction: the checking thread waits on the lock, and commandAction records whether OK was
 * chosen and notifies it.
 */
import com.nokia.mid.appl.prem.Local;
import com.nokia.mid.impl.jms.core.Explorer;
import com.nokia.mid.impl.jms.core.Installer;
import com.nokia.mid.impl.jms.core.InstallerException;
import com.nokia.mid.impl.jms.core.JADFile;
import com.nokia.mid.impl.jms.core.JARFile;
import com.nokia.mid.impl.jms.core.Launcher;
import com.nokia.mid.impl.jms.core.LauncherException;
import com.nokia.mid.impl.jms.core.MIDletRegistry;
import com.nokia.mid.impl.jms.core.MIDletSuite;
import com.nokia.mid.impl.jms.core.NotifyLibrary;
import com.nokia.mid.impl.jms.file.File;
import com.nokia.mid.impl.jms.file.FileSystem;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public final class InstallController extends FileStore implements Registry, CommandListener
{

    /**
     * Target folder passed to Installer.install; empty until checkExistingSuite sets it from a
     * system file path, and replaced by the installed suite's location when a matching suite is
     * found.
     */
    private String installRoot = "";
    /**
     * Set by checkExistingSuite when a suite with the same vendor and name is registered; install
     * turns it into return code 3 instead of 2.
     */
    private boolean suiteExists = false;
    /**
     * Passed to Installer.install; it becomes false only when the user declines the prompt shown
     * for a differing signer or Nokia-Update value.
     */
    private boolean allowUpgrade = true;
    /**
     * True when the last command delivered while a dialog lock was set had type OK;
     * checkExistingSuite reads it after the confirmation form's wait ends.
     */
    private boolean dialogAccepted = false;
    /**
     * Non-null only while checkExistingSuite is waiting on a dialog; commandAction uses it to
     * decide whether a command ends that wait or goes to FileStore.
     */
    private Object dialogLock = null;

    public final void commandAction(Command c, Displayable d)
    {
        if (dialogLock != null)
        {
            // The answer is stored before notify, so the waiting thread sees it once it gets the
            // lock back; any type other than OK, including CANCEL, counts as a refusal.
            dialogAccepted =  (c.getCommandType() == Command.OK);
            synchronized(dialogLock)
            {
                dialogLock.notify();
            }
        }
        else
        {
            // With no dialog waiting, commands go to the FileStore handler unchanged.
            super.commandAction(c, d);
        }
    }

    public static String fetchUrl()
    {
        // Delegates to NotifyLibrary.fetchUrl and uses no state of this class.
        return NotifyLibrary.fetchUrl();
    }

    public final ConnectionInfo install( String filePath, byte[] jadContent,
                                          String folder, String baseUrl, short type)
    {
        // Type 14 skips the JAR path: the file's bytes are copied by LogFacade.writeStream into
        // folder, and jadContent and baseUrl are not used.
        if (type == 14)
        {
            boolean installResult = false;
            InputStream inputStream = null;

            int statusCode = 900;
            int returnCode = 1;
            // A missing file gives status 907 with return code -107 here, while the JAR path below
            // uses -101 for the same case.
            if ((inputStream = FileUtils.openFileStream(filePath)) == null)
            {
                return new ConnectionInfo(false, 907, -107, null, null);
            }
            else
            {
                installResult = LogFacade.writeStream(inputStream, folder);
                // On a failed write the codes become 907 and -101, and an info alert with text 161
                // is pushed and left up while this thread sleeps three seconds; an interrupt only
                // ends the pause early.
                if (!installResult)
                {
                    returnCode = -101;
                    statusCode = 907;
                    ProgressAlert progressDialog = null;
                    progressDialog = ProgressAlert.createInfo(Local.getText(161));
                    ScreenStack.getInstance().push(progressDialog);
                    try
                    {
                        Thread.sleep(3000);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                // The stream is closed on both outcomes before the result is built, and a close
                // failure is ignored so it cannot change that result.
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException ioe)
                    {
                    }
                }
                return new ConnectionInfo(installResult, statusCode, returnCode, null, null);
            }
        }

        JADFile jadFile = null;
        JARFile jarFile = null;
        InputStream jarInputStream = null;
        int returnCode = 0;
        String mimeType;

        // Every other type needs the file as a JAR; a missing file returns status 907 and return
        // code -101.
        if ((jarInputStream = FileUtils.openFileStream(filePath)) == null)
        {
            return new ConnectionInfo(false, 907, -101, null, null);
        }

        // Create jar file
        String url = MidletHelper.getBaseUrl(baseUrl);
        jarFile = new JARFile(jarInputStream, url);

        // Type 13 gives the DRM content MIME type and 12 the DRM message type; every other value,
        // including 2, is tagged as a plain Java archive.
        if (type == 13)
        {
            mimeType = "application/vnd.oma.drm.content";
        }
        else if (type == 12)
        {
            mimeType = "application/vnd.oma.drm.message";
        }
        else
        {
            mimeType = "application/java-archive";
        }

        jarFile.setMimeType(mimeType);


        // Use the supplied JAD content or generate a JAD from the JAR
        if (jadContent != null && jadContent.length > 0)
        {
            // Create jad file from the supplied content
            jadFile = new JADFile(jadContent, MidletHelper.getBaseUrl(baseUrl));
            // Supplied JAD content is only validated here and checkExistingSuite is not run, so
            // install reads installRoot, suiteExists and allowUpgrade as a previous checkJad call
            // on this instance left them.
            if (!jadFile.validate())
            {
                return new ConnectionInfo(false, 906, -112, null, null);
            }
        }
        else
        {
            try
            {
                // Any Throwable from JAD generation leaves jadFile null, which is reported just
                // below as status 906 and return code -112.
                jadFile = jarFile.createJAD();
            }
            catch (Throwable sece)
            {
            }

            if (jadFile == null)
            {
                return new ConnectionInfo(false, 906, -112, null, null);
            }
            else
            {
                // A generated JAD always goes through the full check with type 2, which takes the
                // root from system file path 13 and may prompt the user; a failed check is
                // returned unchanged.
                ConnectionInfo result = checkExistingSuite((short) 2, jadFile);
                if (!result.success)
                {
                    return result;
                }
            }
        }

        int installStatus = -1;
        MIDletSuite suite = null;
        try
        {
            Installer installer = Installer.getInstaller();

            // Uses installRoot and allowUpgrade as last set by checkExistingSuite.
            suite = installer.install(installRoot, jadFile, jarFile, allowUpgrade);

            installStatus = suite.getMIDletStatus();

            // Statuses 4, 5, 6 and 8 fail with 907 and -106 even though the installer returned a
            // suite. Every other status succeeds with an entry built from the new suite's id and
            // the JAD's vendor, name and version.
            switch (installStatus)
            {
                case 4:
                case 5:
                case 6:
                case 8:
                    return new ConnectionInfo(false, 907, -106, null, null);
                default:
                    if (suiteExists)
                    {
                        returnCode = 3;
                    }
                    else
                    {
                        returnCode = 2;
                    }
                    return new ConnectionInfo(true, 900, returnCode, MidletHelper.buildEntry(suite.getMIDletId(), jadFile.getProperty("MIDlet-Vendor"), jadFile.getProperty("MIDlet-Name"), jadFile.getProperty("MIDlet-Version")), null);
            }
        }
        catch (InstallerException ie)
        {
            // Installer errors go through errorToResult with install set, so the return code is
            // always -106 and only the status and message depend on the error.
            return errorToResult(ie.getErrorCode(), jadFile, true);
        }
        catch (SecurityException sece)
        {
            // SecurityException and IllegalArgumentException give the same result: status 902,
            // return code -106 and the string inst_err.
            return new ConnectionInfo(false, 902, -106, "inst_err", null);
        }
        catch (IllegalArgumentException iae)
        {
            return new ConnectionInfo(false, 902, -106, "inst_err", null);
        }
    }

    /**
     * Tries install(1) on every suite under root whose status is not 3. This running MIDlet, the
     * suite whose name and vendor both match, is skipped.
     */
    private static void updateSuitesAt(String root)
    {
        Explorer explorer = Explorer.getExplorer();
        try
        {
            // The catch is outside the loop, so a SecurityException from listing or from any
            // install(1) ends the whole scan there and is ignored.
            File[] content = explorer.listContents(root);
            for (int i = 0; content != null && i < content.length; i++)
            {
                if (content[i] instanceof MIDletSuite)
                {
                    MIDlet thisMidlet = Settings.getMidlet();
                    // install(1) is the same call launch makes before launching a suite whose
                    // status is not 3.
                    if (((MIDletSuite) content[i]).getMIDletStatus() != 3)
                    {
                        if (!((MIDletSuite) content[i]).getJADProperty("MIDlet-Name").equals(thisMidlet.getAppProperty("MIDlet-Name")) ||
                                !((MIDletSuite) content[i]).getJADProperty("MIDlet-Vendor").equals(thisMidlet.getAppProperty("MIDlet-Vendor")))
                        {
                            ((MIDletSuite) content[i]).install(1);
                        }
                    }
                }
            }
        }
        catch (SecurityException sece)
        {
        }
    }

    /**
     * Runs the checks before an install and sets installRoot, suiteExists and allowUpgrade for
     * install. The conflict list, the prompts and the confirmation form block the calling thread
     * until the user answers, so this must not run on the UI event thread.
     */
    private ConnectionInfo checkExistingSuite(short type, JADFile jadFile)
    {
        // Returned only when every check passes and the user accepts the final confirmation form.
        ConnectionInfo okResult = new ConnectionInfo(true, 900, 0, null, null);

        // Type 2 takes the root from system file path 13 and any other type from path 12. The
        // comparison ignores case, so C:\PredefJava becomes C:\predefjava\predefgames for type 2
        // and C:\predefjava\predefcollections otherwise.
        if (type == 2)
        {
            installRoot = FileSystem.getFileSystem().getSystemFilePath(13);
            if (installRoot.toLowerCase().equals("c:\\predefjava"))
            {
                installRoot = "C:\\predefjava\\predefgames";
            }
        }
        else
        {
            installRoot = FileSystem.getFileSystem().getSystemFilePath(12);
            if (installRoot.toLowerCase().equals("c:\\predefjava"))
            {
                installRoot = "C:\\predefjava\\predefcollections";
            }
        }

        // A JAD that fails validation, or whose error code is below 1 and not -301, is rejected
        // through errorToResult with install false, so the specific return code is kept.
        if (jadFile == null || !jadFile.validate() || (jadFile.getErrorCode() < 1 && jadFile.getErrorCode() != -301))
        {
            return errorToResult(jadFile.getErrorCode(), jadFile, false);
        }

        jadFile.getAllProperties();

        // Check conflicting
        MIDletSuite[] conflictingMIDlets = jadFile.getConflictingMIDlets();
        if (conflictingMIDlets != null)
        {
            int liveConflicts = 0;
            List conflictList = new List(Local.getText(148), List.EXCLUSIVE);
            for (int i = 0; i < conflictingMIDlets.length; i++)
            {
                // Conflicts with the same MIDlet-Name as the new JAD are neither counted nor
                // listed; two conflicts where one shares the name give a single list entry and
                // liveConflicts of 1.
                if (!conflictingMIDlets[i].getJADProperty("MIDlet-Name").equals(jadFile.getProperty("MIDlet-Name")))
                {
                    liveConflicts++;
                    byte[] iconData;
                    Image image = null;
                    // A conflicting suite without icon bytes is listed with a null image.
                    if ((iconData = conflictingMIDlets[i].getIcon()) != null && iconData.length > 0)
                    {
                        image = Image.createImage(iconData, 0, iconData.length);
                    }
                    conflictList.append(conflictingMIDlets[i].getJADProperty("MIDlet-Name"), image);
                }
            }
            if (liveConflicts != 0)
            {
                String cInfoText = Local.getText(147);
                // Declining this prompt skips the list; in both cases any counted conflict ends
                // the check with 911 and -112, so the list selection is never read.
                boolean cancel = !ProgressAlert.askConfirm(cInfoText, 3);
                if (!cancel)
                {
                    conflictList.setSelectCommand(CommandRegistry.selectCommand);
                    conflictList.setCommandListener(this);
                    // The lock exists and is held before the screen is pushed, so a command that
                    // arrives at once is handled here and its notify waits until this thread waits.
                    dialogLock = new Object();

                    synchronized(dialogLock)
                    {
                        ScreenStack.getInstance().push(conflictList);
                        try
                        {
                            dialogLock.wait();
                        }
                        catch (InterruptedException ie)
                        {
                        }
                    }
                    // Cleared after the wait so later commands go back to FileStore; the list is
                    // removed here because the dialog branch of commandAction does not remove
                    // screens.
                    dialogLock = null;
                    ScreenStack.getInstance().remove(conflictList);
                }
                return new ConnectionInfo(false, 911, -112, null, null);
            }
        }

        //
        // Check suite information
        //
        String name = jadFile.getProperty("MIDlet-Name");
        String vendor = jadFile.getProperty("MIDlet-Vendor");
        //Mandatory attributes
        if (name == null || "".equals(name) || vendor == null || "".equals(vendor))
        {
            return new ConnectionInfo(false, 906, -112, null, null);
        }

        // Before the lookup, each other suite under the target root whose status is not 3 is
        // passed through install(1).
        updateSuitesAt(installRoot);
        // Check existing suite
        MIDletRegistry registry = MIDletRegistry.getMIDletRegistry();
        MIDletSuite suite = null;
        try
        {
            // A SecurityException leaves suite null, so the check continues as for a new suite.
            suite = registry.findMIDletSuite(vendor, name);
        }
        catch (SecurityException sece)
        {
        }

        if (suite != null)
        {
            suiteExists = true;

            // An installed suite of MIDlet type 2 cannot be replaced by a JAD of another type:
            // message 164 is shown, its answer is ignored, and the result is 906, -112.
            if (suite.getMIDletType() == 2 &&
                    jadFile.getMIDletType() != 2)
            {
                ProgressAlert.askConfirm(Local.getText(164), 2);
                return new ConnectionInfo(false, 906, -112, null, null);
            }

            // A type 2 JAD skips this confirmation; for other types declining returns 902, -10.
            if (jadFile.getMIDletType() != 2)
            {
                if (!ProgressAlert.askConfirm(Local.getText(182), 3))
                {
                    return new ConnectionInfo(false, 902, -10, null, null);
                }
            }

            // If either version is missing, no version prompt is shown and the check goes straight
            // to the signer comparison.
            String nVersion = jadFile.getProperty("MIDlet-Version");
            String oVersion = suite.getJADProperty("MIDlet-Version");

            // Status 8 asks whether to reinstall, with the old version in the text, and skips the
            // version comparison.
            if (suite.getMIDletStatus() == 8)
            {
                boolean reInstall = ProgressAlert.askConfirm(Local.getText(178, new String[]
                        {
                            oVersion
                        }), 3);
                if (!reInstall)
                {
                    return new ConnectionInfo(false, 902, -10, null, null);
                }
            }
            else
            {
                // Check version
                if (nVersion != null && oVersion != null)
                {
                    // When isNotNewer holds for the new version against the old, this is
                    // treated as the refusal case. The installed suite is kept and can be launched
                    // through launch, and the result is a failure either way.
                    if (MidletHelper.isNotNewer(nVersion, oVersion))
                    {
                        ConnectionInfo result = new ConnectionInfo(false, 906, -10, null, null);
                        String entry = MidletHelper.buildEntry(suite.getMIDletId(), suite.getJADProperty("MIDlet-Vendor"),
                                                               suite.getJADProperty("MIDlet-Name"),
                                                               suite.getJADProperty("MIDlet-Version"));
                        // The installed suite's entry is recorded with DownloadTask before the
                        // launch question, whatever the user answers.
                        DownloadTask.saveSourceInfo(entry, null);

                        boolean launch = ProgressAlert.askConfirm(Local.getText(166), 3);
                        if (launch)
                        {
                            // The int that launch returns is ignored; the returned result stays
                            // the failure built above.
                            launch(entry);
                        }
                        return result;
                    }
                    else
                    {
                        // The prompt text gets the old version first and the new version second;
                        // declining returns 902, -10.
                        boolean reInstall = ProgressAlert.askConfirm(Local.getText(184, new String[]
                                {
                                    oVersion, nVersion
                                }), 3);
                        if (!reInstall)
                        {
                            return new ConnectionInfo(false, 902, -10, null, null);
                        }
                    }
                }
            }

            // Compare signer and update provider with the installed suite
            boolean isDelta = true;
            // Starts true and becomes false only when the user declines the prompt for a differing
            // signer or update provider.
            allowUpgrade = true;
            try
            {
                JADFile oldJadFile = new JADFile(suite.getJADFilePath());
                oldJadFile.validate();

                String oldSignature = oldJadFile.getSignerOrg();
                // Null signer or Nokia-Update values become empty strings, so two missing values
                // compare equal.
                oldSignature = oldSignature == null ? "" : oldSignature;
                String newSignature = jadFile.getSignerOrg();
                newSignature = newSignature == null ? "" : newSignature;

                String oldProvider = oldJadFile.getProperty("Nokia-Update");
                oldProvider = oldProvider == null ? "" : oldProvider;
                String newProvider = jadFile.getProperty("Nokia-Update");
                newProvider = newProvider == null ? "" : newProvider;

                if (newSignature.equals(oldSignature) &&
                        newProvider.equals(oldProvider))
                {
                    isDelta = false;
                    allowUpgrade = true;
                }

                if (isDelta)
                {
                    // Declining sets allowUpgrade false, but the check still goes on to the final
                    // form.
                    allowUpgrade = ProgressAlert.askConfirm(Local.getText(177), 3);
                }
                // install then uses the existing suite's location. An IllegalArgumentException
                // anywhere in this block keeps installRoot and allowUpgrade as they were set up to
                // that point.
                installRoot = registry.getMIDletLocation(suite.getMIDletId());
            }
            catch (IllegalArgumentException iae)
            {
            }
        }
        else
        {
            // Both flags are reset here because the instance may still hold values from an earlier
            // check.
            allowUpgrade = true;
            suiteExists = false;
        }

        // Show confirmation dialog
        Form infoDialog = new Form(Local.getText(143));
        Command dialOk = new Command(Local.getText(142), Command.OK, 1);
        Command dialCancel = new Command(Local.getText(149), Command.CANCEL, 2);
        infoDialog.append(buildDetailText(jadFile));
        infoDialog.addCommand(dialOk);
        infoDialog.addCommand(dialCancel);
        infoDialog.setCommandListener(this);
        dialogLock = new Object();
        try
        {
            synchronized(dialogLock)
            {
                ScreenStack.getInstance().push(infoDialog);
                // This thread waits until commandAction notifies for OK or Cancel; after an
                // interrupt, dialogAccepted keeps its earlier value and still decides the result.
                dialogLock.wait();
            }
        }
        catch (InterruptedException ie)
        {
        }
        dialogLock = null;
        ScreenStack.getInstance().remove(infoDialog);
        // Cancel, or any command that is not OK, returns 902, -10, the same codes as the other
        // user refusals.
        if (!dialogAccepted)
        {
            return new ConnectionInfo(false, 902, -10, null, null);
        }

        return okResult;
    }

    private static ConnectionInfo errorToResult(int error, JADFile jad, boolean install)
    {
        // The defaults 906, -112 and text 162 apply to any unlisted error, and to the cases below
        // that change only the status code.
        int statusCode = 906;
        int returnCode = -112;
        String message = Local.getText(162);

        switch (error)
        {
            case -320:
                statusCode = 912;
                break;
            // Builds one line per conflicting suite's file name and puts that list into text 147;
            // two conflicts give name1, newline, name2, newline as the argument.
            case -301:
                //Conflict
                message = "";
                if (jad != null)
                {
                    MIDletSuite[] conflictingMIDlets = jad.getConflictingMIDlets();
                    for (int i = 0; conflictingMIDlets != null && i < conflictingMIDlets.length; i++)
                    {
                        message += ((File) conflictingMIDlets[i]).getName() + "\n";
                    }
                }
                returnCode = -112;
                message = Local.getText(147, new String[]
                        {
                            message
                        });
                statusCode = 911;
                break;
            case -300:
                statusCode = 911;
                break;
            case -281:
            case -280:
                returnCode = -116;
                message = Local.getText(169);
                statusCode = 910;
                break;
            case -271:
            case -270:
            case -269:
            case -268:
            case -267:
            case -266:
            case -265:
            case -263:
            case -262:
            case -261:
            case -260:
                returnCode = -116;
                message = Local.getText(169);
                statusCode = 909;
                break;
            case -240:
                statusCode = 908;
                break;
            case -221:
            case -220:
                statusCode = 907;
                break;
            case -201:
                returnCode = -125;
                message = Local.getText(164);
                break;
            case -180:
                statusCode = 905;
                break;
            case -160:
                statusCode = 904;
                break;
            case -140:
            case -123:
                returnCode = -115;
                message = Local.getText(134);
                statusCode = 903;
                break;
            case -122:
                statusCode = 902;
                break;
            case -120:
                returnCode = -108;
                statusCode = 902;
                break;
            case -102:
                returnCode = -105;
                message = Local.getText(159);
                statusCode = 901;
                break;
            case -101:
            case -100:
                returnCode = -103;
                message = Local.getText(122);
                statusCode = 901;
                break;
        }
        // With install true the return code is forced to -106. For example, -102 gives 901, -106
        // and text 159 during install, but 901 and -105 from checkExistingSuite.
        return new ConnectionInfo(false, statusCode, install ? -106 : returnCode, message, null);

    }

    private static String buildDetailText(JADFile jadFile)
    {
        // Fills text 152 with the name, the JAR size in whole kilobytes, the version, the
        // description, the vendor and a type label. MIDlet-Jar-Size 5000 gives 4 by integer
        // division, and a missing size or description shows text 150.
        String infoText =
                Local.getText(152, new String[]
                {
                    jadFile.getProperty("MIDlet-Name"),
                    jadFile.getProperty("MIDlet-Jar-Size") != null ?
                        Integer.toString(Integer.parseInt(jadFile.getProperty("MIDlet-Jar-Size")) / 1024) : Local.getText(150),
                    jadFile.getProperty("MIDlet-Version"),
                    jadFile.getProperty("MIDlet-Description") == null ?
                        Local.getText(150) : jadFile.getProperty("MIDlet-Description"),
                    jadFile.getProperty("MIDlet-Vendor"),
                    Local.getText(jadFile.getMIDletType() == 2 ? 145 : 144)
                });

        // Type 2 JADs get an extra line naming the signer organisation, or text 150 when there is
        // none.
        if (jadFile.getMIDletType() == 2)
        {
            infoText += Local.getText(151, new String[]
                        {
                            jadFile.getSignerOrg() != null ? jadFile.getSignerOrg() : Local.getText(150)
                        });
        }
        return infoText;
    }

    public final ConnectionInfo checkJad(byte[] jadFile, short contentType, String url)
    {
        // The content type becomes checkExistingSuite's type, so 2 selects path 13 and any other
        // value path 12; the fields this check sets are the ones the following install call reads.
        JADFile jadFileObject = new JADFile(jadFile, MidletHelper.getBaseUrl(url));
        return checkExistingSuite(contentType, jadFileObject);
    }

    public final int launch(String item)
    {
        // 20 means the suite was launched. -21 covers a suite that is not found, a negative
        // install(1) result, and any Exception from lookup or launch.
        int result = 20;
        try
        {
            MIDletSuite suite = null;
            // Looks up by vendor and name first, then falls back to the numeric code parsed from
            // the entry.
            suite = MIDletRegistry.getMIDletRegistry().findMIDletSuite(MidletHelper.getEntryVendor(item), MidletHelper.getEntryName(item));

            if (suite == null)
            {
                suite = MIDletSuite.getMIDletSuite(MidletHelper.parseEntryCode(item));
            }

            if (suite == null)
            {
                result = -21;
            }
            else
            {
                if (suite.getMIDletStatus() != 3)
                {
                    // A suite whose status is not 3 is first installed with install(1), and a
                    // negative result stops the launch.
                    if (suite.install(1) < 0)
                    {
                        result = -21;
                    }
                }

                if (result == 20)
                {
                    Launcher.getLauncher().launchMIDlet(suite.getMIDletId(), null, null);
                }
            }
        }
        catch (Exception le)
        {
            if (le instanceof LauncherException)
            {
                ((LauncherException) le).getErrorCode();
            }
            result = -21;
        }
        catch (Error e1)
        {
        }
        return result;
    }

    public static void deleteFile(String filePath)
    {
        try
        {
            File f = File.getFile(FileUtils.toDosPath(filePath));
            if (f.exists())
            {
                f.delete();
            }
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Makes the name a valid file name before passing it to the base implementation.
     */
    public final String toValidFileName(String aFileName)
    {
        return super.toValidFileName(FileSystem.makeAValidFileName(aFileName));
    }

    public final Registry newInstance() throws ClassNotFoundException
    {
        // Returns the shared FileStore instance cast to InstallController rather than a new
        // object; the cast throws ClassCastException if that instance has another class.
        return (InstallController) FileStore.getInstance();
    }

    /**
     * Opens the saved file at the path through LogFacade.
     */
    public final void openContent(String path)
    {
        LogFacade.launchContent(path);
    }

    /**
     * Tells whether a suite for the entry is installed and the entry's
     * version passes MidletHelper.isNotNewer against the installed version.
     */
    public final boolean isInstalled(String itemValue)
    {
        // Null or empty entries return false before any parsing.
        if (itemValue == null || "".equals(itemValue))
        {
            return false;
        }
        // Any Throwable from parsing the entry or from the lookups gives false.
        try
        {
            MIDletSuite suite = null;
            // Unlike launch, the lookup here tries the id first and then vendor and name.
            suite = MIDletSuite.getMIDletSuite(MidletHelper.parseEntryCode(itemValue));
            if (suite == null)
            {
                suite = MIDletRegistry.getMIDletRegistry().findMIDletSuite(MidletHelper.getEntryVendor(itemValue), MidletHelper.getEntryName(itemValue));
            }
            if (suite == null)
            {
                return false;
            }
            else if (MidletHelper.isNotNewer(MidletHelper.getEntryVersion(itemValue), suite.getJADProperty("MIDlet-Version")))
            {
                return true ;
            }

            return false;
        }
        catch (Throwable sece)
        {
        }
        return false;
    }

    /**
     * Tells whether a file exists at the given path.
     */
    public final boolean fileExists(String filePath)
    {
        if (filePath == null || filePath.equals(""))
        {
            return false;
        }
        // A SecurityException gives false, the same as a missing file.
        try
        {
            File f = File.getFile(FileUtils.toDosPath(filePath));
            if (f == null || !f.exists())
            {
                return false;
            }
            return true;
        }
        catch (SecurityException e)
        {
        }
        return false;
    }

    /**
     * Tells whether a suite for the entry is installed and the entry's
     * version does not pass MidletHelper.isNotNewer against the installed version.
     */
    public final boolean hasUpdate(String itemValue)
    {
        if (itemValue == null || "".equals(itemValue))
        {
            return false;
        }
        // Any Throwable from parsing the entry or from the lookups gives false; the lookup order
        // matches isInstalled, id first.
        try
        {
            MIDletSuite suite = null;
            suite = MIDletSuite.getMIDletSuite(MidletHelper.parseEntryCode(itemValue));
            if (suite == null)
            {
                suite = MIDletRegistry.getMIDletRegistry().findMIDletSuite(MidletHelper.getEntryVendor(itemValue), MidletHelper.getEntryName(itemValue));
            }
            // This is the complement of isInstalled when a suite is found; both return false when no
            // suite exists.
            if (suite == null || MidletHelper.isNotNewer(MidletHelper.getEntryVersion(itemValue), suite.getJADProperty("MIDlet-Version")))
            {
                return false;
            }
            return true;
        }
        catch (Throwable sece)
        {
        }
        return false;
    }
}
