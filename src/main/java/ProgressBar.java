/*
 * Draws a bordered bar whose interior is split into a filled part and an empty part in proportion
 * to a percentage. setPercent only stores the value, and painting happens when draw is called with
 * a Graphics. drawFill remembers the last percent it painted and skips repainting when that value
 * has not changed.
 */
import javax.microedition.lcdui.Graphics;

public class ProgressBar
{
  int x, y;
  int width;
  int height;
  int percent;
  String label;
  int direction;
  int drawnPercent;
  int colorFill, colorEmpty, colorBorder;

  public ProgressBar(String label, int x, int y, int width, int height,
                     int direction, int colorFill, int colorEmpty, int colorBorder)
  {
    this.label = label;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    percent = 0;
    // -1 can never equal a clamped percent, so the first drawFill always paints.
    drawnPercent = -1;
    this.direction = direction;
    this.colorFill = colorFill;
    this.colorEmpty = colorEmpty;
    this.colorBorder = colorBorder;
  }

  /**
   * Clamps to 0..100, so percent 150 is stored as 100.
   */
  final void setPercent(int percent)
  {
    this.percent = percent;
    if(this.percent < 0)
    {
      this.percent = 0;
    }
    if(this.percent > 100)
    {
      this.percent = 100;
    }
  }

  private final void drawFill(Graphics g)
  {
    if(drawnPercent == percent)
    {
      // No change to fill
      return;
    }
    drawnPercent = percent;

    int fill;
    int empty;

    // Rounds to the nearest pixel of the inner width (width minus the border). For example, width
    // 50 and percent 35 give (48*350+500)/1000 = 17, since 16.8 rounds up.
    fill = ((width-2)*percent*10 + 500) / 1000;

    // direction 0 fills from the left, any other value from the right
    if(direction == 0)
    {
      g.setColor(colorFill);
      g.fillRect(x+1, y+1, fill, height-2);

      g.setColor(colorEmpty);
      g.fillRect(x+1+fill, y+1, width-fill-2, height-2);
    }

    else
    {
      // Mirrors the fill so that the empty part sits on the left.
      empty = width-2-fill;

      g.setColor(colorFill);
      g.fillRect(x+1+empty, y+1, width-empty-2, height-2);

      g.setColor(colorEmpty);
      g.fillRect(x+1, y+1, empty, height-2);
    }
  }

  final void draw(Graphics g)
  {
    g.setColor(colorBorder);
    g.drawRect(x, y, width-1, height-1);

    // Clearing the cache makes draw always repaint the interior together with the border.
    drawnPercent = -1;
    drawFill(g);
  }
}
