/*
 * Checks BitmapFont against the game's own font files: the width of single characters, the width
 * of a string as their sum, and countLines, which returns the number of breaks that wrapping adds,
 * not the number of lines.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** BitmapFont on the game's font (font.cfo and font.png): widths and the lines of wrapped text. */
public class BitmapFontTest {

    private static BitmapFont font;

    @BeforeClass
    public static void font() {
        // The emulator starts before the font is built, and only once for the class, since later
        // tests reuse the started MIDlet.
        Phone.start();
        font = new BitmapFont("font", 0xffffff);
    }

    @Test
    public void widthsComeFromTheRangeTheExtraCharactersOrTheDefault() {
        // the glyph's width and one pixel of spacing
        assertEquals(4, font.charWidth(' '));
        assertEquals(3, font.charWidth('i'));
        assertEquals(6, font.charWidth('m'));
        assertEquals(5, font.charWidth('~'));
        assertEquals(3, font.charWidth('í'));
        assertEquals(5, font.charWidth('š'));
        assertEquals(5, font.charWidth('€'));
        assertEquals(5, font.charWidth('\u001f'));
        // stringWidth adds the widths of the characters checked above: 4 + 3 + 6 = 13.
        assertEquals(4 + 3 + 6, font.stringWidth(new StringBuffer(" im")));
    }

    @Test
    public void countLinesCountsTheBreaksOfWrappedText() {
        // Text that fits in 30 pixels needs no break, so the count is 0 and not 1.
        assertEquals(0, font.countLines(new StringBuffer("ab cd"), 0, 0, 30));
        assertEquals(1, font.countLines(new StringBuffer("ab cd ef"), 0, 0, 30));
        // A newline counts as a break even though the text would fit on one line.
        assertEquals(1, font.countLines(new StringBuffer("ab\ncd"), 0, 0, 30));
        // A word with no space that is wider than 30 pixels still gives one break.
        assertEquals(1, font.countLines(new StringBuffer("abcdefghij"), 0, 0, 30));
        // Setting the second argument to 10 turns one break into two for the same text and width.
        assertEquals(2, font.countLines(new StringBuffer("ab cd ef"), 10, 0, 30));
    }
}
