/*
 * Recolours the font sheet with ImageLoader.setPalette and checks the rewritten PNG bytes. The
 * PLTE chunk's CRC-32, taken over the chunk type and palette data, must equal the four big-endian
 * bytes that follow the data. The decoded image must show the new colour inside a glyph and a
 * transparent pixel in the blank space glyph.
 */
import static org.junit.Assert.assertEquals;

import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** ImageLoader recolours the palette of an indexed PNG, as BitmapFont does with the font sheet. */
public class ImageLoaderTest {

    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    @Test
    public void recolouredPaletteGivesAValidPngThatThePhoneDecodes() throws Exception {
        ImageLoader loader = new ImageLoader("/font.png");
        loader.setPalette(new int[] {0x000000, 0x123456});

        byte[] png = (byte[]) Phone.field(loader, "buffer");
        // dataStart points past the chunk type, so four bytes back is where "PLTE" begins.
        int plte = (Integer) Phone.field(loader, "dataStart") - 4;
        // Each palette entry takes three bytes, one each for red, green and blue.
        int length = (Integer) Phone.field(loader, "paletteSize") * 3;
        assertEquals("PLTE", new String(png, plte, 4, "ISO-8859-1"));
        CRC32 crc = new CRC32();
        crc.update(png, plte, 4 + length);
        int at = plte + 4 + length;
        // The stored CRC is big-endian; masking with 0xffL makes the top byte a long, so it cannot
        // turn the value negative.
        long stored = ((png[at] & 0xffL) << 24) | ((png[at + 1] & 0xff) << 16) | ((png[at + 2] & 0xff) << 8) | (png[at + 3] & 0xff);
        assertEquals(crc.getValue(), stored);

        Image sheet = loader.toImage();
        int[] pixels = new int[2];
        // The pixel at (3, 1) goes to pixels[0] and, on the next line, (0, 1) goes to pixels[1],
        // with a scan length of 2.
        sheet.getRGB(pixels, 0, 2, 3, 1, 1, 1); // inside the glyph of '!'
        sheet.getRGB(pixels, 1, 2, 0, 1, 1, 1); // the blank space glyph
        assertEquals(0xff123456, pixels[0]);
        // An alpha of 0 means transparent, so only the ink of the glyph took the new colour.
        assertEquals(0, pixels[1] >>> 24);
    }
}
