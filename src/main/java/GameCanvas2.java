import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Game controller. A background thread calls updateState about every 5 ms while tickEnabled is
 * set, and mode (0 to 6) picks the state handler.
 */
public class GameCanvas2 implements Runnable {
  /** The parent MIDlet* */
  private LegoBricksMIDlet midlet;
  /** The MIDlet's display. */
  private Display display;
  /** The main canvas for notifying key events */
  public BricksCanvas screen;
  /** The game board */
  private Board sceneData;
  /* The menu controller */
  public MenuController menuState;
  /** True if the game loop is running updates. */
  private volatile boolean tickEnabled;
  /** True if the thread should be running in the background. */
  public boolean running;
  /**
   * Forces the playing screen's status areas to redraw on the next frame. It is cleared after that
   * frame.
   */
  private boolean forceRedraw;
  public int level;
  public int lastLevel;
  /** The player's score */
  public int score;
  public int lastScore;
  public int combo;
  public int bonus;
  public int mode;
  public long stateStartTime;
  public int frameCounter;
  public boolean firstRun;
  public int highScores[];
  private boolean needsScoreUpdate = true;
  /** Game sounds */
  public SoundManager sound;
  /**
   * Must match the rows drawn in drawMenu and the branches in handleMenuInput.
   */
  private int menuCount = 4;// no. options on menu
  private int menuIndex;

  /* Constructor. */
  public GameCanvas2(LegoBricksMIDlet midlet, Display display) {
    /* Store reference to midlet and display */
    this.midlet = midlet;
    this.display = display;
    sceneData = new Board();
    screen = new BricksCanvas(midlet, this.display, sceneData, this);
    menuState = new MenuController(midlet, this);
    // High score table
    highScores = new int[5];
    sound = new SoundManager();
    sound.resetVolume();
    sound.applyVolume(sound);
    loadHighScores();
    firstRun = true;
  }

  /**
   * The start method is called once when the canvas is on-screen, it sets-up
   * all the modules and creates the game thread.
   */
  public void start() {
    /* Initialize modules */
    sceneData.initialize();
    changeState(1);
    try {
      screen.frontendBackground = Image.createImage("/frontend_background.png");
      screen.drawFrontendMenu();
      screen.drawLoadProgress(50);
      screen.frontendSheet = Image.createImage("/lego_frontend_spritesheet.png");
    } catch (Exception ex3) {
    }
    ;
    // Create controller thread
    level = 1;
    running = true;
    new Thread(this).start();
  }

  /**
   * Resets the intro timer and the board, and enables the game loop.
   */
  public void restart(int i) {
    /* Initialize modules */
    screen.resetIntroTimer();
    sceneData.reset();
    tickEnabled = true;
  }

  /**
   * The changeState method is responsible for the game state changes: 0 splash,
   * 1 title, 2 playing, 3 brick select, 4 high scores, 5 pause menu and 6 quit.
   * 
   * @param state mode
   */
  public void changeState(int state) {
    // Select state
    mode = state;
    switch (state) {
    case 0: // splash
      screen.releaseFrontendImages();
      screen.loadSplashImages();
      stateStartTime = System.currentTimeMillis();
      break;
    case 1: // title
      // On the first entry the frontend images were loaded during start-up, so there is nothing to
      // swap.
      if (!firstRun) {
        screen.releaseGameImages();
        screen.loadFrontendImages();
      }
      menuState.enter(firstRun);
      firstRun = false;
      frameCounter = 0;
      menuIndex = 0;
      stateStartTime = System.currentTimeMillis();
      break;
    case 2: // new game
      level = 1;
      restart(level - 1);
      screen.drawFrontendMenu();
      screen.releaseFrontendImages();
      screen.loadGameImages();
      score = 0;
      // -1 differs from the starting score of 0, so the first playing frame draws the score.
      lastScore = -1;
      lastLevel = 0;
      combo = 0;
      bonus = 0;
      Draw.bonusSpeed = 0;
      Draw.bonusRange = 0;
      Draw.bonusJump = 0;
      Draw.bonusTime = 0;
      forceRedraw = false;
      break;
    case 3: // brick select
      menuState.scrollOffset = 0;
      screen.drawGameScreen(sceneData, true, true, true, false);
      break;
    case 4: // high scores
      stateStartTime = System.currentTimeMillis();
      needsScoreUpdate = true;
      // Flush the final render
      screen.flushGraphics();
      break;
    case 5: // pause menu
      screen.drawGameScreen(sceneData, true, true, true, false);
      sound.stopMusic();
      midlet.suspended = true;
      break;
    case 6: // quit
      try {
        sound.stopMusic();
        screen.frontendBackground = Image.createImage("/mf0.png");
        screen.spareImage = Image.createImage("/plain.png");
        screen.graphics.setColor(0);
        // Clears the whole 176x220 screen. Anchor 3 (HCENTER | VCENTER) centres both images on the
        // screen middle.
        screen.graphics.fillRect(0, 0, 176, 220);
        screen.graphics.drawImage(screen.frontendBackground, 88, 110, 3);
        screen.graphics.drawImage(screen.spareImage, 88, 110, 3);
        screen.drawLightTextAligned(screen.graphics, "www.publisher.example", 88, 200, 1);
        screen.lightText = null;
        screen.lightText = new BitmapFont("font", 0xffffffff);
        screen.drawLightTextAligned(screen.graphics, "(C)2006 Example Studio", 88, 14, 1);

        screen.flushGraphics();
        // Keeps the quit screen up for two seconds on the calling thread before the MIDlet quits.
        Thread.sleep(2000);

        midlet.quit();
      } catch (Exception ex) {
      }
      break;
    }
  }

  /**
   * The updateState method polls the keys and runs the update of the current
   * game state.
   */
  public void updateState() {
    // Load current key states
    Draw.pollKeys(screen);
    // Select state
    switch (mode) {
    case 0:
      updateSplash();
      break;

    case 1:
      updateTitle();
      break;

    case 2:
      updatePlaying();
      break;

    case 3:
      updateBrickSelect();
      break;
    case 4:
      updateResults();
      break;
    case 5:
      drawMenu();
      handleMenuInput();
    }
  }

  /**
   * The updateSplash method draws the splash screen and, after six seconds,
   * frees the splash images and loads the front end.
   */
  private void updateSplash() {
    // Proceed with intro animation
    long timer = System.currentTimeMillis();
    screen.drawSplash(timer - stateStartTime);
    // After visible time, go to the next screen
    if ((timer - stateStartTime) > 6000) {
      try {
        screen.splashCobra = Image.createImage("/pixel.png");
        screen.spareImage = Image.createImage("/pixel.png");
        screen.splashOverlay = Image.createImage("/pixel.png");
        screen.splashReflection = Image.createImage("/pixel.png");

      } catch (Exception ex1) {
        ex1.printStackTrace();
      }
      screen.splashCobra = null;
      screen.spareImage = null;
      screen.splashOverlay = null;
      screen.splashReflection = null;
      // The splash images are dropped and a collection requested before the frontend images load.
      System.gc();
      try {
        screen.frontendBackground = Image.createImage("/frontend_background.png");
        screen.drawFrontendMenu();
        screen.drawLoadProgress(50);
        screen.frontendSheet = Image.createImage("/lego_frontend_spritesheet.png");
        screen.drawLoadProgress(100);
        screen.loadFrontendImages();
        changeState(1);// main
        menuState.state = 0;
        menuState.menuIndex = 1;
      } catch (Exception ex2) {
      } ;
    }
  }

  /**
   * The updateTitle method is called after the splash screen and is responsible
   * for the game's main menu. It draws the menu screen and lets the menu
   * controller handle the key input.
   */
  private void updateTitle() {
    long timer = System.currentTimeMillis();
    boolean highlight = true;
    // Check some game timers
    if ((timer - stateStartTime) > 500) {
      highlight = false;
    }
    if ((timer - stateStartTime) > 1000) {
      stateStartTime = timer;
    }
    screen.drawMenuScreen(menuState, highlight);
    menuState.update(this);
  }

  /**
   * The updatePlaying method is called when a level is being played. The method
   * redraws the changed parts of the screen, checks for the pause key, updates
   * the board and raises the level and bonuses every 100 frames.
   */
  private void updatePlaying() {
    boolean redrawScore = false;
    boolean redrawSpeed = false;
    boolean redrawCounters = false;
    // Redraw score when it changed
    if (lastScore != score || forceRedraw) {
      redrawScore = true;
    }
    // Update speed box if necessary
    if (sceneData.fallDelay != 0 || forceRedraw) {
      redrawSpeed = true;
    }
    // Update level number if necessary
    if (lastLevel != level || forceRedraw) {
      redrawCounters = true;
    }
    // Update game board and flush graphics
    screen.drawGameScreen(sceneData, redrawScore, redrawSpeed, redrawCounters, true);
    // Recorded after drawing so the next frame redraws only what changed.
    lastLevel = level;
    lastScore = score;
    forceRedraw = false;
    // Manage pause (right soft key)
    if (Draw.isPressed(0x20000)) {
      changeState(5);
    }
    sceneData.update(this);
    // Once frameCounter passes 100, the level and each bonus step up to a cap: speed +5 up to 10,
    // range +1 up to 5, jump +1 up to 10, time +45 up to 450, level up to 99.
    if (frameCounter > 100) {
      frameCounter = 0;
      level++;
      Draw.bonusSpeed = Draw.bonusSpeed + 5;
      Draw.bonusSpeed = Math.min(Draw.bonusSpeed, 10);
      Draw.bonusRange++;
      Draw.bonusRange = Math.min(Draw.bonusRange, 5);
      Draw.bonusJump++;
      Draw.bonusJump = Math.min(Draw.bonusJump, 10);
      Draw.bonusTime += 45;
      Draw.bonusTime = Math.min(Draw.bonusTime, 450);
      level = Math.min(level, 99);
    }
    ;
  }

  private void updateBrickSelect() {
    screen.drawHelpPanel(menuState);
    // Manage pause (right soft key)
    if (Draw.isPressed(0x20000)) {
      changeState(5);
    }
    if (Draw.isHeld(GameCanvas.DOWN_PRESSED) && menuState.scrollOffset < BricksCanvas.lineCount) {
      menuState.scrollOffset++;
      // Returning here lets down win when both directions are held. Scrolling stops at lineCount.
      return; // If the player presses down, scroll page and return
    }
    if (Draw.isHeld(GameCanvas.UP_PRESSED)) {
      menuState.scrollOffset--;
      if (menuState.scrollOffset < 0) {
        menuState.scrollOffset = 0;
      }
    }
  };

  /**
   * The updateResults method shows the high score screen. On entering it the
   * current score is merged into the high score list.
   */
  private void updateResults() {
    long timer = System.currentTimeMillis();
    // Sort score results
    if (needsScoreUpdate) {
      // Merged once per visit. changeState(4) sets the flag, and this method runs every frame.
      updateHighScores();
      needsScoreUpdate = false;
    }
    // Draw the results page
    screen.drawHighScoreScreen((int) (timer - stateStartTime), menuState);
    // If the left soft key is pressed, return to menu
    if (Draw.isPressed(0x10000)) {
      // Saves only when the score is at least the lowest entry after merging. The save also stores
      // the sound flag.
      if (score >= highScores[4]) {
        saveHighScores();
      }
      changeState(1);
    }
  }

  /**
   * The updateHighScores method checks if the new score will be added to the
   * high score list.
   */
  private void updateHighScores() {
    int newHigh = 0;
    int lastScore = 0;
    // Count bonus score
    if (combo > 0) {
      // Combo bonus is combo * (combo - 2) * 10. A combo of 5 adds 150, a combo of 2 adds nothing,
      // and a combo of 1 subtracts 10.
      score = score + (combo * ((combo - 2) * 10));
    }
    // The first slot holding a strictly lower score takes the new score. Every later slot then
    // takes the value displaced above it, so the last entry drops out. [500, 300, 200, 100, 50]
    // with 250 becomes [500, 300, 250, 200, 100]. A tie does not enter.
    for (int i = 0; i < 5; i++) {
      if (newHigh == 0) {
        if (score > highScores[i]) {
          newHigh = 1;
          lastScore = highScores[i];
          highScores[i] = score;
        }
      } else {
        int tmp = highScores[i];
        highScores[i] = lastScore;
        lastScore = tmp;
      }
    }
  }

  /**
   * Pauses the game loop and stops the music when sound is on.
   */
  public void pauseUpdates() {
    tickEnabled = false;
    if (Draw.soundOn) {
      sound.stopMusic();
    }
  }

  public void resumeUpdates() {
    tickEnabled = true;
  }

  /** Releases the soft keys held on the screen. */
  public void clearKeys() {
    screen.leftKeyHeld = false;
    screen.rightKeyHeld = false;
  }

  /**
   * Light top and left edges, dark bottom and right. Draws nothing when there is no graphics
   * context.
   */
  private void drawBevelBox(int x, int y, int w, int h) {
    Graphics g = screen.graphics;
    if (g == null) {
      return;
    }
    g.setColor(0xaaaaaa);
    g.drawLine(x, y, x + w, y);
    g.drawLine(x, y, x, y + h);
    g.setColor(0x555555);
    g.drawLine(x, y + h, x + w, y + h);
    g.drawLine(x + w, y, x + w, y + h);
  }

  private void drawMenu() {
    Graphics g = screen.graphics;
    int vMargin = 2, hMargin = 2;
    int w = 88, h = 110;
    int menuW = Math.max(w, 100);
    int menuH = (10 + vMargin + vMargin);
    menuH += vMargin * 2;
    int boxX = (176 - menuW) / 2;
    // With four options, menuW is 100, boxX is 38 and menuH is 18. boxY = 110 - 4 * 14 / 2 + 2 =
    // 84, so the rows span y 84 to 156.
    int boxY = (h - menuCount * (10 + vMargin + vMargin) / 2) + vMargin;
    // Draw background table
    drawBevelBox(boxX - 1, boxY - 1, menuW + 1, (menuH * menuCount) + 1);
    // Draw menu buttons
    for (int i = 0; i < menuCount; i++) {
      g.setColor(0xbcfaff);
      g.fillRect(boxX, boxY, menuW, menuH);
      if (menuIndex == i) {
        g.setColor(0x232765);
        g.drawRect(boxX + hMargin - 1, boxY + vMargin - 1, menuW - hMargin * 2 + 1, menuH
            - vMargin * 2 + 1);
        g.drawRect(boxX + hMargin - 2, boxY + vMargin - 2, menuW - hMargin * 2 + 3, menuH
            - vMargin * 2 + 3);
      }
      int textY = boxY + (vMargin + vMargin);
      // Row order must match handleMenuInput: 0 resume, 1 sound toggle, 2 brick select, 3 high
      // scores.
      if (i == 3) {
        screen.drawDarkTextAligned(g, BricksCanvas.labels[13], w, textY - 2,
            1);
      } else if (i == 2) {
        screen.drawDarkTextAligned(g, BricksCanvas.labels[8], w, textY - 2, 1);
      } else if (i == 1) {
        screen.textBuffer.setLength(0);
        screen.textBuffer.append(BricksCanvas.labels[7] + " ");
        if (Draw.soundOn) {
          screen.textBuffer.append(BricksCanvas.labels[5]);
        } else {
          screen.textBuffer.append(BricksCanvas.labels[6]);
        }
        screen.darkText.drawString(screen.graphics, screen.textBuffer, w, textY - 2,
            Graphics.HCENTER);
      } else {
        screen.drawDarkTextAligned(g, BricksCanvas.labels[12], w, textY - 2,
            1);
      }
      // Increase y for the next button
      boxY = textY + (10 + vMargin + vMargin);
    }
    int miniY = 0;
    // Draw mini-piece on right side
    g.setColor(0, 115, 57);
    // The 34x24 patch reaches the right and bottom edges of the 176x220 screen.
    g.fillRect(142, 196 + miniY, 34, 24);
    Draw.drawRegion(g, screen.brickSheet, Draw.buttonX, Draw.buttonY, 48, 24, 0,
        196 + miniY);
    screen.flushGraphics();
  }

  private void handleMenuInput() {
    boolean fire = false, inGame = false, soundChanged = false, keyHandled = false;
    if (Draw.isPressed(0x10000) || Draw.isPressed(GameCanvas.FIRE_PRESSED)) {
      // Activated by the left soft key or fire
      fire = true;
      keyHandled = true;
    }
    if (Draw.isPressed(GameCanvas.UP_PRESSED)) {
      // Move the cursor up
      keyHandled = true;
      menuIndex--;
      if (menuIndex < 0) {
        // The cursor wraps at both ends.
        menuIndex = menuCount - 1;
      }
    } else if (Draw.isPressed(GameCanvas.DOWN_PRESSED)) {
      // Move the cursor down
      keyHandled = true;
      menuIndex++;
      if (menuIndex >= menuCount) {
        menuIndex = 0;
      }
    } else if (fire) {
      if (menuIndex == 1) {
        // Toggle sound
        Draw.soundOn = !Draw.soundOn;
        if (Draw.soundOn) {
          // Saving here persists the new sound flag together with the scores.
          saveHighScores();
          sound.playMusic(0, -1);
        } else {
          saveHighScores();
          sound.stopMusic();
        }
      } else if (menuIndex == 2) {
        changeState(3);
      } else if (menuIndex == 3) {
        changeState(4);// High scores screen
        if (Draw.soundOn) {
          sound.playMusic(0, -1);
        }
      } else {
        // Resume the game
        if (Draw.soundOn) {
          sound.playMusic(0, -1);
        }
        inGame = true;
      }
    }
    // Resuming sets mode directly instead of calling changeState(2), which would reset the board,
    // score and bonuses.
    if (inGame) {
      mode = 2;
      forceRedraw = true;
    }
  }

  /**
   * Load high score values.
   */
  public void loadHighScores() {
    RecordStore st = null;
    boolean soundOnRMS = true;
    // Load records
    int[] scores = new int[5];
    for (int i = 0; i < 5; i++)
      scores[i] = 0;
    try {
      // Record 1 holds five ints followed by the sound flag, in the order saveHighScores writes
      // them. An empty store leaves every score 0 and sound on.
      st = RecordStore.openRecordStore("PBRecords", true);
      if (st.getNumRecords() != 0) {
        ByteArrayInputStream bais = new ByteArrayInputStream(st.getRecord(1));
        DataInputStream dais = new DataInputStream(bais);
        for (int i = 0; i < 5; i++) {
          scores[i] = dais.readInt();
        }
        soundOnRMS = dais.readBoolean();
        dais.close();
        bais.close();
      }
    } catch (Exception ignored) {
      ignored.printStackTrace();
      // On a read error the early return keeps the current table and sound flag. The finally block
      // still closes the store.
      return;// Do nothing: keep values
    } finally {
      try {
        // Close record store
        if (st != null) {
          st.closeRecordStore();
        }
      } catch (Exception ignored2) {
        ignored2.printStackTrace();
      }
    }
    // Everything ok, update
    for (int i = 0; i < 5; i++) {
      highScores[i] = scores[i];
    }
    Draw.soundOn = soundOnRMS;
  }

  /**
   * Save high score values.
   */
  public void saveHighScores() {
    RecordStore st = null;
    try {
      // Delete the old record store
      try {
        // Deleting first leaves the reopened store empty, so setRecord(1) fails and addRecord
        // creates record 1. If the delete fails, setRecord overwrites the existing record 1.
        RecordStore.deleteRecordStore("PBRecords");
      } catch (Exception ignored) {
        ignored.printStackTrace();
      }
      // Create new record store
      st = RecordStore.openRecordStore("PBRecords", true);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream daos = new DataOutputStream(baos);
      // Write high score values
      for (int i = 0; i < 5; i++) {
        daos.writeInt(highScores[i]);
      }
      daos.writeBoolean(Draw.soundOn);
      daos.flush();
      // Extract data from streams
      byte data[] = baos.toByteArray();
      // Write data to the record store
      try {
        st.setRecord(1, data, 0, data.length);
      } catch (Exception e) {
        st.addRecord(data, 0, data.length);
      }
      daos.close();
      baos.close();
    } catch (Exception ignored3) {
      ignored3.printStackTrace();
    } finally {
      try {
        // Close record store
        if (st != null) {
          st.closeRecordStore();
        }
      } catch (Exception ignored2) {
        ignored2.printStackTrace();
      }
    }
  }

  /**
   * Opens the pause menu only during play. Other states ignore the call.
   */
  public void openPauseMenu() {
    // Only while a game is being played
    if (mode == 2) {
      changeState(5);
    }
  }

  /**
   * The loop ends when running is cleared. Any exception also ends the thread.
   */
  public void run() {
    try {
      while (running) {
        if (tickEnabled) {
          updateState();
          Thread.sleep(5);
        }
      }
    } catch (Exception ignored) {
      ignored.printStackTrace();
    }
  }
};
