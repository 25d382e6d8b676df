/*
 * Bundles fixed text layout values with a font, an owning screen and layout, and two private
 * arrays, all set once by the constructor and never changed after.
 */
import javax.microedition.lcdui.Font;

public class TextStyle {

    public static final Boolean TRUE_VALUE = new Boolean(true);
    public static final Boolean FALSE_VALUE = new Boolean(false);
    
    public final ScreenBase screen;
    public final Layout layout;
    public final Font font;
    public final int rowHeight;
    public final int baseline;
    public final int ascent;
    public final int descent;
    public final int padding;
    public final int columns;
    public final int gap;
    public final int margin;
    public final int indent;
    public final int lineGap;
    public final int maxWidth;
    public final int minWidth;
    private final short[] glyphIndex;
    private final Object[] extras;
    
    /**
     * Parameters come in a different order from the field declarations, so callers must pass
     * values in the order listed here. For example, GameConfig's emptyStyle sets margin, lineGap,
     * indent, maxWidth, minWidth and rowHeight to 0 and the other six ints to 1.
     */
    public TextStyle(
            
            int margin,
            int lineGap,
            int indent,
            int maxWidth,
            int baseline,
            int descent,
            int ascent,
            int padding,
            int columns,
            int gap,
            int minWidth,
            int rowHeight,
            Font font,
            ScreenBase screen,        
            Layout layout,
            short[] glyphIndex,
            Object[] extras)
    {   
        this.margin = margin;
        this.lineGap = lineGap;
        this.indent = indent;
        this.maxWidth = maxWidth;
        this.baseline = baseline;
        this.descent = descent;
        this.ascent = ascent;
        this.padding = padding;
        this.columns = columns;
        this.gap = gap;
        this.minWidth = minWidth;
        this.rowHeight = rowHeight;
        this.font = font;
        this.screen = screen;
        this.layout = layout;
        // Both arrays are stored by reference, so later changes made by the caller show through.
        // Neither array has an accessor in this class.
        this.extras = extras;
        this.glyphIndex = glyphIndex;
    }
}
