/*
 * Checks the menus and text screens with the sound off, starting the phone once and going back to
 * scene 0 before each test. Keys go in through Phone's key, action and select, and the checks read
 * GameMidlet's static scene, selection, scroll and wrapped-text fields. pixel draws the current
 * screen into an off-screen image the size of the screen and reads one pixel, so drawing can be
 * checked as RGB values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Menus, Help, Paytable and About, started with the sound off. */
public class MenuTest extends Phone
{
  @BeforeClass
  public static void startWithoutSound()
  {
    startAsked();
    key(RIGHT);
    assertEquals(0, GameMidlet.currentScene);
    // Across StartTest's sound settings exactly one of the three flags is 1, and it marks the
    // chosen entry, here the first.
    assertArrayEquals(new byte[] {1, 2, 2}, GameMidlet.choiceFlags);
  }

  @Before
  public void fromTheMainMenu()
  {
    backToTheMainMenu();
  }

  static int pixel(int x, int y)
  {
    // paint is called directly on a new image, so the check does not depend on what the emulator
    // last drew.
    Image image = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
    GameMidlet.game.paint(image.getGraphics());
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    // getRGB gives ARGB, and the mask drops the alpha byte so the result compares with the
    // 0xRRGGBB constants.
    return rgb[0] & 0xFFFFFF;
  }

  @Test
  public void soundOffPlaysNothing()
  {
    // playerState counts an empty slot as CLOSED, so an id with no player also passes.
    for (int id = 0; id < GameMidlet.soundCount; id++)
    {
      assertTrue(playerState(id) != Player.STARTED);
    }
  }

  @Test
  public void upAndDownSkipHeadingsAndBackFollowsTheHistory()
  {
    // Main entry 3 opens scene 4 with index 1 selected, and UP leaves it at 1, so index 0 cannot
    // be selected. Five DOWN presses from 1 end at 4.
    select(3);
    assertEquals(4, GameMidlet.currentScene);
    assertEquals(1, GameMidlet.selectedIndex);
    action(Canvas.UP);
    assertEquals(1, GameMidlet.selectedIndex);

    for (int n = 0; n < 5; n++)
    {
      action(Canvas.DOWN);
    }

    assertEquals(4, GameMidlet.selectedIndex);
    action(Canvas.FIRE);
    assertEquals(6, GameMidlet.currentScene);

    // Back follows the history: from scene 6 to scene 4 with index 4 restored, then to scene 0
    // with index 3, the entry that opened scene 4.
    key(RIGHT);
    assertEquals(4, GameMidlet.currentScene);
    assertEquals(4, GameMidlet.selectedIndex);
    key(RIGHT);
    assertEquals(0, GameMidlet.currentScene);
    assertEquals(3, GameMidlet.selectedIndex);
  }

  @Test
  public void bottomBarShowsSelectBackAndScroll()
  {
    select(3);
    // Samples the middle row of the bar icons, 2 px in from the left icon, from the right icon and
    // from the icon just left of the centre. Each must show its own colour.
    int y = GameScreen.barIconY + GameScreen.iconSize / 2;
    assertEquals(0x3CC83C, pixel(2, y));
    assertEquals(0xDC3C3C, pixel(GameScreen.rightIconX + 2, y));
    assertEquals(0x3C78E6, pixel(GameScreen.centerX - GameScreen.iconSize + 2, y));
  }

  @Test
  public void helpPagesWrapToTheScreenAndScroll()
  {
    // The height between the top margin and the bottom bar; a page scrolls only when its
    // contentHeight is larger than this.
    int visible = GameScreen.screenHeight - GameScreen.topMargin - GameScreen.barHeight;
    int[] items = {1, 2, 4};
    int[] scenes = {5, 9, 6};
    int scrolled = 0;

    for (int n = 0; n < items.length; n++)
    {
      select(3);
      select(items[n]);
      assertEquals(scenes[n], GameMidlet.currentScene);

      // Every wrapped line of every paragraph must measure no wider than the screen in textFont.
      for (int k = 0; k < GameMidlet.wrappedTexts.length; k++)
      {
        for (int line = 0; line < GameMidlet.wrappedTexts[k].length; line++)
        {
          assertTrue(GameMidlet.game.textFont.stringWidth(GameMidlet.wrappedTexts[k][line]) <= GameScreen.screenWidth);
        }
      }

      // DOWN must make scrollOffset negative and UP must bring it back to exactly 0, and at least
      // one of the three pages has to be tall enough for this check to run.
      if (GameMidlet.contentHeight > visible)
      {
        action(Canvas.DOWN);
        assertTrue(GameMidlet.scrollOffset < 0);
        action(Canvas.UP);
        assertEquals(0, GameMidlet.scrollOffset);
        scrolled++;
      }

      backToTheMainMenu();
    }

    assertTrue(scrolled > 0);
  }

  @Test
  public void paytableShowsEveryRowWithItsSymbols()
  {
    select(3);
    select(3);
    assertEquals(7, GameMidlet.currentScene);
    // The height is the heading, 5 px and one block per row. For example, a 20 px heading, 30 px
    // blocks and 4 rows give 20 + 5 + 120 = 145.
    int rows = GameMidlet.getTripleCount();
    assertEquals(GameMidlet.game.headingHeight + 5 + rows * GameMidlet.getBlockHeight(), GameMidlet.contentHeight);

    for (int n = 0; n < 10; n++)
    {
      action(Canvas.DOWN);
    }

    // the last row, scrolled into view: its three symbols in their colours
    int y = GameScreen.topMargin + GameMidlet.scrollOffset + GameMidlet.game.headingHeight + 5 + (rows - 1) * GameMidlet.getBlockHeight() + 4;
    // y is 4 px into the last row's block, shifted by the scroll offset. At that height each of
    // the three columns must show the colour that symbolColors gives for the symbol in
    // scoreTable's last row, indexed by symbol number 0 to 3.
    int[] xs = {GameScreen.column1X, GameScreen.column2X, GameScreen.column3X};
    int[] symbolColors = {0xDC1E28, 0xF0DC28, 0x8C32AA, 0x28AA46};

    for (int k = 0; k < 3; k++)
    {
      assertEquals(symbolColors[GameMidlet.game.scoreTable[rows - 1][k]], pixel(xs[k], y));
    }
  }

  @Test
  public void aboutShowsTheYearMakerRightsAndVersion()
  {
    select(4);
    assertEquals(8, GameMidlet.currentScene);
    // The lines are joined with newlines, so a phrase that wrapped across two lines would not be
    // found. Passing text as the message shows the whole text on failure.
    String text = String.join("\n", GameMidlet.wrappedTexts[0]);
    assertTrue(text, text.contains("(c) 2007"));
    assertTrue(text, text.contains(GameMidlet.getString(79)));
    assertTrue(text, text.contains("All rights reserved"));
    assertTrue(text, text.contains("1.0.0"));
  }
}
