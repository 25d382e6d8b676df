/*
 * Renders every screen of a brick-matching game onto the 176x220 off-screen buffer of a
 * full-screen GameCanvas: a two-phase logo slide, a timed splash, a loading bar, frontend menus,
 * the play field and a high score table. Images are loaded and released in separate groups (logo,
 * splash, frontend, game), and the draw methods cut regions out of those sheets through
 * Draw.drawRegion before flushGraphics pushes the frame to the display. Board cells and the
 * GameCanvas2 level, score and high scores are only read here. Within this class the graphics
 * field is set only by animateLogoSlide, drawSplash, drawGameScreen and drawHighScoreScreen, while
 * several other drawers use it unchecked, so one of those four must run first. Key callbacks
 * record the last key codes and whether the soft keys found by detectSoftKeys are held.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The BricksCanvas class is the main drawing canvas of the game.
 * It is responsible for:
 * - Drawing all game screens including the splash screen, logo animation,
 *   menus, game play, and high score display
 * - Managing the logo slide-in animation
 * - Drawing the game board, brick break animations and UI
 * - Detecting the soft key codes of the device
 * 
 * This class extends GameCanvas and serves as the primary view layer.
 */
public class BricksCanvas extends GameCanvas {
    /**
     * Receives pauseCanvas and suspendGame calls from the visibility callbacks.
     */
    private LegoBricksMIDlet midlet;
    private Display display;
    /**
     * Supplies level, score, combo, frameCounter, highScores, menuState and the sound player that
     * the draw and load methods read.
     */
    private GameCanvas2 gameCanvas;
    /**
     * Board whose 8 by 13 cells array drawBoard walks; drawGameScreen takes its Board for the edge
     * pieces as a separate argument.
     */
    private Board board;
    /**
     * Off-screen Graphics from getGraphics, shared by the drawing methods; null until one of the
     * lazy initializers sets it.
     */
    public Graphics graphics;
    /**
     * Game sprite sheet holding borders and panels, brick tiles along y 220 (12 pixels per type),
     * break-animation frames along y 148 and digit glyphs; null before loadGameImages and after
     * releaseGameImages.
     */
    public Image brickSheet;
    private Image backgroundImage;
    public Image frontendBackground;
    public Image frontendSheet;
    /**
     * Second game sheet, used for the header pieces on the board and high score screens; set by
     * loadGameImages.
     */
    private Image overlayImage;
    public Image splashCobra;
    public Image spareImage;
    public Image splashOverlay;
    public Image splashReflection;
    /**
     * Set to a fixed 176 by 220 in the constructor; most draw calls repeat those numbers as
     * literals, so changing these fields alone does not move the layout.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Screen midpoint (88, 110), the anchor for the logo and splash images.
     */
    private int centerX;
    private int centerY;
    /**
     * Logo geometry filled by loadLogoImages: logoLeft and logoRight bound the horizontal reveal,
     * logoTop is the top of the 35-pixel strip, and logoTrail is the image height below that
     * strip.
     */
    private int logoRight;
    private int logoLeft;
    private int logoTop;
    private int logoTrail;
    private int frameCounter;
    private boolean introDone;
    private long startMillis;
    public Image logoBack;
    public Image logoFront;
    /**
     * Left edge of the sliding logo slice; animateLogoSlide moves it from screenWidth leftward
     * past -centerX, and drawLogo picks its phase from it.
     */
    private int logoX;
    private static final Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Six break-animation frames indexed by cell.animation / 3: source position on brickSheet,
     * frame size, and offset of the frame's top-left from the brick centre.
     */
    public int[] brickX;
    public int[] brickY;
    public byte[] brickWidth;
    public byte[] brickHeight;
    public byte[] brickOffsetX;
    public byte[] brickOffsetY;
    public BitmapFont darkText;
    public BitmapFont lightText;
    /**
     * One scratch buffer for all text calls; each call clears and refills it, so the buffer handed
     * to a BitmapFont holds different text after the next call.
     */
    public StringBuffer textBuffer;
    /**
     * Wrapped line count of the help text from the last help draw; compared with scrollOffset to
     * decide whether the down arrow is shown.
     */
    public static int lineCount = 0;
    /**
     * Strings read by fixed index, e.g. labels[8] is the title in both help views and labels[2]
     * and labels[3] sit at the bottom soft-key positions; never assigned here, so it must be
     * filled before any menu is drawn.
     */
    public static String[] labels;
    /**
     * X positions for right-side bottom text: rightLabelX in the main list, centerLabelX for
     * labels[2] elsewhere; the light copy is drawn one pixel left of these.
     */
    public static int rightLabelX = 146;
    public static int centerLabelX = 142;
    /**
     * Updated by the key callbacks: the most recent pressed and released codes, and whether the
     * soft keys stored in Draw are currently down.
     */
    public int lastKeyPressed = 0;
    public int lastKeyReleased = 0;
    public boolean rightKeyHeld = false;
    public boolean leftKeyHeld = false;
    /**
     * Digit glyphs on brickSheet as {sourceX, sourceY, width, height}; the row index is the digit,
     * so only 0 to 9 are valid, and the widths differ, so drawNumber spaces digits by the returned
     * width.
     */
    private short[][] digitGlyphs = new short[][] {
        {290, 148, 8, 14}, {298, 148, 5, 14}, {303, 148, 7, 14}, {310, 148, 8, 14}, {318, 148, 8, 14},
        {291, 162, 7, 14}, {298, 162, 8, 14}, {306, 162, 6, 14}, {312, 162, 8, 14}, {320, 162, 7, 14}
    };

    /**
     * Constructor for BricksCanvas.
     * Initializes the game canvas, screen dimensions, references to other components,
     * loads fonts, initializes brick break animation tables, and detects soft keys.
     */
    public BricksCanvas(LegoBricksMIDlet midlet, Display display, Board board, GameCanvas2 gameCanvas) {
        // Passing false keeps key events flowing to keyPressed and keyReleased instead of only to
        // getKeyStates.
        super(false);
        this.screenWidth = 176;
        this.screenHeight = 220;
        // Halving gives the centre (88, 110).
        this.centerX = this.screenWidth >> 1;
        this.centerY = this.screenHeight >> 1;
        // Starts the logo off the right edge so a slide begins fully hidden.
        this.logoX = this.screenWidth;
        
        // Full-screen mode lets the whole 176x220 buffer be drawn without title or command areas.
        setFullScreenMode(true);
        this.midlet = midlet;
        this.display = display;
        this.gameCanvas = gameCanvas;
        this.board = board;
        
        // Fonts and animation tables must exist before any draw call; detectSoftKeys relies on
        // this canvas's getKeyName.
        initFonts();
        initBrickTables();
        detectSoftKeys();
        
        this.textBuffer = new StringBuffer();
        
    }

    /**
     * Initialize the dark and light text fonts used throughout the game.
     */
    public void initFonts() {
        // Both fonts load the same "font" resource and differ only in the numeric argument;
        // callers draw the dark copy one pixel below and right of the light one to give text a
        // shadow.
        this.darkText = new BitmapFont("font", 2303845);
        this.lightText = new BitmapFont("font", 16777215);
    }

    /**
     * Draw text using the dark font with default alignment.
     */
    public void drawDarkText(Graphics g, String text, int x, int y) {
        // Clearing the length and appending reuses the buffer's storage instead of building a new
        // StringBuffer for each string drawn.
        this.textBuffer.setLength(0);
        this.textBuffer.append(text);
        this.darkText.drawString(g, this.textBuffer, x, y, 4);
    }

    /**
     * Draw text using the dark font with specified alignment.
     */
    public void drawDarkTextAligned(Graphics g, String text, int x, int y, int alignment) {
        this.textBuffer.setLength(0);
        this.textBuffer.append(text);
        this.darkText.drawString(g, this.textBuffer, x, y, alignment);
    }

    /**
     * Draw text using the light font with default alignment.
     */
    public void drawLightText(Graphics g, String text, int x, int y) {
        this.textBuffer.setLength(0);
        this.textBuffer.append(text);
        this.lightText.drawString(g, this.textBuffer, x, y, 4);
    }

    /**
     * Draw text using the light font with specified alignment.
     */
    public void drawLightTextAligned(Graphics g, String text, int x, int y, int alignment) {
        this.textBuffer.setLength(0);
        this.textBuffer.append(text);
        this.lightText.drawString(g, this.textBuffer, x, y, alignment);
    }

    /**
     * Draw word-wrapped text using the dark font.
     */
    public void drawWrappedText(Graphics g, String text, int x, int y) {
        // Wrap width 150 matches countWrappedLines, so line counts agree with what is rendered.
        int maxWidth = 150;
        this.textBuffer.setLength(0);
        this.textBuffer.append(text);
        this.darkText.drawWrapped(g, this.textBuffer, x, y, maxWidth);
    }

    /**
     * Count the number of lines needed to display word-wrapped text.
     */
    public int countWrappedLines(String text, int x, int y) {
        int maxWidth = 150;
        this.textBuffer.setLength(0);
        this.textBuffer.append(text);
        // The result drives the help down arrow: drawMenuScreen and drawHelpPanel store it in
        // lineCount and compare it with scrollOffset.
        return this.darkText.countLines(this.textBuffer, x, y, maxWidth);
    }

    /**
     * Reset the splash screen timing and animation frame counter.
     */
    public void resetIntroTimer() {
        // Clears the splash timing and marks the intro unfinished so a new intro starts from zero.
        this.startMillis = System.currentTimeMillis();
        this.frameCounter = 0;
        this.introDone = false;
    }

    /**
     * Load the logo images used in the slide-in animation intro.
     */
    public void loadLogoImages() {
        // Failures are only printed; the geometry below reads logoFront, so both images must load
        // for the method to complete.
        try {
            this.logoBack = Image.createImage("/mf0.png");
            this.logoFront = Image.createImage("/mf1.png");
        } catch (Exception e) {
            System.out.println("Error loading Brightwave images");
        }
        
        // For a 100x60 front image this gives logoTrail 25, logoTop 93, logoLeft 38 and logoRight
        // 128; 35 is the strip height that drawLogo clips to.
        this.logoTrail = this.logoFront.getHeight() - 35;
        this.logoTop = this.centerY - 17;
        this.logoLeft = this.centerX - (this.logoFront.getWidth() >> 1);
        this.logoRight = this.logoLeft + this.logoFront.getWidth() - 10;
    }
    
    /**
     * Animate the logo sliding in from the right side of the screen,
     * then pause for about a second.
     */
    public void animateLogoSlide() {
        // Lazily fetches the off-screen Graphics, one of the four places that set the shared
        // field.
        if (this.graphics == null) {
            this.graphics = getGraphics();
        }

        // Reset here so a repeated intro starts again from the right edge.
        this.logoX = this.screenWidth;

        // Runs until logoX passes -centerX (-88); at 6 pixels per drawn frame from 176 that is 45
        // frames, about 3.6 seconds at 80 ms each.
        while (this.logoX >= -this.centerX) {
            try {
                Thread.sleep(80L);
            } catch (InterruptedException e) {}

            // While the canvas is hidden nothing is drawn and logoX stays put, so the loop only
            // waits in 80 ms steps until it is shown again.
            if (isShown()) {
                drawLogo(this.graphics);
                this.logoX -= 6;
            }
        }

        // startTime is taken right before the difference, so timeElapsed is about zero and the
        // sleep lasts roughly a full second.
        long startTime = System.currentTimeMillis();
        long timeElapsed = System.currentTimeMillis() - startTime;
        if (timeElapsed < 1000L) {
            try {
                Thread.sleep(1000L - timeElapsed);
            } catch (InterruptedException e) {}
        }
        // Restores the full-screen clip, since drawLogo can return with a narrowed clip.
        this.graphics.setClip(0, 0, 176, 220);
    }

    /**
     * Draw the current frame of the logo slide-in animation.
     * Handles proper clipping to reveal the logo progressively as it slides in.
     */
    public void drawLogo(Graphics g) {
        // Each frame repaints the whole screen, so nothing from the previous slide position
        // remains.
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // Anchor 3 is HCENTER|VCENTER, centring the back image on the screen.
        g.drawImage(this.logoBack, this.centerX, this.centerY, 3);

        // Limits drawing to the 35-pixel strip where the front logo sits.
        g.setClip(0, this.logoTop, this.screenWidth, 35);
        // Phase one, while the slice is right of logoLeft: the centred logo (anchor 17,
        // HCENTER|TOP, whose left edge is logoLeft) shows only from logoX + 38 to logoRight, and
        // the image's first 40 columns ride at logoX. With logoLeft 38, logoRight 128 and logoX 60
        // the revealed band runs from 98 to 128.
        if (this.logoX >= this.logoLeft) {
            // When logoX + 38 exceeds logoRight the width is negative, the clip becomes empty and
            // only the moving slice shows.
            g.clipRect(this.logoX + 38, this.logoTop, this.logoRight - (this.logoX + 38), 35);
            g.drawImage(this.logoFront, this.centerX, this.logoTop, 17);
            g.setClip(0, this.logoTop, this.screenWidth, 35);
            g.clipRect(this.logoX, this.logoTop, 40, 35);
            g.drawImage(this.logoFront, this.logoX, this.logoTop, 20);
        } else if (this.logoX == Integer.MIN_VALUE) {
            g.drawImage(this.logoFront, this.centerX, this.logoTop, 17);
        } else if (this.logoLeft - this.logoX < this.centerX) {
            g.drawImage(this.logoFront, this.centerX, this.logoTop, 17);
            // With no trail to reveal, logoX jumps a further centerX left, so the next frame's
            // distance exceeds centerX and the trail phase is skipped; this path returns without
            // restoring the clip or flushing.
            if (this.logoTrail == 0) {
                this.logoX -= this.centerX;
                return;
            }
            g.setColor(16777215);
            // The clip covers only the band between the two lines below the strip, 1 + 2d wide and
            // logoTrail tall.
            g.setClip(this.centerX - (this.logoLeft - this.logoX), this.logoTop + 35, 
                     1 + (this.logoLeft - this.logoX << 1), this.logoTrail);
            g.fillRect(this.centerX - (this.logoLeft - this.logoX), this.logoTop + 35, 1, this.logoTrail);
            g.fillRect(this.centerX + (this.logoLeft - this.logoX), this.logoTop + 35, 1, this.logoTrail);
            // Redrawing the logo under this clip shows its lower part only between the lines, so
            // it widens from the centre outward frame by frame.
            g.drawImage(this.logoFront, this.centerX, this.logoTop, 17);
        } else {
            // Phase three, once d reaches centerX: strip and full trail are shown together.
            g.setClip(0, this.logoTop, this.screenWidth, 35 + this.logoTrail);
            g.drawImage(this.logoFront, this.centerX, this.logoTop, 17);
        }

        // Restores the full-screen clip before flushGraphics pushes the frame.
        g.setClip(0, 0, 176, 220);
        flushGraphics();
    }

    /**
     * Load the splash screen images (cobra logo and overlays).
     */
    public void loadSplashImages() {
        // Failures are swallowed, leaving the matching field null.
        try {
            this.splashCobra = Image.createImage("/cobra_splash.png");
            this.splashOverlay = Image.createImage("/lego_176_208_above.png");
            this.splashReflection = Image.createImage("/tt_reflection.png");
        } catch (Exception e) {}
    }

    /**
     * Draw the splash screen with timed overlays.
     * Shows white background with overlay image first, then reflection, then black background with cobra.
     */
    public void drawSplash(long timeElapsed) {
        if (this.graphics == null) {
            this.graphics = getGraphics();
        }

        // Phase is picked by caller-supplied elapsed time: below 2000 ms the first overlay on a
        // cleared screen, below 4000 ms the reflection image, after that the third image on black;
        // 2500 ms selects the second branch.
        if (timeElapsed < 2000L) {
            this.graphics.setColor(255, 255, 255);
            this.graphics.fillRect(0, 0, 176, 220);
            // Anchor 3 centres each image on the screen middle (88, 110).
            this.graphics.drawImage(this.splashOverlay, 88, 110, 3);
        } else if (timeElapsed < 4000L) {
            this.graphics.setColor(255, 255, 255);
            this.graphics.fillRect(0, 0, 176, 220);
            this.graphics.drawImage(this.splashReflection, 88, 110, 3);
        } else {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 176, 220);
            this.graphics.drawImage(this.splashCobra, 88, 110, 3);
        }

        flushGraphics();
    }

    /**
     * Draw the frontend background with a centred caption.
     */
    public void drawFrontendMenu() {
        // Uses graphics without a null check, so it needs an earlier lazy initializer and loaded
        // frontend images.
        Draw.drawRegion(this.graphics, this.frontendBackground, 0, 0, 176, 220, 0, 0);
        // Dark copy at (88, 91) and light copy one pixel up and left form a shadowed caption.
        drawDarkTextAligned(this.graphics, labels[11], 88, 91, 1);
        drawLightTextAligned(this.graphics, labels[11], 87, 90, 1);
        flushGraphics();
    }

    /**
     * Draw the loading progress bar during game startup.
     */
    public void drawLoadProgress(int percent) {
        // Maps percent onto the 92-pixel inner width: 25 gives 23, 50 gives 46, 100 gives 92; a
        // value above 100 draws wider than the 94-pixel frame.
        int barWidth = 92 * percent / 100;
        int offsetX = 0;
        int offsetY = 0;
        this.graphics.setColor(2303845);
        // A 94x5 frame with the 3-pixel-high bar drawn one pixel inside it.
        this.graphics.fillRect(40 + offsetX, 113 + offsetY, 94, 5);
        this.graphics.setColor(12385023);
        this.graphics.fillRect(41 + offsetX, 114 + offsetY, barWidth, 3);
        flushGraphics();
    }

    /**
     * Load the frontend menu images.
     */
    public void loadFrontendImages() {
        try {
            this.frontendBackground = Image.createImage("/frontend_background.png");
            this.frontendSheet = Image.createImage("/lego_frontend_spritesheet.png");
        } catch (Exception e) {}
    }

    /**
     * Load all game-related images.
     */
    public void loadGameImages() {
        try {
            // Music stops before the loads; the bar is redrawn and flushed between steps, showing
            // 25 percent before the first image and 100 after the last.
            this.gameCanvas.sound.stopMusic();
            drawLoadProgress(25);
            this.backgroundImage = Image.createImage("/backgrounds.png");
            drawLoadProgress(50);
            this.brickSheet = Image.createImage(Draw.sheetPath);
            drawLoadProgress(75);
            this.overlayImage = Image.createImage(Draw.sheetPath2);
            drawLoadProgress(100);
            // Sound 0 starts only when soundOn is set. Any load failure skips the rest of
            // this method silently, leaving the later images null.
            if (Draw.soundOn) {
                this.gameCanvas.sound.playMusic(0, -1);
            }
        } catch (Exception e) {}
    }

    /**
     * Release game images to free memory.
     */
    public void releaseGameImages() {
        // Each sheet field briefly points at a freshly loaded pixel image and is then nulled
        // before System.gc is requested; drawing the game screen afterwards needs loadGameImages
        // again.
        try {
            this.overlayImage = Image.createImage("/pixel.png");
        } catch (Exception e) {}
        this.overlayImage = null;
        try {
            this.brickSheet = Image.createImage("/pixel.png");
        } catch (Exception e) {}
        // backgroundImage is dropped directly, without the pixel load.
        this.backgroundImage = null;
        this.brickSheet = null;
        System.gc();
    }

    /**
     * Release frontend menu images to free memory.
     */
    public void releaseFrontendImages() {
        try {
            // Same pattern for the frontend images; drawFrontendMenu and drawMenuScreen need
            // loadFrontendImages again afterwards.
            this.frontendBackground = Image.createImage("/pixel.png");
            this.frontendSheet = Image.createImage("/pixel.png");
        } catch (Exception e) {}
        this.frontendBackground = null;
        this.frontendSheet = null;
        System.gc();
    }

    /**
     * Draw one of the ten level backgrounds behind the board.
     */
    public void drawLevelBackground(Graphics g, int backgroundIndex) {
        int sourceY;
        // backgrounds.png is read as a 5 by 2 grid of 96x153 tiles: indices 0-4 use the top row,
        // 5-9 the row at y 153. Index 7 gives source (192, 153), drawn at the board origin (39,
        // 35).
        if (backgroundIndex >= 5) {
            sourceY = 153;
        } else {
            sourceY = 0;
        }
        int sourceX = 96 * (backgroundIndex % 5);
        Draw.drawRegion(g, this.backgroundImage, sourceX, sourceY, 96, 153, 39, 35);
    }

    /**
     * Draw the complete game screen including board, panels, and scores.
     * 
     * @param b The game board
     * @param drawInfo Whether to draw the bottom bar with progress and score
     * @param drawBoard Whether to draw the top and left borders with the pieces on them
     * @param drawMenu Whether to draw the side panel with the level number
     * @param flush Whether to flush the graphics buffer
     */
    public void drawGameScreen(Board b, boolean drawInfo, boolean drawBoard, boolean drawMenu, boolean flush) {
        if (this.graphics == null) {
            this.graphics = getGraphics();
        }

        // Cycles ten backgrounds by level: level 1 uses 0, level 10 uses 9, level 12 uses 1.
        drawLevelBackground(this.graphics, (this.gameCanvas.level - 1) % 10);
        // Repaints the strip under the board on every call.
        Draw.drawRegion(this.graphics, this.brickSheet, 39, 184, 96, 11, 39, 184);

        // The top and left border parts are drawn before drawPlayerPieces; the bottom-left part
        // and the 50-pixel panel from x 342 come after it, so they lie over the pieces.
        if (drawBoard) {
            Draw.drawRegion(this.graphics, this.brickSheet, 0, 0, 135, 35, 0, 0);
            Draw.drawRegion(this.graphics, this.brickSheet, 0, 35, 39, 160, 0, 35);
            drawPlayerPieces(this.graphics, b);
            Draw.drawRegion(this.graphics, this.brickSheet, 0, 195, 39, 25, 0, 195);
            Draw.drawRegion(this.graphics, this.brickSheet, 342, 0, 50, 195, 0, 0);
            Draw.drawRegion(this.graphics, this.overlayImage, 0, 35, 73, 30, 50, 0);
        }

        // Level shown as two digits at x 150 and 160: level 7 gives 0 and 7.
        if (drawMenu) {
            Draw.drawRegion(this.graphics, this.brickSheet, 135, 0, 41, 195, 135, 0);
            drawNumber(this.gameCanvas.level / 10, 150, 169);
            drawNumber(this.gameCanvas.level % 10, 160, 169);
        }

        if (drawInfo) {
            Draw.drawRegion(this.graphics, this.brickSheet, 39, 195, 137, 25, 39, 195);
            // Scales frameCounter by 105/100, so 100 gives 105 pixels; the bar's bottom stays at y
            // 132 and it grows upward, so 40 gives a 42-pixel bar starting at y 90.
            int barHeight = 105 * this.gameCanvas.frameCounter / 100;
            Draw.drawRegion(this.graphics, this.brickSheet, 392, 0, 13, barHeight, 154, 132 - barHeight);
            int score;
            // While a combo runs, the shown score already includes combo * (combo - 2) * 10: combo
            // 4 adds 80, combo 2 adds 0, combo 1 subtracts 10.
            if (this.gameCanvas.combo > 0) {
                score = this.gameCanvas.score + this.gameCanvas.combo * ((this.gameCanvas.combo - 2) * 10);
            } else {
                score = this.gameCanvas.score;
            }
            // The score is drawn as dark bitmap-font text, not with the digit glyphs.
            drawNumberText(score, 60, 201);
        }

        // The board is drawn last, over everything else; with flush false the frame stays
        // off-screen until a later flushGraphics.
        drawBoard(this.graphics);
        if (flush) {
            flushGraphics();
        }
    }

    /**
     * Draw the player pieces on the top and left sides of the board.
     */
    private void drawPlayerPieces(Graphics g, Board b) {
        // Top edge: slots 1 then 0, left to right, each with three stones 12 pixels apart followed
        // by a 30-pixel gap, so slot 1 sits at x 31, 43, 55 and slot 0 at 85, 97, 109 before
        // fallDelay is applied.
        int x = 31;
        int y = 15;

        for (int slotIndex = 1; slotIndex >= 0; slotIndex--) {
            // Stone value 10 marks an empty position and is skipped, though the spacing still
            // advances.
            if (b.randomBlockStone[slotIndex] != 10) {
                // Pieces on the top edge scroll left by fallDelay, while pieces on the left edge
                // scroll down by it.
                drawPiece(g, x - b.fallDelay, y, b.randomBlockStone[slotIndex], b.randomBlockMod[slotIndex], true);
            }
            x += 12;

            if (b.randomBlockStoneTwo[slotIndex] != 10) {
                drawPiece(g, x - b.fallDelay, y, b.randomBlockStoneTwo[slotIndex], b.randomBlockModTwo[slotIndex], true);
            }
            x += 12;

            if (b.randomBlockStoneThree[slotIndex] != 10) {
                drawPiece(g, x - b.fallDelay, y, b.randomBlockStoneThree[slotIndex], b.randomBlockModThree[slotIndex], true);
            }
            x += 30;
        }

        // Left edge: slots 2 to 4 top to bottom at x 5 with the same 12/12/30 spacing, giving y
        // 46-70 for slot 2, 100-124 for slot 3 and 154-178 for slot 4.
        int px = 5;
        int py = 46;

        for (int slotIndex = 2; slotIndex < 5; slotIndex++) {
            if (b.randomBlockStone[slotIndex] != 10) {
                drawPiece(g, px, py + b.fallDelay, b.randomBlockStone[slotIndex], b.randomBlockMod[slotIndex], false);
            }
            py += 12;

            if (b.randomBlockStoneTwo[slotIndex] != 10) {
                drawPiece(g, px, py + b.fallDelay, b.randomBlockStoneTwo[slotIndex], b.randomBlockModTwo[slotIndex], false);
            }
            py += 12;

            if (b.randomBlockStoneThree[slotIndex] != 10) {
                drawPiece(g, px, py + b.fallDelay, b.randomBlockStoneThree[slotIndex], b.randomBlockModThree[slotIndex], false);
            }
            py += 30;
        }
    }

    /**
     * Draw a single piece at the specified position.
     */
    private void drawPiece(Graphics g, int x, int y, int type, int flag, boolean offsetForSpecial) {
        // Type 8 on the top edge is pushed 12 pixels right; the left edge leaves it in place.
        if (offsetForSpecial && type == 8) {
            x += 12;
        }

        // Brick tiles lie in a row at y 220, 12 pixels per type, so type 3 comes from x 36.
        Draw.drawRegion(g, this.brickSheet, 0 + 12 * type, 220, 12, 12, x, y);

        // Type 8 never gets a marker overlay.
        if (type == 8) {
            return;
        }

        // Only flag values exactly 8 or 16 add a 10x10 marker; other values, including 24, draw
        // none, while drawBoard tests the bits and shows the 8 marker for 24.
        if (flag != 0) {
            if (flag == 8) {
                Draw.drawRegion(g, this.brickSheet, 131, 220, 10, 10, x + 1, y + 1);
            } else if (flag == 16) {
                Draw.drawRegion(g, this.brickSheet, 120, 220, 10, 10, x + 1, y + 1);
            }
        }
    }

    /**
     * Draw the game board with all bricks and decorative borders.
     */
    public void drawBoard(Graphics g) {
        // Board origin (39, 39); pad 6 is half a 12-pixel brick, so animation offsets are measured
        // from the brick centre.
        int x = 39;
        int y = 39;
        int pad = 6;
        int leftEdge = 0;
        int rightEdge = 0;
        int topEdge = 0;
        int bottomEdge = 0;

        // The outer index advances x and the inner one advances y, so row is the screen column (x
        // 39 to 123) and col the screen row (y 39 to 183); the edge flags are named after screen
        // sides.
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 13; col++) {
                Cell cell = this.board.cells[row][col];
                
                // Type 10 is empty, yet a break animation can still play over that cell because
                // the animation check below is separate.
                if (cell.type != 10) {
                    Draw.drawRegion(g, this.brickSheet, 0 + 12 * cell.type, 220, 12, 12, x, y);
                    
                    // Bit 8 is tested first, so a cell with both 8 and 16 shows only the 8 marker.
                    if ((cell.duration & 8) != 0) {
                        Draw.drawRegion(g, this.brickSheet, 131, 220, 10, 10, x + 1, y + 1);
                    } else if ((cell.duration & 16) != 0) {
                        Draw.drawRegion(g, this.brickSheet, 120, 220, 10, 10, x + 1, y + 1);
                    }
                }

                // Frames play for animation 1 to 17: animation / 3 maps 1-2 to frame 0, 3-5 to
                // frame 1, up to 15-17 to frame 5; 0 and 18 or more draw nothing.
                if (cell.animation > 0 && cell.animation < 18) {
                    int index = cell.animation / 3;
                    // Frame 3 (24 wide, offset -12) on a brick at x 39 lands at 39 - 12 + 6 = 33,
                    // spanning 33 to 57 around the brick centre at 45.
                    Draw.drawRegion(g, this.brickSheet, this.brickX[index], this.brickY[index], 
                                   this.brickWidth[index], this.brickHeight[index],
                                   x + this.brickOffsetX[index] + pad, y + this.brickOffsetY[index] + pad);
                    
                    // An animation in an outer cell can spill over the frame, so that side is
                    // flagged for redrawing.
                    if (row == 0) leftEdge = 1;
                    if (col == 0) topEdge = 1;
                    if (row == 7) rightEdge = 1;
                    if (col == 12) bottomEdge = 1;
                }

                // y steps 12 per cell and resets to 39 after each column.
                y += 12;
            }
            x += 12;
            y = 39;
        }

        // Break animations at the edges draw over the frame, so it is redrawn
        if (leftEdge != 0) {
            Draw.drawRegion(g, this.brickSheet, 30, 27, 9, 171, 30, 27);
        }
        if (topEdge != 0) {
            Draw.drawRegion(g, this.brickSheet, 34, 26, 106, 9, 34, 26);
        }
        if (rightEdge != 0) {
            Draw.drawRegion(g, this.brickSheet, 135, 27, 9, 171, 135, 27);
        }
        if (bottomEdge != 0) {
            Draw.drawRegion(g, this.brickSheet, 31, 195, 112, 5, 31, 195);
        }
    }

    /**
     * Draw a menu screen (main menu, options, help, etc.).
     * 
     * @param menu The menu controller managing state
     * @param highlight Whether to highlight the current selection
     */
    public void drawMenuScreen(MenuController menu, boolean highlight) {
        int offsetX = 0;
        int offsetY = 13;
        
        Draw.drawRegion(this.graphics, this.frontendBackground, 0, 0, 176, 220, 0, 0);
        
        // menu.state picks the screen: 0 and 3 a two-option setting whose highlight follows
        // Draw.soundOn, 1 the main list, 2 high scores, 4 help, 5 about text, 6 a two-option
        // prompt, 7 language; other values leave only the background.
        switch (menu.state) {
            case 0:
            case 3: {
                int rowOffset = 0;
                // This checks gameCanvas.menuState rather than the menu parameter, so the back label
                // only appears if those are the same controller in state 3.
                if (this.gameCanvas.menuState.state == 3) {
                    drawDarkText(this.graphics, labels[2], centerLabelX, 202);
                    drawLightText(this.graphics, labels[2], centerLabelX - 1, 201);
                }
                drawDarkText(this.graphics, labels[3], 7, 202);
                drawLightText(this.graphics, labels[3], 6, 201);
                Draw.drawRegion(this.graphics, this.frontendSheet, 0, 52, 141, 26, 19, 94);
                this.graphics.setColor(2303845);
                // Two 67-pixel option boxes sit inside a 137x18 frame at x 20 and 88; their labels
                // are centred at 53 and 121, each box's midpoint.
                this.graphics.fillRect(19 + offsetX, 120 + rowOffset, 137, 18);
                this.graphics.setColor(12385023);
                this.graphics.fillRect(20 + offsetX, 121 + rowOffset, 67, 16);
                this.graphics.fillRect(88 + offsetX, 121 + rowOffset, 67, 16);
                drawDarkTextAligned(this.graphics, labels[7], 88, 102 + rowOffset, 1);
                drawLightTextAligned(this.graphics, labels[6], 121 + offsetX, 121 + rowOffset, 1);
                drawLightTextAligned(this.graphics, labels[5], 53 + offsetX, 121 + rowOffset, 1);
                // In this state, the highlight goes to one of the two option labels, chosen
                // by soundOn rather than by menuIndex.
                if (highlight) {
                    if (Draw.soundOn) {
                        drawDarkTextAligned(this.graphics, labels[5], 53 + offsetX, 121 + rowOffset, 1);
                    } else {
                        drawDarkTextAligned(this.graphics, labels[6], 121 + offsetX, 121 + rowOffset, 1);
                    }
                }
                break;
            }
            case 1: {
                // Five 141-pixel buttons zigzag: x alternates between 4 and 32 and y steps 19 from
                // 80 to 156; each label is centred 70 pixels right of its button's left edge and 8
                // pixels below its top.
                int colOffset = 14;
                int rowGap = 19;
                Draw.drawRegion(this.graphics, this.frontendSheet, 0, 52, 141, 26, 18 - colOffset, 80 + rowGap * 4);
                Draw.drawRegion(this.graphics, this.frontendSheet, 0, 0, 141, 26, 18 + colOffset, 80 + rowGap * 3);
                Draw.drawRegion(this.graphics, this.frontendSheet, 0, 26, 141, 26, 18 - colOffset, 80 + rowGap * 2);
                Draw.drawRegion(this.graphics, this.frontendSheet, 0, 0, 141, 26, 18 + colOffset, 80 + rowGap);
                Draw.drawRegion(this.graphics, this.frontendSheet, 0, 52, 141, 26, 18 - colOffset, 80);
                drawLightTextAligned(this.graphics, labels[0], 18 - colOffset + 70, 88, 1);
                drawLightTextAligned(this.graphics, labels[1], 18 + colOffset + 70, 88 + rowGap, 1);
                drawLightTextAligned(this.graphics, labels[10], 18 - colOffset + 70, 88 + rowGap * 2, 1);
                drawLightTextAligned(this.graphics, labels[8], 18 + colOffset + 70, 88 + rowGap * 3, 1);
                drawLightTextAligned(this.graphics, labels[9], 18 - colOffset + 70, 88 + rowGap * 4, 1);
                // The highlight redraws the selected label dark over its light copy; menuIndex 0
                // to 4 maps top to bottom onto labels 0, 1, 10, 8 and 9, and other indices
                // highlight nothing.
                if (highlight) {
                    switch (menu.menuIndex) {
                        case 0:
                            drawDarkTextAligned(this.graphics, labels[0], 18 - colOffset + 70, 88, 1);
                            break;
                        case 1:
                            drawDarkTextAligned(this.graphics, labels[1], 18 + colOffset + 70, 88 + rowGap, 1);
                            break;
                        case 2:
                            drawDarkTextAligned(this.graphics, labels[10], 18 - colOffset + 70, 88 + rowGap * 2, 1);
                            break;
                        case 3:
                            drawDarkTextAligned(this.graphics, labels[8], 18 + colOffset + 70, 88 + rowGap * 3, 1);
                            break;
                        case 4:
                            drawDarkTextAligned(this.graphics, labels[9], 18 - colOffset + 70, 88 + rowGap * 4, 1);
                            break;
                        default:
                            break;
                    }
                }
                // Bottom captions: labels[3] at the left, labels[4] at rightLabelX.
                drawDarkText(this.graphics, labels[3], 7, 202);
                drawDarkText(this.graphics, labels[4], rightLabelX, 202);
                drawLightText(this.graphics, labels[3], 6, 201);
                drawLightText(this.graphics, labels[4], rightLabelX - 1, 201);
                break;
            }
            // time 0 is passed to drawHighScoreList, and 0 % 600 is not above 300, so the matching
            // row never blinks off here.
            case 2:
                drawLightTextAligned(this.graphics, labels[1], 88, 73 + offsetY, 1);
                drawHighScoreList(0, 50 + offsetX, 103 + offsetY, menu);
                drawDarkText(this.graphics, labels[2], centerLabelX, 202);
                drawLightText(this.graphics, labels[2], centerLabelX - 1, 201);
                Draw.drawRegion(this.graphics, this.frontendSheet, 0, 26, 141, 26, 20 + offsetX, 63 + offsetY);
                this.graphics.setColor(2303845);
                this.graphics.fillRect(20 + offsetX, 89 + offsetY, 137, 100);
                Draw.drawRegion(this.graphics, this.frontendSheet, 0, 124, 135, 95, 21 + offsetX, 89 + offsetY);
                // Title and list are drawn after the panel backdrop so they sit on top of it.
                drawLightTextAligned(this.graphics, labels[1], 88, 73 + offsetY, 1);
                drawHighScoreList(0, 50 + offsetX, 103 + offsetY, menu);
                break;
            case 4:
                drawDarkText(this.graphics, labels[2], centerLabelX, 202);
                drawLightText(this.graphics, labels[2], centerLabelX - 1, 201);
                Draw.drawRegion(this.graphics, this.frontendSheet, 0, 52, 141, 26, 20 + offsetX, 63 + offsetY);
                this.graphics.setColor(2303845);
                this.graphics.fillRect(20 + offsetX, 89 + offsetY, 137, 100);
                Draw.drawRegion(this.graphics, this.frontendSheet, 0, 124, 135, 95, 21 + offsetX, 89 + offsetY);
                drawDarkTextAligned(this.graphics, labels[8], 88, 73 + offsetY, 1);
                // The count uses the same text, x, y and width as the wrapped draw below, so the
                // arrow state matches the text.
                lineCount = countWrappedLines(menu.helpText.toString(), 24 + offsetX, 94 - menu.scrollOffset * 13 + 3 + offsetY);
                // Up arrow when scrolled at all; down arrow while scrollOffset is below the
                // counted line total.
                if (menu.scrollOffset > 0) {
                    Draw.drawRegion(this.graphics, this.frontendSheet, 74, 78, 9, 7, 83 + offsetX, 89 + offsetY);
                }
                if (menu.scrollOffset < lineCount) {
                    Draw.drawRegion(this.graphics, this.frontendSheet, 74, 85, 9, 7, 83 + offsetX, 177 + offsetY);
                }
                // Text starts at y 110 - 13 * scrollOffset, 13 pixels per step, and the clip from
                // y 112 to 189 hides lines outside the panel; scrollOffset 2 puts the first line
                // at y 84, out of view.
                this.graphics.setClip(21 + offsetX, 99 + offsetY, 135, 77);
                drawWrappedText(this.graphics, menu.helpText.toString(), 24 + offsetX, 94 - menu.scrollOffset * 13 + 3 + offsetY);
                this.graphics.setClip(0, 0, 176, 220);
                break;
            case 5:
                drawDarkText(this.graphics, labels[2], centerLabelX, 202);
                drawLightText(this.graphics, labels[2], centerLabelX - 1, 201);
                Draw.drawRegion(this.graphics, this.frontendSheet, 0, 52, 141, 26, 20 + offsetX, 63 + offsetY);
                this.graphics.setColor(2303845);
                this.graphics.fillRect(20 + offsetX, 89 + offsetY, 137, 100);
                Draw.drawRegion(this.graphics, this.frontendSheet, 0, 124, 135, 95, 21 + offsetX, 89 + offsetY);
                drawDarkTextAligned(this.graphics, labels[9], 88, 73 + offsetY, 1);
                // Same layout and scroll formula as help, but the text comes from aboutText.
                this.graphics.setClip(21 + offsetX, 99 + offsetY, 135, 77);
                drawWrappedText(this.graphics, menu.aboutText.toString(), 24 + offsetX, 94 - menu.scrollOffset * 13 + 3 + offsetY);
                this.graphics.setClip(0, 0, 176, 220);
                if (menu.scrollOffset > 0) {
                    Draw.drawRegion(this.graphics, this.frontendSheet, 74, 78, 9, 7, 83 + offsetX, 89 + offsetY);
                }
                // The down-arrow limit here is the fixed value 15 rather than a counted line
                // total.
                if (menu.scrollOffset < 15) {
                    Draw.drawRegion(this.graphics, this.frontendSheet, 74, 85, 9, 7, 83 + offsetX, 177 + offsetY);
                }
                break;
            // Prompt with labels[19] as the title and labels[20] and labels[21] as the left and
            // right choices.
            case 6: {
                int rowOffset = 0;
                drawDarkText(this.graphics, labels[3], 7, 202);
                drawLightText(this.graphics, labels[3], 6, 201);
                Draw.drawRegion(this.graphics, this.frontendSheet, 0, 52, 141, 26, 19, 94);
                this.graphics.setColor(2303845);
                this.graphics.fillRect(19 + offsetX, 120 + rowOffset, 137, 18);
                this.graphics.setColor(12385023);
                this.graphics.fillRect(20 + offsetX, 121 + rowOffset, 67, 16);
                this.graphics.fillRect(88 + offsetX, 121 + rowOffset, 67, 16);
                drawDarkTextAligned(this.graphics, labels[19], 88, 102 + rowOffset, 1);
                drawLightTextAligned(this.graphics, labels[21], 121 + offsetX, 121 + rowOffset, 1);
                drawLightTextAligned(this.graphics, labels[20], 53 + offsetX, 121 + rowOffset, 1);
                if (highlight) {
                    // menuIndex 1 highlights the left choice; any other index highlights the right
                    // one.
                    if (menu.menuIndex == 1) {
                        drawDarkTextAligned(this.graphics, labels[20], 53 + offsetX, 121 + rowOffset, 1);
                    } else {
                        drawDarkTextAligned(this.graphics, labels[21], 121 + offsetX, 121 + rowOffset, 1);
                    }
                }
                break;
            }
            // Language names are fixed strings, not labels; menuIndex 0 to 5 selects the
            // highlighted row and also the title and bottom-left word, which follow the language
            // under the cursor.
            case 7: {
                int titleY = 80;
                int listY = 100;
                int rowStep = 15;

                // Rows 15 pixels apart from y 100, centred on x 88.
                drawLightTextAligned(this.graphics, "english", 88, listY, 1);
                drawLightTextAligned(this.graphics, "francais", 88, listY + rowStep, 1);
                drawLightTextAligned(this.graphics, "deutsch", 88, listY + rowStep * 2, 1);
                drawLightTextAligned(this.graphics, "italiano", 88, listY + rowStep * 3, 1);
                drawLightTextAligned(this.graphics, "espa\u00f1ol", 88, listY + rowStep * 4, 1);
                drawLightTextAligned(this.graphics, "czech", 88, listY + rowStep * 5, 1);
                
                switch (menu.menuIndex) {
                    case 0:
                        drawDarkTextAligned(this.graphics, "language", 88, titleY, 1);
                        drawLightTextAligned(this.graphics, "language", 87, titleY - 1, 1);
                        drawDarkText(this.graphics, "select", 7, 202);
                        drawLightText(this.graphics, "select", 6, 201);
                        if (highlight) {
                            drawDarkTextAligned(this.graphics, "english", 88, listY, 1);
                        }
                        break;
                    case 1:
                        drawDarkTextAligned(this.graphics, "langue", 88, titleY, 1);
                        drawLightTextAligned(this.graphics, "langue", 87, titleY - 1, 1);
                        drawDarkText(this.graphics, "s\u00e9lect.", 7, 202);
                        drawLightText(this.graphics, "s\u00e9lect.", 6, 201);
                        if (highlight) {
                            drawDarkTextAligned(this.graphics, "francais", 88, listY + rowStep, 1);
                        }
                        break;
                    case 2:
                        drawDarkTextAligned(this.graphics, "sprache", 88, titleY, 1);
                        drawLightTextAligned(this.graphics, "sprache", 87, titleY - 1, 1);
                        drawDarkText(this.graphics, "w\u00e4hlen", 7, 202);
                        drawLightText(this.graphics, "w\u00e4hlen", 6, 201);
                        if (highlight) {
                            drawDarkTextAligned(this.graphics, "deutsch", 88, listY + rowStep * 2, 1);
                        }
                        break;
                    case 3:
                        drawDarkTextAligned(this.graphics, "lingua", 88, titleY, 1);
                        drawLightTextAligned(this.graphics, "lingua", 87, titleY - 1, 1);
                        drawDarkText(this.graphics, "selez.", 7, 202);
                        drawLightText(this.graphics, "selez.", 6, 201);
                        if (highlight) {
                            drawDarkTextAligned(this.graphics, "italiano", 88, listY + rowStep * 3, 1);
                        }
                        break;
                    case 4:
                        drawDarkTextAligned(this.graphics, "idioma", 88, titleY, 1);
                        drawLightTextAligned(this.graphics, "idioma", 87, titleY - 1, 1);
                        drawDarkText(this.graphics, "elegir", 7, 202);
                        drawLightText(this.graphics, "elegir", 6, 201);
                        if (highlight) {
                            drawDarkTextAligned(this.graphics, "espa\u00f1ol", 88, listY + rowStep * 4, 1);
                        }
                        break;
                    case 5:
                        drawDarkTextAligned(this.graphics, "jazyk", 88, titleY, 1);
                        drawLightTextAligned(this.graphics, "jazyk", 87, titleY - 1, 1);
                        drawDarkText(this.graphics, "vybrat", 7, 202);
                        drawLightText(this.graphics, "vybrat", 6, 201);
                        if (highlight) {
                            drawDarkTextAligned(this.graphics, "czech", 88, listY + rowStep * 5, 1);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        // Every state, including unlisted ones, ends with a flush.
        flushGraphics();
    }

    /**
     * Display the high score screen.
     */
    public void drawHighScoreScreen(int time, MenuController menu) {
        if (this.graphics == null) {
            this.graphics = getGraphics();
        }

        // Reuses the first level background and the board frame as the backdrop.
        drawLevelBackground(this.graphics, 0);
        Draw.drawRegion(this.graphics, this.brickSheet, 0, 0, 176, 195, 0, 0);
        Draw.drawRegion(this.graphics, this.brickSheet, 342, 0, 50, 195, 0, 0);
        this.graphics.setColor(2303845);
        // drawRect outlines a 96x153 box at (39, 35); the fill starts one pixel inside.
        this.graphics.drawRect(39, 35, 95, 152);
        this.graphics.setColor(12385023);
        this.graphics.fillRect(40, 36, 94, 151);
        int offsetY = 0;
        this.graphics.setColor(0, 115, 57);
        // The bottom-left button graphic comes from the source position in Draw.buttonX and
        // Draw.buttonY; the bottom-right corner is filled with the colour set just above.
        Draw.drawRegion(this.graphics, this.brickSheet, Draw.buttonX, Draw.buttonY, 48, 24, 0, 196);
        this.graphics.fillRect(142, 196 + offsetY, 34, 24);
        // Heading taken from the top-left 73x34 of overlayImage.
        Draw.drawRegion(this.graphics, this.overlayImage, 0, 0, 73, 34, 52, 40);
        // Scores start at (55, 88), with the caller's time driving the blink.
        drawHighScoreList(time, 55, 88, menu);
        flushGraphics();
    }

    /**
     * Draw the high score list; the entry equal to the current score blinks.
     */
    private void drawHighScoreList(int time, int x, int startY, MenuController menu) {
        // visible stays 1 until the first entry equal to the current score is met, so only that
        // entry can blink even when several match.
        int visible = 1;
        int drawRow = 1;
        int rowY = startY;

        for (int index = 0; index < 5; index++) {
            if (visible != 0 && this.gameCanvas.score == this.gameCanvas.highScores[index]) {
                visible = 0;
                // Blink period is 600 units of time: 450 falls in the hidden half (450 % 600 >
                // 300), 200 in the shown half.
                if (time % 600 > 300) {
                    drawRow = 0;
                }
            }

            // Hidden rows still advance rowY, so the list does not shift; rank is drawn at x and
            // the score 20 pixels right.
            if (drawRow != 0) {
                drawNumberText(index + 1, x, rowY);
                drawNumberText(this.gameCanvas.highScores[index], x + 20, rowY);
            }

            drawRow = 1;
            rowY += 15;
        }
    }

    /**
     * Draw the scrollable help text panel over the game screen.
     */
    public void drawHelpPanel(MenuController menu) {
        int offsetX = 0;
        int frameTop = 18;

        // frameTop 18 lifts this panel above the menu version's position; the line count feeds the
        // down arrow as in drawMenuScreen.
        lineCount = countWrappedLines(menu.helpText.toString(), 24 + offsetX, 94 - menu.scrollOffset * 13 + 3 + frameTop);
        this.graphics.setColor(2303845);
        this.graphics.fillRect(20 + offsetX, 63 - frameTop, 137, 125);
        this.graphics.setColor(12385023);
        this.graphics.fillRect(21 + offsetX, 64 - frameTop, 135, 120);
        drawDarkText(this.graphics, labels[8], 74 + offsetX, 72 - frameTop);
        this.graphics.setColor(2303845);

        if (menu.scrollOffset > 0) {
            // Arrows are two-line chevrons: apex (88, 73) pointing up and apex (88, 161) pointing
            // down.
            this.graphics.drawLine(88 + offsetX, 91 - frameTop, 85, 94 - frameTop);
            this.graphics.drawLine(88 + offsetX, 91 - frameTop, 91, 94 - frameTop);
        }

        if (menu.scrollOffset < lineCount) {
            this.graphics.drawLine(88 + offsetX, 179 - frameTop, 85, 176 - frameTop);
            this.graphics.drawLine(88 + offsetX, 179 - frameTop, 91, 176 - frameTop);
        }

        // Text starts at y 79 - 13 * scrollOffset inside a clip from y 81 to 157.
        this.graphics.setClip(21 + offsetX, 99 - frameTop, 135, 76);
        drawWrappedText(this.graphics, menu.helpText.toString(), 24 + offsetX, 94 - menu.scrollOffset * 13 + 3 - frameTop);
        this.graphics.setClip(0, 0, 176, 220);
        this.graphics.setColor(0, 115, 57);
        // Covers the bottom-left 48x24 corner before the bottom-right graphic is drawn.
        this.graphics.fillRect(0, 196, 48, 24);
        // The source height comes from Draw.tileSize instead of a fixed value.
        Draw.drawRegion(this.graphics, this.brickSheet, 290, 225, 34, Draw.tileSize, 142, 211);
        flushGraphics();
    }

    /**
     * Initialize the brick break animation tables.
     */
    private void initBrickTables() {
        // Frames lie side by side on row y 148: each brickX equals the previous x plus the
        // previous width (176, 188, 200, 220, 244, 272).
        int offset = 0;
        this.brickX = new int[6];
        this.brickY = new int[6];
        this.brickWidth = new byte[6];
        this.brickHeight = new byte[6];
        this.brickOffsetX = new byte[6];
        this.brickOffsetY = new byte[6];

        this.brickX[0] = 176 + offset;
        this.brickY[0] = 148;
        this.brickWidth[0] = 12;
        this.brickHeight[0] = 12;
        // Offsets are about minus half the frame size, centring frames on the brick; frame 1's
        // 13-pixel height still uses -6, and frame 5 (18x8) uses -9, so it sits wholly above the
        // centre.
        this.brickOffsetX[0] = -6;
        this.brickOffsetY[0] = -6;

        this.brickX[1] = 188 + offset;
        this.brickY[1] = 148;
        this.brickWidth[1] = 12;
        this.brickHeight[1] = 13;
        this.brickOffsetX[1] = -6;
        this.brickOffsetY[1] = -6;

        this.brickX[2] = 200 + offset;
        this.brickY[2] = 148;
        this.brickWidth[2] = 20;
        this.brickHeight[2] = 15;
        this.brickOffsetX[2] = -10;
        this.brickOffsetY[2] = -7;

        this.brickX[3] = 220 + offset;
        this.brickY[3] = 148;
        this.brickWidth[3] = 24;
        this.brickHeight[3] = 19;
        this.brickOffsetX[3] = -12;
        this.brickOffsetY[3] = -9;

        this.brickX[4] = 244 + offset;
        this.brickY[4] = 148;
        this.brickWidth[4] = 28;
        this.brickHeight[4] = 19;
        this.brickOffsetX[4] = -14;
        this.brickOffsetY[4] = -9;

        this.brickX[5] = 272 + offset;
        this.brickY[5] = 148;
        this.brickWidth[5] = 18;
        this.brickHeight[5] = 8;
        this.brickOffsetX[5] = -9;
        this.brickOffsetY[5] = -9;
    }

    // ========== Event Handlers ==========

    /**
     * Called when the canvas is hidden.
     */
    public void hideNotify() {
        // Losing visibility calls pauseCanvas on the MIDlet.
        this.midlet.pauseCanvas();
    }

    /**
     * Called when the canvas is shown.
     */
    public void showNotify() {
        // Becoming visible calls suspendGame on the MIDlet.
        this.midlet.suspendGame();
    }

    /**
     * Handle key press event.
     */
    public void keyPressed(int keyCode) {
        // The superclass runs first, so GameCanvas key state is updated before the code is
        // recorded.
        super.keyPressed(keyCode);
        this.lastKeyPressed = keyCode;
        if (keyCode == Draw.softKeyLeft) {
            this.leftKeyHeld = true;
        } else if (keyCode == Draw.softKeyRight) {
            this.rightKeyHeld = true;
        }
    }

    /**
     * Handle key release event.
     */
    public void keyReleased(int keyCode) {
        this.lastKeyReleased = keyCode;
        if (keyCode == Draw.softKeyLeft) {
            this.leftKeyHeld = false;
        } else if (keyCode == Draw.softKeyRight) {
            this.rightKeyHeld = false;
        }
        // The superclass is called after the fields here are updated, the reverse of keyPressed's
        // order.
        super.keyReleased(keyCode);
    }

    /**
     * Handle key repeat event.
     */
    public void keyRepeated(int keyCode) {
        // Repeats are only forwarded and change no fields here.
        super.keyRepeated(keyCode);
    }

    /**
     * Detect and configure soft key codes based on device type.
     */
    private final void detectSoftKeys() {
        // Defaults -6 and -7 stay in place whenever no later branch changes them.
        Draw.softKeyLeft = -6;
        Draw.softKeyRight = -7;
        try {
            // If this vendor-specific class exists, -1 and -4 are used; ClassNotFoundException
            // moves on to the next probe.
            Class.forName("com.siemens.mp.lcdui.Image");
            Draw.softKeyLeft = -1;
            Draw.softKeyRight = -4;
            return;
        } catch (ClassNotFoundException e) {
            try {
                // With a second vendor class present, -21 and -22 are used when key -21 is named
                // as a soft key, otherwise 21 and 22.
                Class.forName("com.motorola.phonebook.PhoneBookRecord");
                if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                    Draw.softKeyLeft = -21;
                    Draw.softKeyRight = -22;
                    return;
                }
                Draw.softKeyLeft = 21;
                Draw.softKeyRight = 22;
                return;
            } catch (ClassNotFoundException e2) {
                try {
                    // Without either class, key names are probed, 21 first and then -6; any
                    // exception from getKeyName skips to the scan below.
                    if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
                        Draw.softKeyLeft = 21;
                        Draw.softKeyRight = 22;
                        return;
                    }
                    if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
                        Draw.softKeyLeft = -6;
                        Draw.softKeyRight = -7;
                        return;
                    }
                } catch (Exception e3) {}
                
                try {
                    // Scans codes -127 to 126 for names containing SOFT: a name with 1 sets the
                    // left key and one with 2 the right, later matches override earlier ones, and
                    // keys not found keep their defaults.
                    for (int code = -127; code < 127; code++) {
                        if (getKeyName(code).toUpperCase().indexOf("SOFT") >= 0) {
                            if (getKeyName(code).indexOf("1") >= 0) {
                                Draw.softKeyLeft = code;
                            }
                            if (getKeyName(code).indexOf("2") >= 0) {
                                Draw.softKeyRight = code;
                            }
                        }
                    }
                    // A finished scan returns; if getKeyName throws for some code, the scan aborts
                    // and both keys are reset to -6 and -7, dropping any partial match.
                    return;
                } catch (Exception e4) {}
                
                Draw.softKeyLeft = -6;
                Draw.softKeyRight = -7;
                return;
            }
        }
    }

    /**
     * Draw a number using glyph digits.
     */
    public void drawNumber(int num, int x, int y) {
        int divisor;
        // Finds the largest power of ten not above num: 345 gives 100, 7 gives 1, 0 gives 1.
        for (divisor = 1; divisor * 10 <= num; divisor *= 10) {}
        int currentNum = num;
        int offset = 0;

        while (divisor > 1) {
            // For 345 this draws 3, then 4, and the final call draws 5; each digit advances x by
            // its width plus 2.
            offset += drawDigit(currentNum / divisor, x + offset, y) + 2;
            // The remainder uses the divisor before it shrinks, removing exactly the digit just
            // drawn: 345 % 100 = 45, then 345 % 10 = 5.
            currentNum = num % divisor;
            divisor /= 10;
        }

        // num must be non-negative, since the last digit indexes digitGlyphs directly.
        drawDigit(currentNum, x + offset, y);
    }

    /**
     * Draw a single digit using glyph data.
     */
    private int drawDigit(int digit, int x, int y) {
        // digit must be 0 to 9, as it selects the glyph row; drawing goes to the shared graphics
        // field.
        int sourceX = 0 + this.digitGlyphs[digit][0];
        short sourceY = this.digitGlyphs[digit][1];
        short width = this.digitGlyphs[digit][2];
        short height = this.digitGlyphs[digit][3];
        
        Draw.drawRegion(this.graphics, this.brickSheet, sourceX, sourceY, width, height, x, y);
        // Returns the glyph width so drawNumber can place the next digit.
        return width;
    }

    /**
     * Draw a score number as text.
     */
    private void drawNumberText(int num, int x, int y) {
        // Converts the number to a String and draws it in the dark bitmap font at (x, y).
        drawDarkText(this.graphics, new StringBuffer().append("").append(num).toString(), x, y);
    }
}
