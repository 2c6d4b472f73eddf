/*
 * Runs a menu-driven MIDlet around a separately shown GameScreen. It reads packed resources
 * (colors, fonts, reel bytes, triples, layout, language strings), keeps small byte records in RMS
 * stores named by index, drives a priority- and group-based sound system over MMAPI players, and
 * renders scripted menu scenes. Nearly all state is static and shared, and the constructor must
 * run first because the loaders reach resources through the midlet field. Strings need loadHeader,
 * then loadLanguage, before getString, and sound calls need initSounds to size the per-row arrays.
 * A scene passes through enterScene (clear, set currentScene, load texts and heights), then
 * drawScene each frame; moveNext, movePrevious and activateItem change the selection, and a
 * history stack of scene/index pairs supports going back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements PlayerListener so loadSound can register this instance, through the midlet field, on
 * players when timers are off.
 */
public class GameMidlet 
  extends MIDlet
  implements CommandListener,
             PlayerListener
{
  /**
   * Token terminators for wrapText: each token runs up to and including the earliest of these
   * characters, so a trailing space or punctuation mark stays attached to the word before it.
   */
  public static char[] separators = {'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!'};
  public static final Random random = new Random();

  /**
   * Set by loadColors from the first int of resource "c"; -1 until then.
   */
  int colorCount = -1;
  /**
   * Values per reel, set by loadSequences to a third of the bytes read and exposed by getRowCount.
   */
  static int rowCount = -1;
  /**
   * Entry count read by loadTriples; -1 until loaded.
   */
  static int tripleCount = -1;

  /**
   * Result codes kept in recordStatus; writeRecord also reports RECORD_NOT_FOUND when the store
   * has too little free space.
   */
  static final int RECORD_NOT_FOUND = -2;
  static final int RECORD_ERROR     = -1;
  static final int RECORD_AOK       =  0;

  /**
   * Set again on each readRecord and writeRecord call, and returned by writeRecord.
   */
  static int recordStatus = RECORD_AOK;
  /**
   * Shared serialisation buffers: resetOutput and flushOutput write through outStream, and
   * openInput fills inStream from a stored record.
   */
  static ByteArrayOutputStream outBuffer;
  static DataOutputStream      outStream;
  static ByteArrayInputStream  inBuffer;
  static DataInputStream       inStream;

  /**
   * Body of the loaded .lng file without its 2-byte size prefix: byte 0 selects the text encoding
   * and 16-bit offsets follow, read by getString.
   */
  static byte[]     langData   = null;
  /**
   * Header format from /ldf that decides how loadLanguage picks a file: 0 no text, 1 the default
   * language, 2 the caller's setting used as the name, 3 a lookup in langTable.
   */
  static byte       langFormat = 0;
  static String     defaultLang = "";
  /**
   * Format-3 pairs read by loadHeader: [n][0] is matched against the settings string and [n][1] is
   * the language file name.
   */
  static String[][] langTable = null;

  // id, file number, format, priority, flags, group, duration in ms
  public static final int[][] soundTable = {
    {0, 0, 0, 0, 0x004, 0, 0x2c0b},
    {1, 1, 0, 1, 0x00c, 1, 0x8ea5},
    {2, 2, 0, 1, 0x00c, 2, 0x95d3},
    {3, 3, 0, 1, 0x00c, 2, 0x8fea},
    {4, 11, 0, 5, 0x004, 3, 0x0f60},
    {5, 24, 0, 5, 0x004, 4, 0x0810}
  };

  /**
   * Player per table row, stored as Object; a row sharing another row's file keeps null here and
   * points to the owner through soundSlots[row][2]. Flag bits of soundTable column 4 as the code
   * reads them: bit 0 preload in initSounds, bit 1 keep the player after stopSound, bit 2 route
   * through SoundPlayerThread, bit 3 replay from the group on end (and the class compared in
   * stopOthers), bit 4 stop only sounds of the same bit-3 class, bit 5 use sfxVolume. The table's
   * 0x004 and 0x00c set only bits 2 and 3.
   */
  public static Object[] players;
  // [][0]: soundID
  // [][1]: soundFileNumber
  // [][2]: playerSlotNumber
  public static int[][] soundSlots;
  /**
   * Per table row: -1 unloaded or released, 0 started, 1 stopped, 2 reached its end and waiting
   * for loopSound, 3 paused by pauseAll, 4 requested by playGroup while not playing.
   */
  public static byte[] soundStates;
  /**
   * Sound ID each row was playing when pauseAll ran, replayed by resumeAll.
   */
  public static int[] soundSeq;
  /**
   * Expected end time in ms per row when useTimers is on; resumeAll pushes it forward by the pause
   * length.
   */
  public static long[] soundTimes;
  /**
   * Percent-style levels; playSound scales them by 255/125 before VolumeControl.setLevel, so 100
   * becomes 204, and setLevel caps any level above 100 at 100.
   */
  public static short musicVolume = 100;
  public static short sfxVolume = 100;
  /**
   * Parallel to mimeTypes, both indexed by soundTable column 2; format 0 gives ".mid" with
   * "audio/midi".
   */
  public static final String[] soundExtensions = {".mid", ".amr", ".wav", ".mp3", ".ott", ".mmf", ".spf"};
  public static final String[] mimeTypes = {"audio/midi","audio/amr","audio/x-wav", "audio/mpeg", "", "audio/mmf", ""};
  /**
   * Number of table rows, set by initSounds; the sound scans are bounded by it.
   */
  public static int soundCount = 0;
  public static SoundPlayerThread soundThread;
  /**
   * Tie rule for priorities: when true, a sound of equal priority may start over, or stop, a
   * playing one; when false it must be strictly higher.
   */
  static boolean ascending = true;
  /**
   * When true, requestSound only records the highest-priority request in pendingSound for
   * playPending, and queueSound stops every sound rather than one.
   */
  static boolean useQueue = true;
  /**
   * When true, the end of playback is tracked through soundTimes instead of PlayerListener events,
   * so players get no listener and playerUpdate ignores events.
   */
  static boolean useTimers = true;
  /**
   * Total failed player creations; loadSound retries recursively only while this count is at most
   * 2.
   */
  static int retryCount = 0;
  /**
   * Attempt counter for playSound's start loop, capped at 3 and reset to 0 after the loop.
   */
  public static int retryAttempts = 0;

  static boolean initialized = false;
  /**
   * Sound ID waiting for playPending, -1 when none.
   */
  static int pendingSound = -1; 
  static boolean paused = false;
  /**
   * Time at which pauseAll first paused; resumeAll shifts end times by now minus this.
   */
  static long pauseStart = 0;

  /**
   * Vertical shift of scene content, 0 at the top and negative when scrolled down; drawScene
   * starts at topMargin plus this.
   */
  static int scrollOffset = 0;
  /**
   * Full height of the current scene from sceneHeight, compared with the visible area to decide
   * whether scrolling applies.
   */
  static int contentHeight = 0;

  // each scene: groups of four shorts (text id, argument, item type, choice group)
  static short[][] scripts = {
	{64, 1, 101, -1, 46, 8, 101, -1, 55, 3, 100, -1, 48, 4, 100, -1, 49, 8, 100, -1, 45, 2, 101, -1},
	{64, 1, 50, -1, 43, 6, 101, -1, 51, 14, 100, -1},
	{64, 2, 50, -1, 51, 7, 101, -1},
	{60, -1, 50, -1, 62, 0, 102, 1, 61, 1, 102, 1, 63, 2, 102, 1},
	{48, 4, 50, -1, 7, 5, 100, -1, 19, 9, 100, -1, 42, 7, 100, -1, 44, 6, 100, -1},
	{7, -1, 50, -1, 18, -1, 55, -1, -1, 0, 60, -1},
	{7, -1, 50, -1, -1, 2, 60, -1, 46, -1, 50, -1, -1, 3, 60, -1, 47, -1, 50, -1, -1, 4, 60, -1},
	{42, -1, 50, -1, -1, -1, 66, -1},
	{49, -1, 50, -1, -1, 1, 60, -1},
	{19, -1, 50, -1, 40, -1, 55, -1},
	{58, 3, 101, -1, 57, 11, 100, -1, 55, 3, 100, -1, 42, 7, 100, -1},
	{8, 11, 50, -1, 77, -1, 55, -1},
	{59, 12, 50, -1, 78, -1, 55, -1},
	{67, -1, 50, -1},
	{8, -1, 50, -1, 76, -1, 55, -1},
	{9, -1, 50, -1, 10, -1, 55, -1},
	{72, -1, 50, -1, 71, -1, 50, -1},
  };
  /**
   * Set when the menu should be repainted; handleCommand clears it where it switches the game to
   * another state.
   */
  static boolean redrawFlag              = true;
  /**
   * -1 before any scene is entered, in which case drawScene draws nothing.
   */
  static int     currentScene           = -1;
  /**
   * Item index of the highlighted entry, -1 when the scene has nothing selectable.
   */
  static int     selectedIndex          = 0;
  /**
   * Headings drawn so far in this frame; drawScene passes it as the text slot, so the first
   * heading uses slot 1.
   */
  static int     headingCount           = 0;
  /**
   * Drive the scroll arrows drawn by drawBarIcons.
   */
  static boolean scrollUpFlag           = false;
  static boolean scrollDownFlag         = false;
  static boolean sceneFlag              = false;
  /**
   * Pairs pushed as scene, then selected index; popHistory pops them in reverse.
   */
  static Stack   history                = new Stack();
  /**
   * Text per item from the string table, filled by loadScene for every item except types 55 and
   * 60.
   */
  static String[]   itemTexts           = null;
  /**
   * Wrapped lines of each type 55 or 60 item in item order; sceneHeight and drawScene walk them
   * with a running block index in that same order.
   */
  static String[][] wrappedTexts        = null;
  static int        itemCount           = 0;
  /**
   * One byte per choice (type 102) of scene 3: 1 ticked, 2 not ticked; loadState sizes it from
   * that scene.
   */
  static byte[] choiceFlags;
  /**
   * Seven bytes: the first three choice flags followed by zeros, rebuilt by updateSaveBuffer.
   */
  static byte[] saveBuf                 = new byte[7];
  /**
   * Fallback for loadState; only the first countSelectable(3) bytes, three with the current
   * scripts, are copied.
   */
  static byte[] defaultSave             = {2,1,2,1,2,1,2};
  /**
   * Set in the constructor; the static helpers reach the screen and the MIDlet through these.
   */
  static GameScreen  game               = null;
  static GameMidlet  midlet             = null;

  /**
   * Returns the resource wrapped in a DataInputStream, or throws NullPointerException when it
   * cannot be opened; every loader catches this and keeps its defaults. Names without a leading
   * slash resolve against this class's package, which is the default package.
   */
  public static InputStream openResource(String resourceName)
    throws NullPointerException
  {
    InputStream byteStream = null;
    DataInputStream dataStream  = null;

    try
    {
      byteStream = midlet.getClass().getResourceAsStream(resourceName);
      if (byteStream != null)
      {
        dataStream = new DataInputStream(byteStream);
      }
    } catch (Exception e) {}

    if (dataStream == null)
    {
      throw new NullPointerException();
    }

    return dataStream;
  }

  /**
   * Breaks source into lines that fit lineWidth pixels in font, less the width of indents spaces,
   * and returns them trimmed and prefixed with those spaces. Tokens are appended while they fit; a
   * full line is flushed into strBufferOut with a '\n' and counted in nbrLines, and a token wider
   * than a whole line is split by characters. Example with 6-pixel characters and lineWidth 40:
   * "aaa bbb ccc" gives tokens "aaa ", "bbb " and "ccc"; adding the second would reach 24 + 18 =
   * 42, so the lines are "aaa", "bbb" and "ccc".
   */
  public static String[] wrapText(String source, Font font, int lineWidth, int indents)
  {
    String token = "";
    String buffer = "";

    int bufferWidth = 0;
    int spaceWidth = font.charWidth(' ');
    int sourceLength = source.length();
    int position = -1;
    int tokenWidth = 0;
    int i = 0;
    int tokenLength = 0;
    int nbrLines = 0;
    String strBufferOut = "";

    // Indented lines are narrower by the width of the spaces added at the end.
    if (indents > 0)
    {
      lineWidth -= indents * spaceWidth;
    }

    while (source.length() > 0)
    {
      tokenLength = source.length();

      // Finds the earliest separator; when none occurs tokenLength stays at the full length, so
      // the rest of source becomes the last token.
      for (int n = 0; n < separators.length; n++)
      {
        position = source.indexOf(separators[n]);

        if (position < tokenLength && position != -1)
        {
          tokenLength = position;
        }
      }

      if (tokenLength == source.length())
      {
        token  = source.substring(0, tokenLength);
        source = "";
      }
      else
      {
        // The separator stays at the end of the token and is removed from source.
        token  = source.substring(0, tokenLength + 1);
        source = source.substring(tokenLength + 1, source.length());
      }

      // Widths ignore surrounding whitespace, except for one-character tokens such as a lone space
      // or newline.
      if (token.length() <= 1)
      {
        tokenWidth = font.charsWidth(token.toCharArray(), 0, token.length());
      }
      else
      {
        tokenWidth = font.charsWidth(token.trim().toCharArray(), 0, token.trim().length());
      }

      // The width of a space is added to bufferWidth only when the token carried whitespace, so it
      // counts toward whether the next token fits.
      spaceWidth = 0;

      if (token.trim().length() != token.length())
      {
        spaceWidth = font.charWidth(' ');
      }

      // A buffer that already holds a newline is never extended, so an embedded '\n' forces the
      // next token onto a new line.
      if (bufferWidth + tokenWidth < lineWidth &&
          buffer.indexOf('\n') == -1)
      {
        buffer += token;
        bufferWidth += tokenWidth + spaceWidth;
      }
      else
      {
        position = 0;

        if (tokenWidth > lineWidth)
        {
          // split a token that is wider than a whole line
          while (position < token.length())
          {
            if (bufferWidth + font.charWidth(token.charAt(position)) < lineWidth)
            {
              bufferWidth += font.charWidth(token.charAt(position));
              position++;
            }
            else
            {
              // Only position - 1 of the characters that fit are moved onto the current line; with
              // position 1 or less nothing is moved.
              if (position > 1)
              {
                buffer += token.substring(0, position - 1);
                token = token.substring(position - 1, token.length());
                tokenWidth = font.charsWidth(token.trim().toCharArray(), 0, token.trim().length());
              }

              // When the remainder fits on a line it starts the next buffer and the split ends;
              // otherwise the line is flushed and measuring restarts on the remainder at width 0.
              if (tokenWidth < lineWidth)
              {
                // A buffer beginning with '\n' carries an extra empty line, so flushing it counts
                // two lines.
                if (buffer.indexOf('\n') == 0)
                {
                  nbrLines++;
                }

                strBufferOut += buffer;

                // A '\n' is appended unless the buffer already contains one after its first
                // character.
                if (buffer.indexOf('\n') == -1 || buffer.indexOf('\n') == 0)
                {
                  strBufferOut += '\n';
                }

                buffer = token;
                bufferWidth = tokenWidth + spaceWidth;

                nbrLines++;

                break;
              }
              else
              {
                if (buffer.indexOf('\n') == 0)
                {
                  nbrLines++;
                }

                strBufferOut += buffer;

                if (buffer.indexOf("\n") == -1 || buffer.indexOf('\n') == 0)
                {
                  strBufferOut += '\n';
                }

                buffer  = "";
                nbrLines++;

                position    = 0;
                bufferWidth = 0;
              }
            }
          }
        }
        else
        {
          // Flushes the filled buffer; the '\n' is left out when the buffer already holds one or
          // the next token starts with one, so breaks are not doubled.
          if (buffer.length() > 0)
          {
            strBufferOut += buffer;

            if (buffer.indexOf('\n') == -1 && token.indexOf('\n') != 0)
            {
              strBufferOut += '\n';
            }

            // Counts the flushed line, except when the new token starts with '\n' while neither
            // the buffer holds a newline nor source starts with one.
            if (token.indexOf('\n') != 0 ||
               (((source.indexOf('\n') == 0 && token.indexOf('\n') == 0) ||
                  buffer.indexOf('\n') != -1)))
            {
              nbrLines++;
            }
          }

          buffer = token;
          bufferWidth = tokenWidth + spaceWidth;
        }
      }
      // Once source is used up, the buffer becomes the last, unterminated part of strBufferOut.
      if (source.length() == 0 && token.length() > 0)
      {
        strBufferOut += buffer;
      }
    }

    // Each counted break adds a line, plus one for the text after the last break.
    String[] lines = new String[nbrLines + 1];

    String strSpaces = "";

    if (indents > 0)
    {
      for (int n = 0; n < indents; n++)
      {
        strSpaces += ' ';
      }
    }

    // Splits strBufferOut at each '\n', trimming each piece and adding the indent, until the text
    // runs out or every slot is filled.
    for (i = 0, tokenLength = 0; tokenLength != -1 && nbrLines + 1 != i; i++)
    {
      tokenLength = strBufferOut.indexOf("\n");

      String current;

      if (tokenLength == -1)
      {
        current = strBufferOut.substring(0, strBufferOut.length());
      }
      else
      {
        current = strBufferOut.substring(0, tokenLength);
      }

      lines[i] = current.trim();

      if (indents > 0)
      {
        lines[i] = strSpaces + lines[i];
      }

      if (tokenLength >= strBufferOut.length() || tokenLength == -1)
      {
        strBufferOut = "";
        break;
      }

      strBufferOut = strBufferOut.substring(tokenLength + 1, strBufferOut.length());
    }

    if (nbrLines > 0 && strBufferOut.length() > 0)
    {
      if (indents > 0)
      {
        lines[i] = strSpaces + strBufferOut;
      }
      else
      {
        lines[i] = strBufferOut;
      }
    }

    return lines;
  }

  /**
   * Returns a value from min to max inclusive, swapping bounds given in reverse, so randomRange(5,
   * 2) draws from 2 to 5. Masking with Integer.MAX_VALUE clears the sign bit, so the modulo is
   * never negative.
   */
  public static final int randomRange(int min, int max)
  {
    if (max == min)
    {
      return min;
    }

    if (max < min)
    {
      int temporary = min;

      min = max;
      max = temporary;
    }

    return min + (random.nextInt() & Integer.MAX_VALUE) % (max - min + 1);
  }

  /**
   * Returns a value from 0 to value - 1, or 0 when value is zero or negative.
   */
  public static final int randomInt(int value)
  {
    if (value <= 0)
    {
      return 0;
    }

    return (random.nextInt() & Integer.MAX_VALUE) % (value);
  }

  /**
   * Reads resource "c" as an int count followed by that many packed colors. A missing resource
   * gives null, and a short file leaves the remaining entries 0; closing a null stream in finally
   * throws and is swallowed.
   */
  public int[] loadColors()
  {
    DataInputStream stream = null;
    int[] colors = null;
  
    try
    {
      stream = new DataInputStream(openResource("c"));
      colorCount = stream.readInt();

      colors = new int[colorCount];

      for (int i = 0; i < colorCount; i++)
      {
        colors[i] = stream.readInt();
      }
    }
    catch (Exception e) {}
    finally
    {
      try { stream.close(); } catch (Exception e) {}
    }

    return colors;
  }
 
  /**
   * Starts from three default fonts and replaces them from resource "f": a short count, then one
   * short code per font. Bit 0 selects monospace, otherwise bit 2 proportional; bit 4 small,
   * otherwise bit 5 large; bits 6, 7 and 8 add bold, italic and underline, and unset choices stay
   * 0, the system face and medium size. Example: code 0x0050 sets bits 4 and 6, giving a small
   * bold system font. A count above 3 overruns the array; the exception is caught and the three
   * fonts already set are kept.
   */
  public static Font[] loadFonts()
  {
    DataInputStream stream = null;
    Font[] fonts = new Font[3];

    for (int n = 0; n < 3; n++)
    {
      fonts[n] = Font.getDefaultFont();
    }

    try
    {
      stream = new DataInputStream(openResource("f"));
      short count = stream.readShort();

      for (int n = 0; n < count; n++)
      {
        short code = stream.readShort();
        int face = 0;
        int size = 0;
        int style = 0;

        if (((code >> 0) & 1) == 1)
        {
          face = Font.FACE_MONOSPACE;
        }
        else if (((code >> 2) & 1) == 1)
        {
          face = Font.FACE_PROPORTIONAL;
        }

        if (((code >> 4) & 1) == 1)
        {
          size = Font.SIZE_SMALL;
        }
        else if (((code >> 5) & 1) == 1)
        {
          size = Font.SIZE_LARGE;
        }

        if (((code >> 6) & 1) == 1)
        {
          style |= Font.STYLE_BOLD;
        }

        if (((code >> 7) & 1) == 1)
        {
          style |= Font.STYLE_ITALIC;
        }

        if (((code >> 8) & 1) == 1)
        {
          style |= Font.STYLE_UNDERLINED;
        }

        fonts[n] = Font.getFont(face, style, size);
      }
    }
    catch (Exception e) {}
    finally
    {
      try { stream.close(); } catch (Exception e) {}
    }

    return fonts;
  }

  /**
   * Reads bytes from resource "s" up to the first negative byte or the end of the stream, then
   * deals them in file order into three reels of equal length. Example: 30 bytes give rowCount 10,
   * with bytes 0–9 in reels[0], 10–19 in reels[1] and 20–29 in reels[2]. A negative first byte
   * yields three empty reels.
   */
  public static int[][] loadSequences()
  {
    Vector inputBuffer = new Vector();
    DataInputStream stream = null;
    int[][] reels = null;

    try
    {
      stream = new DataInputStream(openResource("s"));
      byte entry = stream.readByte();

      // The end of the stream ends the list through the caught exception, just as a negative byte
      // does.
      try
      {
        while (entry >= 0)
        {
          inputBuffer.addElement(new Integer(entry));
          entry = stream.readByte();
        }
      } catch (Exception e)
      {
      }

      rowCount = inputBuffer.size() / 3;
      reels = new int[3][rowCount];

      for (int n = 0; n < inputBuffer.size(); n++)
      {
        reels[n / rowCount][n % rowCount] = ((Integer)inputBuffer.elementAt(n)).intValue();
      }
    }
    catch (Exception e) {}
    finally
    {
      try { stream.close(); } catch (Exception e) {}
    }

    return reels;
  }

  public static int getRowCount()
  {
    return rowCount;
  }

  /**
   * Reads resource "w": an int count, then for each entry three signed bytes into columns 0–2 and
   * an int into column 3.
   */
  public static int[][] loadTriples()
  {
    int[][] table = null;
    DataInputStream stream = null;

    try
    {
      stream = new DataInputStream(openResource("w"));
      tripleCount = stream.readInt();

      table = new int[tripleCount][4];

      for (int n = 0; n < tripleCount; n++)
      {
        for (int k = 0; k < 3; k++)
        {
          table[n][k] = stream.readByte();
        }

        table[n][3] = stream.readInt();
      }
    }
    catch (Exception e) {}
    finally
    {
      try { stream.close(); } catch (Exception e) {}
    }

    return table;
  }

  public static int getTripleCount()
  {
    return tripleCount;
  }

  /**
   * Reads a fixed 160 ints (320 / 2) from resource "l"; a shorter file leaves the rest 0 and a
   * missing one returns null.
   */
  public static int[] loadLayout()
  {
    int[] layout = null;
    DataInputStream stream = null;

    try
	{
      stream = new DataInputStream(openResource("l"));
      layout = new int[320 / 2];

      for (int n = 0; n < layout.length; n++)
      {
        layout[n] = stream.readInt();
      }
    }
    catch (Exception e) {}
    finally
    {
      try { stream.close(); } catch (Exception e) {}
    }

    return layout;
  }

  /**
   * Tests for store "RECSTR" + index by opening it without creating it; any failure counts as
   * absent.
   */
  public static final boolean recordExists(int index)
  {
    RecordStore store = null;
	
    try
	{
      store = RecordStore.openRecordStore("RECSTR" + index, false);
    } catch (Exception e)
    {
      return false;
    }

    if (store != null)
	{
      try { store.closeRecordStore(); } catch (Exception e) {}
    }
    
    return true;
  }

  /**
   * Removes record 1 when it is the store's only record, then deletes the whole store; failures
   * are ignored.
   */
  public static final void deleteRecord(int index)
  {
	if (!recordExists(index))
    {
      return;
    }

    try
    {
      RecordStore store = RecordStore.openRecordStore("RECSTR" + index, false);

      if (store.getNumRecords() == 1)
      {
        store.deleteRecord(1);
      }

      store.closeRecordStore();
      RecordStore.deleteRecordStore("RECSTR" + index);
    } catch (Exception e) {}
  }

  /**
   * Returns record 1 of store index, or null with recordStatus RECORD_ERROR when the store or
   * record cannot be read.
   */
  public static final byte[] readRecord(int index)
  {
    recordStatus = RECORD_ERROR;

    byte[] dataBuffer = null;
	RecordStore store = null;

	try
	{
      store = RecordStore.openRecordStore("RECSTR" + index, false);
      dataBuffer = store.getRecord(1);

      recordStatus = RECORD_AOK;
    } catch (Exception e)
	{
      dataBuffer   = null;
      recordStatus = RECORD_ERROR;
    }

    if (store != null)
	{
      try { store.closeRecordStore(); } catch (Exception e) {} 
    }

    return dataBuffer;
  }

  /**
   * Stores dataBuffer as record 1 of store index, creating the store when needed, and returns the
   * resulting status.
   */
  public static final int writeRecord(int index, byte[] dataBuffer)
  {
    recordStatus = RECORD_AOK;

    RecordStore store = null;
    boolean flag = false;

	try
	{
      store = RecordStore.openRecordStore( ("RECSTR"+index), true);

      // A new store gets a one-byte placeholder so that record 1 exists for setRecord; flag
      // remembers this so a write that does not happen removes the new store again. An empty
      // dataBuffer makes this add fail, giving RECORD_ERROR.
      if (store.getNumRecords() < 1)
	  {
        store.addRecord(dataBuffer, 0, 1);
        flag = true;
      }

      // Requires free space of at least twice the data, e.g. 6 bytes for a 3-byte buffer;
      // otherwise the status is RECORD_NOT_FOUND and nothing is written.
      if (store.getSizeAvailable() < dataBuffer.length * 2)
      {
        recordStatus = RECORD_NOT_FOUND;
      }
      else
	  {
        store.setRecord(1, dataBuffer, 0, dataBuffer.length);
        flag = false;
      }
    } catch (RecordStoreNotFoundException e)
    {
      recordStatus = RECORD_NOT_FOUND;
    } catch (Exception e)
    {
      recordStatus = RECORD_ERROR;
    }

    if (store != null)
	{
      try
	  {
        store.closeRecordStore();

        // Deletes the store only when it was created here and never received the data.
        if (flag)
	    {
          deleteRecord(index);
        }
      }
	  catch (Exception e) {}
    }

    return recordStatus;
  }

  /**
   * Empties the shared output buffer, creating it on first use. outStream wraps the first buffer
   * once and stays valid because the buffer is only reset after that.
   */
  public static void resetOutput()
  {
    if (outBuffer == null)
    {
      outBuffer = new ByteArrayOutputStream();
    }
    else
    {
      outBuffer.reset();
    }

    if (outStream == null)
    {
      outStream = new DataOutputStream(outBuffer);
    }
  }

  /**
   * Writes everything written since resetOutput to store index; an empty buffer writes nothing.
   */
  public static void flushOutput(int index)
  {
    if (outBuffer != null)
	{
      byte[] dataBuffer = outBuffer.toByteArray();

      if (dataBuffer.length > 0)
      {
        writeRecord(index, dataBuffer);
      }
    }
  }
	
  /**
   * Loads record 1 of store index into inStream and also empties the output buffer. A missing
   * record leaves dataBuffer null; loadState wraps its call in a try and falls back to defaults
   * when anything throws.
   */
  public static void openInput(int index)
  {
    resetOutput();
	
    byte[] dataBuffer = readRecord(index);
	inBuffer = new ByteArrayInputStream(dataBuffer);
	inStream = new DataInputStream(inBuffer);
  }

  /**
   * Parses resource "/ldf" into langFormat, defaultLang and, for format 3, langTable, returning 0
   * on success and -1 on any failure. Layout: one skipped byte, the format byte, a length byte
   * with the default language name, and for format 3 a table count followed by pairs of
   * length-prefixed strings. Lengths are read as signed bytes, so a length above 127 turns
   * negative and the allocation fails into the -1 path.
   */
  public static int loadHeader()
  {
    InputStream stream = null;

    try
	{
      stream  = midlet.getClass().getResourceAsStream("/ldf");
    } catch (Exception e)
	{
      return -1;
    }

    if (stream == null)
	{
      return -1;
    }

    try
    {
      DataInputStream data = new DataInputStream(stream);
      // Reads mix stream and data; the position stays consistent because DataInputStream adds no
      // buffering of its own.
      stream.read();
      langFormat = (byte)stream.read();
      byte[] langBuf = new byte[(byte)stream.read()];
      data.readFully(langBuf);
      defaultLang = new String(langBuf);

      if (langFormat == 0x3)
      {
        byte numberOfTables = (byte)stream.read();
        langTable = new String[numberOfTables][2];

        for (int n = 0; n < numberOfTables; n++)
        {
          byte[] temp = new byte[(byte)stream.read()];
          data.readFully(temp);
          langTable[n][0] = new String(temp);
          temp = new byte[(byte)stream.read()];
          data.readFully(temp);
          langTable[n][1] = new String(temp);
        }
      }
    }
    catch (Exception e)
	{
      return -1;
    }

    try
    {
      stream.close();
    }
    catch (Exception e)
    {
      return -1;
    }

    return 0;
  }

  /**
   * Picks a language file name by langFormat, loads "/lang/<name>.lng" into langData, and returns
   * -1 for format 0 or when no file opens, else 0. Format 3 without a matching settings entry, and
   * unknown formats, fall back to defaultLang, as does a missing file under a non-default name.
   */
  public static int loadLanguage(String settings)
  {
    InputStream stream  = null;
    String language = null;
    int loaded = 0;

    try
	{
      switch (langFormat)
      {
        case 0x00:
          loaded = -1;
          break;

        case 0x02:
          language = settings;
          break;

        case 0x01:
          language = defaultLang;
          break;

        case 0x03:
          boolean looking = true;

          for (int n = 0; n < langTable.length && looking; n++)
          {
            if(langTable[n][0].compareTo(settings) == 0)
			{
              language = langTable[n][1];
              looking  = false;
            }
          }

          break;

        default:
          break;
      }

      if (loaded == -1)
      {
        return loaded;
      }

      if (language == null)
      {
        language = defaultLang;
      }

      stream = midlet.getClass().getResourceAsStream("/lang/" + language + ".lng");

      if (stream == null && language.compareTo(defaultLang) != 0)
	  {
         stream = midlet.getClass().getResourceAsStream("/lang/" + defaultLang + ".lng");
      }

      if (stream == null)
      {
        return -1;
      }

      DataInputStream data = new DataInputStream(stream);
      byte[] bytes = new byte[2];
      data.readFully(bytes, 0, 2);
      // The first two bytes are a little-endian total size that includes themselves: bytes 0x10
      // and 0x01 give 0x0110 = 272, so 270 body bytes follow.
      int entrySize = ((bytes[1] & 0xFF) << 8 | bytes[0] & 0xFF) - 2;

      if (entrySize < 0)
      {
        return -1;
      }

      byte[] temp = new byte[entrySize];
      data.readFully(temp);
      // langData is replaced only after the whole body has been read; an exception before this
      // keeps the old table, and the method still returns 0.
      langData = temp;
    }
    catch (Exception e) {}
    finally
    {
      try { stream.close(); } catch (Exception e) {}
    }

    return loaded;
  }

  /**
   * Returns string index from langData, a fixed placeholder for format 0, or "" for an index
   * outside the data. The string spans from the little-endian offset at bytes 2*index+3..2*index+4
   * to the one at 2*index+5..2*index+6; for index 0 these are bytes 3–4 and 5–6. Byte 0 picks the
   * encoding: 1 UTF-16 little-endian pairs, 0 platform default bytes, 2 modified UTF-8 decoded by
   * readUTF, anything else "". Carriage returns become '\n' so that wrapText breaks there.
   */
  public static String getString(int index)
  {
    String output  = "";
    byte[] outBuf  = null;
    byte[] temp    = null;
    int startIndex = 0;
    int endIndex   = 0;

    if (langFormat == 0x00)
    {
      return "BAADFOOD";
    }

    index++;
    index = index * 2;

    if (index < 0 || index >= langData.length)
    {
      return "";
    }

	endIndex   = (langData[index+4] & 0xFF) << 8 | langData[index+3] & 0xFF;
	startIndex = (langData[index+2] & 0xFF) << 8 | langData[index+1] & 0xFF;
    outBuf = new byte[endIndex - startIndex];
    System.arraycopy(langData, startIndex, outBuf, 0, outBuf.length);

    switch (langData[0])
	{
      case 0x01:
        StringBuffer buffer = new StringBuffer(outBuf.length / 2);

        for (int n = 0; n < outBuf.length - 1; n += 2)
		{
          buffer.append((char)((outBuf[n+1] & 0xFF) << 8 | outBuf[n] & 0xFF));
        }

        output = buffer.toString();
        output = output.replace('\r', '\n');

        break;

      case 0x00:
        output = new String(outBuf, 0, outBuf.length);
        output = output.replace('\r', '\n');

        break;

      case 0x02:
        temp = new byte[outBuf.length + 2];
        // readUTF expects a big-endian length prefix, so one is put in front of the raw bytes.
        temp[0] = (byte)(outBuf.length >>> 8);
        temp[1] = (byte)(outBuf.length);
        System.arraycopy(outBuf, 0, temp, 2, outBuf.length);

        try
		{
          output = new String(new DataInputStream(new ByteArrayInputStream(temp)).readUTF());
          output = output.replace('\r', '\n');
        } catch (Exception e) {}
        break;
    }

    return output;
  }

  /**
   * Makes sure table row index has a prepared player. An already filled row is left alone; a row
   * whose file another row has loaded shares that player through soundSlots[index][2]; otherwise a
   * player is created, realized and prefetched. File names are the two-digit file number plus the
   * format's extension, so file 1 with format 0 becomes "/sound/01.mid". When no player results,
   * every row using that file is cleared and the load is retried while retryCount is at most 2.
   */
  public static void loadSound(int index)
  {
    if (index < 0)
	{
      return;
    }

    String fileName = "";
    int soundID     = soundTable[index][0];
    int fileNumber  = soundTable[index][1];
    int extension   = soundTable[index][2];
    boolean load = true;
    InputStream stream = null;
    Player player;

    if (soundSlots[index][1] != -1)
	{
      load = false;
	}

    if (load)
    {
      // share a player already loaded for the same file
      for (int n = 0; n < soundCount; n++)
      {
        if (soundSlots[n][1] == fileNumber)
        {
          load = false;
          soundSlots[index][0] = soundID;
          soundSlots[index][1] = soundSlots[n][1];
          soundSlots[index][2] = n;
          break;
        }
      }
    }

    if (load)
    {
      if (fileNumber < 10)
      {
        fileName = "0";
      }

      fileName += fileNumber;
      fileName =
        "/sound/" + fileName + soundExtensions[extension];
      String mimeType = mimeTypes[extension];

      try
      {
        stream = openResource(fileName);
      } catch (Exception e) {}

      try
      {
        // available() throws when opening failed and stream is null, which skips createPlayer; the
        // later calls on the null player then fail and are caught.
        stream.available();
        players[index] = Manager.createPlayer(stream, mimeType);
      } catch (Exception e) {}

      player = (Player)players[index];

      try
      {
        player.realize();
      } catch (Exception e) {}

      try
      {
        player.prefetch();
      } catch (Exception e) {}

      // Listeners are added only when timers are off, in line with playerUpdate, which ignores
      // events while useTimers is set.
      if (!useTimers)
      {
        try
        {
          player.addPlayerListener(midlet);
        }
        catch (Exception e) {}
      }

      players[index] = player;
      soundSlots[index][0] = soundID;
      soundSlots[index][2] = index;
      soundSlots[index][1] = fileNumber;

      try
      {
        stream.close();
      } catch (Exception e) {}
    }

    if (players[soundSlots[index][2]] == null)
    {
      for (int n = 0; n < soundCount; n++)
      {
        if (soundSlots[n][1] == soundSlots[index][1])
        {
          soundSlots[n][2] = -1;
          soundSlots[n][1] = -1;
          soundSlots[n][0] = -1;
        }
      }

      retryCount += 1;

      if (retryCount <= 2)
      {
        loadSound(index);
      }
    }
  }

  /**
   * Starts the sound if its priority is not below the highest priority among rows in state 0
   * (strictly above when ascending is false); with nothing playing, the starting value
   * Integer.MIN_VALUE lets any sound through. Example: with sound 1 (priority 1) playing, sound 4
   * (priority 5) starts and sound 0 (priority 0) is dropped. It then stops outranked sounds
   * through stopOthers, tries up to three times to get a prefetched player, starts it once, sets
   * its volume and, in timer mode, its expected end time.
   */
  public static void playSound(int soundID)
  {
    Player player = null;
    int index     = findSlot(soundID);
    int priority  = Integer.MIN_VALUE;
    boolean effect = false;

    if (index >= 0)
    {
      for (int n = 0; n < soundCount; n++)
      {
        if (soundStates[n] == 0)
        {
          int threshold = soundTable[n][3];

          if (priority < threshold)
          {
            priority = threshold;
          }
        }
      }

      boolean load = false;
      int priority2;

      if (index >= 0)
      {
        priority2 = soundTable[index][3];

        if (ascending)
        {
          load = priority2 >= priority;
        } else
        {
          load = priority2 > priority;
        }
      }

      if (load)
      {
        stopOthers(soundID);
        int slot = soundSlots[index][2];
        boolean started = false;

        // Each pass loads the row if it has no slot; a player not in the PREFETCHED state makes
        // every sound finish before the next pass.
        while (started == false && retryAttempts < 3)
        {
          if (slot < 0)
          {
            loadSound(index);
            slot = soundSlots[index][2];
          }

          if (slot >= 0 && players[slot] != null)
          {
            player = (Player)players[slot];

            started = player.getState() == Player.PREFETCHED;

            if (!started)
            {
              finishAll();
            }
          }

          retryAttempts++;
        }

        retryAttempts = 0;

        if (!started)
        {
          return;
        }

        try
        {
          int state = player.getState();

          if (state != Player.PREFETCHED)
          {
            if (state != Player.CLOSED)
            {
              player.prefetch();
            }
          }
        } catch (Exception e)
        {
          return;
        }

        try
        {
          player.setLoopCount(1);
          player.start();
          // State 0 is set on the table row rather than the slot, because priorities and states
          // are kept per row.
          soundStates[index] = 0;
        } catch (Exception e) {}

        try
        {
          VolumeControl volumeControl =
            (VolumeControl)player.getControl("VolumeControl");
          effect = (((soundTable[index][4] >> 5) & 1) == 1);
          int volume = 0;

          if (effect)
          {
            volume = sfxVolume;
          }
          else
          {
            volume = musicVolume;
          }

          // Scales the 0–100 setting by 255/125: 100 gives 204 and 50 gives 102.
          volume *= 255;
          volume /= 125;

          volumeControl.setLevel(volume);
        } catch (Exception e) {}

        if (useTimers)
        {
          int ticks = soundTable[index][6];
          long millis = 0;

          // A positive table duration is taken as milliseconds; otherwise getDuration, which
          // reports microseconds, is divided by 1000.
          if (ticks > 0)
          {
            soundTimes[index] = System.currentTimeMillis() + ticks;
          }
          else
          {
            millis = player.getDuration();
            millis /= 1000;
			soundTimes[index] = System.currentTimeMillis() + millis;
          }
        }
      }
    }
  }

  /**
   * Marks the row stopped (1) and stops its player. When flag bit 1 is clear, as in every row of
   * soundTable, the player is deallocated and closed and the row returns to the unloaded state -1,
   * so the next play loads it again.
   */
  public static void stopSound(int soundID)
  {
    if (soundID >= 0)
    {
      int index = findSlot(soundID);
      int slot  = soundSlots[index][2];

      soundStates[index] = 1;

      if (slot >= 0)
      {
        Player player = (Player)players[slot];

        try
        {
          if (player.getState() != Player.CLOSED)
          {
            player.stop();
          }
        } catch (Exception e) {}

        soundStates[index] = 1;
        boolean reset = ((soundTable[index][4] >> 1) & 1) == 0;

		if (reset)
        {
          try
          {
            // deallocate takes a PREFETCHED player back to REALIZED, so the close check that
            // follows catches it as well.
            if (player.getState() == Player.PREFETCHED)
            {
              player.deallocate();
            }

            if (player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED)
            {
              player.close();
            }
          } catch (Exception e) {}

          players[index]       = null;
          soundSlots[index][0] = -1;
          soundSlots[index][1] = -1;
          soundSlots[index][2] = -1;
          soundStates[index]   = -1;
        }
      }
    }
  }

  /**
   * Handles player events only in listener mode while not paused. It finds the slot holding this
   * player, then the row in state 0 using that slot; STOPPED finishes that sound, and END_OF_MEDIA
   * finishes it, marks it 2 and lets loopSound request the next sound of its group.
   */
  public void playerUpdate(Player player, String event, Object eventData)
  {
    if (useTimers || paused)
	{
      return;
    }
 
    int i = -1;
    int soundID = -1;
    int index = -1;
    int n = 0;

    //get slot of player
    for (n = 0; n < soundCount; n++)
    {
      if (player == players[n])
      {
        i = n;
        break;
      }
    }

    //get soundID from slot
    for(n = 0; n < soundCount; n++)
    {
      if (i == soundSlots[n][2] && soundStates[n] == 0)
      {
        soundID = soundSlots[n][0];
        index   = findSlot(soundID);
        break;
      }
    }

    if (index >= 0)
    {
      if (STOPPED.equals(event))
      {
        finishSound(soundID);
      }

      if (END_OF_MEDIA.equals(event))
      {
        finishSound(soundID);
        soundStates[index] = 2;
        loopSound(index);
      }
    }
  }

  /**
   * Allocates the per-row arrays on the first call and resets every row to -1 on each call. Rows
   * with flag bit 0 are then loaded at once, none in soundTable. The sound thread is started when
   * any row has flag bit 2 or timers are on, which with useTimers true holds whenever the table
   * has rows.
   */
  public static void initSounds()
  {
    soundCount = soundTable.length;

    if(players == null)
    {
      players     = new Object[soundCount];
      soundSlots  = new int[soundCount][4];
      soundStates = new byte[soundCount];
      soundSeq    = new int[soundCount];
      soundTimes  = new long[soundCount];
    }

    for(int n = 0; n < soundCount; n++)
    {
      soundSlots[n][0] = -1;
      soundSlots[n][1] = -1;
      soundSlots[n][2] = -1;
      soundStates[n]   = -1;
      soundSeq[n]      = -1;
      soundTimes[n]    = -1;
      players[n]       = null;
    }

    System.gc();
    boolean start = false;

    for (int n = 0; n < soundCount; n++)
    {
      int attributes = soundTable[n][4];
      boolean loop = ((attributes >> 0) & 1) == 1;
      boolean stream = ((attributes >> 2) & 1) == 1;

      if (loop && players[n] == null)
      {
        loadSound(n);
      }

      if (stream || useTimers)
      {
        start = true;
      }
    }

    if (start)
    {
      if(soundThread == null)
      {
        soundThread = new SoundPlayerThread();
      }

      soundThread.start();
    }

    initialized = true;
  }

  /**
   * Plays a random member of the sound's group (column 5), the sound itself included: sound 2
   * shares group 2 with sound 3, so each is picked about half the time, while a single-member
   * group keeps the sound. Thread-routed sounds (flag bit 2 or timer mode) go to
   * SoundPlayerThread, restarting it if it is not running; others go through requestSound.
   * Afterwards the row of the requested ID, not of the picked one, is marked 4 unless it is
   * already playing.
   */
  public static void playGroup(int soundID)
  {
    if (soundID < 0)
	{
      return;
    }

    Vector groupNums = null;
    int randomID = soundID;
    int index = findSlot(soundID);

    if (index >= 0)
    {
      boolean stream = ((soundTable[index][4] >> 2) & 1) == 1 || useTimers;

      if (soundTable[index][5] >= 0)
      {
        groupNums = new Vector(1, 1);
        int groupNumber = soundTable[index][5];

        for (int n = 0; n < soundCount; n++)
        {
          if (soundTable[index][5] >= 0)
          {
            if (soundTable[n][5] == groupNumber)
            {
              groupNums.addElement(new Integer(soundTable[n][0]));
            }
          }
        }

        int max = groupNums.size();

        if (max > 1)
        {
          randomID = ((Integer)groupNums.elementAt(randomInt(max))).intValue();
        }
      }

      if (stream)
      {
        if (!SoundPlayerThread.running)
        {
          soundThread = new SoundPlayerThread();
          soundThread.start();
        }

        SoundPlayerThread.requestPlay(randomID);
      }
      else
      {
        requestSound(randomID);
      }

      if (soundStates[index] != 0)
      {
        soundStates[index] = 4;
      }
    }
  }

  /**
   * Finishes rows the new sound outranks: rows with priority up to its own (strictly lower when
   * ascending is false) that are started (0) or requested (4), plus any row in state 2. A row with
   * flag bit 4 is spared unless its bit 3 matches the new sound's bit 3; no row of soundTable sets
   * bit 4, so every candidate is stopped, through queueSound.
   */
  public static void stopOthers(int soundID)
  {
    int index = findSlot(soundID);

    if (index >= 0)
    {
      int priority = soundTable[index][3];
      boolean current = ((soundTable[index][4] >> 3) & 1) == 1;
      boolean mayStop = false;

      for (int n = 0; n < soundCount; n++)
	  {
        if (ascending)
        {
          mayStop = soundTable[n][3] <= priority;
        }
        else
	    {
          mayStop = soundTable[n][3] < priority;
        }

        if (soundStates[n] != 0 && soundStates[n] != 4)
        {
          mayStop = false;
        }

        if (soundStates[n] == 2)
        {
          mayStop = true;
        }

        if (mayStop)
        {
          int otherID = soundSlots[n][0];
          int attributes = soundTable[n][4];
          boolean loop = ((attributes >> 3) & 1) == 1;
          boolean interrupts = ((attributes >> 4) & 1) == 1;
          boolean abort = false;

          if (interrupts)
          {
            if ((loop && current) ||
               (!loop && !current))
            {
              abort = true;
            }
          }
          else
          {
            abort = true;
          }

          if (abort)
          {
            queueSound(otherID, soundID);
          }
        }
      }
    }
  }

  /**
   * Stops the row of soundID when its index is above 0, so row 0 is passed over. In queue mode
   * this finishes every sound; otherwise it marks just that row stopped and finishes it.
   */
  public static void queueSound(int soundID, int playingID)
  {
    int index = findSlot(soundID);

    if (index > 0)
    {
      if (useQueue)
      {
        finishAll();
      }
      else
	  {
        soundStates[index] = 1;
        finishSound(soundID);
      }
    }
  }

  /**
   * Thread-routed sounds (flag bit 2 or timer mode) are handed to SoundPlayerThread.requestStop,
   * others are stopped at once; negative IDs, such as those of empty rows, are ignored.
   */
  public static void finishSound(int soundID)
  {
    if (soundID >= 0)
    {
      int index = findSlot(soundID);
      boolean playThread = ((soundTable[index][4] >> 2) & 1) == 1;

      if (playThread || useTimers)
      {
        SoundPlayerThread.requestStop(soundID);
      }
      else
      {
        stopSound(soundID);
      }
    }
  }

  /**
   * When a row with flag bit 3 has ended (state 2), asks the sound thread for a different member
   * of its group, or for the same sound when its group has one member, and returns true. Example:
   * when sound 2 ends, group 2 yields sound 3. The retry loop ends because group IDs in soundTable
   * are distinct, so a group of two or more always holds another ID.
   */
  public static boolean loopSound(int index)
  {
    boolean abort = false;
    int soundID = soundSlots[index][0];

    if (index >= 0)
    {
      int attributes = (soundTable[index][4] >> 3) & 1;
      boolean loop   = (attributes == 1);
      boolean stop   = soundStates[index] == 2;
      int randomID = soundID;

      if (loop && stop)
      {
        if (soundTable[index][5] >= 0)
        {
          int groupNumber   = soundTable[index][5];
          Vector groupNums  = new Vector(1, 1);

          for (int n = 0; n < soundCount; n++)
          {
            if (soundTable[index][5] >= 0)
            {
              if (soundTable[n][5] == groupNumber)
              {
                groupNums.addElement(new Integer(soundTable[n][0]));
              }
            }
          }

          int size = groupNums.size();

          if (size > 1)
          {
            boolean selecting = true;

            // pick another sound of the same group
            while (selecting)
            {
              randomID = ((Integer)groupNums.elementAt(randomInt(size))).intValue();

              if (randomID != soundID)
              {
                selecting = false;
              }
            }
          }
        }

        // An empty row carries soundID -1; the table ID of the row is used instead.
        if (randomID < 0)
        {
          randomID = soundTable[index][0];
        }

        soundStates[index] = 2;
        // the other sound itself: playGroup would pick from the group again
        SoundPlayerThread.requestPlay(randomID);
        abort  = true;
      }
    }

    return abort;
  }

  /**
   * Finishes the sound of each row; empty rows carry -1 and finishSound skips them.
   */
  public static void finishAll()
  {
    for (int n = 0; n < soundCount; n++)
    {
      finishSound(soundSlots[n][0]);
    }
  }

  /**
   * Ignored while paused. In queue mode only the highest-priority request is kept for playPending:
   * with sound 4 (priority 5) pending, a request for sound 1 (priority 1) is dropped. Otherwise
   * the sound plays at once.
   */
  public static void requestSound(int soundID)
  {
    if (!paused)
    {
      if (useQueue)
      {
        boolean replace = true;

        if (pendingSound >= 0)
        {
          int pendingIndex = findSlot(pendingSound);
          int index = findSlot(soundID);
          int priority1 = soundTable[pendingIndex][3];
          int priority2 = soundTable[index][3];

          if (ascending)
          {
            replace = priority2 >= priority1;
          }
          else
          {
            replace = priority2 > priority1;
          }
        }

        if (replace)
        {
          pendingSound = soundID;
        }
      }
      else
	  {
        playSound(soundID);
      }
    }
  }

  /**
   * Plays the kept request, if any, and clears it.
   */
  public static void playPending()
  {
    if (pendingSound >= 0)
    {
      playSound(pendingSound);
      pendingSound = -1;
    }
  }

  /**
   * The pause start is recorded only on the first call, so repeated pauses do not move it. Rows
   * that are started or requested store their ID in soundSeq, are finished and are marked 3.
   */
  public static void pauseAll()
  {
    if (!paused)
    {
      pauseStart   = System.currentTimeMillis();
    }

    paused = true;

    for (int n = 0; n < soundCount; n++)
    {
      if (soundStates[n] == 0 || soundStates[n] == 4)
	  {
        int soundID = soundSlots[n][0];
        soundSeq[n] = soundID;
        finishSound(soundID);
        soundStates[n] = 3;
      }
    }
  }

  /**
   * Replays paused rows through playGroup, which may pick another member of the group, or marks
   * them stopped when play is false. In timer mode each end time moves by the pause length: after
   * a 2000 ms pause, an end due at t becomes t + 2000.
   */
  public static void resumeAll(boolean play)
  {
    int soundID = 0;
    paused = false;

    for (int n = 0; n < soundCount; n++)
	{
      if (soundStates[n] == 3)
	  {
        soundID = soundSeq[n];

        if (useTimers)
        {
          long pauseTime = System.currentTimeMillis() - pauseStart;

          if (soundTimes[n] > 0)
          {
            soundTimes[n] += pauseTime;
          }
        }

        if (play)
        {
          playGroup(soundID);
        }
        else
	    {
          soundStates[n] = 1;
        }
      }
	}
  }

  /**
   * Returns the row of soundID: first a row already loaded with it, then its row in soundTable, or
   * -1 if the ID is unknown. A loaded row keeps its own table ID in column 0, so both searches
   * lead to the same row.
   */
  public static int findSlot(int soundID)
  {
    int index = -1;

    for (int n = 0; n < soundCount; n++)
    {
      if (soundSlots[n][0] == soundID)
      {
        index = n;
        break;
      }
    }

    if (index == -1)
    {
      for (int n = 0; n < soundCount; n++)
      {
        if ( (soundTable[n][0]) == soundID)
        {
          index = n;
          break;
        }
      }
    }

    return index;
  }

  /**
   * Returns the state of the sound's row, or -1 for an unknown ID.
   */
  public static int getSoundState(int soundID)
  {
    byte state = -1;
    int slot = findSlot(soundID);

    if (slot >= 0)
    {
      state = soundStates[slot];
    }

    return state;
  }

  /**
   * Measures the scene by calling the draw helpers with a null Graphics, which only return
   * heights, following the same per-type steps as drawScene. It needs itemTexts and wrappedTexts
   * from loadScene and refreshes itemCount. Headings add headingHeight + 5, images
   * imageInfo[id][3] + 5, and a score table getBlockHeight() per row.
   */
  static int sceneHeight(int sceneID)
  {
    int height = 0;
    int blockIndex = 0;
    int type = 0;
    int choiceIndex = 0;
    short[] scriptData = scripts[sceneID];
    String currentItem;
    itemCount = countItems(sceneID);

    for (int n = 0; n < itemCount; n++)
    {
      currentItem = null;

      if(itemTexts != null)
      {
        if (itemTexts[n] != null)
        {
          currentItem = itemTexts[n];
        }
      }

      type = scriptData[(n << 2) + 2];

      switch (type)
      {
        default:
          height += drawLine(null, currentItem, 0, n == selectedIndex);
          break;

        case 65:
          int imageID = scriptData[(n << 2) + 1];
          height += game.imageInfo[imageID][3] + 5;

          break;

        case 50:
          height += game.headingHeight + 5;
          break;

        case 102:
          height += drawChoice(null, currentItem, 0, n == selectedIndex, choiceIndex);
          choiceIndex++;

          break;

        case 55:
        case 60:
          String[] lines = wrappedTexts[blockIndex];
          blockIndex += 1;
          height += drawTextBlock(null, lines, 0);

          break;

        case 66:
          height += getBlockHeight() * game.scoreTable.length;

          break;
      }
    }

    return height;
  }

  public static String[] getHeaderLines(int code, Font font, int itemWidth)
  {
    String[] strings = null;
    char[] strBuf = null;

    switch (code)
    {
      case 0:
        strings = wrapText("\n" + getString(73) + "\n" + getString(71), font, itemWidth, 0);

        break;

      case 1:
        strBuf = "12-07-2007".toCharArray();
        strings = wrapText("(c) 20" + strBuf[8] + strBuf[9] +
          ",\n" + getString(79) + "\n" + getString(6) + "\n" +
          midlet.getAppProperty("MIDlet-Version"), font, itemWidth, 0);

        break;

      case 2:
        strings = wrapText(getString(26) + ", " + getString(27) +
          ", " + getString(28) + ": " + getString(3) + "\n\n" +
          getString(26) + ", " + getString(27) + ", " + getString(28) +
          ": " + getString(5) + "\n\n" + getString(20) +
          ", " + getString(30) + ": " + getString(3) + ", " + getString(4) + "\n" +
          "\n" + getString(20) + ", " + getString(30) + ": " + getString(2),
          font, itemWidth, 0);

        break;

      case 3:
        strings = wrapText(getString(22) + ", " + getString(29) + ": " +
          getString(1) + "\n\n" +
          getString(23) + ", " + getString(31) + ": " + getString(0), font, itemWidth, 0);

        break;

      case 4:
        strings = wrapText(getString(25) + ": " + getString(56) + "\n\n" +
          getString(38) + ": " + getString(39), font, itemWidth, 0);

        break;

      default:
        break;
    }

    return strings;
  }

  /**
   * Draws one choice row with its tick box and returns choiceHeight + 5; with a null Graphics it
   * only measures. The selected row gets a highlight bar from x = 20 and its text goes through
   * drawTextSlot slot 4, whose y is stored at textSlots[4*6+1] = 25 in the same layout drawHeading
   * uses; adjustScroll then keeps it visible. Rows off the screen are not drawn.
   */
  public static int drawChoice(Graphics graphics, String text, int y, boolean selected, int choiceIndex)
  {
    int height= game.choiceHeight + 5;
    int fontHeight = game.choiceHeight;

    if (graphics != null)
    {
      graphics.setFont(game.choiceFont);

      if (selected)
      {
        graphics.setColor(game.colors[0]);
        graphics.fillRect(20, y, GameScreen.screenWidth, fontHeight);
        graphics.setColor(game.colors[1]);
        game.textSlots[25] = (short)y;
        game.drawTextSlot(text, 4, game.headingFont, graphics);
        adjustScroll(y, height, selectedIndex);
      }
      else
      {
        if (y > -height && y <= GameScreen.screenHeight)
        {
          graphics.setColor(game.colors[0]);
          graphics.drawString(text, 25, y, Graphics.TOP | Graphics.LEFT);
        }
      }

      // The box is centred in the 20-pixel left margin and on the text line: with iconSize 12 and
      // choiceHeight 20 it lands at x 4 and y + 4. Frame 1 shows a flag of 1, frame 0 any other
      // value.
      if (y > -height && y <= GameScreen.screenHeight)
      {
        byte result = choiceFlags[choiceIndex];
        int xOffset = 20 - GameScreen.iconSize;
        int yOffset = (fontHeight >> 1) - (GameScreen.iconSize >> 1);
        xOffset = xOffset >> 1;
        yOffset += y;

        if (result == 1)
        {
          game.drawFrame(graphics, 35, 1, xOffset, yOffset);
        }
        else
        {
          game.drawFrame(graphics, 35, 0, xOffset, yOffset);
        }
      }
    }

    return height;
  }

  /**
   * Draws a plain item centred, or the selected one over a full-width bar through drawTextSlot
   * slot 5, with y at textSlots[5*6+1] = 31; returns itemHeight + 5.
   */
  public static int drawLine(Graphics graphics, String text, int y, boolean selected)
  {
    int stringWidth = game.itemFont.stringWidth(text);
    int fontHeight = game.itemHeight;
    int height = fontHeight + 5;

    if (graphics != null)
    {
      graphics.setFont(game.itemFont);

      if (selected)
      {
        graphics.setColor(game.colors[0]);
        graphics.fillRect(0, y, GameScreen.screenWidth, fontHeight);
        graphics.setColor(game.colors[1]);
        game.textSlots[31] = (short)y;
        game.drawTextSlot(text, 5, game.itemFont, graphics);
        adjustScroll(y, height, selectedIndex);
      }
      else
      {
        if (y > -height && y <= GameScreen.screenHeight)
        {
          graphics.setColor(game.colors[0]);
          graphics.drawString(text, GameScreen.centerX, y, Graphics.TOP | Graphics.HCENTER);
        }
      }
    }

    return height;
  }

  /**
   * Shifts scrollOffset so the selected item at offset, with this height, sits between topMargin
   * and the bottom bar; the first selectable item resets the offset to 0. Example: screenHeight
   * 200 and barHeight 20 give a limit of 180, so an item at 170 with height 20 moves the content
   * up by 10. It runs while drawing, so the new offset takes effect from the next drawScene.
   */
  public static void adjustScroll(int offset, int height, int index)
  {
    int selection = offset + height;
    int limit    = GameScreen.screenHeight - GameScreen.barHeight;

    if (selection > limit)
    {
      scrollOffset -= selection - limit;
    }
    else
	{
      limit = GameScreen.topMargin - offset;

      if (offset < GameScreen.topMargin)
      {
        scrollOffset += limit;
      }
    }

    if (index == firstSelectable(currentScene))
    {
      scrollOffset = 0;
    }
  }

  /**
   * Draws the image with its top-left corner at x, y when it can overlap the screen, and returns
   * its height plus 5 either way.
   */
  public static int drawIcon(Graphics graphics, int imageID, int x, int y)
  {
    Image image = game.images[imageID];
    int height = image.getHeight();
    int padding = 5;

    if (graphics != null)
    {
      if (y > -height && y < GameScreen.screenHeight)
      {
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
      }
    }

    return height + padding;
  }

  /**
   * Height of one score row: the icon row and 5 below it, then the text bar and 5 after it, the
   * two steps drawScene adds per row.
   */
  public static int getBlockHeight()
  {
    return GameScreen.rowIconHeight + 5 + 5 + game.textHeight;
  }

  /**
   * Draws the lines at x 0 and returns lines × textHeight + 10, e.g. 3 lines of 12 pixels give 46;
   * null lines give 0. Lines whose top is at y 0 or above it are skipped, and nothing is drawn
   * once the block starts below the screen.
   */
  public static int drawTextBlock(Graphics graphics, String[] lines, int y)
  {
    if (lines == null)
    {
      return 0;
    }

    int fontHeight = game.textHeight;
    int lineCount = lines.length;
    int totalHeight = fontHeight * lineCount;

    if (graphics != null)
    {
      int currentY = y;

      graphics.setColor(game.colors[0]);
      graphics.setFont(game.textFont);

      for (int n = 0; n < lineCount; n++)
      {
        if (y < GameScreen.screenHeight && currentY > 0)
        {
          graphics.drawString(lines[n], 0, currentY, Graphics.TOP | Graphics.LEFT);
        }

        currentY += fontHeight;
      }
    }

    return totalHeight + 5 + 5;
  }

  /**
   * Fills a bar in colors[2] and draws the text in colors[0] through drawTextSlot, storing y at
   * textSlots[slot*6+1]; returns headingHeight + 5.
   */
  public static int drawHeading(Graphics graphics, String text, int y, int slot)
  {
    int fontHeight = game.headingHeight;
    int color  = game.colors[2];
    int height = fontHeight + 5;

    if (graphics != null)
    {
      graphics.setFont(game.headingFont);
      graphics.setColor(color);
      graphics.fillRect(0, y, GameScreen.screenWidth, fontHeight);
      color  = game.colors[0];
      graphics.setColor(color);
      game.textSlots[slot * 6 + 1] = (short)y;
      game.drawTextSlot(text, slot, game.headingFont, graphics);
    }

    return height;
  }

  /**
   * Clips to the bar at the bottom, fills it and draws its icons; scenes 11 to 14 use icon layout
   * 1, every other scene layout 0. Returns barHeight.
   */
  public static int drawBottomBar(Graphics graphics)
  {
    int height = GameScreen.barHeight;
    int y = GameScreen.screenHeight - height;

    if (graphics != null)
    {
      graphics.setClip(0, y, GameScreen.screenWidth, height);
      graphics.setColor(game.colors[2]);
      graphics.fillRect(0, y, GameScreen.screenWidth, height);

      switch (currentScene)
      {
        default:
          drawBarIcons(0, graphics);
          break;

        case 11:
          drawBarIcons(1, graphics);
          break;

        case 12:
          drawBarIcons(1, graphics);
          break;

        case 13:
          drawBarIcons(1, graphics);
          break;

        case 14:
          drawBarIcons(1, graphics);
          break;
      }
    }

    return height;
  }

  /**
   * Layout 0 shows frame 1 on the left when the scene has something to select and frame 2 on the
   * right when there is history to go back to; layout 1 shows frames 1 and 0 unconditionally.
   * Frames 4 and 5 beside the centre follow scrollDownFlag and scrollUpFlag.
   */
  public static void drawBarIcons(int code, Graphics graphics)
  {
    boolean backkey   = history.size() > 0;
    boolean leftkey   = countSelectable(currentScene) > 0;
    int barIconOffset = GameScreen.barIconY;

    switch (code)
    {
      case 0:
        if (leftkey)
        {
          game.drawFrame(graphics, 35, 1, 1, barIconOffset);
        }

        if (backkey)
        {
          game.drawFrame(graphics, 35, 2, GameScreen.rightIconX, barIconOffset);
        }

        break;

      case 1:
        game.drawFrame(graphics, 35, 1, 1, barIconOffset);
        game.drawFrame(graphics, 35, 0, GameScreen.rightIconX, barIconOffset);
    }

    int iconWidth = GameScreen.iconSize;

    if (scrollDownFlag)
    {
      game.drawFrame(graphics, 35, 4, GameScreen.centerX - iconWidth, barIconOffset);
    }

    if (scrollUpFlag)
    {
      game.drawFrame(graphics, 35, 5, GameScreen.centerX, barIconOffset);
    }
  }

  /**
   * Moves the content up 20 pixels when it is taller than the visible area, stopping where its
   * bottom meets the bar. Example: contentHeight 300 with 160 visible gives a lowest offset of
   * -140, so -130 becomes -140 rather than -150 and the down arrow is cleared.
   */
  public static void scrollUp()
  {
    int height = GameScreen.screenHeight - GameScreen.topMargin;
    height -= GameScreen.barHeight;

    if (contentHeight > height)
    {
      scrollUpFlag = true;
      scrollOffset -= 20;

      if (scrollOffset <= -(contentHeight - (GameScreen.screenHeight - GameScreen.barHeight - GameScreen.topMargin)))
      {
        scrollDownFlag = false;
        scrollOffset   = -(contentHeight - (GameScreen.screenHeight - GameScreen.barHeight - GameScreen.topMargin));
      }
    }
  }

  /**
   * Moves the content down 20 pixels, stopping at offset 0, where the up arrow is cleared.
   */
  public static void scrollDown()
  {
    int height = GameScreen.screenHeight - GameScreen.topMargin;
    height -= GameScreen.barHeight;

    if (contentHeight > height)
    {
      scrollOffset += 20;
      scrollDownFlag = true;

      if (scrollOffset >= 0)
      {
        scrollUpFlag = false;
        scrollOffset = 0;
      }
    }
  }

  /**
   * Runs the command given by a type 101 item's argument; in scripts, scene 0 uses 1, 2 and 8,
   * scene 1 uses 6 and scene 10 uses 3.
   */
  static void handleCommand(int signal)
  {
    switch (signal)
    {
      // Remembers the current place, then opens scene 1 when store 1 exists, else scene 2.
      case 1:
        history.push(new Integer(currentScene));
        history.push(new Integer(selectedIndex));

        if (recordExists(1))
        {
          enterScene(1);
        } else
        {
          enterScene(2);
        }

        break;

      // Saves the choice flags to store 2 before switching the game to state 10.
      case 2:
        saveState();
        game.setState(10);

        break;

      case 3:
        game.leaveGame();

        if (game.pauseRequested)
        {
          game.pause();
          game.pauseRequested = false;
        }

        break;

      // Stops all sound and empties the history before clearing the game and returning to state 2.
      case 4:
        finishAll();
        history.removeAllElements();
        game.inGame  = false;
        game.clearGame();
        game.setState(2);
        redrawFlag = true;

        break;

      // Starts over; state 2 and a redraw follow unless scene 15 is current.
      case 5:
        finishAll();
        history.removeAllElements();
        game.inGame             = false;
        game.newGame();

        if (currentScene != 15)
        {
          game.setState(2);
          redrawFlag = true;
        }

        break;

      // Returns to the previous state, calling setState before enterState as case 7 also does.
      case 6:
        finishAll();
        game.stopGame();

        if (game.inGame)
        {
          game.leaveGame();
        }

        game.clearGame();
        game.setState(game.previousState);
        game.enterState(game.previousState);
        redrawFlag = false;

        break;

      case 7:
        finishAll();
        game.stopGame();

        if (game.inGame)
        {
          game.leaveGame();
        }

        game.resetLevel();
        game.loadGame();
        game.setState(5);
        game.newGame();
        game.enterState(5);
        redrawFlag = false;

        break;

      case 8:
        history.push(new Integer(currentScene));
        history.push(new Integer(selectedIndex));

        if (game.inGame)
        {
          game.leaveGame();
        }

        game.setState(4);
        redrawFlag = false;

        break;

      // Ticks the first choice and clears the other two, then shows scene 0 again.
      case 9:
        choiceFlags[0] = 1;
        choiceFlags[1] = 2;
        choiceFlags[2] = 2;
        updateSaveBuffer();
        sceneFlag = true;
        enterScene(0);

        break;

      // Moves the tick from the first choice to the second only if the first was ticked, requests
      // sound 0 through playGroup and shows scene 0.
      case 10:
        if (choiceFlags[0] == 1)
        {
          choiceFlags[0] = 2;
          choiceFlags[1] = 1;
          choiceFlags[2] = 2;
        }

        updateSaveBuffer();
        playGroup(0);
        sceneFlag = true;
        enterScene(0);

        break;

      // Resets and seeds the history with scene 0 and its first selectable item, so going back
      // from scene 15 lands on scene 0.
      case 11:
        finishAll();
        history.removeAllElements();
        game.inGame = false;
        history.push(new Integer(0));
        history.push(new Integer(firstSelectable(0)));
        game.setState(2);
        enterScene(15);
        redrawFlag = true;

        break;
    }
  }

  /**
   * Counts script groups of type 50 to 199, the ones that take a row; each item is four shorts.
   */
  static int countItems(int sceneID)
  {
	int count = 0;
    short[] scriptData = scripts[sceneID];

    int n = scriptData.length / 4;
    int type = 0;

    for (int i = 0; i < n; i++)
	{
      type = scriptData[(i << 2) + 2];

      if ( (type > 49) && (type < 200))
      {
        count++;
      }
    }

    return count;
  }

  /**
   * Counts types 100 to 199, the ones activateItem acts on; scene 3's three choices make it 3.
   */
  static int countSelectable(int sceneID)
  {
	int count = 0;
    short[] scriptData = scripts[sceneID];

    int n = scriptData.length / 4;
	int type = 0;

    for (int i = 0; i < n; i++)
	{
      type = scriptData[(i << 2) + 2];

      if ( (type > 99) && (type < 200))
      {
        count++;
      }
    }

    return count;
  }

  /**
   * Returns the translated text whose ID is the first short of the item's group.
   */
  static String getItemText(short sceneID, short index)
  {
    return getString(scripts[sceneID][index << 2]);
  }

  /**
   * Returns the first item of type 100 to 199, or -1. Type offsets are 2 mod 4 and script lengths
   * are multiples of 4, so an offset never equals the length and the <= test stops at the first
   * offset past the end. Example: scene 13 has only a heading, so offset 6 ends the scan with -1.
   */
  static int firstSelectable(int sceneID)
  {
    int index = -1;
    short[] scriptData = scripts[sceneID];
    boolean found = false;
    int n = 0;

    while (!found)
	{
      int type = (n << 2) + 2;

      if (type <= scriptData.length)
      {
        type = scriptData[type];

        if ( (type > 99) && (type < 200))
        {
          index = n;
          found = true;
        }
      }
      else
	  {
        found = true;
      }

      n++;
    }

    return index;
  }

  /**
   * With more than one selectable item, moves the selection down, skipping types 1 to 99 by
   * recursion, and stops at the last item; otherwise the content scrolls instead.
   */
  static void moveNext()
  {
    if (countSelectable(currentScene) > 1)
    {
      short[] scriptData = scripts[currentScene];
      scrollUpFlag = true;

      if (selectedIndex < (itemCount - 1))
      {
        selectedIndex++;

        if (selectedIndex == (itemCount - 1))
        {
          scrollDownFlag = false;
        }
      }

      int type = scriptData[(selectedIndex << 2) + 2];

      // skip items that cannot be selected
      if ((type > 0) && (type < 100))
	  {
        moveNext();
      }
    }
    else
    {
      scrollUp();
    }
  }

  /**
   * Mirror of moveNext: moves up and stops at the first selectable item, or scrolls the content
   * down when there is at most one selectable item.
   */
  static void movePrevious()
  {
    if (countSelectable(currentScene) > 1)
    {
      short[] scriptData = scripts[currentScene];
      scrollDownFlag = true;

      if (selectedIndex > firstSelectable(currentScene))
      {
        selectedIndex--;

        if (selectedIndex == firstSelectable(currentScene))
        {
          scrollUpFlag = false;
        }
      }

      int type = scriptData[(selectedIndex << 2) + 2];

      // skip items that cannot be selected
      if ((type > 0) && (type < 100))
      {
        movePrevious();
      }
    }
    else
    {
      scrollDown();
    }
  }

  /**
   * Acts on the selected item by type: 100 saves the place in history and opens the scene in the
   * argument, 101 runs handleCommand with it, and 102 ticks a choice.
   */
  static void activateItem()
  {
    if (selectedIndex >= 0)
    {
      short[] scriptData = scripts[currentScene];
      int base = selectedIndex * 4;
      short action  = scriptData[base + 1];
      short choiceGroup = scriptData[base + 3];
      int type      = scriptData[base + 2];

      switch (type)
      {
        case 100:
          history.push(new Integer(currentScene));
          history.push(new Integer(selectedIndex));
          enterScene(action);

          break;

        case 101:
          handleCommand(action);

          break;

        case 102:
          // selectedChoice becomes the item's ordinal among the scene's type 102 items, matching
          // the choiceFlags index drawScene passes to drawChoice; in scene 3, item 2 is the second
          // choice, so selectedChoice is 1.
          int selectedChoice = -1;

          for (int n = 0; n <= selectedIndex; n++)
          {
            if (scripts[currentScene][((n << 2) + 2)] == 102)
            {
              selectedChoice++;
            }
          }

          int count = countItems(currentScene);

          // clear the other choices of the same group
          if (choiceGroup >= 0)
          {
            int choice = 0;

            for (int n = 0; n < count; n++)
            {
              if (scripts[currentScene][((n << 2) + 2)] == 102)
              {
                if (scripts[currentScene][((n << 2) + 3)] == choiceGroup)
                {
                  choiceFlags[choice] = 2;
                }

                choice++;
              }
            }
          }

          // With choiceGroup -1 the other flags stay as they are; in scene 3 all three choices
          // share group 1, so picking item 2 leaves flags 2, 1, 2.
          choiceFlags[selectedChoice] = 1;
          updateSaveBuffer();

          if (game.getState() == 2)
          {
            game.enterState(2);
          }

          break;
      }
    } 
  }

  /**
   * Prepares a scene for drawing: resets scrolling, fetches item texts, wraps the text blocks,
   * then measures the height and selects the first selectable item. Item types are read from
   * currentScene while texts come from sceneID, so enterScene sets currentScene first.
   */
  static void loadScene(short sceneID)
  {
    scrollOffset   = 0;
    scrollDownFlag = false;
    scrollUpFlag   = false;

    short[] scriptData  = scripts[currentScene];
    itemCount       = countItems(sceneID);

    // The text array is reused when the item count is unchanged.
    if (itemTexts == null || itemTexts.length != itemCount)
    {
      itemTexts = new String[itemCount];
    }

    short n = 0;
    int type = 0;
    int itemsWithLines = 0;

    for (n = 0; n < itemCount; n++)
    {
      type = scriptData[(n << 2) + 2];

      switch (type)
      {
        // Choices fall through to the default, so every type but 55 and 60 gets its text here.
        case 102:

        default:
          itemTexts[n] = getItemText(sceneID, n);

          break;

        case 55:
        case 60:
          itemsWithLines += 1;
          break;
      }
    }

    int blockIndex = 0;

    if (itemsWithLines > 0)
    {
      wrappedTexts = new String[itemsWithLines][];

      for (n = 0; n < itemCount; n++)
      {
        type = scriptData[(n << 2) + 2];

        // Type 55 wraps the item's own text; type 60 takes its lines from getHeaderLines with the
        // item's argument as the code.
        if (type == 55)
        {
          wrappedTexts[blockIndex] = wrapText(getItemText(sceneID, n), game.textFont, GameScreen.screenWidth, 0);
          blockIndex += 1;
        } 
        else if (type == 60)
        {
          type  = scriptData[(n << 2) + 1];
          wrappedTexts[blockIndex] = getHeaderLines(type, game.textFont, GameScreen.screenWidth);
          blockIndex += 1;
        }
      }
    }

    contentHeight = sceneHeight(sceneID);
    selectedIndex = firstSelectable(sceneID);

    // The down arrow shows when there is more than one item to move to or the content is taller
    // than the visible area.
    if (countSelectable(sceneID) > 1 ||
    	contentHeight > GameScreen.screenHeight - GameScreen.topMargin - GameScreen.barHeight)
    {
      scrollDownFlag = true;
    }
  }

  /**
   * Drops the texts so the next loadScene builds fresh ones.
   */
  static void clearScene(int sceneID)
  {
    itemTexts  = null;
    wrappedTexts = null;
    itemCount = 0;
  }

  /**
   * Paints the background, then each item from topMargin + scrollOffset downward inside a clip
   * that leaves out the top margin and bottom bar, then the bar itself. Choices take their flag
   * from a running choice count, headings their text slot from a running heading count, and text
   * blocks their lines in item order.
   */
  static void drawScene(Graphics graphics)
  {
    if (currentScene == -1)
    {
      return;
    }

    int n = 0;
    String currentItem = null;
    short choiceIndex  = 0;

    game.drawBackground(graphics);
    graphics.setClip(0, GameScreen.topMargin, GameScreen.screenWidth, GameScreen.screenHeight - GameScreen.topMargin - GameScreen.barHeight);
    headingCount = 0;
    short[] scriptData = scripts[currentScene];
    int y         = scrollOffset + GameScreen.topMargin;
    int type      = 0;
    int imageID   = 0;
    int blockIndex = 0;

    String[] lines;

    for (n = 0; n < itemCount; n++)
    {
      currentItem  = null;
 
      if (itemTexts != null)
      {
        if (itemTexts[n] != null)
        {
          currentItem = itemTexts[n];
        }
      }

      type = scriptData[(n << 2) + 2];

      switch (type)
      {
        case 102:
          y += drawChoice(graphics, currentItem, y, n == selectedIndex, choiceIndex);
          choiceIndex++;

          break;

        default:
          y += drawLine(graphics, currentItem, y, n == selectedIndex);

          break;

        case 65:
          imageID = scriptData[((n << 2) + 1)];
          y += drawIcon(graphics, imageID, GameScreen.centerX, y);

          break;

        case 50:
          headingCount++;
          y += drawHeading(graphics, currentItem, y, headingCount);

          break;

        case 55:
        case 60:
          lines = wrappedTexts[blockIndex];
          blockIndex += 1;
          y         += drawTextBlock(graphics, lines, y);

          break;

        case 66:
          // draw only the rows that can be visible
          int startRow = Math.max(Math.abs(y - GameScreen.topMargin) / getBlockHeight(), 0);
          // Example with block height 50 and the table top scrolled 250 pixels above topMargin:
          // startRow is 5, y jumps past those 5 rows, and rows up to startRow + screenHeight / 50
          // + 1, capped at the last row, are drawn.
          int endRow   = Math.min(startRow + (GameScreen.screenHeight / getBlockHeight()) + 1, game.scoreTable.length - 1);
          y += startRow * getBlockHeight();

          for (int row = startRow; row <= endRow; ++row)
          {
            drawIcon(graphics, game.scoreTable[row][0], GameScreen.column1X - GameScreen.columnShift, y);
            drawIcon(graphics, game.scoreTable[row][1], GameScreen.column2X - GameScreen.columnShift, y);
            drawIcon(graphics, game.scoreTable[row][2], GameScreen.column3X - GameScreen.columnShift, y);
            y += GameScreen.rowIconHeight + 5;
            graphics.setFont(game.textFont);
            graphics.setColor(game.colors[0]);
            graphics.fillRect(0, y, GameScreen.rowWidth, game.textHeight);
            graphics.setColor(game.colors[2]);
            graphics.drawRect(0, y, GameScreen.rowWidth, game.textHeight);
            // The score is right-aligned up to the centre and the unit left-aligned from it, so
            // the two meet at centerX.
            graphics.drawString(game.scoreTable[row][3] + " ", GameScreen.centerX, y,
                                Graphics.TOP | Graphics.RIGHT);
            graphics.drawString("" + game.scoreUnit, GameScreen.centerX, y, Graphics.TOP | Graphics.LEFT);
            y += 5 + game.textHeight;
          }

          break;
      }

      graphics.setClip(0, GameScreen.topMargin, GameScreen.screenWidth, GameScreen.screenHeight - GameScreen.topMargin - GameScreen.barHeight);
    }

    // Drawn last, under its own clip that covers only the bar.
    drawBottomBar(graphics);
  }

  /**
   * Goes back one step: the index was pushed after the scene, so it is popped first, and it is
   * applied after enterScene because loading resets the selection. The arrows are then set from
   * where the selection ends up.
   */
  static void popHistory()
  {
	if (!history.empty())
	{
      int index = ((Integer)history.pop()).intValue();
      enterScene(((Integer)history.pop()).intValue());
      selectedIndex = index;

      if (selectedIndex < (itemCount - 1))
      {
        scrollDownFlag = true;
      }
      else
      {
        scrollDownFlag = false;
      }

      if (selectedIndex > firstSelectable(currentScene))
      {
        scrollUpFlag = true;
      }
      else
      {
        scrollUpFlag = false;
      }
    }
  }

  /**
   * Clears the old scene's texts, makes sceneID current and loads it; the ID is narrowed to short
   * for loadScene.
   */
  static void enterScene(int sceneID)
  {
    short scene = (short)sceneID;
    clearScene(currentScene);
    currentScene = scene;
    loadScene(scene);
  }

  /**
   * Writes one byte per choice flag to store 2; errors are ignored.
   */
  static void saveState()
  {
    try
	{
      resetOutput();

      for (int n = 0; n < choiceFlags.length; n++)
	  {
        outStream.writeByte(choiceFlags[n]);
      }

      flushOutput(2);
	}
	catch (Exception e) {}
  }

  /**
   * Rebuilds choiceFlags, sized by scene 3's selectable items, from store 2, three bytes per pass.
   * A record shorter than that gives -1 from read for the missing bytes, stored as is; an
   * exception, such as a missing store, fills the flags from defaultSave instead, giving 2, 1, 2
   * for three flags.
   */
  static void loadState()
  {
    choiceFlags = new byte[countSelectable(3)];
    int slotsWritten = 0;

    try
    {
      openInput(2);

      while (slotsWritten < choiceFlags.length)
      {
        choiceFlags[slotsWritten++] = (byte)inStream.read();
        choiceFlags[slotsWritten++] = (byte)inStream.read();
        choiceFlags[slotsWritten++] = (byte)inStream.read();
        updateSaveBuffer();
      }
    }
	catch (Exception e)
	{
      System.arraycopy(defaultSave, 0, choiceFlags, 0, countSelectable(3));
      updateSaveBuffer();
    }
  }

  /**
   * Copies the first three flags into saveBuf and zeroes bytes 3 to 6; choiceFlags must hold at
   * least three entries.
   */
  static void updateSaveBuffer()
  {
    System.arraycopy(choiceFlags, 0, saveBuf, 0, 3);

    for (int n = 3; n < 5; n++)
    {
      saveBuf[n] = 0;
    }

    for (int n = 5; n < 7; n++)
    {
      saveBuf[n] = 0;
    }
  }

  /**
   * Stores this instance first because the resource loaders reach resources through midlet. The
   * screen is built only while game is null; it receives colors and fonts, becomes the current
   * display, gets its own thread and starts in state 1.
   */
  public GameMidlet()
  {
    midlet = this;

    if(game == null)
    {
      game           = new GameScreen(this);
      game.colors    = loadColors();
      game.fonts     = loadFonts();
      Display.getDisplay(this).setCurrent(game);
      game.thread = new Thread(game);
      game.thread.start();
      game.setState(1);
	}
  }

  /**
   * Reports the MIDlet as destroyed right away, whatever mustDestroy says.
   */
  public void destroyApp(boolean mustDestroy)
  {
    notifyDestroyed();
  }

  /**
   * Forwards a system pause to the screen once it exists.
   */
  public void pauseApp()
  {
    if (game != null)
    {
      game.pause();
	}
  }

  protected void startApp() {}

  public void commandAction(Command c, Displayable s) {}
}
