/*
 * Draws a bordered progress bar that either runs a twelve-segment colour wave or fills in
 * proportion to position over maxPercent, and is itself the TimerTask that drives it. For the
 * animated form the constructor sizes the segments, blends the gradient and starts a 250 ms timer.
 * Each run tick moves the wave, copies the holder's player progress into position when a player
 * exists, and asks the holder to redraw, which leads back to paint.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

// Progress bar: an animated busy indicator, or the playback position of the holder's player.
public final class BusyBar extends TimerTask {
    public DetailItem playerHolder = null;
    public boolean animated = false;

    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;

    public int position = 0;
    public int maxPercent = 100;

    public int[] gradient = null;
    public Timer timer = null;
    /**
     * Width of each of the 12 segments; extraWidth holds the leftover pixels, which go one each to
     * the first segments.
     */
    private int segmentWidth;
    public int extraWidth;

    public BusyBar(boolean animated, DetailItem playerHolder, int width, int height) {
        this.animated = animated;
        this.playerHolder = playerHolder;
        this.width = width;
        this.height = height;
        if (animated) {
            int current;
            gradient = new int[12];
            segmentWidth = 0;
            // Stops at the first w with 12*(w+1) >= width-1; for width 50 that leaves segmentWidth
            // 4 (12*5=60 >= 49) and extraWidth 50-48=2.
            while (true) {
                current = segmentWidth;
                if (12 * (current + 1) >= this.width - 1) {
                    break;
                }
                segmentWidth = current + 1;
            }
            extraWidth = this.width - (segmentWidth * 12);
            Skin skin = Skin.getCurrent();
            int startColor = skin.getInt((short) 154);
            int endColor = skin.getInt((short) 155);
            for (int step = 0; step < 12; step++) {
                gradient[step] = Skin.blend(startColor, step, endColor, 11 - step);
            }
            start();
        }
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void paint(Graphics graphics) {
        if (animated) {
            int widened = 0;
            for (int segment = 0; segment < 12; segment++) {
                // For non-negative sums the value runs -10..11, so its absolute value is a valid
                // gradient index; at position 0 segment 0 uses index 10 and segment 10 uses index
                // 0, and each tick shifts the wave one segment.
                int abs = Math.abs((position + segment) % 22 - 12 + 2);
                graphics.setColor(gradient[abs]);
                if (widened < extraWidth) {
                    graphics.fillRect(x + 1 + widened + (segment * segmentWidth), y, segmentWidth + 1, height);
                    widened++;
                } else {
                    graphics.fillRect(x + 1 + widened + (segment * segmentWidth), y, segmentWidth, height);
                }
            }
        } else {
            graphics.setColor(Skin.getCurrent().getInt((short) 154));
            // Guards the division; width 102, position 50 and maxPercent 100 fill 50 pixels.
            if (maxPercent > 0) {
                graphics.fillRect(x + 2, y + 2, ((width - 2) * position) / maxPercent, height - 3);
            }
        }
        graphics.setColor(Skin.getCurrent().getInt((short) 150));
        graphics.drawRect(x, y, width, height);
    }

    public final void run() {
        // All exceptions and OutOfMemoryError are swallowed so a failed tick does not end the
        // Timer thread that runs this task.
        try {
            if (animated) {
                position++;
                if (position % 5 == 0) {
                    MidletHelper.collectGarbage();
                }
            }
            if (playerHolder.playerScreen != null && playerHolder.playerScreen.player != null) {
                try {
                    if (-1 != playerHolder.playerScreen.player.getMediaTime()) {
                        long mediaTime = playerHolder.playerScreen.player.getMediaTime();
                        long duration = playerHolder.playerScreen.player.getDuration();
                        int percent = (int) ((100 * mediaTime) / duration);
                        if (duration <= 0) {
                            return;
                        }
                        // Position only grows, except that a zero or negative percent is always
                        // taken and one above maxPercent never is.
                        if (percent <= maxPercent && (percent <= 0 || percent > position)) {
                            position = percent;
                        }
                    }
                } catch (Exception e) {
                    new StringBuffer().append("Stopping: ").append(e).toString();
                    stop();
                    return;
                }
            }
            playerHolder.requestRedraw();
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }
    }

    public final void start() {
        // Keeps repeated calls from scheduling the task again while a timer is running.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(this, 250, 250);
        }
    }

    public final void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
