/*
 * Runs a first start with a file record store, then a second start that reads back what the first
 * one saved. The tests run in name order and pass state on through the running MIDlet, the store
 * and the static credits field: test3 records the credits after a spin, test4 exits and checks the
 * saved sound choice, and test5 starts again and expects both back. test6 defines a GameMidlet
 * subclass in a loader whose resource streams give one byte per read, and loads the language data
 * again through it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start-up with sound, the sound settings, and Exit, with the file record store so a second start reads it back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends Phone
{
  @BeforeClass
  public static void startPhone()
  {
    // A new home directory for each run; test5 starts again under the same one.
    System.setProperty("user.home", "target/home-" + System.nanoTime());
    start("file");
  }

  @Test
  public void test1TitleThenSoundQuestionIgnoringKeysWhileLoading()
  {
    // Keys pressed on scene 16 in state 1 must not skip ahead: scene 13 and state 2 still follow.
    // FIRE then picks the middle flag and starts the tune.
    waitFor("the title", () -> GameMidlet.currentScene == 16);
    assertEquals(1, GameMidlet.game.getState());
    key(LEFT);
    key(RIGHT);
    waitFor("the sound question", () -> GameMidlet.currentScene == 13);
    assertEquals(2, GameMidlet.game.getState());

    action(Canvas.FIRE);
    assertEquals(0, GameMidlet.currentScene);
    assertArrayEquals(new byte[] {2, 1, 2}, GameMidlet.choiceFlags);
    waitFor("the menu tune", () -> playerState(0) == Player.STARTED);
  }

  @Test
  public void test2SoundChoicesActAsOneGroupAndTakeEffect()
  {
    // Scene 3 opens with index 1 selected, and each entry sets its own flag to 1 and the other two
    // to 2: entry 1 stops the tune, entry 2 starts it again, entry 3 stops the music.
    select(2);
    assertEquals(3, GameMidlet.currentScene);
    assertEquals(1, GameMidlet.selectedIndex);

    action(Canvas.FIRE);
    assertArrayEquals(new byte[] {1, 2, 2}, GameMidlet.choiceFlags);
    waitFor("the tune to stop", () -> playerState(0) != Player.STARTED);

    select(2);
    assertArrayEquals(new byte[] {2, 1, 2}, GameMidlet.choiceFlags);
    waitFor("the tune again", () -> playerState(0) == Player.STARTED);

    select(3);
    assertArrayEquals(new byte[] {2, 2, 1}, GameMidlet.choiceFlags);
    waitFor("no music", () -> playerState(0) != Player.STARTED);
    assertNotEquals(1, GameMidlet.saveBuf[0]);
  }

  /**
   * Set in test3 and compared in test5, after a restart.
   */
  static int credits;

  @Test
  public void test3PlayAndQuitTheGame()
  {
    // RIGHT leaves the sound settings for the main menu.
    key(RIGHT);
    GameTest.newGame(GameTest.LOSING_SEED);
    spin();
    credits = GameMidlet.game.credits;
    key(RIGHT);
    select(1);
    key(LEFT);
  }

  @Test
  public void test4ExitAsksFirstThenSavesTheChoiceAndEnds() throws Exception
  {
    // RIGHT on the main menu opens scene 12, and another RIGHT cancels it.
    key(RIGHT);
    assertEquals(12, GameMidlet.currentScene);
    key(RIGHT);
    assertEquals(0, GameMidlet.currentScene);

    Thread gameThread = GameMidlet.game.thread;
    Thread soundThread = GameMidlet.soundThread;
    // After Exit, both threads must end within 5 s, the emulator must no longer hold a GameMidlet,
    // and record 2 must hold the flags {2, 2, 1}.
    select(5);
    gameThread.join(5000);
    soundThread.join(5000);
    assertFalse(gameThread.isAlive() || soundThread.isAlive());
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
    assertArrayEquals(new byte[] {2, 2, 1}, GameMidlet.readRecord(2));
  }

  @Test
  public void test5NextStartReadsTheChoiceBackAndContinuesTheGame()
  {
    // Same store and home as the first start, so choiceFlags come back from record 2 and the first
    // menu entry reaches the saved game.
    start("file");
    waitFor("the sound question", () -> GameMidlet.currentScene == 13 && GameMidlet.game.getState() == 2);
    assertArrayEquals(new byte[] {2, 2, 1}, GameMidlet.choiceFlags);

    key(RIGHT);
    select(0);
    select(1);
    assertEquals(5, GameMidlet.game.getState());
    assertEquals(credits, GameMidlet.game.credits);
  }

  /** Defined again by a loader whose resource streams give one byte a read, as a phone's may. */
  public static class ShortReadsMidlet extends GameMidlet {}

  @Test
  public void test6LanguageLoadsFromStreamsThatGiveFewerBytesThanAsked() throws Exception
  {
    // Only ShortReadsMidlet is defined here, from its own class-file bytes, and every other class
    // comes from the parent, so GameMidlet and its static fields stay shared.
    ClassLoader loader = new ClassLoader(getClass().getClassLoader())
    {
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
      {
        if (!name.equals(ShortReadsMidlet.class.getName()))
        {
          return super.loadClass(name, resolve);
        }

        try
        {
          byte[] code = getParent().getResourceAsStream(name + ".class").readAllBytes();
          return defineClass(name, code, 0, code.length);
        }
        catch (IOException e)
        {
          throw new ClassNotFoundException(name, e);
        }
      }

      public InputStream getResourceAsStream(String name)
      {
        return new FilterInputStream(super.getResourceAsStream(name))
        {
          public int read(byte[] buffer, int offset, int length) throws IOException
          {
            // Each read returns at most one byte, so any code reading these streams must keep
            // reading until it has all the bytes it asked for.
            return super.read(buffer, offset, Math.min(length, 1));
          }
        };
      }
    };
    // Constructing the subclass may replace GameMidlet.midlet, and the finally block puts the
    // first instance back.
    GameMidlet started = GameMidlet.midlet;
    // String 72 as loaded normally is the value the short-read load must reproduce.
    String title = GameMidlet.getString(72);
    loader.loadClass(ShortReadsMidlet.class.getName()).getConstructor().newInstance();

    try
    {
      // Clearing these makes loadHeader and loadLanguage read the data again instead of using what
      // is already loaded.
      GameMidlet.defaultLang = null;
      GameMidlet.langData = null;
      assertEquals(0, GameMidlet.loadHeader());
      assertEquals("en", GameMidlet.defaultLang);
      GameMidlet.loadLanguage("en");
      assertEquals(title, GameMidlet.getString(72));
    }
    finally
    {
      GameMidlet.midlet = started;
    }
  }
}
