/*
 * Checks which sounds play and when with the sound on, reading each player's state through
 * playerState. The tests run in name order on one shared phone, so each starts where the last one
 * ended; test5 puts setSound(2) back before test6 exits. The setup answers the start question with
 * FIRE and waits for sound 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Which sound plays when, through SoundPlayerThread and MicroEmulator's MIDI players. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest extends Phone
{
  @BeforeClass
  public static void startWithSound()
  {
    startAsked();
    action(Canvas.FIRE);
    waitFor("the menu tune", () -> playerState(0) == Player.STARTED);
  }

  static boolean started(int soundID)
  {
    return playerState(soundID) == Player.STARTED;
  }

  static void setSound(int choice)
  {
    // Main entry 2 opens the sound settings, choice picks the setting, and RIGHT goes back.
    select(2);
    select(choice);
    key(RIGHT);
  }

  @Test
  public void test1PauseAllStopsAndResumeAllPlaysOnWithTheTimeLeft() throws Exception
  {
    Thread.sleep(1000);
    // soundTimes[0] must move later by the time spent paused, measured from pauseStart, to within
    // 100 ms. For example, 10000 with 520 ms paused should become 10520.
    long end = GameMidlet.soundTimes[0];
    GameMidlet.pauseAll();
    waitFor("the tune to stop", () -> !started(0));
    Thread.sleep(500);
    long paused = System.currentTimeMillis() - GameMidlet.pauseStart;
    GameMidlet.resumeAll(true);
    waitFor("the tune again", () -> started(0));
    assertEquals(end + paused, GameMidlet.soundTimes[0], 100);
  }

  @Test
  public void test2LowerPriorityDoesNotCutHigherAndASoundEndsAfterItsTime() throws Exception
  {
    // Sound 5 stops sound 0, and sound 0 asked for afterwards neither starts nor cuts sound 5.
    GameMidlet.playGroup(5);
    waitFor("the reel sound", () -> started(5));
    long startedAt = System.currentTimeMillis();
    waitFor("the tune to stop", () -> !started(0));
    GameMidlet.playGroup(0);
    Thread.sleep(500);
    assertTrue(started(5));
    assertFalse(started(0));

    // getSoundState gives -1 once sound 5 is over, which must be no sooner than soundTable[5][6]
    // minus 100 ms after it started.
    waitFor("the reel sound to end", () -> GameMidlet.getSoundState(5) == -1);
    assertTrue(System.currentTimeMillis() - startedAt >= GameMidlet.soundTable[5][6] - 100);
  }

  @Test
  public void test3GameMusicPlaysAndTheOtherTrackFollows()
  {
    select(0);
    select(1);
    assertEquals(5, GameMidlet.game.getState());
    waitFor("the game music", () -> started(2) || started(3));
    assertFalse(started(0));

    // other = 5 - track turns 2 into 3 and 3 into 2. Setting the playing track's soundTimes entry
    // to now must make the other track start and this one stop.
    int track = started(2) ? 2 : 3;
    int other = 5 - track;
    GameMidlet.soundTimes[GameMidlet.findSlot(track)] = System.currentTimeMillis();
    waitFor("the other track", () -> started(other) && !started(track));

    key(RIGHT);
    select(1);
    key(LEFT);
    assertEquals(0, GameMidlet.currentScene);
    waitFor("the menu tune", () -> started(0) && !started(other));
  }

  @Test
  public void test4FreePlayPlaysItsMusic()
  {
    select(1);
    waitFor("the free play music", () -> started(1) && !started(0));
    key(LEFT);
    waitFor("the menu tune", () -> started(0) && !started(1));
  }

  @Test
  public void test5EffectsOnlyPlaysTheReelsAndTheWinButNoMusic()
  {
    // Setting 3 turns the music off but must still play reel sound 5 and then win sound 4, with
    // neither game track.
    setSound(3);
    waitFor("no music", () -> !started(0));

    GameTest.newGame(GameTest.WINNING_SEED);
    action(Canvas.FIRE);
    waitFor("the reel sound", () -> started(5));
    waitFor("the reels to stop", () -> !GameMidlet.game.spinning);
    assertTrue(GameMidlet.game.lastWin > 0);
    waitFor("the win sound", () -> started(4) && !started(5));
    assertFalse(started(2) || started(3));

    key(RIGHT);
    select(1);
    key(LEFT);
    setSound(2);
  }

  @Test
  public void test6ExitStopsTheSoundsAndTheThread() throws Exception
  {
    waitFor("the menu tune", () -> started(0));
    // The sound thread is captured before Exit (entry 5); it must end within 5 s, leaving no sound
    // started.
    Thread soundThread = GameMidlet.soundThread;
    select(5);
    soundThread.join(5000);
    assertFalse(soundThread.isAlive());

    for (int id = 0; id < GameMidlet.soundCount; id++)
    {
      assertFalse(started(id));
    }
  }
}
