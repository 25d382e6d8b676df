/*
 * Shared constants for the program: a medium plain system font, a default text style built on that
 * font, an empty hashtable, OK and Cancel commands, and the Display slot that the MIDlet fills
 * when it starts.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

public final class GameConfig {
    
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final ScreenBase nullScreen = null;
    public static final Layout nullLayout = null;    
    public static final TextStyle emptyStyle = new TextStyle(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, defaultFont, nullScreen, nullLayout, null, null);
    /**
     * fallbackStyle and plainStyle point to the same object as emptyStyle, not to copies of it.
     */
    public static final TextStyle fallbackStyle = emptyStyle;
    public static final Hashtable cache = new Hashtable(1);    
    public static final TextStyle plainStyle = emptyStyle;
    public static Display display;
    public static final Command okCommand = new Command("OK", Command.OK, 2);
    public static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 3);
}
