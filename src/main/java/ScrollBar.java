/*
 * Draws a vertical scroll indicator: a filled track plus an outlined, filled thumb whose size and
 * offset come from steps and position, using three colors from the current Skin.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollBar
{
   public int position = 0;
   public int steps = 100;
   public int left;
   public int top;
   public int width;
   public int height;
   
   public ScrollBar(int left, int top, int width, int height)
   {
      super();
      this.left = left;
      this.top = top;
      this.width = width;
      this.height = height;
   }
   
   public static boolean isEnabled()
   {
      return true;
   }
   
   public void paint(Graphics graphics)
   {
      Skin skin;
      int thumbTop;
      int thumbHeight;
      if (isEnabled())
      {
         skin = Skin.getCurrent();
         graphics.setColor(skin.getInt((short)111));
         graphics.fillRect(this.left + 1, this.top, this.width - 2, this.height + 1);
         graphics.setColor(skin.getInt((short)112));
         // With one step or fewer the thumb covers the whole track.
         if (this.steps <= 1)
         {
            thumbTop = this.top;
            thumbHeight = this.height - 1;
         }
         else
         {
            // Example: height 100, steps 5 and position 2 give a 20-pixel thumb at top + 79*2/4 =
            // top + 39, then moved down one pixel; the 9-pixel minimum keeps small thumbs visible,
            // and position is expected in 0..steps-1.
            if ((thumbHeight = this.height / this.steps) < 9)
            {
               thumbHeight = 9;
            }
            thumbTop = this.top + (this.height - 1 - thumbHeight) * this.position / (this.steps - 1);
         }
         thumbTop = thumbTop + 1;
         graphics.drawRect(this.left, thumbTop, this.width - 1, thumbHeight - 1);
         graphics.setColor(skin.getInt((short)110));
         graphics.fillRect(this.left + 1, thumbTop + 1, this.width - 2, thumbHeight - 2);
      }
   }
}
