/*
 * Handles the MIDlet lifecycle. The first startApp builds the GameCanvas2, shows its screen and
 * starts it, and later calls only resume updates. pauseApp and pauseCanvas open the pause menu and
 * halt updates. quit stops the music, clears the canvas running flag and destroys the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class LegoBricksMIDlet extends MIDlet {

    private Display display;
    private GameCanvas2 canvas;
    public boolean suspended;
    
    public void startApp() {
        GameConfig.display =  Display.getDisplay(this);
        // A null current displayable marks the first start. On any later start the canvas already
        // exists and is only resumed.
        if (Display.getDisplay(this).getCurrent() == null) 
        {
            this.display = Display.getDisplay(this);
            this.canvas = new GameCanvas2(this, display);
            display.setCurrent(canvas.screen);
            canvas.screen.loadLogoImages();
            canvas.screen.animateLogoSlide();
            try
            {
                this.canvas.screen.logoBack = Image.createImage("/mf0.png");
                this.canvas.screen.logoFront = Image.createImage("/mf1.png");
            }
            catch(Exception e)
            {
            }
            this.canvas.screen.logoBack = null;
            this.canvas.screen.logoFront = null;
            System.gc();
            canvas.start();
            suspended = false;
        }
        else 
        {
            canvas.resumeUpdates();
        }
        // ResourceCleaner.init runs on every start, whether first or resumed.
        ResourceCleaner.init();
    }
    
    public void pauseCanvas()
    {
       canvas.openPauseMenu();
       canvas.pauseUpdates();
    }
      
    public void suspendGame()
    {
        canvas.resumeUpdates();
        canvas.clearKeys();
        // The menu clears this flag on the next up or down press, and that press also restarts the
        // music if sound is on.
        suspended = true;
    }

    public void pauseApp() {
        canvas.openPauseMenu();
        canvas.pauseUpdates();
    }

    public void destroyApp(boolean unconditional) {
        ResourceCleaner.releaseAll();
    }

    private void exit() {
        destroyApp(false);
        notifyDestroyed();
    }

    public void quit() {
        canvas.sound.stopMusic();
        canvas.running = false;
        exit();
    }
    
}
