/*
 * Plays a media clip held in a byte array on this canvas, switching the visible commands as the
 * Player reports state changes. The constructor shows the screen and starts playback; playerUpdate
 * swaps play and back for pause and stop while playing, commandAction drives the Player or moves
 * on to the offer screens, and keyReleased adjusts volume in steps of ten. Leaving through back,
 * buy, get or an error calls release before the screen is removed.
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
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class VideoCanvas extends Canvas implements CommandListener, PlayerListener
{
   private Player player = null;
   private VolumeControl volume = null;
   private VideoControl video = null;
   private Offer offer = null;
   private String mimeType = null;
   /**
    * playing mirrors whether the pause/stop pair is shown; hasStarted records that a STARTED event
    * was received at least once.
    */
   private boolean playing = false;
   private boolean hasStarted = false;
   /**
    * Kept within 10..100 by keyReleased and only changed when a VolumeControl exists.
    */
   private int volumeLevel = 50;
   private CommandRegistry commands;
   private Image logo = null;
   
   public VideoCanvas(Offer offer, byte[] data, String mimeType) throws IOException
   {
      super();
      this.setTitle(Local.getText(218));
      this.setFullScreenMode(false);
      this.offer = offer;
      this.mimeType = mimeType;
      this.setCommandListener(this);
      this.addCommand(CommandRegistry.backCommand);
      // A missing logo is tolerated; paint then draws nothing of its own.
      try
      {
         this.logo = Skin.getCurrent().getImageById((short)202);
      }
      catch (Throwable e)
      {
      }
      this.commands = new CommandRegistry(this);
      CatalogController.addSubscriptionCommands(this.offer, this.commands);
      // The canvas is pushed before playback starts so that reportError can remove it again on
      // failure.
      ScreenStack.getInstance().push(this);
      startPlayback(data);
   }
   
   private void startPlayback(byte[] data) throws IOException
   {
      InputStream stream = null;
      try
      {
         stream = new ByteArrayInputStream(data);
         // An IOException from createPlayer is not caught here and reaches the constructor's
         // caller after the finally block runs.
         this.player = Manager.createPlayer(stream, this.mimeType);
         this.player.addPlayerListener(this);
         this.player.realize();
         this.video = (VideoControl)this.player.getControl("VideoControl");
         if (this.video != null)
         {
            // Mode 1 is VideoControl.USE_DIRECT_VIDEO, so video is drawn straight onto this
            // canvas; the offsets center it, e.g. a 176-pixel-wide clip on a 240-pixel canvas
            // starts at x = 32.
            this.video.initDisplayMode(1, this);
            this.video.setDisplayLocation((this.getWidth() - this.video.getSourceWidth()) / 2, (this.getHeight() - this.video.getSourceHeight()) / 2);
            this.video.setVisible(true);
         }
         // May be null; keyReleased then leaves the volume untouched.
         this.volume = (VolumeControl)this.player.getControl("VolumeControl");
         this.player.start();
      }
      catch (MediaException e)
      {
         // A message without the word "error", or no message at all, is reported as fatal.
         reportError(e.getMessage() == null || e.getMessage().indexOf("error") == -1);
         return;
      }
      catch (SecurityException e)
      {
         // A denied permission releases the player and shows a message, but the canvas stays on
         // the screen stack.
         release();
         ProgressAlert.showMessage(Local.getText(139));
         return;
      }
      finally
      {
         try
         {
            stream.close();
         }
         catch (IOException e)
         {
         }
         // Runs on every outcome, success included, after the stream is closed.
         MidletHelper.collectGarbage();
      }
   }
   
   private void reportError(boolean fatal)
   {
      ServiceException error;
      if (fatal)
      {
         error = new ServiceException(-18);
      }
      else
      {
         error = new ServiceException(-19);
      }
      release();
      ProgressAlert.showError(error);
      ScreenStack.getInstance().remove(this);
   }
   
   private void release()
   {
      this.video = null;
      this.volume = null;
      if (this.player != null)
      {
         // The listener is removed first so events caused by deallocate and close do not reach
         // playerUpdate.
         this.player.removePlayerListener(this);
         try
         {
            // deallocate throws IllegalStateException on an already closed player; that case is
            // ignored and close still runs.
            this.player.deallocate();
         }
         catch (IllegalStateException e)
         {
         }
         this.player.close();
      }
      this.player = null;
   }
   
   public void commandAction(Command command, Displayable displayable)
   {
      if (command == CommandRegistry.buyCommand || command == CommandRegistry.getCommand)
      {
         release();
         ScreenStack.getInstance().remove(this);
         MidletHelper.collectGarbage();
         // The second argument is true for buy and false for get.
         CatalogController.getInstance().showOffersFor(this.offer, command == CommandRegistry.buyCommand);
      }
      else if (command == CommandRegistry.playCommand)
      {
         if (this.player != null)
         {
            try
            {
               // A start failure is ignored; the commands change only when playerUpdate reports
               // STARTED.
               this.player.start();
               return;
            }
            catch (MediaException e)
            {
               return;
            }
         }
      }
      else if (command == CommandRegistry.stopCommand || command == CommandRegistry.pauseCommand)
      {
         if (this.player != null)
         {
            try
            {
               this.player.stop();
            }
            catch (MediaException e)
            {
            }
            // stopping also rewinds to the start
            if (command == CommandRegistry.stopCommand)
            {
               try
               {
                  this.player.setMediaTime(0);
                  return;
               }
               catch (MediaException e)
               {
                  return;
               }
            }
         }
      }
      else
      {
         if (command == CommandRegistry.backCommand)
         {
            release();
            ScreenStack.getInstance().remove(this);
            MidletHelper.collectGarbage();
            return;
         }
         boolean enable;
         if ((enable = command == CommandRegistry.startCommand) || command == CommandRegistry.openContentCommand)
         {
            // enable is true for the start command and false for open content.
            MidletHelper.dispatchTarget(enable, this.offer.item);
         }
      }
   }
   
   public void playerUpdate(Player source, String event, Object data)
   {
      // Commands are swapped only on a transition between states, so repeated events leave the
      // command set unchanged.
      if (event == PlayerListener.STARTED)
      {
         if (!this.hasStarted)
         {
            this.hasStarted = true;
         }
         if (!this.playing)
         {
            this.removeCommand(CommandRegistry.playCommand);
            this.removeCommand(CommandRegistry.backCommand);
            this.addCommand(CommandRegistry.pauseCommand);
            this.addCommand(CommandRegistry.stopCommand);
         }
         this.playing = true;
      }
      else if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED_AT_TIME || event == PlayerListener.STOPPED || event == PlayerListener.ERROR || event == PlayerListener.CLOSED)
      {
         if (this.playing)
         {
            this.removeCommand(CommandRegistry.pauseCommand);
            this.removeCommand(CommandRegistry.stopCommand);
            this.addCommand(CommandRegistry.playCommand);
            this.addCommand(CommandRegistry.backCommand);
         }
         this.playing = false;
      }
      else if (event == PlayerListener.DEVICE_UNAVAILABLE)
      {
         // Ignored while not playing; otherwise the pause/stop pair gives way to back and, once
         // playback has started before, to play.
         if (!this.playing)
         {
            return;
         }
         this.removeCommand(CommandRegistry.pauseCommand);
         this.removeCommand(CommandRegistry.stopCommand);
         this.addCommand(CommandRegistry.backCommand);
         if (!this.hasStarted)
         {
            this.removeCommand(CommandRegistry.playCommand);
            reportError(false);
         }
         else
         {
            this.addCommand(CommandRegistry.playCommand);
         }
         this.playing = false;
      }
      else if (event == PlayerListener.DEVICE_AVAILABLE)
      {
         // Adds play and back without removing anything; adding a command already present has no
         // effect in LCDUI.
         this.addCommand(CommandRegistry.playCommand);
         this.addCommand(CommandRegistry.backCommand);
      }
   }
   
   public void paint(Graphics graphics)
   {
      if (this.logo != null)
      {
         // Only the logo is drawn here; the video itself is rendered by the VideoControl.
         graphics.drawImage(this.logo, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
   }
   
   public void keyReleased(int keyCode)
   {
      // Works on a copy so the stored level changes only when a VolumeControl exists and the
      // clamped value differs.
      int level = this.volumeLevel;
      // The rightToLeft flag reverses which key direction raises the volume.
      if (keyCode == 2 || keyCode == -3)
      {
         if (!MidletHelper.rightToLeft)
         {
            level -= 10;
         }
         else
         {
            level += 10;
         }
      }
      else if (keyCode == 5 || keyCode == -4)
      {
         if (MidletHelper.rightToLeft)
         {
            level -= 10;
         }
         else
         {
            level += 10;
         }
      }
      // Example: at 100 another raise gives 110, clamped back to 100, which equals the current
      // level so setLevel is not called; at 10 a lowering gives 0, clamped to 10.
      if (level < 10)
      {
         level = 10;
      }
      else if (level > 100)
      {
         level = 100;
      }
      if (this.volume != null && level != this.volumeLevel)
      {
         this.volumeLevel = level;
         this.volume.setLevel(this.volumeLevel);
      }
      super.keyReleased(keyCode);
   }
}
