/*
 * Shows a full-screen image centred on the canvas until a timer fires or a key is pressed. Another
 * thread can block in waitForClose until close() runs. Both share a lock and a finished flag, so a
 * close that happens before the wait is not missed. playSound plays an optional resource sound and
 * closes the player when playback stops.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.StopTimeControl;
import javax.microedition.media.control.VolumeControl;

public final class SplashCanvas extends Canvas implements PlayerListener {
	private Image image;
	private Timer timer;
	private Object lock = new Object();
	private boolean finished = false;
	
	public SplashCanvas(Image img) {
		setFullScreenMode(true);
		image = img;
	}
	
	/**
	 * With no image or a delay of zero or less, the canvas counts as finished at once, so
	 * waitForClose returns without blocking.
	 */
	public final void scheduleClose(long ms) {
		if(image == null || ms <= 0) finished = true;
		else {
			finished = false;
			timer = new Timer();
			timer.schedule(new PollTask(this), ms);
		}
	}
	
	/**
	 * An interrupt ends the wait silently, as if the splash had closed.
	 */
	public final void waitForClose() {
		try {
			synchronized(lock) {
				if(finished) return;
				lock.wait();
			}
		} catch(InterruptedException e) {}
	}
	
	/**
	 * Skipped when the mute setting is on; any failure to create or play the sound is swallowed.
	 * The stop time is set in microseconds, so maxDuration is multiplied by 1000: 3000 becomes
	 * 3,000,000.
	 */
	public final void playSound(String uri, String fmt, int volume, long maxDuration) {
		if(Settings.getBoolean("mute", "")) return;
		
		try {
			Player player = Manager.createPlayer(getClass().
					getResourceAsStream(uri), fmt);
			player.realize();
			player.prefetch();
			VolumeControl ctrl;
			if((ctrl = (VolumeControl)((Controllable) player).getControl("VolumeControl")) != null)
				ctrl.setLevel(volume);

			StopTimeControl stopTime = (StopTimeControl)((Controllable) player)
				.getControl("StopTimeControl");
			
			if(maxDuration > 0 &&
					maxDuration < player.getDuration() &&
					stopTime != null) stopTime.setStopTime(maxDuration * 1000);
			player.addPlayerListener(this);
			player.start();
		} catch(Exception e) {}
	}
	
	/**
	 * Cancels a pending timer, removes the canvas from the screen stack, then marks it finished
	 * and wakes one waiting thread.
	 */
	public final void close() {
		synchronized(lock) {
			if(timer != null) {
				timer.cancel();
				timer = null;
			}
			
			ScreenStack.getInstance().remove(this);
			finished = true;
			lock.notify();
		}
	}
	
	public final void paint(Graphics g) {
		if(image != null) {
			g.drawImage(image,
					getWidth() / 2,
					getHeight() / 2,
					Graphics.HCENTER | Graphics.VCENTER);
		}
	}
	
	public final void keyPressed(int k) {
		close();
	}
	
	/**
	 * Every event except STARTED and VOLUME_CHANGED, such as end of media or reaching the stop
	 * time, releases the player.
	 */
	public final void playerUpdate(Player player, String evt, Object obj) {
		if(player != null &&
				!evt.equals(PlayerListener.STARTED) &&
				!evt.equals(PlayerListener.VOLUME_CHANGED))
			player.close();
	}
}
