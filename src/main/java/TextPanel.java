/*
 * Lays out a vertical stack of blocks and paints them from originY downward. Each block holds
 * wrapped text, one image, or an object such as a BusyBar or a MediaPlayerScreen volume indicator.
 * The append methods add blocks in order and add each block's height to contentHeight, and
 * setImage keeps a single image block, replacing its picture in place. scrollForward and
 * scrollBack move an image wider than the panel sideways through scrollOffset, which paint adds to
 * the image's x. Images and the busy bar are centred on CommandRegistry.screenWidth, not on the
 * panel width.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints a series of Strings and Images vertically on a canvas.
 * An optional image may be supplied to scroll horizontally.
 */
public final class TextPanel {

    public int originX;
    public int originY;

    private int width;
    private int height;
    private Vector items = new Vector(3);
    private int scrollStep = 10;
    private int minLineHeight = 4;
    public Image image = null;
    public int contentHeight = 0;
    public int scrollOffset = 0;
    public int firstVisibleIndex = 0;


    public TextPanel(int x, int y, int width, int height) {
        this.originX = x;
        this.originY = y;

        this.width = width;
        this.height = height;

        // contentHeight starts at the top y, so it tracks the content's bottom edge: y 20 plus
        // blocks of 36 and 24 gives 80.
        contentHeight = y;
    }

    public final void setBounds(int originX, int originY, int width, int height) {
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        // Resetting scrollOffset puts a wide image back in its centred position.
        this.scrollOffset = 0;
    }

    public final void appendText(String text, TextPainter font) {
        // Defaults to TOP plus MidletHelper.textAnchor; appendTextWithFlags passes flags to drawText
        // unchanged and tests them for HCENTER or RIGHT.
        appendTextWithFlags(text, font, Graphics.TOP | MidletHelper.textAnchor);
    }

    public final void appendTextWithFlags(String text, TextPainter font, int flags) {
        if (text == null) return;
        // minLineHeight keeps the tallest line height seen so far, never below its starting 4.
        minLineHeight = Math.max(font.getLineHeight(), minLineHeight);
        ContentItem t = new ContentItem();
        t.style = font;
        t.anchor = flags;
        t.lines = font.wrapText(text, width, Integer.MAX_VALUE);
        // The block's pixel height, for example 3 wrapped lines at 12 px give 36.
        t.height = font.getLineHeight() * t.lines.size();
        items.addElement(t);
        contentHeight += t.height;
    }

    public final void setImage(Image image, boolean centred) {
        if (image == null) {
            return;
        }
        this.image = image;

        // The first block with an image is reused, so setImage creates at most one image block;
        // without one, a new block goes at the end of the stack.
        boolean exists = false;
        ContentItem item = null;
        Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            item = (ContentItem) e.nextElement();
            if (item.icon != null) {
                // Takes off the old item's height; the new image's height is added below.
                contentHeight -= item.height;
                exists = true;
                break;
            }
        }
        if (!exists) {
            item = new ContentItem();
            items.addElement(item);
        }
        item.icon = image;
        item.height = image.getHeight();
        // VCENTER tells paint to centre the image vertically inside the panel height.
        item.anchor = centred ? Graphics.VCENTER : Graphics.TOP;
        contentHeight += item.height;
    }

    public final void appendObject(Object drawer) {
        ContentItem item = new ContentItem();
        item.payload = drawer;
        items.addElement(item);
        item.anchor = (Graphics.TOP | Graphics.HCENTER);
        contentHeight += item.getHeight();
    }

    /**
     * Example: a 300 px image in a 176 px panel gives a limit of 150 - 88 - 1 = 61, so steps of 10
     * reach 60 and the next call clamps to 61 and returns false. It also returns false with no
     * image or one that fits.
     */
    public final boolean scrollForward() {
        if (image != null) {
            if (image.getWidth() <= width) {
                return false;
            }
            scrollOffset += scrollStep;
            int maxScroll = image.getWidth() / 2 - width / 2 - 1;
            if (scrollOffset > maxScroll) {
                scrollOffset = maxScroll;
                return false;
            }
            return true;
        }
        return false;
    }

    public final boolean scrollBack() {
        if (image != null) {
            if (image.getWidth() <= width) {
                return false;
            }
            scrollOffset -= scrollStep;
            // The lower limit mirrors the upper one: with the same sizes it is 88 - 150 - 1 = -63.
            int maxScroll = width / 2 - image.getWidth() / 2 - 1;
            if (scrollOffset < maxScroll) {
                scrollOffset = maxScroll;
                return false;
            }
            return true;
        }
        return false;
    }

    public final void paint(Graphics dst) {
        try {
            dst.getClipX();
            dst.getClipY();
            dst.getClipWidth();
            dst.getClipHeight();

            int y = originY;
            Enumeration e = items.elements();
            while (e.hasMoreElements()) {
                ContentItem t = (ContentItem) e.nextElement();

                if (t.lines != null) {
                    // Every text block starts at line firstVisibleIndex and stops once a line
                    // would start below originY plus height; y still advances by the block's full
                    // height.
                    int j = firstVisibleIndex;
                    for (int lineY = y; j < t.lines.size() && lineY - originY <= height + 0;
                            lineY += t.style.getLineHeight(), j++) {
                        int x = this.originX;
                        // The x passed to drawText is the anchor point: the panel's middle for
                        // HCENTER, its right edge for RIGHT, otherwise its left edge.
                        if ((t.anchor & Graphics.HCENTER) != 0) {
                            x += width / 2;
                        } else if ((t.anchor & Graphics.RIGHT) != 0) {
                            x += width;
                        }
                        t.style.drawText(dst, (String) t.lines.elementAt(j), x, lineY, t.anchor);
                    }
                } else if (t.icon != null) {
                    if (t.anchor == Graphics.VCENTER && t.icon.getHeight() < height) {
                        // Example: panel height 200 and image height 120 give 40 px of padding
                        // above the image; y then advances by the padding plus the block's
                        // getHeight.
                        int yPadding = (height - t.icon.getHeight()) / 2;
                        dst.drawImage(t.icon,
                                scrollOffset - 4 + CommandRegistry.screenWidth / 2,
                                y + yPadding,
                                Graphics.TOP | Graphics.HCENTER);
                        y += yPadding;
                    } else {
                        dst.drawImage(t.icon,
                                scrollOffset - 4 + CommandRegistry.screenWidth / 2,
                                y,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                } else if (t.payload instanceof BusyBar) {
                    BusyBar bar = (BusyBar) t.payload;
                    // Centres the bar across the screen width, shifted by originX minus 4, at the
                    // current y.
                    bar.setPosition(originX - 4 + (CommandRegistry.screenWidth - bar.width) / 2, y);
                    bar.paint(dst);
                } else if (t.payload instanceof MediaPlayerScreen) {
                    MediaPlayerScreen.drawVolumeIndicator(dst, y);
                }
                // Every branch advances by the item's own height from getHeight, including payload
                // items.
                y += t.getHeight();
            }
        }
        catch (OutOfMemoryError ex) {
            // painting is skipped when memory runs out
        }
    }
}
