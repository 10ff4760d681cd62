/*
 * Shows a page of form fields with required fields first and optional ones after, each preceded by
 * its message and an optional downloaded image. Each image is fetched synchronously: loadItemImage
 * enqueues a ContentFetcher with this form as callback and waits on lock, while onData or onError
 * sets the pending field's image and notifies. After input, buildSubmitForm derives the next page
 * from the selections, and buildSummaryAlert lists the fields that are not valid.
 */
import com.nokia.mid.appl.prem.Local;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public final class FeedForm extends Form implements CommandListener, DownloadCallback {

    /**
     * Required fields occupy indexes below insertIndex and optional fields follow them.
     */
    private Vector items;
    /**
     * Count of required fields, which is also where the optional section begins. For example,
     * fields [optional A, required B, optional C, required D] give items [B, D, A, C] and
     * insertIndex 2.
     */
    private int insertIndex;
    /**
     * Passed on unchanged to the next form that buildSubmitForm creates.
     */
    private boolean skippable;
    public ProgressAlert progressView;
    public ContentFetcher loader;
    /**
     * Monitor shared by loadItemImage and the download callbacks for the wait and notify
     * handshake.
     */
    public Object lock;
    /**
     * Field whose image is downloading; it is set before the fetch is queued and the callbacks
     * write its image.
     */
    public FormField pendingItem;

    public FeedForm(Vector fields, boolean skippable) {
        super("");
        this.insertIndex = 0;
        this.progressView = null;
        this.loader = null;
        this.lock = new Object();
        this.pendingItem = null;
        this.skippable = skippable;
        this.items = new Vector();
        for (int i = 0; i < fields.size(); ++i) {
            FormField next = (FormField) fields.elementAt(i);
            // Configuration fields are left out of the form entirely.
            if (next.isNotConfiguration()) {
                if (next.isOptional()) {
                    this.items.addElement(next);
                } else {
                    // Inserting at the running index keeps required fields in their original
                    // order, ahead of all optional ones.
                    this.items.insertElementAt(next, this.insertIndex);
                    ++this.insertIndex;
                }
            }
        }
        addCommand(CommandRegistry.okCommand);
        addCommand(CommandRegistry.cancelCommand);
        boolean offerSkip = skippable;
        // The required-section header appears only when at least one required field exists.
        if (this.insertIndex > 0) {
            append(Local.getText(225) + "\n");
        }
        for (int i = 0; i < this.items.size(); ++i) {
            // The optional-section header is placed before the first optional field; with no
            // optional fields, i never reaches insertIndex, so it is not shown.
            if (i == this.insertIndex) {
                append(Local.getText(224) + "\n");
            }
            FormField item = (FormField) this.items.elementAt(i);
            if ((item.getMessage() != null) && !("".equals(item.getMessage()))) {
                append(item.getMessage() + "\n");
            }
            if ((item.getPinImageUri() != null) && !(item.getPinImageUri().equals(""))) {
                // Blocks construction until the download ends; the image is appended only if one
                // was decoded.
                loadItemImage(item);
                if (item.image != null) {
                    append(item.image);
                }
            }
            append(item.getItem());
            if (item.isOptional() == false) {
                offerSkip = false;
            }
        }
        // Skip is offered only when the form is skippable and every field is optional.
        if (offerSkip) {
            addCommand(CommandRegistry.skipCommand);
        }
        setCommandListener(ScreenNavigator.getInstance());
    }

    public final void clearItems() {
        deleteAll();
    }

    public final void resetItems() {
        for (int i = 0; i < this.items.size(); ++i) {
            ((FormField) this.items.elementAt(i)).disableSubmit();
        }
    }

    /**
     * Children of the last marked choice override any earlier field's. A TextField contributes
     * getChildren(-1) only while nothing has been chosen yet. For example, a choice with index 2
     * marked followed by a text field yields the children of index 2. A field with a selected
     * break stops the scan and makes the result null, as does the case where no children were
     * found.
     */
    public final FeedForm buildSubmitForm() {
        Vector nextFields = null;
        boolean breakSelected = false;
        for (int i = 0; i < this.items.size(); ++i) {
            FormField selection = (FormField) this.items.elementAt(i);
            Item field = selection.getItem();
            if (field instanceof ChoiceGroup) {
                boolean[] marked = new boolean[((ChoiceGroup) field).size()];
                ((ChoiceGroup) field).getSelectedFlags(marked);
                for (int q = 0; q < marked.length; ++q) {
                    if (marked[q]) {
                        nextFields = selection.getChildren(q);
                    }
                }
            } else {
                if ((field instanceof TextField) && (nextFields == null)) {
                    nextFields = selection.getChildren(-1);
                }
            }
            if (selection.hasSelectedBreak()) {
                breakSelected = true;
                break;
            }
        }
        if ((breakSelected == false) && (nextFields != null)) {
            return new FeedForm(nextFields, this.skippable);
        }
        return null;
    }

    /**
     * Collects invalid fields up to and including the first one with a selected break, then builds
     * an alert from text 119 followed by one label per line. The result is null when every
     * examined field is valid.
     */
    public final Displayable buildSummaryAlert() {
        Vector unspecified = new Vector();
        for (int i = 0; i < this.items.size(); ++i) {
            FormField next = (FormField) this.items.elementAt(i);
            if (next.isValid() == false) {
                unspecified.addElement(next);
            }
            if (next.hasSelectedBreak()) {
                break;
            }
        }
        if (!(unspecified.isEmpty())) {
            String body = Local.getText(119) + "\n";
            for (int i = 0; i < unspecified.size(); ++i) {
                FormField invalid = (FormField) unspecified.elementAt(i);
                body = body + invalid.getLabel() + "\n";
            }
            return AlertDialog.createDisplayable(Local.getText(193), body, 2, ScreenNavigator.getInstance());
        }
        return null;
    }

    /**
     * Pushes a progress gauge, queues the fetch and waits on lock. The result is false when no
     * image was decoded or anything throws. An image wider than the screen is resized to the width
     * and height of a fresh Form.
     */
    private boolean loadItemImage(FormField item) {
        synchronized (this.lock) {
            this.progressView = ProgressAlert.createGauge(Local.getText(98), this, 1);
            ScreenStack.getInstance().push(this.progressView);
            try {
                this.pendingItem = item;
                String uri = item.getPinImageUri();
                this.loader = new ContentFetcher(uri, this);
                RequestQueue.getInstance().enqueue(this.loader);
                // The callbacks must take lock before notifying, and this thread holds it until
                // wait releases it, so the notification cannot arrive before the wait starts.
                Thread.yield();
                this.lock.wait();
                if (item.image == null) {
                    return false;
                }
                Image img = item.image;
                // Memory is collected before the resize allocates a new image.
                MidletHelper.collectGarbage();
                // This Form is built only to measure the usable screen size.
                Form screen = new Form("");
                if (img.getWidth() > screen.getWidth()) {
                    item.image = ImageResource.resizeImage(item.image, screen.getWidth(), screen.getHeight());
                }
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
    }

    public final void onStart(Object tag) {
    }

    public final boolean handleStream(InputStream bs) {
        return false;
    }

    /**
     * Progress is relayed only once a gauge exists.
     */
    public final void onProgress(int soFar, int total) {
        if (progressView != null) {
            progressView.setTotal(total);
            progressView.setProgress(soFar);
        }
    }

    public final void onData(Object tag, byte[] block) {
        synchronized (this.lock) {
            try {
                // A decode failure leaves the image null, which makes loadItemImage return false.
                this.pendingItem.image = Image.createImage(block, 0, block.length);
            } catch (Exception ex) {
                this.pendingItem.image = null;
            }
            // The pending field and the gauge are cleared while lock is still held, so the waiting
            // thread resumes only after they are done.
            this.lock.notifyAll();
            this.pendingItem = null;
            ScreenStack.getInstance().remove(this.progressView);
        }
    }

    public final synchronized boolean onError(Object tag, ServiceException ex) {
        synchronized (this.lock) {
            this.pendingItem.image = null;
            this.lock.notifyAll();
        }
        this.pendingItem = null;
        // The incoming exception is not shown; a new ServiceException with code -33 is displayed
        // instead.
        ProgressAlert.showError(new ServiceException(-33));
        ScreenStack.getInstance().remove(this.progressView);
        return false;
    }

    /**
     * Only Cancel on the progress gauge is handled here, by cancelling the queued fetch; every
     * other command is ignored.
     */
    public final void commandAction(Command cmd, Displayable dstr) {
        if (dstr == this.progressView) {
            if (cmd == CommandRegistry.cancelCommand) {
                RequestQueue.getInstance().cancel(this.loader);
                return;
            }
        }
    }
}
