/*
 * Reads sections of the game's language files with Draw.readResource and Draw.readResourceFields.
 * The tests check that section names match without regard to case, that a missing section or file
 * gives an empty string, that a section splits into a requested number of comma-separated fields,
 * and that Draw.utf8mode switches decoding.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Draw's reader of the game's resource files (text_*.loc), as MenuController loads a language. */
public class DrawTest {

    @After
    public void latin1() {
        // utf8mode is static and outlives the test, so it is turned off after each one to keep
        // later reads decoding byte by byte.
        Draw.utf8mode = false;
    }

    @Test
    public void namedSectionIsFoundWithoutCaseAndAMissingOneOrFileGivesAnEmptyString() {
        String help = Draw.readResource("/text_en.loc", "help");
        assertTrue(help.startsWith("Bricks fall from the top"));
        assertTrue(help.endsWith("Right soft key: pause."));
        assertEquals(help, Draw.readResource("/text_en.loc", "HeLp"));
        assertEquals("", Draw.readResource("/text_en.loc", "credits"));
        assertEquals("", Draw.readResource("/text_xx.loc", "help"));
    }

    @Test
    public void sectionSplitsIntoItsCommaSeparatedFields() {
        String[] labels = Draw.readResourceFields("/text_de.loc", "misc", 22);
        assertEquals("spielen", labels[0]);
        assertEquals("zurück", labels[2]);
        // Fields 14 to 18 are empty in this section and come back as empty strings, not null, so
        // field 21 still holds its own label.
        assertArrayEquals(new String[] {"", "", "", "", ""}, Arrays.copyOfRange(labels, 14, 19));
        assertEquals("nein", labels[21]);
        // The requested count sets the length of the array, even when the section has more fields.
        assertEquals(3, Draw.readResourceFields("/text_de.loc", "misc", 3).length);
    }

    @Test
    public void utf8ModeDecodesMultiByteCharacters() {
        // Without utf8mode each byte becomes its own character, so a two-byte letter reads as two.
        assertEquals("hrÃ¡t", Draw.readResourceFields("/text_cz.loc", "misc", 1)[0]);
        Draw.utf8mode = true;
        String[] labels = Draw.readResourceFields("/text_cz.loc", "misc", 22);
        assertEquals("hrát", labels[0]);
        assertEquals("nápověda", labels[8]);
        assertEquals("ukončit hru?", labels[19]);
    }
}
