import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class ResourceCleaner
  implements CommandListener
{
  public static final Command returnCommand = new Command("Return", Command.SCREEN, 1);
  private static Displayable previousScreen;
  private static Display display;
  private static TextBox textBox;
  private static final ObjectList cache = new ObjectList(100);

  /**
   * Takes display and previousScreen into locals and nulls the statics before switching back, so
   * they are not held after the return.
   */
  public void commandAction(Command command, Displayable displayable)
  {
    textBox = null;
    Display display = ResourceCleaner.display;
    ResourceCleaner.display = null;
    Displayable previousScreen = ResourceCleaner.previousScreen;
    ResourceCleaner.previousScreen = null;
    display.setCurrent(previousScreen);
  }

  /** Takes the shared display and its current screen, the one that Return switches back to. */
  public static void init()
  {
    display = GameConfig.display;
    previousScreen = display.getCurrent();
  }

  /** Drops the text box, display and previous screen the class holds. */
  public static void releaseAll()
  {
    textBox = null;
    display = null;
    previousScreen = null;
  }
}
