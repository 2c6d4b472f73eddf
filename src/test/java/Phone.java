/*
 * Starts the game MIDlet in MicroEmulator's headless mode inside the test JVM and gives the tests
 * ways to press keys, pick menu entries, wait and read sound state. Everything goes through
 * GameMidlet's static fields and the shared GameScreen, so each call acts on whichever instance
 * started last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.microemu.app.Headless;

/** Starts the built MIDlet in MicroEmulator's headless phone, in this JVM, and drives it. */
public class Phone
{
  /**
   * Raw key codes sent unchanged, unlike action, which turns a game action into a code with
   * getKeyCode.
   */
  static final int LEFT = -6;
  static final int RIGHT = -7;

  static void start(String rms)
  {
    // rms is the record store kind: the tests use memory for a new empty store and file where
    // records must last into a second start.
    Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "--propertiesjad", "target/FruitSlot.jad", "GameMidlet"});
  }

  static void startAsked()
  {
    start("memory");
    waitFor("the sound question", () -> GameMidlet.currentScene == 13 && GameMidlet.game.getState() == 2);
  }

  static void backToTheMainMenu()
  {
    // In state 5 the same way out as the in-game Quit is taken first, then RIGHT is pressed until
    // the history is empty.
    if (GameMidlet.game.getState() == 5)
    {
      key(RIGHT);
      select(1);
      key(LEFT);
    }

    while (!GameMidlet.history.empty())
    {
      key(RIGHT);
    }

    assertEquals(0, GameMidlet.currentScene);
  }

  static void key(int keyCode)
  {
    GameMidlet.game.keyPressed(keyCode);
  }

  static void action(int gameAction)
  {
    key(GameMidlet.game.getKeyCode(gameAction));
  }

  static void select(int sceneIndex)
  {
    // At most ten steps are taken toward the index, and then its arrival is asserted, so an index
    // that cannot be reached fails instead of looping forever.
    for (int n = 0; n < 10 && GameMidlet.selectedIndex != sceneIndex; n++)
    {
      action(GameMidlet.selectedIndex < sceneIndex ? Canvas.DOWN : Canvas.UP);
    }

    assertEquals(sceneIndex, GameMidlet.selectedIndex);

    action(Canvas.FIRE);
  }

  static void spin()
  {
    action(Canvas.FIRE);
    waitFor("the reels to stop", () -> !GameMidlet.game.spinning);
  }

  static int playerState(int soundID)
  {
    // Sound ids are mapped to player slots through findSlot.
    Object player = GameMidlet.players[GameMidlet.findSlot(soundID)];
    return player == null ? Player.CLOSED : ((Player)player).getState();
  }

  static void waitFor(String what, BooleanSupplier condition)
  {
    // Polls every 20 ms for up to 15 s, then fails with the description.
    long end = System.currentTimeMillis() + 15000;

    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end)
      {
        fail("timed out waiting for " + what);
      }

      try
      {
        Thread.sleep(20);
      }
      catch (InterruptedException e) {}
    }
  }
}
