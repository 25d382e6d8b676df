/**
 * Abstract base that gives each screen a public state starting at zero.
 */
public abstract class ScreenBase {
    
    public int state;
    
    public ScreenBase()
    {
        this.state = 0;
    }
    
}
