/*
 * Plays a byte array of a given MIME type on a detail screen, with play, pause, stop and back
 * commands and a static volume shared by all instances that starts at 50. The constructor builds
 * the screen and starts the player, and pushes the screen unless a media failure cleared it.
 * playerUpdate swaps the commands as the player starts and stops, and commandAction releases the
 * player before leaving the screen or dispatching the item. drawVolumeIndicator draws the volume
 * as bars between two triangles, and adjustVolume moves it in steps of ten.
 */
import com.nokia.mid.appl.prem.Local;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The Class MediaPlayerScreen.
 */
public final class MediaPlayerScreen implements PlayerListener, CommandListener {

	/**
	 * Set to null once the screen is removed; the constructor checks this after starting the
	 * player.
	 */
	private Displayable screen;
	private CommandRegistry commands;

	/** The player. */
	public Player player = null;

	/** The volume control. */
	private VolumeControl volumeControl = null;

	public final Offer item;

	/** The mime type. */
	private String mimeType;

	/**
	 * wasStarted records the first STARTED event, and playing lets the commands change only on
	 * real state transitions.
	 */
	private boolean wasStarted = false;
	private boolean playing = false;

	/**
	 * Indicator sizes come from the screen size: bar height is a fifth of the screen height, and ten
	 * bar steps fill it.
	 */
	private final static int BAR_HEIGHT = CommandRegistry.screenHeight / 5;
	private final static int BAR_STEP = BAR_HEIGHT / 10;
	/**
	 * For a 240x320 screen: BAR_HEIGHT 64, BAR_STEP 6, SPEAKER_WIDTH 144, BAR_GAP 5, TRIANGLE_SIZE
	 * 8 and BAR_WIDTH (144-16-55)/10 = 7.
	 */
	private final static int SPEAKER_WIDTH = 3 * CommandRegistry.screenWidth / 5;
	private final static int BAR_GAP = 2 * SPEAKER_WIDTH / 10 / 5;
	private final static int TRIANGLE_SIZE = 3 * SPEAKER_WIDTH / 10 / 5;
	private final static int BAR_WIDTH = (SPEAKER_WIDTH - 2 * TRIANGLE_SIZE - BAR_GAP * 11) / 10;

	/** The volume. */
	private static int volume = 50;

	public MediaPlayerScreen(Offer item, byte[] bytes, String mimeType) throws IOException {
		this.item = item;

		this.mimeType = mimeType;

		screen = DetailItem.create((short) 3, this, this, Local.getText(218), null);
		screen.addCommand(CommandRegistry.backCommand);
		// A media failure removes the screen and sets it to null, so the return below skips the
		// push.
		startPlayer(bytes);
		if (screen == null) {
			return;
		}

	    commands = new CommandRegistry(screen);
		CatalogController.addSubscriptionCommands(this.item, commands);

		ScreenStack.getInstance().push(screen);
	}

	/**
	 * Checks if is protocol supported.
	 *
	 * @param type the type
	 *
	 * @return true, if is protocol supported
	 */
	public static boolean isProtocolSupported(String type) {
		// Manager lists the protocols for the content type; null or empty means none.
		String[] s = Manager.getSupportedProtocols(type);
		if (s == null || s.length == 0)
			return false;
		return true;
	}

	/**
	 * Draw volume indicator.
	 *
	 * @param g the g
	 * @param yOffset the y offset
	 */
	public static void drawVolumeIndicator(Graphics g, int yOffset) {
		Skin skin = Skin.getCurrent();

		// Centers the speaker in the clip width; the triangles point out from both ends at half
		// the bar height.
		int x = (g.getClipWidth() - SPEAKER_WIDTH) / 2;
		g.setColor(skin.getInt((short) 150));
		int y = BAR_HEIGHT / 2 + yOffset;
		g.fillTriangle(x, y, x + TRIANGLE_SIZE, y + TRIANGLE_SIZE, 
				x + TRIANGLE_SIZE, y - TRIANGLE_SIZE);

		int rightX = x + SPEAKER_WIDTH;
		g.fillTriangle(rightX, y, rightX - TRIANGLE_SIZE, y + TRIANGLE_SIZE, rightX - TRIANGLE_SIZE, y - TRIANGLE_SIZE);

		// Shifts the origin past the left triangle and one gap; the translation stays on g after
		// return.
		g.translate(TRIANGLE_SIZE + BAR_GAP, 0);
		// With rightToLeft the bars are drawn from 10 down to 1, mirroring the indicator;
		// otherwise from 0 up to 9.
		int offset = (MidletHelper.rightToLeft) ? 10 : 0;
		for (int i = offset; 
			((MidletHelper.rightToLeft) ? (i != 0) : (i != 10)); 
			i = ((MidletHelper.rightToLeft) ? i - 1 : i + 1)) {
			// Bar i is lit when i*10 <= volume, so at 50 bars 0 to 5 are lit; bar 0 has zero
			// height.
			g.setColor(skin.getInt(i * 10 <= volume ? (short) 152 
					: (short) 153));
		
			// The top is BAR_HEIGHT - i*BAR_STEP - 4, so all bars share a bottom edge 4 pixels
			// above BAR_HEIGHT.
			g.fillRect(Math.abs(offset - i) * (BAR_GAP + BAR_WIDTH) + x, BAR_HEIGHT - i * BAR_STEP - 4 + yOffset, BAR_WIDTH, i * BAR_STEP);
		}
	}

	public static int getBarHeight() {
		return BAR_HEIGHT;
	}

	/**
	 * Start player.
	 *
	 * @param data the media data
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void startPlayer(byte[] data) throws IOException {
		InputStream st = null;

		try {
			st = new ByteArrayInputStream(data);
			player = Manager.createPlayer(st, mimeType);
			player.addPlayerListener(this);
			// realize comes first because getControl throws on an unrealized player.
			player.realize();

			volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
			if (volumeControl != null)
				volumeControl.setLevel(volume);

			player.start();

		} catch (MediaException e) {
			// Missing messages or ones without "error" become -18 (format unsupported); others
			// become -19.
			onPlayerFailed(e.getMessage() == null || e.getMessage().indexOf("error") == -1);
		} catch (SecurityException ss) {
			// A security refusal releases the player and shows message 139, but the screen is
			// kept.
			release();
			ProgressAlert.showMessage(Local.getText(139));
		} finally {
			// On every path the stream is closed and garbage collected.
			try {st.close();} catch (IOException e) {}
		
			MidletHelper.collectGarbage();
		}
	}

	private void onPlayerFailed(boolean formatUnsupported) {
		ServiceException ex = null;
		if (formatUnsupported) {
			ex = new ServiceException(-18);
		}
		else {
			ex = new ServiceException(-19);
		}

		release();

		ProgressAlert.showError(ex);

		ScreenStack.getInstance().remove(screen);
		screen = null;
	}

	/**
	 * Release.
	 */
	private void release() {
		// The listener is removed before closing, so close events never reach playerUpdate;
		// deallocate's IllegalStateException is ignored.
		volumeControl = null;
		if (player != null) {
			player.removePlayerListener(this);

			try {
				player.deallocate();
			} catch (IllegalStateException e) {}

			player.close();
		}

		player = null;

		MidletHelper.collectGarbage();
	}


	/**
	 * Adjust volume.
	 *
	 * @param gameAction the game action
	 */
	public final void adjustVolume(int gameAction) {
		// With rightToLeft the direction of the left and right keys is reversed.
		if (gameAction == Canvas.LEFT) {
			// For example, volume 95 and RIGHT without rightToLeft gives 105, clamped to 100.
			volume = (!MidletHelper.rightToLeft) ? volume - 10 : volume + 10;
		} else if (gameAction == Canvas.RIGHT) {
			volume = (MidletHelper.rightToLeft) ? volume - 10 : volume + 10;
		}

		if (volume < 0) {
			volume = 0;
		} else if (volume > 100) {
			volume = 100;
		}

		if (volumeControl != null) {
			volumeControl.setLevel(volume);
		}
	}

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public final void commandAction(Command command, Displayable displayable) {

		// Buy and get both release the player and remove the screen; the flag passed tells which
		// was chosen.
		if( command == CommandRegistry.buyCommand || command == CommandRegistry.getCommand) 
		{
			release();
			ScreenStack.getInstance().remove(screen);
			screen = null;

			MidletHelper.collectGarbage();
			
			CatalogController.getInstance().showOffersFor(item, (command == CommandRegistry.buyCommand));
		}
		else if (command == CommandRegistry.playCommand) {
			if (player != null) {
				try {
					player.start();
				} catch (Exception e) {}
			}
		} else if (command == CommandRegistry.pauseCommand || command == CommandRegistry.stopCommand) {
			// Pause only stops; stop also rewinds to time 0.
			if (player != null) {
				try {
					player.stop();
				} catch (Exception e) {}
				if (command == CommandRegistry.stopCommand) {
					try {
						player.setMediaTime(0);
					} catch (Exception e) {}
				}
			}
		} else if (command == CommandRegistry.backCommand) {
			release();
			ScreenStack.getInstance().remove(screen);
			screen = null;
		} else if (command == CommandRegistry.startCommand) {
			// Unlike open-content, start leaves the screen on the stack.
			release();
			MidletHelper.dispatchTarget(true, item.item);
		
		} else if (command == CommandRegistry.openContentCommand) {
			release();
			ScreenStack.getInstance().remove(screen);
			screen = null;
			MidletHelper.dispatchTarget(false, item.item);
		}
	}


	/* (non-Javadoc)
	 * @see javax.microedition.media.PlayerListener#playerUpdate(javax.microedition.media.Player, java.lang.String, java.lang.Object)
	 */
	public final void playerUpdate(Player player, String event, Object data) {
		if (event == PlayerListener.STARTED) {
			if (!wasStarted)
				wasStarted = true;

			if (!playing) {
				screen.addCommand(CommandRegistry.pauseCommand);
				screen.addCommand(CommandRegistry.stopCommand);
				screen.removeCommand(CommandRegistry.playCommand);
				screen.removeCommand(CommandRegistry.backCommand);
			}

			playing = true;

		} else if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED_AT_TIME
				|| event == PlayerListener.STOPPED || event == PlayerListener.ERROR || event == PlayerListener.CLOSED) {

			if (playing) {
				screen.addCommand(CommandRegistry.playCommand);
				screen.addCommand(CommandRegistry.backCommand);
				screen.removeCommand(CommandRegistry.pauseCommand);
				screen.removeCommand(CommandRegistry.stopCommand);
			}

			playing = false;

		} else if (event == PlayerListener.DEVICE_UNAVAILABLE) {

			if (playing) {
				screen.removeCommand(CommandRegistry.pauseCommand);
				screen.removeCommand(CommandRegistry.stopCommand);
				screen.addCommand(CommandRegistry.backCommand);
			}

			// Losing the device before any start counts as a failure (-19); otherwise the media is
			// rewound and play is offered again.
			if (!wasStarted) {
				screen.removeCommand(CommandRegistry.playCommand);
				onPlayerFailed(false);
			} else {
				try {
					this.player.setMediaTime(0);
				} catch (MediaException e) {}

				screen.addCommand(CommandRegistry.playCommand);
			}

			playing = false;
		} else if (event == PlayerListener.DEVICE_AVAILABLE) {
			// Adds play and back again when the device returns.
			screen.addCommand(CommandRegistry.playCommand);
			screen.addCommand(CommandRegistry.backCommand);
		}
	}

}
