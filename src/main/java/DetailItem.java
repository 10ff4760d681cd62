/*
 * Shows one item in detail on a Form: an Offer, a plain Image or a MediaPlayerScreen, laid out top
 * to bottom in a TextPanel that this CustomItem paints and scrolls. create builds the form and the
 * item and sets the mode. setContent then either takes an image directly or queues a
 * ContentFetcher, whose progress, data and error callbacks drive a busy bar and rebuild the panel
 * when the download ends. buildContent fills the panel once and afterwards only resizes it, so
 * refresh and onData clear the flow field first to force a full rebuild. updateView re-reads the
 * Offer and sets the commands, and commandAction handles cancel itself while passing other
 * commands to the caller's listener.
 */
import com.nokia.mid.appl.prem.Local;

import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Screen;

public final class DetailItem extends CustomItem implements CommandListener, DownloadCallback {
	private Form form;
	private String text = "";
	private String footer = "";
	private TextPainter textStyle = null;
	private Image image = null;
	private BusyBar positionBar = null;
	private BusyBar busyIndicator = null;
	public MediaPlayerScreen playerScreen = null;
	public Offer content = null;
	private TextPanel flow = null;
	/**
	 * Selects layout and title: 0, 1 and 3 take the caller's title and footer, 2 uses a fixed
	 * localized title and scales the image, and 3 centres the image and lets left and right scroll
	 * the panel.
	 */
	private short mode;
	/**
	 * Set by onProgress after it asks for a redraw and cleared by paint, so a burst of progress
	 * calls invalidates the item once per paint.
	 */
	private boolean painted = false;
	/**
	 * True only while a download started by setContent is running; the data and error callbacks
	 * check it, so results arriving after cancelLoad are ignored.
	 */
	private boolean loading = false;
	private ContentFetcher loadRequest = null;
	/**
	 * When set, mode 0 or 2 gets the exit command rather than back.
	 */
	private boolean compact = false;
	private int lastWidth;
	private int height;
	private int itemWidth;
	private int itemHeight;
	private CommandRegistry menu;
	private CommandListener listener;
	/**
	 * Holds the item of the last form built in mode 2 until takePending collects it.
	 */
	private static DetailItem pending = null;
	/**
	 * Changed only in traverse: 1 after scrolling up over content taller than the view, 3 when
	 * scrolling down reaches the end, 2 otherwise; it starts at 2.
	 */
	private int scrollState = 2;
	private Image background = null;
	/**
	 * Pixel offset of the visible window into the panel, moved in steps of 20 by traverse and used
	 * by paint to pin the background.
	 */
	private int scrollOffset = 0;

	/**
	 * Stops the busy bar animation when the item leaves the screen.
	 */
	public final void hideNotify ()
	{
		if (busyIndicator != null)
		{
			this.busyIndicator.stop ();
		}
		super.hideNotify ();
	}

	private DetailItem (Form form)
	{
		super ("");
		this.menu = new CommandRegistry (form);
		this.form = form;
		form.getWidth ();
		// Sizes the busy bar and the player slot: a 240-pixel screen gives a 168-pixel-wide bar,
		// and a 320-pixel form gives a height of 35 (320 / 9).
		this.itemWidth = (CommandRegistry.screenWidth * 7) / 10;
		int h = (form.getHeight () > 0) ? form.getHeight () : CommandRegistry.screenHeight;
		this.itemHeight = h / 9;
	}

	/**
	 * Stops the download the user cancelled, then rebuilds the panel without the busy bar (now
	 * null) and resets the commands, which no longer include cancel because loading is false.
	 */
	private void cancelLoad ()
	{
		if (loading)
		{
			if (busyIndicator != null)
			{
				this.busyIndicator.stop ();
			}
			busyIndicator = null;
			loading = false;
			if (loadRequest != null)
			{
				RequestQueue.getInstance ().cancel (this.loadRequest);
			}
			this.refresh ();
			this.updateView ();
		}
	}

	public final void onStart (Object id)
	{
	}

	public final boolean handleStream (InputStream in)
	{
		return false;
	}

	/**
	 * The first progress report turns the animated, indeterminate bar into a bar showing completed
	 * against total.
	 */
	public final void onProgress (int completed, int total)
	{
		if (this.busyIndicator.animated)
		{
			this.busyIndicator.stop ();
			this.busyIndicator.animated = false;
		}
		this.busyIndicator.maxPercent = total;
		this.busyIndicator.position = completed;
		if (!this.painted)
		{
			this.requestRedraw ();
			this.painted = true;
		}
	}

	private void showError ()
	{
		ProgressAlert.showError (new ServiceException (-23));
		this.refresh ();
	}

	/**
	 * Falls back to the image the Offer supplies itself and forces a full rebuild by clearing the
	 * flow before buildContent.
	 */
	private void refresh ()
	{
		this.image = content.loadImage (Skin.getCurrent (), 0, 0, 0, false);
		this.loadRequest = null;
		this.flow = null;
		this.buildContent (this.content);
		this.invalidate ();
	}

	public final void onData (Object id, byte []b)
	{
		// The busy bar and request are cleared even when the loading check below drops late data.
		this.busyIndicator = null;
		this.loadRequest = null;
		if (loading)
		{
			loading = false;
			boolean ok = false;
			try
			{
				this.image = Image.createImage (b, 0, b.length);
				if (image == null)
				{
					throw new IllegalArgumentException ();
				}
				ok = true;
			}
			catch (IllegalArgumentException ex)
			{
			}
			catch (OutOfMemoryError ex)
			{
			}
			// Bad image bytes and running out of memory both count as failure; that path calls
			// MidletHelper.collectGarbage, then shows the error and refreshes with the Offer's own
			// image.
			if (ok)
			{
				this.flow = null;
				this.buildContent (this.content);
				this.invalidate ();
			} else
			{
				MidletHelper.collectGarbage ();
				this.showError ();
			}
			this.updateView ();
		}
	}

	/**
	 * Returns true in every case. Code -24 gets its own alert pushed before the general error that
	 * showError always shows.
	 */
	public final boolean onError (Object id, ServiceException ex)
	{
		if (loading)
		{
			loading = false;
			if (busyIndicator != null)
			{
				this.busyIndicator.stop ();
				busyIndicator = null;
			}
			if (ex.code == -24)
			{
				ScreenStack.getInstance ().push (ProgressAlert.createError (ex));
			}
			this.showError ();
			this.updateView ();
		}
		return true;
	}

	/**
	 * Replaces the Offer with the one Offer.fromItem gives for its item, keeping the old one if
	 * none is returned.
	 */
	public final void updateView ()
	{
		if (this.content != null && this.content.item != null)
		{
			Offer o = Offer.fromItem (this.content.item);
			if (o != null)
			{
				this.content = o;
			}
		}
		if (this.mode == 2 || this.mode == 0)
		{
			if (this.compact)
			{
				this.menu.addCommand (CommandRegistry.exitCommand);
			} else
			{
				this.menu.addCommand (CommandRegistry.backCommand);
			}
		}
		if (this.loading)
		{
			this.menu.addCommand (CommandRegistry.cancelCommand);
		}
		if (this.content != null)
		{
			CatalogController.addCommandsFor (this.content, this.menu);
		}
		this.menu.clearCommands ();
	}

	/**
	 * Builds the panel in a fixed order: title, busy bar, player with its position bar, image,
	 * product list, subtitle, subscription summaries, properties, purchase details and footer,
	 * with empty lines as spacers. The parameter, not the field, gates the Offer sections, so a
	 * null argument leaves them out of a fresh build.
	 */
	private void buildContent (Offer content)
	{
		if (this.flow == null)
		{
			// A form not yet shown may have no width; the screen width stands in for it.
			int formWidth = (this.form.getWidth () > 0) ? this.form.getWidth () : CommandRegistry.screenWidth;
			this.flow = new TextPanel (0, 0, formWidth, this.height);
			Skin skin = Skin.getCurrent ();
			this.background = skin.getImageById ((short) 202);
			int imageHeight = 0;
			int lineWidth = 0;
			TextPainter normal = new TextPainter (Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x00);
			if (text != null && !"".equals (text))
			{
				this.flow.appendTextWithFlags (this.text, textStyle, Graphics.TOP | Graphics.HCENTER);
				flow.appendText ("", normal);
				// Estimates wrapped lines as the whole number of form widths in the text width, at
				// least 1: 500 pixels of text on a 240-pixel form gives 240×2 ≤ 500, so 2 lines,
				// and 720 > 500 stops the loop.
				int lines = 1;
				lineWidth = textStyle.font.substringWidth (this.text, 0, this.text.length ());
				while ((formWidth * (lines + 1)) <= lineWidth)
				{
					++lines;
				}
				imageHeight = imageHeight + lines * textStyle.getLineHeight () + normal.getLineHeight ();
			}
			if (this.busyIndicator != null)
			{
				this.flow.appendTextWithFlags (Local.getText (99), skin.getStyle ((short) 406), Graphics.TOP | Graphics.HCENTER);
				flow.appendText ("", normal);
				this.flow.appendObject (this.busyIndicator);
				flow.appendText ("", normal);
			}
			if (this.playerScreen != null)
			{
				int h = this.itemHeight;
				if (this.positionBar == null)
				{
					this.positionBar = new BusyBar (false, this, this.itemWidth, h);
					this.positionBar.start ();
				}
				// center the player vertically in the space left below the title
				int th = normal.getLineHeight ();
				// With a 320-pixel form, 40 pixels of title, a 20-pixel bar and a 35-pixel slot,
				// 225 pixels remain; at 15 pixels a line that is 15 lines, so 6 blank lines go
				// above the player and 7 between it and the position bar. A negative remainder
				// adds no blank lines.
				int spaceLeft = this.form.getHeight () - imageHeight - MediaPlayerScreen.getBarHeight () - h;
				int n = spaceLeft / th;
				int ni = n / 2;
				int so = ni - 1;
				for (int i = so; i > 0; i--)
				{
					flow.appendText ("", normal);
				}
				this.flow.appendObject (this.playerScreen);
				int sl = ni;
				for (int i = sl; i > 0; i--)
				{
					flow.appendText ("", normal);
				}
				this.flow.appendObject (this.positionBar);
			}
			if (image != null)
			{
				boolean centred = false;
				// Mode 2 shrinks the image to at most the preferred width; the scaled image
				// replaces the field, so later rebuilds start from it.
				if (this.mode == 2)
				{
					this.image = ImageResource.scaleToFit (this.image, Math.min (this.getPreferredWidth (), image.getWidth ()), 0);
				} else if (this.mode == 3)
				{
					centred = true;
				}
				this.flow.setImage (this.image, centred);
				flow.appendText ("", normal);
			}
			if (content != null)
			{
				if (content.getProductCount () > 0)
				{
					TextPainter listStyle = skin.getStyle ((short) 407);
					int count = content.getProductCount ();
					// A single product shows only its id, and nothing when the id is null or when
					// it is a subscription while the Offer has subscriptions.
					if (count == 1)
					{
						String s = null;
						if (!content.getProduct (0).getContentType ().equals ("subscription") || !content.hasSubscriptions ())
						{
							s = content.getProduct (0).getId ();
							if (s != null)
							{
								flow.appendText (Local.getText (219, new String[]
														  {
															  s
														  }), listStyle);
							}
						}
					} else
					{
						boolean first = false;
						for (int i = 0; i < content.getProductCount (); i++)
						{
							MessageRecord m;
							PurchaseOption opt;
							// Upgrades are listed only when a subscription with their title exists
							// and its display name equals that title; subscriptions are dropped
							// when their option is found and checkAvailability returns 0.
							if ((m = content.getProduct (i)).getContentType ().equals ("upgrade"))
							{
								if ((opt = content.findSubscription (m.getTitle ())) == null || !opt.getDisplayName ().equals (m.getTitle ()))
								{
									continue;
								}
							}
							if (m.getContentType ().equals ("subscription"))
							{
								if ((opt = content.subscriptions.findOption (m.getType ())) != null && opt.checkAvailability () == 0)
								{
									continue;
								}
							}
							// The heading goes in before the first listed product only, so if
							// every product is skipped no heading appears.
							if (!first)
							{
								flow.appendText (Local.getText (220), listStyle);
								first = true;
							}
							String name = m.getName ();
							String id = m.getId ();
							// A missing name falls back to the type and a missing id to a dash.
							if (name == null || "".equals (name))
							{
								name = m.getType ();
							}
							if (id == null || "".equals (id))
							{
								id = "-";
							}
							flow.appendText (Local.getText (221,
													  new String[]
													  {
														  name, id
													  }),
											 listStyle);
						}
					}
				}
				if (!"".equals (content.subtitle))
				{
					this.flow.appendText (this.content.subtitle, skin.getStyle ((short) 406));
				}
				if (content.subscriptions != null)
				{
					int optionCount = content.subscriptions.getOptionCount ();
					for (int i = 0; i < optionCount; i++)
					{
						PurchaseOption opt = content.subscriptions.getOption (i);
						String summary = DetailItem.formatSummary (opt);
						this.flow.appendText (summary, skin.getStyle ((short) 407));
					}
				}
				Hashtable t;
				if ((t = content.properties) != null)
				{
					flow.appendText ("\n" + Local.getText (33), skin.getStyle ((short) 407));
					// Hashtable key order is unspecified, so properties appear in no fixed order.
					for (Enumeration en = t.keys (); en.hasMoreElements ();)
					{
						String k = (String) en.nextElement ();
						int label = DetailItem.propertyTextId (k);
						// Property keys that propertyTextId does not recognise are skipped.
						if (label != -1)
						{
							flow.appendText (Local.getText (label) + ": " + t.get (k), skin.getStyle ((short) 406));
						}
					}
				}
				PurchaseEntry details;
				if ((details = PurchaseStore.get (this.content.item)) != null)
				{
					this.appendDetails (details);
				}
			}
			if (!"".equals (this.footer))
			{
				this.flow.appendText (this.footer, skin.getStyle ((short) 406));
			}
			flow.appendText ("", normal);
		} else
		{
			// The existing panel is only resized to the form width and the current height, keeping
			// its contents.
			this.flow.setBounds (0, 0, this.form.getWidth (), this.height);
		}
	}

	/**
	 * Builds the text for one subscription option. A non-null checkedAt date wins outright and
	 * returns that single line without the label; otherwise the label line, the expiresAt line,
	 * the remaining credit when above 0 and the auto-renew text are joined with newlines. For
	 * label "Gold", credit 3 and no dates the result is "Gold: \n", the credit line and "\n".
	 */
	private static String formatSummary (PurchaseOption opt)
	{
		Date start = opt.expiresAt;
		Date end = opt.checkedAt;
		int credit = opt.remaining;
		boolean autoRenew = opt.pendingRefresh;
		String s = null;
		String c = null;
		String des = "";
		String title;
		if (((title = opt.label) != null) && !title.equals (""))
		{
			des = opt.label + ": \n";
		}
		if (end != null)
		{
			return Local.getText (280, new String[]
						 {
							 MidletHelper.formatDate (end, true)
						 });
		}
		if (start != null)
		{
			s = Local.getText (278, new String[]
						 {
							 MidletHelper.formatDate (start, true)
						 });
		}
		if (credit > 0)
		{
			c = Local.getText (276, new String[]
						 {
							 Integer.toString (credit)
						 });
		}
		if (s != null)
		{
			des = des + s + "\n";
		}
		if (c != null)
		{
			des = des + c + "\n";
		}
		if (autoRenew)
		{
			des = des + Local.getText (285);
		}
		return des;
	}

	public static Form create (short mode, Object content, CommandListener listener, String title, String footer)
	{
		return DetailItem.create (mode, content, listener, title, footer, false);
	}

	/**
	 * Builds a Form holding one new DetailItem, which becomes the form's command listener. Modes
	 * outside 0 to 3 leave the title and footer empty.
	 */
	public static Form create (short mode, Object content, CommandListener listener, String title, String footer, boolean compact)
	{
		Form form = new Form (null);
		DetailItem item = new DetailItem (form);
		item.compact = compact;
		item.mode = mode;
		String pt = "";
		switch (mode)
		{
		case 0:
		case 1:
		case 3:
			pt = title;
			item.footer = footer;
			break;

		case 2:
			pt = Local.getText (72);
			// Kept for takePending; a later mode 2 form replaces it.
			DetailItem.pending = item;
			break;
		}
		form.setTitle (pt);
		item.setLayout (Item.LAYOUT_2 | Item.LAYOUT_TOP | Item.LAYOUT_CENTER);
		item.setContent (content);
		form.append (item);
		item.listener = listener;
		form.setCommandListener (item);
		return form;
	}

	/**
	 * Returns the stored item and clears it, so a second call gets null until another mode 2 form
	 * is made.
	 */
	public static DetailItem takePending ()
	{
		DetailItem pending = DetailItem.pending;
		DetailItem.pending = null;
		return pending;
	}

	private void appendDetails (PurchaseEntry details)
	{
		if (details != null)
		{
			if (details.metadata != null)
			{
				Skin skin = Skin.getCurrent ();
				this.flow.appendText ("\n" + Local.getText (223), skin.getStyle ((short) 407));
				this.flow.appendText (details.metadata, skin.getStyle ((short) 406));
				this.invalidate ();
			}
		}
	}

	private void setContent (Object content)
	{
		boolean cancel = false;
		if (content != null)
		{
			this.textStyle = Skin.getCurrent ().getStyle ((short) 402);
			if (content instanceof Offer)
			{
				this.content = (Offer) content;
				this.text = this.content.label;
				String img;
				if ((img = this.content.notes) != null)
				{
					this.loadRequest = new ContentFetcher (img, this);
					// If the queue refuses the request, the error shows at once and no busy bar is
					// made.
					if (RequestQueue.getInstance ().enqueue (this.loadRequest))
					{
						this.busyIndicator = new BusyBar (true, this, itemWidth, itemHeight);
						this.loading = true;
					} else
					{
						this.showError ();
					}
				} else
				{
					this.image = this.content.loadImage (Skin.getCurrent (), 0, 0, 0, true);
				}
			} else if (content instanceof Image)
			{
				image = (Image) content;
			} else if (content instanceof MediaPlayerScreen)
			{
				this.playerScreen = (MediaPlayerScreen) content;
				this.text = this.playerScreen.item.label;
			}
			if (!(content instanceof Offer))
			{
				cancel = true;
			}
		}
		// Only an Offer is passed on, so images and players build without the Offer sections.
		this.buildContent (cancel ? null : (Offer) content);
		this.updateView ();
	}

	/**
	 * Maps the eight known property keys to localized label ids; any other key gives -1.
	 */
	private static int propertyTextId (String k)
	{
		int f = -1;
		if ("version".equals (k))
		{
			f = 200;
		} else if ("size".equals (k))
		{
			f = 199;
		} else if ("author".equals (k))
		{
			f = 195;
		} else if ("year".equals (k))
		{
			f = 201;
		} else if ("album".equals (k))
		{
			f = 194;
		} else if ("resolution".equals (k))
		{
			f = 198;
		} else if ("length".equals (k))
		{
			f = 197;
		} else if ("fps".equals (k))
		{
			f = 196;
		}
		return f;
	}

	/**
	 * While a caller listener is set, cancel stops the download here and every other command goes
	 * to that listener. Without one, the screen is taken off the ScreenStack only when it is a
	 * ProgressAlert or the top screen.
	 */
	public final void commandAction (Command command, Displayable screen)
	{
		if (this.listener != null)
		{
			if (command == CommandRegistry.cancelCommand)
			{
				this.cancelLoad ();
				return;
			}
			this.listener.commandAction (command, screen);
			return;
		} else if (!(screen instanceof ProgressAlert) && screen != ScreenStack.getInstance ().peekScreen ())
		{
			return;
		}
		ScreenStack.getInstance ().remove (screen);
	}

	/**
	 * Scrolls 20 pixels per key press, but only when the panel is taller than the viewport. Down
	 * clamps near the end: with content 500 and viewport 300, a step from 160 reaches 180, which
	 * is at least 500 − 300 − 20, so it lands on 199. The visible rectangle always reports the
	 * offset, and true is returned in every case so focus stays in the item.
	 */
	public final boolean traverse (int dir, int viewportWidth, int viewportHeight, int[] visRect_inout)
	{
		if (dir == Canvas.UP)
		{
			if (flow.contentHeight > viewportHeight)
			{
				scrollOffset -= 20;
				if (scrollOffset < 0)
				{
					scrollOffset = 0;
				}
			}
		} else if (dir == Canvas.DOWN)
		{
			if (flow.contentHeight > viewportHeight)
			{
				if (scrollOffset + viewportHeight < flow.contentHeight)
				{
					scrollOffset += 20;
					if (scrollOffset >= flow.contentHeight - viewportHeight - 20)
					{
						scrollOffset = flow.contentHeight - viewportHeight - 1;
					}
				}
			}
		} else if (dir == Canvas.LEFT || dir == Canvas.RIGHT)
		{
			if (this.mode == 3)
			{
				if (dir == Canvas.LEFT)
				{
					this.flow.scrollForward ();
				} else if (dir == Canvas.RIGHT)
				{
					this.flow.scrollBack ();
				}
			}
			// Left and right also change the player's volume; the panel already exists, so
			// buildContent only resets its bounds before the repaint.
			if (this.playerScreen != null)
			{
				this.playerScreen.adjustVolume (dir);
				this.buildContent (null);
				this.repaint ();
			}
		}
		visRect_inout[0] = 0;
		visRect_inout[1] = scrollOffset;
		visRect_inout[2] = CommandRegistry.screenWidth;
		visRect_inout[3] = viewportHeight;
		if (dir == Canvas.UP)
		{
			if (this.scrollState == 2)
			{
				if (flow.contentHeight > viewportHeight)
				{
					this.scrollState = 1;
				}
			} else if (this.scrollState == 3)
			{
				this.scrollState = 2;
			}
		}
		if (dir == Canvas.DOWN)
		{
			if (this.scrollState == 2)
			{
				if (scrollOffset >= flow.contentHeight - viewportHeight)
				{
					this.scrollState = 3;
				}
			} else if (this.scrollState == 1)
			{
				this.scrollState = 2;
			} else
			{
				return true;
			}
		}
		return true;
	}

	public final void requestRedraw ()
	{
		this.invalidate ();
	}

	/**
	 * Rebuilds when the height changes or w differs from the stored width, which is set to the
	 * screen width rather than w.
	 */
	public final void sizeChanged (int w, int h)
	{
		if (w != this.lastWidth || h != this.height)
		{
			this.height = h;
			this.lastWidth = CommandRegistry.screenWidth;
			this.buildContent (null);
			this.invalidate ();
		}
	}

	public final int getPrefContentWidth (int height)
	{
		return CommandRegistry.screenWidth;
	}

	public final int getMinContentWidth ()
	{
		return CommandRegistry.screenWidth;
	}

	public final void paint (Graphics gfx, int w, int h)
	{
		// A system that never calls sizeChanged leaves the text flow 0 pixels high, which draws
		// only its first line; the painted size is passed on instead.
		if (h != this.height)
		{
			this.sizeChanged (w, h);
		}
		Object c;
		boolean f = false;
		Skin skin = Skin.getCurrent ();
		// Skin value 151, when it is an Integer, is both the border colour and the fill used when
		// there is no background image.
		if (f = (c = skin.getValue ((short) 151)) instanceof Integer)
		{
			gfx.setColor (((Integer) c).intValue ());
			gfx.drawRect (-1, -1, w + 1, h + 1);
		}
		if (background != null)
		{
			// Drawing at scrollOffset keeps the background fixed in the visible area while the text
			// scrolls.
			gfx.drawImage (background, 0, scrollOffset, Graphics.TOP | Graphics.LEFT);
		} else if (f)
		{
			gfx.setColor (((Integer) c).intValue ());
			gfx.fillRect (0, 0, w, h);
		}
		this.flow.paint (gfx);
		// Lets the next progress report request a redraw again.
		this.painted = false;
	}

	public final int getMinContentHeight ()
	{
		return (form.getHeight () > 0 ? form.getHeight () : CommandRegistry.screenHeight) - 2;
	}

	public final int getPrefContentHeight (int width)
	{
		// At least the form height minus 2, growing to the panel's full height so the form can
		// scroll over long content.
		return Math.max ((form.getHeight () > 0 ? form.getHeight () : CommandRegistry.screenHeight) - 2, flow != null ? flow.contentHeight : 0);
	}
}
