/*
 * Provides the shared static services of a small MIDlet game: the MIDlet lifecycle, MIDI music,
 * shadowed text, a timed message bubble and a sprite-sheet frame renderer. Images and music come
 * from packed resource files. loadResourceBytes and openSequence map a global id to a file and an
 * entry in it, then readResource or openStream walk that file's length-prefixed entries using
 * readFully. loadMusic must run before playMusic, and initSprites before drawSprite, because each
 * fills the arrays the other indexes. Drawing assumes a visible area of 128 by 112 pixels.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
  /**
   * When false, playMusic returns at once, so it neither starts nor stops anything.
   */
  public static boolean soundEnabled = true;
  /**
   * Index into players of the track last started, or -1 when none is active.
   */
  public static int currentTrack = -1;
  /**
   * One player per music entry 0 to 2, created by loadMusic.
   */
  private static Player[] players = new Player[3];
  boolean firstStart;
  static boolean paused = false;
  public static Font shadowFont;
  public static Font clipFont;
  public static Main instance;
  public static Display display;
  public static int mode = 0;
  public static int counter = 0;
  public static SceneManager screens;
  public static int mapHeight;
  public static int mapWidth;
  public static Random random = new Random(System.currentTimeMillis());
  public static long startTime;
  public static long lastTime;
  public static int score;
  public static int displayScore;
  public static StringBuffer textBuffer = null;
  public static boolean closing = false;
  public String message = null;
  public int messageX = 0;
  public long messageExpiry = 0L;
  /**
   * sprites, frameWidths, frameHeights, framesPerRow and frameEnds are parallel arrays indexed by
   * sprite image, and initSprites fills all of them together.
   */
  private static Image[] sprites;
  private static int[] frameWidths;
  private static int[] frameHeights;
  private static byte[] framesPerRow;
  private static byte[] frameEnds;

  /**
   * Music entries are resource ids 0 to 2, so two come from the first pack and one from the
   * second. Any exception ends the loop silently and leaves the remaining players null.
   */
  public static final void loadMusic()
  {
    try
    {
      for (int i = 0; i < 3; i++)
      {
        players[i] = Manager.createPlayer(openSequence(i), "audio/midi");
        players[i].stop();
      }
    }
    catch (Exception e)
    {
    }
  }

  public static final void stopMusic()
  {
    // Track -1 takes the branch that stops the current track and clears currentTrack, so the loop
    // count is unused.
    playMusic(-1, 0);
  }

  /**
   * A different track stops the current one first. loopCount goes to Player.setLoopCount, where -1
   * means repeat indefinitely.
   */
  public static final void playMusic(int music, int loopCount)
  {
    if (!soundEnabled)
      return;
    if ((music != currentTrack) && (currentTrack != -1))
    {
      try
      {
        players[currentTrack].stop();
      }
      catch (Exception e)
      {
      }
    }

    if (music == -1)
    {
      currentTrack = -1;
      return;
    }
    // Asking again for the track that is already playing does not restart it.
    if ((players[music].getState() == Player.STARTED) && (music == currentTrack))
    {
      return;
    }
    try
    {
      players[music].setLoopCount(loopCount);
      players[music].start();
    }
    catch (Exception e)
    {
    }
    // This is recorded even if start threw, so a failed track still counts as current.
    currentTrack = music;
  }

  public Main()
  {
    instance = this;

    display = Display.getDisplay(this);

    this.firstStart = true;
  }

  /**
   * The platform calls this on launch and again on each resume after pauseApp. Only the first call
   * creates the fonts and the splash screen.
   */
  protected final void startApp()
  {
    if (this.firstStart)
    {
      try
      {
        shadowFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        clipFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      }
      catch (Exception e)
      {
      }
      new SplashCanvas().start();
      this.firstStart = false;
    }
    else
    {
      Level level = (Level)screens.getState("Level");

      // Releases the key held before the pause and then zeroes keyCode, so no stale key input
      // carries into the resumed level.
      level.keyReleased(level.keyCode);
      level.needRedraw = true;
      paused = false;

      level.lastTick = -1L;
      level.keyCode = 0;
      level.loading = false;
    }
  }

  protected final void pauseApp()
  {
    stopMusic();
    Level level = (Level)screens.getState("Level");

    // Only a level in mode 1 that is the current screen is sent back to the menu. The menu is
    // flagged to offer a continue, and the pause start time is recorded.
    if ((screens.indexOfState("Level") == screens.current) && (level.mode == 1))
    {
      MenuScreen menu = (MenuScreen)screens.getState("Menu");
      menu.hasContinue = 1;

      level.pauseStart = System.currentTimeMillis();
      level.returnToMenu = true;
      level.screenName = "Menu";
      level.loading = true;
    }
    paused = true;
  }

  protected final void destroyApp(boolean unconditional)
  {
    display.setCurrent(null);
    notifyDestroyed();
  }

  /**
   * Caps the shown score at five digits, for example 123456 shows as 99999, while score itself is
   * left unchanged.
   */
  public static final void clampScore()
  {
    displayScore = score;
    if (displayScore > 99999)
      displayScore = 99999;
  }

  /**
   * Left-pads with spaces to five characters for values 0 to 99999, for example 42 becomes three
   * spaces followed by "42".
   */
  static final String padInt5(int i)
  {
    return (i < 10 ? "    " : i < 100 ? "   " : i < 1000 ? "  " : i < 10000 ? " " : "") + String.valueOf(i);
  }

  /**
   * Same padding to seven characters, for example 1234 becomes three spaces followed by "1234".
   */
  static final String padInt7(int i)
  {
    return (i < 10 ? "      " : i < 100 ? "     " : i < 1000 ? "    " : i < 10000 ? "   " : i < 100000 ? "  " : i < 1000000 ? " " : "") + String.valueOf(i);
  }

  /**
   * Draws the text once in the first colour offset one pixel down and right, then again in the
   * second colour at x, y, which gives the shadow.
   */
  public static final void drawShadowText(String text, Graphics g, int x, int y)
  {
    g.setFont(shadowFont);
    g.setColor(7500385);
    g.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
    g.setColor(16772748);
    g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Identical to drawShadowText apart from using clipFont, which startApp creates with the same
   * settings.
   */
  public static final void drawClippedShadowText(String text, Graphics g, int x, int y)
  {
    g.setFont(clipFont);
    g.setColor(7500385);
    g.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
    g.setColor(16772748);
    g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Returns null on any failure, including an id that loadResourceBytes does not map, because
   * data.length then throws inside the try.
   */
  static final Image loadImage(int id)
  {
    Image image = null;

    try
    {
      byte[] data = loadResourceBytes(id);

      image = Image.createImage(data, 0, data.length);

      data = null;
    }
    catch (Exception e)
    {
    }

    return image;
  }

  /**
   * x becomes the horizontal centre used by drawBubble.
   */
  public final void showMessage(String m, int x, long duration)
  {
    this.messageX = x;
    this.messageExpiry = (System.currentTimeMillis() + duration);
    this.message = m;
  }

  /**
   * The bubble shows only until messageExpiry, and nothing is cleared afterwards.
   */
  public final void paintMessage(Graphics g)
  {
    if ((System.currentTimeMillis() < this.messageExpiry) && (this.message != null))
      drawBubble(g, this.message, this.messageX);
  }

  protected final String getMessage()
  {
    return this.message;
  }

  /**
   * Wraps the text to 123 pixels. The box height is the line count times (font height + 1) plus a
   * 3-pixel border on each side, and it is drawn at the top of the screen.
   */
  public final void drawBubble(Graphics g, String text, int messageX)
  {
    int shadowDistance = 1;
    int border = 3;
    int y = 0;
    Font clientFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    g.setFont(clientFont);
    Vector lines = wrapText(text, clientFont, 123);

    int height = lines.size();
    int textHeight = 0;
    int width = 0;
    int boxWidth = 0;
    int boxHeight = 0;
    int x = 0;

    for (int i = 0; i < height; i++)
    {
      int lineWidth = clientFont.stringWidth((String)lines.elementAt(i));
      if (width < lineWidth)
        width = lineWidth;
    }
    boxHeight = 2 * border + height * (clientFont.getHeight() + shadowDistance);
    boxWidth = width + 2 * border;

    // Centres the box on messageX and then pulls it back inside the 128-pixel width. For example,
    // boxWidth 66 at messageX 120 gives x = 87, and 87 + 66 >= 128 moves it to 61.
    x = messageX - boxWidth / 2;

    if (x + boxWidth >= 128)
      x = 128 - boxWidth - 1;
    if (x < 0) {
      x = 0;
    }
    // Replaces any clip the caller set with the full 128 by 112 play area.
    g.setClip(0, 0, 128, 112);
    g.setColor(2236945);
    g.fillRoundRect(x, y, boxWidth, boxHeight, 2, 2);
    g.setColor(16772748);
    g.drawRoundRect(x, y, boxWidth, boxHeight, 2, 2);

    for (int i = 0; i < height; i++)
    {
      g.drawString((String)lines.elementAt(i), x + border, y + border + 2, Graphics.LEFT | Graphics.TOP);

      y += clientFont.getHeight() + shadowDistance;
    }
  }

  /**
   * Builds lines one character at a time, measured with f. A newline ends a line outright, and
   * only a line that would overflow is split at its last space.
   */
  public static final Vector wrapText(String originalText, Font f, int lineWidth)
  {
    Vector result = new Vector();
    result.setSize(0);
    String line = "";
    char c;
    try {
      for (int i = 0; i < originalText.length(); i++)
      {
        c = originalText.charAt(i);
        if (c == '\n')
        {
          result.addElement(line);
          line = "";
        }
        else
        {
          // For example, if "the cat" fits but "the cats" is too wide, "the" is emitted and the
          // line continues as "cats".
          if (f.stringWidth(line + c) > lineWidth) {
            if (c == ' ') {
              // A space at the wrap point is dropped
              result.addElement(line);
              line = "";
              continue;
            }

            int sep = line.lastIndexOf(' ');

            // A word with no space before it on the line is broken where it overflows.
            String col1 = sep < 0 ? line : line.substring(0, sep);
            result.addElement(col1);
            line = sep < 0 ? "" : line.substring(sep + 1);
          }

          line = line + c;
        }
      }
      if (line.length() > 0) {
        result.addElement(line);
      }
      return result;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Each image is cut into a grid of equal frames. Frames of all images are numbered in one global
   * sequence in image order. framesPerRow and frameEnds are bytes, so they hold values up to 127.
   */
  public static final void initSprites(int[] imageResources, int[] frameWidths, int[] frameHeights)
  {
    if ((imageResources.length != frameWidths.length) || (imageResources.length != frameHeights.length))
    {
      throw new IllegalArgumentException("C:/jdoe/projects/troja/bin/HANDYDE/Troia_EN_T630_Z600___config_T630_EN_HIGH/src/TileCollection.inc(14) : Sprite definition error: number of frame widths and heights must equal the number of images");
    }

    Main.frameWidths = frameWidths;
    Main.frameHeights = frameHeights;

    sprites = new Image[imageResources.length];
    framesPerRow = new byte[imageResources.length];
    frameEnds = new byte[imageResources.length];

    int count = 0;

    for (int i = 0; i < imageResources.length; i++)
    {
      Image image = loadImage(imageResources[i]);

      sprites[i] = image;

      if ((image.getWidth() < 1) || (image.getHeight() < 1))
      {
        throw new IllegalArgumentException("C:/jdoe/projects/troja/bin/HANDYDE/Troia_EN_T630_Z600___config_T630_EN_HIGH/src/TileCollection.inc(32) : Image width of image "
            + imageResources[i] + " has zero dimension");
      }

      if (image.getWidth() % frameWidths[i] != 0)
      {
        throw new IllegalArgumentException("C:/jdoe/projects/troja/bin/HANDYDE/Troia_EN_T630_Z600___config_T630_EN_HIGH/src/TileCollection.inc(37) : Image width of image "
            + imageResources[i] + "(" + image.getWidth() + "," + frameWidths[i] + ") not a multiple of frame width");
      }

      if (image.getHeight() % frameHeights[i] != 0)
      {
        throw new IllegalArgumentException("C:/jdoe/projects/troja/bin/HANDYDE/Troia_EN_T630_Z600___config_T630_EN_HIGH/src/TileCollection.inc(44) : Image height of image "
            + imageResources[i] + "(" + image.getHeight() + "," + frameHeights[i] + ") not a multiple of frame height");
      }

      framesPerRow[i] = ((byte)(image.getWidth() / frameWidths[i]));

      // For example, a 64 by 32 image with 16 by 16 frames adds 4 * 2 = 8 frames.
      count += image.getWidth() / frameWidths[i] * image.getHeight() / frameHeights[i];

      // Index of the last frame of this image in the global frame sequence
      frameEnds[i] = ((byte)(count - 1));
    }
  }

  /**
   * Draws one frame centred on x, y by clipping to the frame's rectangle and offsetting the whole
   * sheet. For example, frameEnds [3, 9] and index 6 give image 1 and local frame 6 - 4 = 2. With
   * three frames per row, that is column 2, row 0.
   */
  public static final void drawSprite(Graphics g, int sequenceIndex, int x, int y)
  {
    int typeIndex = 0; int frameIndex = sequenceIndex;
    int i = 0;

    // Find the image holding the frame and the frame's index within it
    while (i < frameEnds.length)
    {
      if (sequenceIndex > frameEnds[i])
      {
        typeIndex++;
      }
      else
      {
        if (i > 0)
          frameIndex -= frameEnds[(i - 1)] + 1;
        break;
      }

      i++;
    }

    int halfFrameWidth = frameWidths[typeIndex] / 2;
    int halfFrameHeight = frameHeights[typeIndex] / 2;
    int ix = frameIndex % framesPerRow[typeIndex] * frameWidths[typeIndex];
    int iy = frameIndex / framesPerRow[typeIndex] * frameHeights[typeIndex];
    // Returns when the frame's top-left corner lies past the right or bottom edge.
    if ((x - halfFrameWidth >= 128) || (y - halfFrameHeight >= 112))
      return;
    g.setClip(x - halfFrameWidth, y - halfFrameHeight, frameWidths[typeIndex], frameHeights[typeIndex]);
    if (y - halfFrameHeight < 0)
      g.clipRect(0, 0, 128, 127);
    g.clipRect(0, 0, 128, 112);
    g.drawImage(sprites[typeIndex], x - halfFrameWidth - ix, y - halfFrameHeight - iy, 0);
  }

  /**
   * Splits global ids across five packs. Ids 0 to 1, 2 to 6, 7 to 18, 19 to 36 and 37 go to
   * successive files, so id 10 is entry 3 of "c.pcf2". Ids of 38 and above give null.
   */
  public static final byte[] loadResourceBytes(int id)
  {
    if (id < 2)
      return readResource("c.pcf", id);
    if (id < 7)
      return readResource("c.pcf1", id - 2);
    if (id < 19)
      return readResource("c.pcf2", id - 7);
    if (id < 37)
      return readResource("c.pcf3", id - 19);
    if (id < 38) {
      return readResource("c.pcf4", id - 37);
    }
    return null;
  }

  /**
   * Uses the same id mapping as loadResourceBytes but returns a stream positioned at the start of
   * the entry's data, which the caller must read and close.
   */
  public static final InputStream openSequence(int id)
  {
    if (id < 2)
      return openStream("c.pcf", id);
    if (id < 7)
      return openStream("c.pcf1", id - 2);
    if (id < 19)
      return openStream("c.pcf2", id - 7);
    if (id < 37)
      return openStream("c.pcf3", id - 19);
    if (id < 38) {
      return openStream("c.pcf4", id - 37);
    }
    return null;
  }

  /**
   * Reads each entry's length and, on reaching entry id, returns the stream just after that
   * header. Entries before it are skipped by their length.
   */
  public static final InputStream openStream(String resourceName, int id)
  {
    byte[] lengthData = new byte[2];
    int index = 0;

    try
    {
      InputStream stream = Class.forName("Main").getResourceAsStream(resourceName);
      if (stream == null)
        return null;
      // Entries are stored one after another, each preceded by a two-byte big-endian length
      for (; ; index++)
      {
        if (readFully(stream, lengthData, 0, 2) != 2)
          return null;
        // Big-endian decode, for example bytes 0x01 and 0x2C give 256 + 44 = 300.
        int length = (lengthData[0] & 0xFF) << 8 | lengthData[1] & 0xFF;
        if (id == index) {
          return stream;
        }

        stream.skip(length);
      }
    }
    catch (Exception e) {
    }
    return null;
  }

  /**
   * Walks the entries like openStream but copies entry id into a new array. It gives null when the
   * file or the entry is missing or the entry is short.
   */
  public static final byte[] readResource(String resourceName, int id) {
    byte[] data = null;
    byte[] lengthData = new byte[2];
    int index = 0;

    try
    {
      InputStream stream = Class.forName("Main").getResourceAsStream(resourceName);
      if (stream == null)
      {
        return data;
      }
      for (; ; index++)
      {
        if (readFully(stream, lengthData, 0, 2) != 2)
          break;
        int length = (lengthData[0] & 0xFF) << 8 | lengthData[1] & 0xFF;
        if (id == index)
        {
          data = new byte[length];
          if (length != readFully(stream, data, 0, length))
          {
            data = null;
          }
          break;
        }

        stream.skip(length);
      }

      stream.close();
    }
    catch (Exception e)
    {
    }

    return data;
  }

  /**
   * Repeats read until length bytes arrive or the stream reports its end. It returns length on
   * success, and -1 when the buffer has too little room past position or the data ran short.
   */
  public static final int readFully(InputStream inputStream, byte[] buffer, int position, int length)
  {
    try
    {
      if (buffer.length - position < length)
        return -1;
      int readTotal = 0;
      int readCount = 0;

      do {
        readCount = inputStream.read(buffer, position, length - readTotal);
        position += readCount;
        readTotal += readCount;
      } while (readCount != -1 && readTotal < length);
      if (readTotal == length)
        return length;
    }
    catch (IOException e)
    {
      // Passes the I/O error on without declaring it
      throw rethrowUnchecked(e);
    }
    return -1;
  }

  /**
   * The cast to T is erased at runtime, so the checked exception is thrown unchanged. The
   * RuntimeException return type only lets callers write throw, and nothing is ever returned.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
