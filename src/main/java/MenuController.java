/*
 * Runs the front-end menus as a small state machine. update dispatches on state to one handler per
 * screen. Each handler reads Draw key presses, moves menuIndex, and then either switches state or
 * hands control to the canvas through changeState. States 0 and 3 are both the sound choice, 1 is
 * the main menu, 2 high scores, 4 help, 5 credits, 6 the quit question and 7 the language list.
 * Most state switches also set menuIndex, and scrollOffset is reset whenever help or credits
 * opens. The constructor loads English text and builds the fixed about text.
 */
import javax.microedition.lcdui.game.GameCanvas;

public class MenuController {

    private LegoBricksMIDlet midlet;    
    private GameCanvas2 canvas;
    private long lastInputTime;
    
    public byte state;
    public byte menuIndex;
    /**
     * Main-menu index saved when the quit question opens, and restored if the player confirms
     * entry 0 there.
     */
    public byte returnState;
    /**
     * Help scrolls this from 0 up to BricksCanvas.lineCount, and credits scrolls it from 0 up to
     * 16.
     */
    public int scrollOffset;
    public StringBuffer helpText;
    public StringBuffer aboutText;
    

    public MenuController(LegoBricksMIDlet midlet, GameCanvas2 canvas) {
        this.midlet = midlet;        
        this.canvas = canvas;
        helpText = new StringBuffer();
        aboutText = new StringBuffer();
        // Language 0 is loaded up front, so labels and help text exist before any language is
        // picked.
        loadLanguage((byte)0);
        aboutText.append("The Blockco Bricks mobile game is published by Northwind Media under license from Blockco, Redfield Studios Ltd. and Harbor Apps Ltd.");
        aboutText.append("\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t");
        aboutText.append("(C)2006 Northwind Media Inc.");
        aboutText.append("\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tHELP@NORTHWIND.EXAMPLE WWW.NORTHWIND.EXAMPLE ");
        aboutText.append("\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t");
        aboutText.append("Blockco, the Blockco logo and the Minifigure are trademarks of the Blockco Company. ");
        aboutText.append("\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t");
        aboutText.append("(C)2006 The Blockco Company.");
        aboutText.append("\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tVersion 1.1.3");
    }
    
    /**
     * A true select opens the language list (state 7), and false opens the main menu. Both start
     * at entry 0 and record the input time.
     */
    public void enter(boolean select) 
    {
        lastInputTime = System.currentTimeMillis();

        if (select) 
        {
            state = 7;
            menuIndex = 0;
        } 
        else
        {
            menuIndex = 0;
            state = 1;
        }
    }
    
    /**
     * A state with no case, such as any value above 7, leaves the menu idle for that update.
     */
    public void update(GameCanvas2 canvas) {
        
        switch(state) {
            case 0:
            case 3:
                handleSoundChoice();
                break;
                
            case 1: 
                handleMenu();
                break;
                
            case 2: 
                handleHighScores();
                break;
            case 4: 
                handleHelp();                
                break;                
            case 5: 
                handleCredits();
                break;                
            case 6: 
                handleQuitQuestion();
                break;                
                
            case 7: 
                handleLanguage(canvas);
                break;                
        }
    }
    
    /**
     * Only one key is acted on per call, in the priority order confirm, then 131072, then up, then
     * down. Up from 0 wraps to 4, and down from 4 gives 5, which resets to 0. Each move refreshes
     * canvas.stateStartTime.
     */
    private void handleMenu() {

        // only up/down presses count as the key press that restarts music after a suspend
        boolean keyPress = false;

        // The left soft key and fire both confirm; menuIndex 0 to 4 map to play, high scores,
        // sound, help and credits.
        if (Draw.isPressed(65536) || Draw.isPressed(GameCanvas.FIRE_PRESSED)) {
            // Entry 0 starts play through changeState(2) and sets the four Draw bonus values to
            // zero. Entries 1, 3 and 4 open high scores, help and credits, with the last two
            // resetting scrollOffset. Entry 2 opens the sound choice with the current setting
            // highlighted: 1 when sound is on, 0 when it is off.
            switch (menuIndex) {
                case 0:
                    canvas.changeState(2);
                    Draw.bonusSpeed = 0;
                    Draw.bonusSpeed = Math.min(Draw.bonusSpeed, 10);
                    Draw.bonusRange = 0;
                    Draw.bonusRange = Math.min(Draw.bonusRange, 5);
                    Draw.bonusJump = 0;
                    Draw.bonusJump = Math.min(Draw.bonusJump, 10);
                    Draw.bonusTime = 0;
                    Draw.bonusTime = Math.min(Draw.bonusTime, 450);
                    break;
                case 1:
                    state = 2;
                    break;
                case 2:
                    state = 3;
                    if(Draw.soundOn){
                        menuIndex = 1;
                    }
                    else{
                        menuIndex = 0;
                    }
                    break;
                case 3:
                    state = 4;
                    scrollOffset = 0;
                    break;
                case 4:
                    state = 5;
                    scrollOffset = 0;
                    break;
            }

        }
        else if (Draw.isPressed(131072))
        {
            // The 131072 key opens the quit question and saves the current entry, so leaving that
            // question through entry 0 returns to the same menu entry.
            state = 6;
            returnState = menuIndex;
            menuIndex = 0;
        } 
        else if (Draw.isPressed(GameCanvas.UP_PRESSED)) {
            keyPress = true;
            --menuIndex;

            if (menuIndex < 0) {
                menuIndex = 4;
            }

            canvas.stateStartTime = System.currentTimeMillis();
        }
        else if (Draw.isPressed(GameCanvas.DOWN_PRESSED)) {
            keyPress = true;
            ++menuIndex;

            if (menuIndex >= 5) {
                menuIndex = 0;
            }

            canvas.stateStartTime = System.currentTimeMillis();
        }

        // After a suspend, the first up or down press plays track 0 looping without end (-1) when
        // sound is on, and clears the suspended flag. Confirm and the 131072 key do not count as
        // that press.
        if(midlet.suspended && keyPress)
        {
            if (Draw.soundOn)
                canvas.sound.playMusic(0, -1);

            midlet.suspended = false;
        }
    }    
    
    /**
     * Only the 131072 key is read here. It returns to the main menu with the high-scores entry (1)
     * highlighted.
     */
    private void handleHighScores() 
    {
        if (Draw.isPressed(131072))
        {
            state = 1;
            menuIndex = 1;
        }
    }

    /**
     * Leaving help highlights menu entry 3. Held keys scroll one step per update, and down is
     * tested before up. Down stops once scrollOffset reaches BricksCanvas.lineCount, and up is
     * clamped at 0.
     */
    private void handleHelp() 
    {
        if (Draw.isPressed(131072)) 
        {
            state = 1;
            menuIndex = 3;
        }
        else if (Draw.isHeld(GameCanvas.DOWN_PRESSED) && scrollOffset < BricksCanvas.lineCount)
        {
            ++scrollOffset;
        }
        else if (Draw.isHeld(GameCanvas.UP_PRESSED)) 
        {
            --scrollOffset;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
    }    
    
    /**
     * Serves both states 0 and 3. Right and left are applied before confirm is tested, so pressing
     * a direction together with confirm in one update confirms the newly chosen setting.
     */
    private void handleSoundChoice() {
        
        // Right and left move the highlight and set the sound choice together: entry 0 is sound
        // off, entry 1 is sound on.
        if (Draw.isPressed(GameCanvas.RIGHT_PRESSED))
        {            
            menuIndex = 0;
            Draw.soundOn = false;
            canvas.stateStartTime = System.currentTimeMillis();
        }
        else if (Draw.isPressed(GameCanvas.LEFT_PRESSED)) 
        {
            menuIndex = 1;
            Draw.soundOn = true;
            canvas.stateStartTime = System.currentTimeMillis();
        }

        // Both confirm paths call changeState(1), then set volume 100 and play track 0 looping
        // when sound is on, or stop the music when it is off. State 0 lands on menu entry 0 and
        // ignores the 131072 key. State 3 lands on entry 2, and its 131072 key backs out to entry
        // 2 without touching the music.
        if (state == 0)
        {
            if (Draw.isPressed(65536) || Draw.isPressed(GameCanvas.FIRE_PRESSED)) 
            { 
                canvas.changeState(1);
                state = 1;
                menuIndex = 0;
        
                if (Draw.soundOn)
                {
                    canvas.sound.setVolume(100);
                    canvas.sound.playMusic(0, -1);
                }
                else
                {
                   canvas.sound.stopMusic();
                }
            }
        }
        else if (Draw.isPressed(65536) || Draw.isPressed(GameCanvas.FIRE_PRESSED)) 
        {
            canvas.changeState(1);
            state = 1;
            menuIndex = 2;
            
            if (Draw.soundOn)
            {
                canvas.sound.setVolume(100);
                canvas.sound.playMusic(0, -1);
            }
            else
            {
                canvas.sound.stopMusic();
            }
        }
        else if (Draw.isPressed(131072))
        {
            state = 1;
            menuIndex = 2;
        }
    }
    
    /**
     * The 131072 key returns to menu entry 4. Held up and down keys move scrollOffset one step per
     * update, between 0 and 16.
     */
    private void handleCredits() {
        
        if (Draw.isPressed(131072)) {
            state = 1;
            menuIndex = 4;
        }
        else if (Draw.isHeld(GameCanvas.UP_PRESSED) && scrollOffset > 0)
        {
            --scrollOffset;
        }
        else if (Draw.isHeld(GameCanvas.DOWN_PRESSED) && scrollOffset < 16)
        {
            ++scrollOffset;
        }
    }
    
    /**
     * Right selects entry 0 and left selects entry 1, and each refreshes stateStartTime. On
     * confirm, entry 0 goes back to the main menu at returnState, and entry 1 calls
     * canvas.changeState(6). The 131072 key is not read here.
     */
    private void handleQuitQuestion() {
        
        if (Draw.isPressed(GameCanvas.RIGHT_PRESSED)) {            

            menuIndex = 0;
            canvas.stateStartTime = System.currentTimeMillis();
        }
        else if (Draw.isPressed(GameCanvas.LEFT_PRESSED)) {            
            
            menuIndex = 1;
            canvas.stateStartTime = System.currentTimeMillis();
        }

        if (Draw.isPressed(65536) || Draw.isPressed(GameCanvas.FIRE_PRESSED)) {
            if (menuIndex == 0)
            {
                state = 1;
                menuIndex = returnState;
            }
            else
            {
                canvas.changeState(6);
            }
        }
    }    

    /**
     * Up and down wrap over six entries, 0 to 5. Both keys are tested in the same call, so
     * pressing both cancels out: from 0, down gives 1 and then up gives 0 again.
     */
    private void handleLanguage(GameCanvas2 canvas)
    {
        if(Draw.isPressed(GameCanvas.DOWN_PRESSED) )
        {
            ++menuIndex;

            this.canvas.stateStartTime = System.currentTimeMillis();

            if(menuIndex >= 6)
            {
                menuIndex = 0;
            }
        }

        if(Draw.isPressed(GameCanvas.UP_PRESSED) )
        {
            --menuIndex;

            this.canvas.stateStartTime = System.currentTimeMillis();

            if(menuIndex < 0)
            {
                menuIndex = 5;
            }
        }
        
        if(Draw.isPressed(65536) || Draw.isPressed(GameCanvas.FIRE_PRESSED))
        {
            // Each entry sets both Draw sprite-sheet paths for its language. loadLanguage then
            // receives the same index, so these case numbers must stay in step with the cases
            // there. Control then passes to canvas state 0.
            switch(menuIndex)
            {
                case 0:
                    Draw.sheetPath = "/lego_OSD_spritesheet.png";
                    Draw.sheetPath2 = "/lego_OSD_spritesheet2.png";
                    break;
                case 1:
                    Draw.sheetPath = "/lego_OSD_spritesheet_fr.png";
                    Draw.sheetPath2 = "/lego_OSD_spritesheet2_fr.png";
                    break;
                case 2:
                    Draw.sheetPath = "/lego_OSD_spritesheet_ge.png";
                    Draw.sheetPath2 = "/lego_OSD_spritesheet2_ge.png";
                    break;
                case 3:
                    Draw.sheetPath = "/lego_OSD_spritesheet_it.png";
                    Draw.sheetPath2 = "/lego_OSD_spritesheet2_it.png";
                    break;
                case 4:
                    Draw.sheetPath = "/lego_OSD_spritesheet_sp.png";
                    Draw.sheetPath2 = "/lego_OSD_spritesheet2_sp.png";
                    break;
                case 5:
                    Draw.sheetPath = "/lego_OSD_spritesheet_cz.png";
                    Draw.sheetPath2 = "/lego_OSD_spritesheet2_cz.png";
                    break;
            }

            // menuIndex is still the chosen entry here, since nothing above changes it after the
            // key test.
            loadLanguage(menuIndex);

            this.canvas.stateStartTime = System.currentTimeMillis();
            this.canvas.changeState(0);
        }
        
    }

    /**
     * Each case reads 22 "misc" fields into BricksCanvas.labels and replaces helpText with the
     * "help" entry from that language's .loc file, then sets layout positions. Cases do not all
     * set rightLabelX, centerLabelX and textOffset, so values from an earlier call remain. For
     * example, choosing Spanish keeps rightLabelX at 145 from the constructor's English load. An
     * index outside 0 to 5 matches no case and changes nothing.
     */
    private void loadLanguage(byte language)
    {
        switch(language)
        {
            // English
            case 0:
            {
                BricksCanvas.labels = Draw.readResourceFields("/text_en.loc", "misc", 22);
                helpText.setLength(0);
                helpText.append(Draw.readResource("/text_en.loc", "help"));
                BricksCanvas.rightLabelX = 145;

                break;
            }
            // French
            case 1:
            {
                BricksCanvas.labels = Draw.readResourceFields("/text_fr.loc", "misc", 22);
                helpText.setLength(0);
                helpText.append(Draw.readResource("/text_fr.loc", "help"));
                BricksCanvas.rightLabelX = 125;
                BricksCanvas.centerLabelX = 147;

                break;
            }
            // German
            case 2:
            {
                BricksCanvas.labels = Draw.readResourceFields("/text_de.loc", "misc", 22);
                helpText.setLength(0);
                helpText.append(Draw.readResource("/text_de.loc", "help"));
                BricksCanvas.rightLabelX = 116;
                BricksCanvas.centerLabelX = 147;
                Draw.textOffset = 9;

                break;
            }
            // Italian
            case 3:
            {
                BricksCanvas.labels = Draw.readResourceFields("/text_it.loc", "misc", 22);
                helpText.setLength(0);
                helpText.append(Draw.readResource("/text_it.loc", "help"));
                BricksCanvas.rightLabelX = 134;
                BricksCanvas.centerLabelX = 148;

                break;
            }
            // Spanish
            case 4:
            {
                BricksCanvas.labels = Draw.readResourceFields("/text_sp.loc", "misc", 22);
                helpText.setLength(0);
                helpText.append(Draw.readResource("/text_sp.loc", "help"));
                BricksCanvas.centerLabelX = 138;
                Draw.textOffset = 10;

                break;
            }
            // Czech
            case 5:
            {
                // utf8mode is on only while the Czech text loads, then cleared again.
                Draw.utf8mode = true;
                BricksCanvas.labels = Draw.readResourceFields("/text_cz.loc", "misc", 22);
                helpText.setLength(0);
                helpText.append(Draw.readResource("/text_cz.loc", "help"));
                Draw.utf8mode = false;
                BricksCanvas.rightLabelX = 138;
                Draw.textOffset = 10;

                break;
            }

        }
    }
}
