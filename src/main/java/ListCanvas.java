/*
 * Draws a page of Offer items from an ItemSet on a canvas, as a one-column list or a multi-column
 * grid styled by the current Skin. itemCount comes from the page source. Key presses change
 * selectedIndex with wrap-around, and adjustScroll then moves firstVisible so the selection stays
 * on the page. paint fills the background, draws each visible cell through paintCell, then draws
 * the scroll bar. After each handled key the command listener gets a null command, and FIRE also
 * forwards selectCommand. Key handling and painting do nothing while another screen is on top of
 * ScreenStack.
 */
import com.nokia.mid.appl.prem.Local;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/// Canvas-based list renderer (Skin-styled grid or single-column).
public final class ListCanvas extends Canvas
		{
	private ScrollBar scrollBar;
	private ItemSet pageSource;
	private CommandListener commandListener;
	public Command selectCommand;
	/**
	 * Item count cached from the page source and refreshed only by setPageSource.
	 */
	private int itemCount = 0;
	private int selectedIndex = 0;
	/**
	 * Index of the first drawn cell. In list mode the page can run past the last item and wrap to
	 * index 0.
	 */
	private int firstVisible = 0;
	private int rowCount = 2;
	private int columnCount = 1;
	private int cellsPerPage;
	/**
	 * Drawable size after updateLayout subtracts skin offsets; it stays 0 until sizeChanged or the
	 * first paint.
	 */
	private int canvasWidth;
	private int canvasHeight;
	/**
	 * Chooses the loading text instead of the empty-list text when there are no items.
	 */
	private boolean loadingFlag = false;
	public boolean justShown = false;
	/// Key codes (`*#62343#`) that, typed in order, push an alert built from the client id.
	private static final byte[] keySequence = new byte[] {42, 35, 54, 50, 51, 52, 51, 35};
	/**
	 * Number of keySequence entries matched so far; it is static, so every instance shares it.
	 */
	private static byte eggIndex = 0;

	public ListCanvas()
    {
		super();
		scrollBar = new ScrollBar(0, 0, 5, 0);
		setTitle(Local.getText(207));
		setGrid(columnCount, rowCount);
	}

	/**
	 * Only the counts and cellsPerPage change; the canvas size keeps the skin offsets of the
	 * previous mode until the next sizeChanged.
	 */
	public final void setGrid(int columns, int rows)
    {
		columnCount = columns;
		rowCount = rows;
		cellsPerPage = columnCount * rowCount;
	}

	/**
	 * Kept locally because keyPressed calls the listener directly; the super call still delivers
	 * Command button presses.
	 */
	public final void setCommandListener(CommandListener cl)
    {
		commandListener = cl;
		super.setCommandListener(cl);
	}

	public final Offer getCurrentItem()
    {
		if (pageSource == null)
			return null;
		return pageSource.getItem(selectedIndex, false);
	}

	/**
	 * Resets the page to the top, then a zero step clamps the index and scrolls it into view.
	 */
	public final void setSelectedIndex(int index)
    {
		firstVisible = 0;
		selectedIndex = index;
		refreshSelection();
	}

	public final void setPageSource(ItemSet source)
    {
		pageSource = source;
        refreshCount();
	}

    private void refreshCount()
    {
        itemCount = pageSource != null ? pageSource.countItems(false) : 0;
        refreshSelection();
    }

	/**
	 * Direction is a game action, or 0 to just clamp. Steps wrap through a grid padded to whole
	 * rows. Example with 3 columns and 7 items (grid 9, padding 2): UP from 1 gives -2, then 7,
	 * then 6; DOWN from 6 gives 9, then 0; RIGHT from 6 gives 7, which becomes 0 because the step
	 * was +1. With no items the index ends at -1.
	 */
	private void moveSelection(int direction)
    {
        // Early exit if no page source
		if (pageSource == null) {
			return;
		}

        // RTL inverts left/right
		int rtlMultiplier = (MidletHelper.rightToLeft) ? (-1) : 1;

        // Calculate next index based on direction
		int nextIndex = 0;
		switch (direction) {
            case 0: {
                nextIndex = 0;
                break;
            }
            case LEFT: {
                nextIndex = -1 * rtlMultiplier;
                break;
            }
            case UP: {
                nextIndex = -columnCount;
                break;
            }
            case RIGHT: {
                nextIndex = 1 * rtlMultiplier;
                break;
            }
            case DOWN: {
                nextIndex = columnCount;
                break;
            }
            default: {
                return;
            }
		}

		selectedIndex += nextIndex;

		// Ceiling division gives the row count, e.g. 7 items in 3 columns give 3 rows.
		final int totalRows = (itemCount + columnCount - 1) / columnCount;
		final int gridSize = totalRows * columnCount;
		final int padding = gridSize - itemCount;

		if (selectedIndex < 0) {
			selectedIndex = gridSize + selectedIndex;
		} else if (selectedIndex >= itemCount + padding) {
			selectedIndex = selectedIndex % columnCount;
		}
		if (selectedIndex >= itemCount) {
			selectedIndex = (nextIndex == 1) ? 0 : itemCount - 1;
		}
		adjustScroll(nextIndex);
	}

	public final void markLoading()
    {
		loadingFlag = true;
	}

	/**
	 * A negative direction puts the selection on the top row of the page; otherwise it goes on the
	 * bottom row. If everything fits, firstVisible returns to 0. List example with 5 items and 2
	 * rows: after wrapping from 4 to 0 with firstVisible 3, firstVisible becomes -2, then -1, then
	 * 4, so items 4 and 0 are shown.
	 */
	private void adjustScroll(int direction)
    {
		int displayCount = 0;
		if (columnCount == 1) {
			displayCount = Math.min(cellsPerPage, itemCount);
		} else {
			displayCount = Math.min(cellsPerPage, itemCount - firstVisible);
		}

		// Adjust scroll if needed
		int newFirstVisible = 0;
		
		if (itemCount > displayCount) {
			if (columnCount == 1) {
				if (selectedIndex < firstVisible) {
					firstVisible = firstVisible - itemCount;
				}
				if (selectedIndex < firstVisible || selectedIndex >= firstVisible + displayCount) {
					int offset = direction < 0
                            ?
                            selectedIndex
                            :
                            selectedIndex - (rowCount - 1) * columnCount
                    ;
					firstVisible = (offset / columnCount) * columnCount;
				}
				if (firstVisible < 0) {
					newFirstVisible = firstVisible + itemCount;
				} else if (firstVisible >= itemCount) {
					newFirstVisible = firstVisible - itemCount;
				} else {
					return;
				}
			} else {
				// Grid pages snap to row starts. With 3 columns, 2 rows and 10 items, selecting 7
				// from firstVisible 0 gives (7 - 3) / 3 * 3 = 3.
				if (selectedIndex < firstVisible) {
					newFirstVisible = (selectedIndex / columnCount) * columnCount;
				} else if (selectedIndex >= firstVisible + displayCount) {
					newFirstVisible = (selectedIndex - (rowCount - 1) * columnCount) / columnCount * columnCount;
				} else {
					return;
				}
			}
		}
		firstVisible = newFirstVisible;
	}

	private void refreshSelection()
    {
		moveSelection(0);
	}

	/**
	 * Draws one cell of size w by h at the current translated origin. The selection background
	 * goes first, then up to three layered item images, then text, then the selection overlay and
	 * border. In list mode the image box is a square sized from a skin value and capped at h; in
	 * grid mode the image fills the cell above one text line.
	 */
	private void paintCell(Graphics g, Skin sm, Offer item, boolean selected, boolean focused, int w, int h)
    {
        boolean listMode = (columnCount == 1);

		if (selected) {
			Object bgColor = sm.getValue((short) 104);
			if (bgColor instanceof Integer)
            {
                g.setColor(((Integer) bgColor).intValue());
                g.fillRect(0, 0, w, h);
            }

            final Image bg = sm.getScaledImage((short) 206, w, h, true);
            if (bg != null)
            {
                g.drawImage(bg, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
		}

		int imgW = w;
		int imgH = h;
		if (listMode) {
			imgW = sm.getInt(selected ? (short) 103 : (short) 102);
			if (imgW > imgH) imgW = imgH;
			imgH = imgW;
		} else {
			final TextPainter font = sm.getStyle(selected ? (short) 405 : (short) 403);
			int fontH = font.getLineHeight();
			imgH = imgH - fontH - 1;
		}

        if (item != null)
        {
            for (int k = 0; k < 3; k++)
            {
                final Image img = item.loadImage(sm, k, imgW, imgH, true);
                if (img != null)
                {
                    if (listMode)
                    {
                        final int xpos = (imgW - img.getWidth()) / 2;
                        // With right-to-left text the image is placed against the right edge of
                        // the cell, with 1px of padding on either side.
                        int xx = (MidletHelper.rightToLeft) ? ((w - imgW + xpos) - 1) : ((0 + xpos) + 1);
                        int yy = (imgH - img.getHeight()) / 2;
                        g.drawImage(img, xx, yy, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        int xx = imgW / 2;
                        int yy = imgH / 2;
                        g.drawImage(img, xx, yy, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
            }
        }

		String text = (item != null) ? item.getLabel() : "-";
		TextPainter tp;
		if (listMode) {
			tp = sm.getStyle(selected ? (short) 404 : (short) 402);
			final int pl = imgW + 1;
			final int pr = 1;
			// Example with w 100 and imgW 20: left-to-right text starts at x 22, right-to-left
			// text anchors at x 78, and the text area is 77 wide.
			int textX = (MidletHelper.rightToLeft) ? ((0 + pr) + (w - pl - pr - 1)) : (pl + pr);
			final int textWidth = w - pl - pr - pr;
            if (focused) {
                // scrolling title + wrapped subtitle (dynamic font)
                final String subtitle = ((item != null) ? item.getSubtitle() : "");
                final int titleHeight = tp.getLineHeight();
                final int textY = 0 + 2;

                String titleText = MidletHelper.truncateToWidth(text, tp.font, textWidth);
                tp.drawText(g,
                        titleText,
                        textX,
                        textY,
                        Graphics.TOP | MidletHelper.textAnchor);

                final int subY = textY + titleHeight + 2;
                tp = sm.getStyle(selected ? (short) 405 : (short) 403);
                tp.drawWrapped(g,
                        subtitle,
                        textX,
                        subY,
                        textWidth,
                        h - subY,
                        Graphics.TOP | MidletHelper.textAnchor
                );
            }
            else
            {
                // This local rowCount hides the field: it counts the text lines that fit, and pt
                // centres that block, e.g. h 50 with 14px lines gives 3 lines and pt 4.
                final int rowCount = h / tp.getLineHeight();
                final int pt = (h - tp.getLineHeight() * rowCount) / 2;
                tp.drawWrapped(g,
                        text,
                        textX,
                        pt,
                        textWidth,
                        tp.getLineHeight() * rowCount,
                        Graphics.VCENTER | MidletHelper.textAnchor);
            }

        } else
        {
            tp = sm.getStyle(selected ? (short) 405 : (short) 403);
            final int itemHeight = tp.getLineHeight();
            final int pright = 1;
            final int pbottom = 1;
            final int textX = w / 2;
            // Grid cells show one line of label centred along the bottom, 1px above the cell edge.
            final int textY = h - itemHeight - pbottom;
            final int textWidth = w - pright - 1;
            tp.drawWrapped(g,
                    text,
                    textX,
                    textY,
                    textWidth,
                    itemHeight,
                    Graphics.TOP | Graphics.HCENTER);
        }

		if (selected) {
            final Image fg = sm.getScaledImage((short) 205, w, h, true);
            if (fg != null)
            {
                g.drawImage(fg, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
           	Object color = sm.getValue((short) 105);
			if (color instanceof Integer) {
                g.setColor(((Integer) color).intValue());
                g.drawRect(0, 0, w - 1, h - 1);
            }
        }
    }

	/**
	 * Stores the raw size, and updateLayout then subtracts the skin offsets, so the scroll bar
	 * follows the reduced height.
	 */
	public final void sizeChanged(final int w, final int h)
    {
		canvasWidth = w;
		canvasHeight = h;
		updateLayout();
		scrollBar.height = canvasHeight - 1;
		repaint();
	}

	/**
	 * Repeats count as presses, so holding a key keeps moving the selection.
	 */
	public final void keyRepeated(int keyCode)
    {
		keyPressed(keyCode);
	}

	public final void keyPressed(int keyCode)
    {
        if (ScreenStack.getInstance().peekScreen() != this)
        {
            return;
        }

		final int gameAction = getGameAction(keyCode);
		// The index advances on a match and otherwise resets to 0, even when the key would start
		// the sequence again.
		eggIndex = (keyCode == keySequence[eggIndex]) ? ++eggIndex : 0;
		if (eggIndex > keySequence.length -1)
			{
				eggIndex = 0;
				ScreenStack.getInstance().push(ProgressAlert.createAlert(Settings.get("client-id", ""), 0, null));
			}
		// LEFT and RIGHT fall through to move only in grid mode; in list mode they return with no
		// notification or repaint.
		switch (gameAction) {
            case LEFT:
            case RIGHT: {
                if (columnCount > 1) {
                }
                else return;
            }
            case UP: case DOWN: {
                moveSelection(gameAction);
                break;
            }
            // After forwarding selectCommand, FIRE still reaches the null-command notification
            // below.
            case FIRE: {
                if (selectCommand != null) {
                    commandListener.commandAction(selectCommand, this);
                }
                break;
            }
            default: {
                return;
            }
        }
		commandListener.commandAction(null, this);
		repaint();
	}
	
	/// Flag set in {@link #showNotify()} and consumed in {@link #paint(Graphics)}.
	public final void showNotify() {
		justShown = true;
	};

	/**
	 * Subtracts from the stored size, so it must run once per fresh size; sizeChanged and the
	 * first paint set the raw size just before calling it. Example: height 200 with skin values 20
	 * and 5 gives 185.
	 */
	private void updateLayout()
    {
		final Skin sm = Skin.getCurrent();
		if (columnCount == 1)
		{
			canvasHeight = canvasHeight - (sm.getInt((short) 107) - sm.getInt((short) 109));
			canvasWidth = canvasWidth - (sm.getInt((short) 106) - sm.getInt((short) 108));
		} else {
			canvasHeight = canvasHeight - (sm.getInt((short) 127) - sm.getInt((short) 129));
			canvasWidth = canvasWidth - (sm.getInt((short) 126) - sm.getInt((short) 128));
		}
	}

	public final void paint(Graphics g)
    {
        try
        {

		// The first paint after showNotify draws nothing and requests another repaint.
		if (justShown)
		{
			justShown = false;
			repaint();
			return;
		}

        if (this != ScreenStack.getInstance().peekScreen())
        {
            return;
        }
		
		final Skin sm = Skin.getCurrent();
		if (canvasWidth == 0 || canvasHeight == 0) {
			canvasWidth = getWidth();
			canvasHeight = getHeight();
			updateLayout();
			scrollBar.height = canvasHeight - 1;
		}
		{
			final Image bg = sm.getImageById((short) 200);
			final Object value = sm.getValue((short) 101);
            if (value instanceof Integer) {
                int backgroundColor = ((Integer) value).intValue();
                int screenWidth = this.getWidth();
                int screenHeight = this.getHeight();
                // The colour fill is needed only when there is no background image or it is
                // smaller than the screen.
                if (bg == null
                        ||
                        bg.getHeight() < screenHeight
                        ||
                        bg.getWidth() < screenWidth
                )
                {
                    g.setColor(backgroundColor);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
            }
			if (bg != null) {
				g.drawImage(bg, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
        {
		final TextPainter font = sm.getStyle((short) 0);
        // Moves the origin by the skin's list or grid offsets; the translation at 859 captures
        // this state for restoring later.
        if (columnCount == 1)
			{
				g.translate(sm.getInt((short) 106), sm.getInt((short) 107));
			} else {
				g.translate(sm.getInt((short) 126), sm.getInt((short) 127));
			}

        // With no items, a centred message replaces the cells.
        if (itemCount <= 0)
        {
            final int textWidth = getWidth() - getWidth()/10;
            int pt = font.getLineHeight() + 4;
            String itemNoExists = Local.getText(loadingFlag ? 102 : 103);
            font.drawWrapped(g, itemNoExists,
                    getWidth()/2,
                    pt,
                    textWidth,
                    getHeight() - 20,
                    Graphics.HCENTER | Graphics.BASELINE
             );
            return;
        }

		final int shownItems = Math.min(cellsPerPage, itemCount);

		int sbx = 0;
		int totalWidth = canvasWidth;
		int totalHeight = canvasHeight;
        final int totalRows = Math.min(rowCount, itemCount);

		// The scroll bar counts rows, e.g. 10 items in 3 columns give 4 steps, and selection 7
		// sits at step 2.
		scrollBar.steps = (itemCount + columnCount - 1) / columnCount;
		scrollBar.position = selectedIndex / columnCount;
		// The scroll bar takes its width from the cell area: it goes on the right for
		// left-to-right text, and on the left with cells shifted past it for right-to-left.
		if (ScrollBar.isEnabled())
        {
			totalWidth = totalWidth - scrollBar.width;
			scrollBar.left = (MidletHelper.rightToLeft) ? sbx : totalWidth;
			sbx = (MidletHelper.rightToLeft) ? scrollBar.width : 0;
		}
		final int itemW = totalWidth / columnCount;
		final int itemH = totalHeight / rowCount;

		final int tx = g.getTranslateX();
		final int ty = g.getTranslateY();
		
		final int cx = g.getClipX();
		final int cy = g.getClipY();
		final int cw = g.getClipWidth();
		final int ch = g.getClipHeight();
		
		final int clipWidth = itemW;
		final int clipHeight = itemH;

		// Right-to-left layout starts at the rightmost column and steps leftwards by a negative
		// ts.
		final int x0 = (MidletHelper.rightToLeft) ? ((canvasWidth) - clipWidth) : sbx;
		final int ts = clipWidth * ((MidletHelper.rightToLeft) ? (-1) : 1);

		g.translate(x0, 0);
		
        final boolean focusTextures = sm.getBoolean((short) 114);
        final boolean textures = sm.getBoolean((short) 115);
		int x = 0;
		// In list mode an index past the end wraps to the start, matching adjustScroll's wrapped
		// pages; grid mode stops at the last item.
		for (int i = 0; i < shownItems; i++)
        {
			int index = firstVisible + i;
			if (index >= itemCount) {
				if (columnCount > 1) {
					break;
				}
				index = index - itemCount;
			}
			final Offer item = pageSource.getItem(index, false);
            final boolean selected = (index == selectedIndex);
            // The selected cell uses the focused layout when skin flag 115 is set, other cells
            // when flag 114 is set.
            final boolean focused = (selected && textures)
                        ||
                            (!selected && focusTextures)
            ;
            paintCell(g, sm, item, selected, focused, clipWidth, clipHeight);
			x++;
			if (x >= columnCount) {
				x = 0;
				// After the last column the origin returns to the first column and moves down one
				// row, e.g. 3 columns with ts 40 give translate(-80, itemH).
				g.translate(-(columnCount - 1) * ts, itemH);
			} else {
				g.translate(ts, 0);
			}
		}
		// Restores the origin from before the cell loop, so the scroll bar is drawn in the
		// skin-offset space; the saved clip is reset afterwards.
		g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
		scrollBar.paint(g);
		g.setClip(cx, cy, cw, ch);
        }
	        } catch (Error e) {/*NOP*/}
    }
}
