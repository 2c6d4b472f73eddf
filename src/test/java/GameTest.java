/*
 * Drives the paid slot game through the shared Phone helpers, seeding GameMidlet.random so that a
 * spin's reel stops, and with them the pay, come out the same on every run. A one-time setup
 * answers the start question with RIGHT, and each test begins back at scene 0. newGame reaches
 * play by one of two menu routes and checks that it starts at state 5 with START_CREDITS. linePay
 * works out the expected pay on its own from scoreTable, reels and reelStops, and savedCredits
 * reads the count back from record 1, so the tests check the game against both the pay rule and
 * the store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The slot machine, started with the sound off; a seed of GameMidlet.random makes a spin's stops known. */
public class GameTest extends Phone
{
  /**
   * The tests need this seed to give a spin whose stops match a scoreTable row, and LOSING_SEED
   * one that matches none, so any change in how the game draws from random can break either.
   */
  static final long WINNING_SEED = 8;
  static final long LOSING_SEED = 0;

  @BeforeClass
  public static void startWithoutSound()
  {
    startAsked();
    // startAsked stops at the sound question, and RIGHT answers it with the choice the class
    // comment calls sound off.
    key(RIGHT);
  }

  @Before
  public void fromTheMainMenu()
  {
    // A test that fails during play can leave state 5 behind, and backToTheMainMenu quits that
    // too.
    backToTheMainMenu();
  }

  static GameScreen newGame(long seed)
  {
    // The seed is set before the game is entered, so every draw the game makes from here on
    // follows the same sequence.
    GameMidlet.random.setSeed(seed);
    select(0);

    // If the first menu entry leads to scene 1, as it does once a game has been saved, entry 2
    // there goes through scene 14 and LEFT; otherwise entry 1 of the next screen is taken. Both
    // routes must end in state 5 with START_CREDITS.
    if (GameMidlet.currentScene == 1)
    {
      select(2);
      assertEquals(14, GameMidlet.currentScene);
      key(LEFT);
    }
    else
    {
      select(1);
    }

    assertEquals(5, GameMidlet.game.getState());
    assertEquals(GameScreen.START_CREDITS, GameMidlet.game.credits);
    return GameMidlet.game;
  }

  static int linePay(GameScreen game)
  {
    // Each row is tried in order, and a row matches only when all three reels show its first three
    // entries, reels[n][reelStops[n]]; the first match returns the row's fourth entry as the pay.
    // For example, a row {2, 2, 2, p} pays p only when every reel shows symbol 2, and no match at
    // all gives 0.
    for (int row = 0; row < game.scoreTable.length; row++)
    {
      boolean equal = true;

      for (int n = 0; n < 3; n++)
      {
        equal &= game.scoreTable[row][n] == game.reels[n][game.reelStops[n]];
      }

      if (equal)
      {
        return game.scoreTable[row][3];
      }
    }

    return 0;
  }

  static int savedCredits() throws Exception
  {
    // The credit count is the first four bytes of record 1, read as a big-endian int.
    return new DataInputStream(new ByteArrayInputStream(GameMidlet.readRecord(1))).readInt();
  }

  @Test
  public void winningLinePaysItsRowAndLosingLinePaysNothing() throws Exception
  {
    GameScreen game = newGame(WINNING_SEED);
    action(Canvas.FIRE);
    // Checked straight after FIRE, while the reels are still turning: each reel is given more
    // steps than the one before it.
    assertTrue(game.reelSteps[0] < game.reelSteps[1] && game.reelSteps[1] < game.reelSteps[2]);
    waitFor("the reels to stop", () -> !game.spinning);
    assertTrue(linePay(game) > 0);
    assertEquals(linePay(game), game.lastWin);
    // One credit is taken for the spin and the win is added, so with s starting credits and a pay
    // p the count ends at s - 1 + p.
    assertEquals(GameScreen.START_CREDITS - 1 + game.lastWin, game.credits);

    int credits = game.credits;
    // Reseeding in the middle of the game makes the next spin the losing one.
    GameMidlet.random.setSeed(LOSING_SEED);
    spin();
    assertEquals(0, linePay(game));
    assertEquals(0, game.lastWin);
    assertEquals(credits - 1, game.credits);
    // The losing spin also brings record 1 up to date, so it matches the count in memory.
    assertEquals(game.credits, savedCredits());
  }

  @Test
  public void savedGameContinuesWithTheSameCredits() throws Exception
  {
    // The test keeps this GameScreen object, because coming back to the game later uses the same
    // object.
    GameScreen game = newGame(LOSING_SEED);
    spin();
    assertEquals(GameScreen.START_CREDITS - 1, savedCredits());
    backToTheMainMenu();

    // With a saved game, the first menu entry now leads to scene 1, and entry 1 there resumes with
    // the saved START_CREDITS - 1.
    select(0);
    assertEquals(1, GameMidlet.currentScene);
    select(1);
    assertEquals(5, game.getState());
    assertEquals(GameScreen.START_CREDITS - 1, game.credits);
  }

  @Test
  public void inGameMenuResumesShowsThePaytableAndQuitsKeepingTheGame() throws Exception
  {
    GameScreen game = newGame(LOSING_SEED);
    spin();
    // RIGHT during play opens scene 10 while inGame stays true; entry 3 opens scene 7, RIGHT goes
    // back to 10, and another RIGHT goes back to play.
    key(RIGHT);
    assertEquals(10, GameMidlet.currentScene);
    assertTrue(game.inGame);

    select(3);
    assertEquals(7, GameMidlet.currentScene);
    key(RIGHT);
    assertEquals(10, GameMidlet.currentScene);
    key(RIGHT);
    assertEquals(5, game.getState());

    key(LEFT);
    // Entry 1 here opens scene 11, and RIGHT backs out of it to scene 10.
    select(1);
    assertEquals(11, GameMidlet.currentScene);
    key(RIGHT);
    assertEquals(10, GameMidlet.currentScene);
    // Entry 1 followed by LEFT is the same way out that backToTheMainMenu uses. It ends at state 2
    // and scene 0 with inGame cleared and the credits stored.
    select(1);
    key(LEFT);
    assertEquals(2, game.getState());
    assertEquals(0, GameMidlet.currentScene);
    assertFalse(game.inGame);
    assertEquals(game.credits, savedCredits());
  }

  @Test
  public void lastCreditLostIsGameOver()
  {
    GameScreen game = newGame(LOSING_SEED);
    // With no credits, FIRE must not start the reels.
    game.credits = 0;
    action(Canvas.FIRE);
    assertFalse(game.spinning);

    // When a losing spin takes the last credit, record 1 is deleted rather than saved as zero,
    // play drops to state 2 and scene 15 is shown.
    game.credits = 1;
    spin();
    assertEquals(0, game.credits);
    assertFalse(GameMidlet.recordExists(1));
    assertEquals(2, game.getState());
    assertEquals(15, GameMidlet.currentScene);

    // After RIGHT the first menu entry goes to scene 2, not scene 1, because no saved game is
    // left.
    key(RIGHT);
    assertEquals(0, GameMidlet.currentScene);
    select(0);
    assertEquals(2, GameMidlet.currentScene);
  }

  @Test
  public void freePlayCostsPaysAndSavesNothing()
  {
    // No newGame here, so game and credits are whatever the earlier tests left behind.
    GameScreen game = GameMidlet.game;
    byte[] saved = GameMidlet.readRecord(1);
    int credits = game.credits;
    // Entry 1 of the main menu enters state 4, where three spins must leave credits unchanged,
    // keep lastWin at 0 and leave record 1 exactly as it was, byte for byte.
    select(1);
    assertEquals(4, game.getState());

    for (int n = 0; n < 3; n++)
    {
      spin();
      assertEquals(credits, game.credits);
      assertEquals(0, game.lastWin);
    }

    assertArrayEquals(saved, GameMidlet.readRecord(1));
    key(LEFT);
    assertEquals(2, game.getState());
    assertEquals(0, GameMidlet.currentScene);
  }

  @Test
  public void pauseFreezesThePlayUntilAKey() throws Exception
  {
    GameScreen game = newGame(LOSING_SEED);
    action(Canvas.FIRE);
    // pauseApp is called directly, as the platform would call it. The reel stops taken before and
    // after 300 ms must be equal, so the reels do not move while paused.
    GameMidlet.midlet.pauseApp();
    assertTrue(game.paused && GameMidlet.paused);
    int[] stops = game.reelStops.clone();
    Thread.sleep(300);
    assertArrayEquals(stops, game.reelStops);

    // A key press clears both paused flags, and the spin that was under way then runs to its end.
    key(LEFT);
    assertFalse(game.paused || GameMidlet.paused);
    waitFor("the reels to stop", () -> !game.spinning);

    // With the in-game menu open, pauseApp only sets pauseRequested. The first FIRE returns to
    // state 5 already paused, and the second FIRE only unpauses, without starting a spin.
    key(RIGHT);
    GameMidlet.midlet.pauseApp();
    assertTrue(game.pauseRequested);
    action(Canvas.FIRE);
    assertEquals(5, game.getState());
    assertTrue(game.paused);
    action(Canvas.FIRE);
    assertFalse(game.paused || game.spinning);
  }
}
