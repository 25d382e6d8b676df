import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared static state: key bits, bonus values, the sound flag and resource-file reading.
 */
public class Draw {
  /** Random generator. */
  public static Random random = new Random();
  /** Global values */
  public static int buttonX = 290;
  public static int buttonY = 201;
  public static int screenHeightBase = 290;
  public static int screenWidth = 176;
  /** Draw constants */
  public static int tileSize = 7;
  /** Resources */
  public static String resourceText;
  public static String resourceLine;
  /** Bonus stage features */
  public static int bonusSpeed, bonusRange, bonusJump, bonusTime;
  // Sound
  public static boolean soundOn = true;
  // Counters
  public static int extraCounterJ = 0, extraCounterK = 0;
  // Key states
  public static int keyStates, prevKeyStates;
  public static int softKeyLeft, softKeyRight;
  public static boolean musicOn = false;
  public static boolean paused = false;
  public static boolean gameOver = false;
  public static int counter = 0;
  /** Unicode decoder **/
  public static boolean utf8mode = false;
  /** Language resources */
  public static String sheetPath, sheetPath2;
  public static int textOffset;
  /**
   * Indexed by the lead byte's high nibble: 0 to 7 one byte, 8 to 11 a continuation byte (0), 12
   * to 13 two bytes, 14 three, 15 four. The mask array is indexed by that count.
   */
  public static final byte[] utf8bytes = { 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 2, 2, 3, 4 };
  public static final int[] utf8firstbyteMask = { 0x00, 0x00, 0x1F, 0x0F, 0x07 };

  /**
   * Polls the key values and sets the fields. The left and right soft keys are
   * mapped to the bits 0x10000 and 0x20000.
   */
  public static void pollKeys(BricksCanvas canvas) {
    // Handle key input
    prevKeyStates = keyStates;
    keyStates = 0;
    keyStates = canvas.getKeyStates();
    // Soft keys have no bit in getKeyStates. Their held flags are mapped to 0x10000 (left) and
    // 0x20000 (right), above the GameCanvas key bits.
    if (canvas.leftKeyHeld) {
      keyStates |= 0x10000;
    }
    if (canvas.rightKeyHeld) {
      keyStates |= 0x20000;
    }
    // Clearing the flags means a soft key is seen for one poll only.
    canvas.leftKeyHeld = false;
    canvas.rightKeyHeld = false;
  }

  public static boolean isHeld(int keyCode) {
    return ((keyStates & keyCode) != 0);
  }

  /**
   * True only on the poll where the bit changes from clear to set.
   */
  public static boolean isPressed(int keyCode) {
    return ((keyStates & keyCode) != 0) && ((prevKeyStates & keyCode) == 0);
  }

  public static void drawRegion(Graphics g, Image src, int xSrc, int ySrc, int width, int height,
      int xDest, int yDest) {
    g.drawRegion(src, xSrc, ySrc, width, height, 0, xDest, yDest, 0);
  }

  public static int randomInt(int max) {
    // A max of zero throws ArithmeticException.
    return Math.abs(random.nextInt()) % max;
  }

  public static String readResource(String resFile, String name) {
    return findResourceSection(resFile, name);
  }

  /**
   * Reads a section of the resource file, splits it at commas and returns the
   * fields inside an array of strings.
   * 
   * @param resFile the resource file name
   * @param name the name of the section
   * @param howMany the number of fields to read
   * @return an array of strings containing the split fields.
   */
  public static String[] readResourceFields(String resFile, String name, int howMany) {
    // The section must hold at least howMany comma-separated fields, or reading past its end
    // throws an IndexOutOfBoundsException. "a,b,c" with 3 gives {"a", "b", "c"}.
    String text = findResourceSection(resFile, name);
    StringBuffer buf = new StringBuffer();
    buf.setLength(0);
    buf.append(text);
    String[] res = new String[howMany];
    int index = 0;
    for (int i = 0; i < res.length; i++) {
      res[i] = "";
      boolean stop = false;
      while (!stop) {
        if (buf.charAt(index) == ',') {
          stop = true;
          index++;
        } else {
          res[i] = res[i] + buf.charAt(index);
          index++;
          if (index >= buf.length()) {
            stop = true;
          }
        }
      }
    }
    return res;
  }

  private static int utf8Read(InputStreamReader view) throws IOException {
    if (!utf8mode) {
      return view.read();
    }
    int a = view.read();
    if (a < 128) {
      return a;
    }
    byte n = utf8bytes[a >> 4];
    // Four-byte sequences and stray continuation bytes come back as a space.
    if ((n != 0) && (n != 4)) {
      a = (a & utf8firstbyteMask[n]);
      if (n == 3) {
        a = a << 6 | (view.read() & 0x3f);
      }
      return a << 6 | (view.read() & 0x3f);
    } else {
      return ' ';
    }
  }

  /**
   * <p>
   * Searches for a resource text that is prefixed by the specified string.
   * </p>
   * <p>
   * The format of the resource file is a list of text entries, each one of which
   * is prefixed by the # character. After that character, the resource name
   * follows and ends at the ~ character; the actual message text follows and
   * also ends at the ~ character.
   * </p>
   * 
   * @param resFile The name of the resource file
   * @param resourcePrefix The resource prefix
   * @return Returns the string for the specified resource
   */
  private static String findResourceSection(String resFile, String resourcePrefix) {
    // Any failure, including a missing file or section, yields an empty string.
    String retVal = "";
    InputStream resourceStream = null;
    try {
      // Open a view to the specified resource file
      resourceStream = resFile.getClass().getResourceAsStream(resFile);
      if (resourceStream == null) {
        System.out.println("Could not find file " + resFile);
      }
      InputStreamReader view = null;
      // ISO8859_1 gives one char per byte (0 to 255), which is what utf8Read decodes when utf8mode
      // is on.
      view = new InputStreamReader(resourceStream, "ISO8859_1");
      if (view == null) {
        System.out.println("error opening file " + resFile);
      }
      boolean done = false;
      // Search the resource file to find a matching string
      int b = utf8Read(view);
      while (b != -1 && done == false) {
        // If you encounter a #, then check to see if the following token
        // matches the specified resource. The token ends at the ~
        // character
        if (b == '#') {
          // Names compare case-insensitively. The value runs from the name's closing ~ to the next
          // ~.
          String str = readUntil(view, '~');
          if (str.toLowerCase().equals(resourcePrefix.toLowerCase())) {
            done = true;
          }
        }
        if (done == false)
          b = utf8Read(view);
      }
      // Verify that a value was found
      if (b == -1) {
        throw new Exception("unknown part of file" + resourcePrefix);
        // Return the value portion of the message
      } else {
        retVal = readUntil(view, '~');
      }
    } catch (Exception ignored) {
    } finally {
      try {
        if (resourceStream != null)
          resourceStream.close();
      } catch (IOException ignored) {
      }
    }
    return retVal;
  }

  /**
   * Reads all the characters until it reaches a given character "stopc".
   * 
   * @param view The view associated with the application's resource file
   * @param stopc A character with which to terminate the read process
   * @return Returns the string that was read up to the stopc character.
   */
  private static String readUntil(InputStreamReader view, char stopc) {
    try {
      StringBuffer buf = new StringBuffer();
      // Return if stopc is matched, otherwise an empty string
      int b = utf8Read(view);
      while (b != -1) {
        if (b == stopc) {
          String bufCpy = buf.toString();
          return bufCpy;
        }
        buf.append((char) b);
        b = utf8Read(view);
      }
      // Returns an empty string when the stream ends before stopc.
      return "";
    } catch (IOException ignored) {
      return "";
    }
  }
}
