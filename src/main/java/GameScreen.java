/*
 * Runs the slot-machine screen: a 40 ms loop on its own thread first loads fonts, images and data,
 * then advances the reels and repaints while key presses, taken on the UI thread, change the state
 * under the same lock. The state field picks the mode: 1 loading, 2 menu scenes drawn by
 * GameMidlet, 4 free play, 5 play for credits, and 10 ends the loop and tears the application
 * down. A spin gives each reel a step count; updateGame spends one step per reel each tick, then
 * settleSpin scores the middle row against the score table, pays credits, and saves them to record
 * 1. enterState starts the music group for the state being entered.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameScreen
  extends Canvas
  implements Runnable
{
  static final int SOFT_LEFT     = -6;
  static final int SOFT_RIGHT    = -7;
  static final int START_CREDITS = 50;
  static final int BET           = 1;

  public static int screenWidth;
  public static int screenHeight;
  public static int centerX;
  public static int topMargin;
  public static int barHeight;
  public static int barIconY;
  public static int rightIconX;
  public static int iconSize;
  public static int rowIconHeight;
  public static int rowWidth;
  public static int column1X;
  public static int column2X;
  public static int column3X;
  public static int columnShift;

  GameMidlet midlet;
  int[]    colors;
  Font[]   fonts;
  Thread   thread;
  Font     textFont;
  Font     itemFont;
  Font     headingFont;
  Font     choiceFont;
  int      textHeight;
  int      itemHeight;
  int      headingHeight;
  int      choiceHeight;
  /**
   * Slots 0 to 35 hold /0.png to /35.png; imageInfo keeps, per loaded image, frame count, frame
   * width, full width and height.
   */
  Image[]  images    = new Image[36];
  int[][]  imageInfo = new int[36][];
  int[][]  scoreTable;
  String   scoreUnit;
  // 6 shorts a slot: x, y, anchor
  short[]  textSlots = new short[6 * 6];
  boolean  inGame;
  boolean  pauseRequested;
  int      previousState;

  int      state = 0;
  int[]    layout;
  int[][]  reels;
  int[]    reelStops = new int[3];
  int[]    reelSteps = new int[3];
  boolean  spinning  = false;
  boolean  settling  = false;
  boolean  paused    = false;
  int      credits   = 0;
  int      lastWin   = 0;

  public GameScreen(GameMidlet midlet)
  {
    this.midlet = midlet;
    setFullScreenMode(true);
  }

  public void setState(int state)
  {
    this.state = state;
  }

  public int getState()
  {
    return state;
  }

  /**
   * Loading runs here rather than in the constructor, so it happens on this thread and the title
   * scene can be painted while the rest loads.
   */
  public void run()
  {
    while (state != 10)
    {
      if (state == 1)
      {
        load();
      }

      synchronized (this)
      {
        if (state == 4 || state == 5)
        {
          updateGame();
          repaint();
        }
        else if (state == 2 && GameMidlet.redrawFlag)
        {
          GameMidlet.redrawFlag = false;
          repaint();
        }

        // Called on every tick under the lock, whatever the state.
        GameMidlet.playPending();
      }

      try
      {
        Thread.sleep(40);
      }
      catch (Exception e) {}
    }

    GameMidlet.finishAll();
    SoundPlayerThread.running = false;
    // a MIDlet started again in the same VM begins afresh
    GameMidlet.history.removeAllElements();
    GameMidlet.soundThread = null;
    GameMidlet.game = null;
    midlet.destroyApp(true);
  }

  void load()
  {
    GameMidlet.loadHeader();
    GameMidlet.loadLanguage(System.getProperty("microedition.locale"));
    textFont = fonts[0];
    itemFont = fonts[1];
    choiceFont = fonts[1];
    headingFont = fonts[2];
    textHeight = textFont.getHeight();
    itemHeight = itemFont.getHeight();
    choiceHeight = choiceFont.getHeight();
    headingHeight = headingFont.getHeight();

    for (int id = 0; id < images.length; id++)
    {
      try
      {
        images[id] = Image.createImage("/" + id + ".png");
        // Only image 35 is a strip of six frames; every other image is a single frame.
        int frames = (id == 35) ? 6 : 1;
        imageInfo[id] = new int[] {frames, images[id].getWidth() / frames, images[id].getWidth(), images[id].getHeight()};
      }
      catch (Exception e) {}
    }

    screenWidth = getWidth();
    screenHeight = getHeight();
    centerX = screenWidth / 2;
    topMargin = 4;
    // The bar and column sizes come from image 35's frame width and image 0's size, so both images
    // must load.
    iconSize = imageInfo[35][1];
    barHeight = iconSize + 6;
    barIconY = screenHeight - barHeight + 3;
    rightIconX = screenWidth - iconSize - 1;
    rowIconHeight = imageInfo[0][3];
    columnShift = imageInfo[0][1] / 2;
    column1X = screenWidth / 4;
    column2X = centerX;
    column3X = screenWidth * 3 / 4;
    rowWidth = screenWidth;

    // Slot 0 is left at zero.
    for (int slot = 1; slot < 6; slot++)
    {
      textSlots[slot * 6] = (short)centerX;
      textSlots[slot * 6 + 2] = Graphics.TOP | Graphics.HCENTER;
    }

    textSlots[4 * 6] = 25;
    textSlots[4 * 6 + 2] = Graphics.TOP | Graphics.LEFT;

    layout = GameMidlet.loadLayout();
    scoreUnit = GameMidlet.getString(11);
    long shown = System.currentTimeMillis();

    // Scene changes go through the lock so they never interleave with a tick or a paint.
    synchronized (this)
    {
      GameMidlet.enterScene(16);
    }

    // serviceRepaints makes the title appear before the slower loading below starts.
    repaint();
    serviceRepaints();

    scoreTable = GameMidlet.loadTriples();
    reels = GameMidlet.loadSequences();
    GameMidlet.loadState();
    GameMidlet.initSounds();
    loadGame();
    newGame();

    // the title stays a moment
    while (System.currentTimeMillis() < shown + 1500)
    {
      try
      {
        Thread.sleep(50);
      }
      catch (Exception e) {}
    }

    synchronized (this)
    {
      setState(2);
      GameMidlet.enterScene(13);
      GameMidlet.redrawFlag = true;
    }
  }

  /**
   * Synchronized with the game loop, so a key press never lands between a tick's update and its
   * repaint.
   */
  protected synchronized void keyPressed(int keyCode)
  {
    int action = 0;
    int before = state;

    // The soft-key codes are not passed to getGameAction, which can throw on codes the device does
    // not map.
    if (keyCode != SOFT_LEFT && keyCode != SOFT_RIGHT)
    {
      try
      {
        action = getGameAction(keyCode);
      }
      catch (Exception e) {}

      if (keyCode == KEY_NUM5)
      {
        action = FIRE;
      }
    }

    if (state == 2)
    {
      menuKey(keyCode, action);
    }
    else if (state == 4 || state == 5)
    {
      gameKey(keyCode, action);
    }

    // Only a change into free play starts its music; later key presses in state 4 do not restart
    // it.
    if (state == 4 && before != 4)
    {
      enterState(4);
    }

    repaint();
  }

  /**
   * Keys other than up, down, fire and the soft keys return before redrawFlag is set, so the menu
   * is not redrawn.
   */
  void menuKey(int keyCode, int action)
  {
    int scene = GameMidlet.currentScene;

    if (action == UP)
    {
      GameMidlet.movePrevious();
    }
    else if (action == DOWN)
    {
      GameMidlet.moveNext();
    }
    else if (keyCode == SOFT_LEFT || action == FIRE)
    {
      switch (scene)
      {
        case 13:
          GameMidlet.handleCommand(10);
          break;

        case 14:
          GameMidlet.handleCommand(7);
          break;

        case 11:
          GameMidlet.handleCommand(4);
          GameMidlet.enterScene(0);
          enterState(2);
          break;

        case 12:
          GameMidlet.handleCommand(2);
          break;

        default:
          GameMidlet.activateItem();
          break;
      }
    }
    else if (keyCode == SOFT_RIGHT)
    {
      switch (scene)
      {
        case 13:
          GameMidlet.handleCommand(9);
          break;

        case 11:
        case 12:
        case 14:
          GameMidlet.popHistory();
          break;

        default:
          // With an empty history and no game running, the right soft key pushes a return point
          // (scene 0 and the selected item) before opening scene 12, so popHistory can come back.
          if (!GameMidlet.history.empty())
          {
            GameMidlet.popHistory();
          }
          else if (inGame)
          {
            GameMidlet.handleCommand(3);
          }
          else
          {
            GameMidlet.history.push(new Integer(0));
            GameMidlet.history.push(new Integer(GameMidlet.selectedIndex));
            GameMidlet.enterScene(12);
          }
          break;
      }
    }
    else
    {
      return;
    }

    GameMidlet.redrawFlag = true;
  }

  void gameKey(int keyCode, int action)
  {
    // While paused, any key only resumes, so the key that ends a pause never also spins.
    if (paused)
    {
      paused = false;
      GameMidlet.resumeAll(true);
    }
    else if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT)
    {
      // The soft keys leave free play for the menu, but from paid play they open scene 10 and set
      // inGame, which makes the menu's right soft key return to the game.
      if (state == 4)
      {
        GameMidlet.handleCommand(5);
        enterState(2);
      }
      else
      {
        inGame = true;
        GameMidlet.history.removeAllElements();
        setState(2);
        GameMidlet.enterScene(10);
        GameMidlet.redrawFlag = true;
      }
    }
    else if (action == FIRE && !spinning && (state == 4 || credits >= BET))
    {
      // Every reel first turns one full round (steps starts at rows), then each reel adds a random
      // amount from rows/2 up to rows/2+rows-1 to a running total. With 8 rows: 8 plus 4 to 11 for
      // the first reel, and more for each later reel.
      int rows = GameMidlet.getRowCount();
      int steps = rows;

      // each reel turns further than the one before, so they stop one after the other
      for (int n = 0; n < 3; n++)
      {
        steps += GameMidlet.randomRange(rows / 2, rows / 2 + rows - 1);
        reelSteps[n] = steps;
      }

      if (state == 5)
      {
        credits -= BET;
      }

      lastWin = 0;
      spinning = true;
      settling = false;

      // A value of 1 in saveBuf[0] mutes the spin sound and the win sound.
      if (GameMidlet.saveBuf[0] != 1)
      {
        GameMidlet.requestSound(5);
      }
    }
  }

  void updateGame()
  {
    if (paused)
    {
      return;
    }

    // Each tick moves every reel that still has steps by one row, wrapping at the row count; the
    // spin ends on the first tick with no steps left anywhere.
    if (spinning)
    {
      boolean turning = false;

      for (int n = 0; n < 3; n++)
      {
        if (reelSteps[n] > 0)
        {
          reelSteps[n]--;
          reelStops[n] = (reelStops[n] + 1) % GameMidlet.getRowCount();
          turning = true;
        }
      }

      if (!turning)
      {
        spinning = false;
        settleSpin();
      }
    }
    else if (settling && GameMidlet.pendingSound < 0 &&
             GameMidlet.getSoundState(4) != 0 && GameMidlet.getSoundState(5) != 0)
    {
      settling = false;
      enterState(state);
    }
  }

  void settleSpin()
  {
    // The first row of scoreTable matching the three middle symbols gives the payout in column 3;
    // no match pays 0.
    int win = 0;

    for (int row = 0; row < GameMidlet.getTripleCount(); row++)
    {
      if (scoreTable[row][0] == reels[0][reelStops[0]] &&
          scoreTable[row][1] == reels[1][reelStops[1]] &&
          scoreTable[row][2] == reels[2][reelStops[2]])
      {
        win = scoreTable[row][3] * BET;
        break;
      }
    }

    settling = true;

    // free play pays nothing and saves nothing
    if (state != 5)
    {
      return;
    }

    lastWin = win;
    credits += win;

    // Credits are written to record 1 after each paid spin.
    try
    {
      GameMidlet.resetOutput();
      GameMidlet.outStream.writeInt(credits);
      GameMidlet.flushOutput(1);
    }
    catch (Exception e) {}

    // Running out of credits deletes the saved record, so the next loadGame starts again from
    // START_CREDITS.
    if (credits < BET)
    {
      GameMidlet.deleteRecord(1);
      GameMidlet.handleCommand(11);
      enterState(2);
    }
    else if (win > 0 && GameMidlet.saveBuf[0] != 1)
    {
      GameMidlet.requestSound(4);
    }
  }

  /**
   * Sound state 0 counts as playing; a sound still in the play queue counts too, so a group is not
   * requested twice.
   */
  boolean playing(int soundID)
  {
    return GameMidlet.getSoundState(soundID) == 0 ||
           SoundPlayerThread.playRequests.contains(new Integer(soundID));
  }

  public void enterState(int state)
  {
    boolean music = GameMidlet.saveBuf[1] == 1;

    // Each state has its own music group; in paid play neither group 2 nor sound 3 is restarted
    // while either is playing.
    switch (state)
    {
      case 2:
        if (!music)
        {
          GameMidlet.finishAll();
        }
        else if (!playing(0))
        {
          GameMidlet.playGroup(0);
        }
        break;

      case 4:
        if (music && !playing(1))
        {
          GameMidlet.playGroup(1);
        }
        break;

      case 5:
        if (music && !playing(2) && !playing(3))
        {
          GameMidlet.playGroup(2);
        }
        break;
    }
  }

  /**
   * Credits default to START_CREDITS and are replaced by record 1 when it exists; a failed read
   * leaves the default.
   */
  public void loadGame()
  {
    credits = START_CREDITS;
    previousState = 5;

    if (GameMidlet.recordExists(1))
    {
      try
      {
        GameMidlet.openInput(1);
        credits = GameMidlet.inStream.readInt();
      }
      catch (Exception e) {}
    }
  }

  public void resetLevel()
  {
    GameMidlet.deleteRecord(1);
  }

  public void newGame()
  {
    // Start positions are random for each reel, then any unfinished spin and the last win are
    // cleared.
    for (int n = 0; n < 3; n++)
    {
      reelStops[n] = GameMidlet.randomRange(0, GameMidlet.getRowCount() - 1);
    }

    stopGame();
    clearGame();
  }

  public void stopGame()
  {
    spinning = false;
    settling = false;

    for (int n = 0; n < 3; n++)
    {
      reelSteps[n] = 0;
    }
  }

  public void clearGame()
  {
    lastWin = 0;
  }

  public void leaveGame()
  {
    inGame = false;
    setState(5);
    enterState(5);
  }

  /**
   * Only paid play pauses at once; from the menu during a game only pauseRequested is set, and
   * free play is not paused.
   */
  public synchronized void pause()
  {
    if (state == 5 && !paused)
    {
      paused = true;
      GameMidlet.pauseAll();
    }
    else if (state == 2 && inGame)
    {
      pauseRequested = true;
    }
  }

  protected synchronized void paint(Graphics graphics)
  {
    // The clip is reset because drawGame narrows it per reel window.
    graphics.setClip(0, 0, screenWidth, screenHeight);

    if (state == 1 || state == 2)
    {
      GameMidlet.drawScene(graphics);
    }
    else if (state == 4 || state == 5)
    {
      drawGame(graphics);
    }
  }

  void drawGame(Graphics graphics)
  {
    drawBackground(graphics);
    graphics.setColor(colors[2]);
    graphics.fillRect(0, topMargin, screenWidth, headingHeight);
    graphics.setColor(colors[0]);
    graphics.setFont(headingFont);
    graphics.drawString(GameMidlet.getString(state == 4 ? 46 : 72), centerX, topMargin, Graphics.TOP | Graphics.HCENTER);

    // three reel windows, the line through the middle row
    int windowY = topMargin + headingHeight + 8;
    int lineY = windowY + rowIconHeight;
    int[] columns = {column1X, column2X, column3X};
    int rows = GameMidlet.getRowCount();

    for (int n = 0; n < 3; n++)
    {
      int x = columns[n] - columnShift;
      graphics.setColor(colors[1]);
      graphics.fillRect(x - 2, windowY - 2, columnShift * 2 + 4, rowIconHeight * 3 + 4);
      // Clipping to the window keeps the neighbouring rows from drawing outside it.
      graphics.setClip(x, windowY, columnShift * 2, rowIconHeight * 3);

      for (int row = -1; row <= 1; row++)
      {
        // Adding rows before the modulo keeps the index from going negative: with stop 0 and 8
        // rows the row above is (0 - 1 + 8) % 8 = 7.
        drawFrame(graphics, reels[n][(reelStops[n] + row + rows) % rows], 0, x, lineY + row * rowIconHeight);
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    graphics.setColor(colors[2]);
    graphics.fillRect(0, lineY + rowIconHeight / 2 - 1, screenWidth, 2);

    int y = windowY + rowIconHeight * 3 + 10;
    graphics.setColor(colors[0]);
    graphics.setFont(textFont);

    if (state == 5)
    {
      graphics.drawString(GameMidlet.getString(12) + ": " + credits, 4, y, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(GameMidlet.getString(13) + ": " + lastWin, screenWidth - 4, y, Graphics.TOP | Graphics.RIGHT);
    }

    if (paused)
    {
      y += textHeight + 8;
      graphics.setColor(colors[2]);
      graphics.fillRect(0, y, screenWidth, headingHeight + textHeight + 4);
      graphics.setColor(colors[0]);
      graphics.setFont(headingFont);
      graphics.drawString(GameMidlet.getString(14), centerX, y, Graphics.TOP | Graphics.HCENTER);
      graphics.setFont(textFont);
      graphics.drawString(GameMidlet.getString(15), centerX, y + headingHeight, Graphics.TOP | Graphics.HCENTER);
    }
  }

  public void drawBackground(Graphics graphics)
  {
    // Each band ends where the next begins, so rounding never leaves a gap: a height of 320 with 3
    // colours gives bands of 106, 107 and 107.
    for (int n = 0; n < layout.length; n++)
    {
      int y = n * screenHeight / layout.length;
      graphics.setColor(layout[n]);
      graphics.fillRect(0, y, screenWidth, (n + 1) * screenHeight / layout.length - y);
    }
  }

  public void drawFrame(Graphics graphics, int imageID, int frame, int x, int y)
  {
    int[] info = imageInfo[imageID];
    // The source x is frame times the frame width, so frame 2 of image 35 starts two frame widths
    // into the strip.
    graphics.drawRegion(images[imageID], frame * info[1], 0, info[1], info[3], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public void drawTextSlot(String text, int slot, Font font, Graphics graphics)
  {
    graphics.setFont(font);
    // A slot's x, y and anchor sit at offsets 0, 1 and 2 of its block of six.
    graphics.drawString(text, textSlots[slot * 6], textSlots[slot * 6 + 1], textSlots[slot * 6 + 2]);
  }
}
