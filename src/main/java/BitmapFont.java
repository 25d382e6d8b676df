import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite font drawn from a texture sheet laid out by a CFO metrics file; characters outside the
 * firstChar..lastChar range are looked up in extraChars.
 */
public class BitmapFont {

    public int alignLeft = 0;        //left align the text
    public int alignCenter = 1;        //center align the text
    public int alignRight = 2;        //right align the text
 
    private Image sheet;        //texture page
    private int lineHeight;        //height of a line of text
    private byte[] charWidths;    //the widths of each character
    private short[] charX;        //location of each character on the texture page
    private short[] charY;        //location of each character on the texture page    
    private int charCount;        //total number of characters in the font that are mapped
    private char[] extraChars;    //characters that are mapped outside the range
    private int spacing = 1;    //number of pixels between each character
    private int firstChar;        //the first ASCII character we're mapping
    private int lastChar;        //the last ASCII character we're mapping
    private int defaultWidth;    //width used if we try to render a character not in our map
    private boolean twoPass;    //draws the top half of each character one pixel to the right
    private boolean bold;        //true if we should render the font twice to appear bold
    
    //used to determine the number of lines taken by the call to drawWrapped when word wrapping text
    private int currentLine = 0;
    private int totalLines = 0;
        
    //initializes the sprite font by loading a CFO file and texture sheet image
    public BitmapFont(String fontName, int secondary) {
        defaultWidth = 0;
        twoPass = false;
        bold = false;
        firstChar = 32;
        lastChar = 127;

        load(fontName, true, secondary);
        // After load, firstChar is shifted up by 32, and the range checks compare against
        // lastChar+32, so both ends of the mapped range move by the same amount.
        firstChar += 32;
    }
    
    /**
     * Any load failure is swallowed, leaving the arrays null; a later charWidth or drawChar call
     * would then fail on the null tables.
     */
    private void load(String fontName, boolean adjust, int secondary) {
        try {
            if (adjust)
            {
                // With adjust set, the sheet colours are remapped so palette entry 1 takes the
                // secondary colour.
                ImageLoader smallImage = new ImageLoader("/" + fontName + ".png");
                smallImage.setPalette(new int[] {0, secondary});
                sheet = smallImage.toImage();
            }
            else
                sheet = Image.createImage("/" + fontName + ".png");
    
            DataInputStream reader = new DataInputStream(getClass().getResourceAsStream("/" + fontName + ".cfo"));
            lineHeight = reader.readByte();
            firstChar = reader.readByte();
            lastChar = reader.readByte();
            charCount = reader.readByte();
            
            // lineHeight is read a second time and the later byte wins, so the file must hold two
            // height bytes.
            lineHeight = reader.readByte();
            defaultWidth = reader.readByte();
            
            charWidths = new byte[charCount];
            charX = new short[charCount];
            charY = new short[charCount];
            
            int cx = 0;
            int row = 0;
            // Glyphs are packed left to right and wrap to a new row when the next one would
            // overrun the sheet width; rows are lineHeight apart. Example: sheet width 100 with
            // widths 40, 40, 30 puts the third glyph at (0, lineHeight).
            for (int i=0; i<charWidths.length; ++i) {
                charWidths[i] = reader.readByte();
                if (cx+charWidths[i] > sheet.getWidth()) {
                    cx = 0;
                    ++row;
                }
                
                charX[i] = (short)(cx);
                charY[i] = (short)(row*lineHeight);
                
                cx += charWidths[i];
            }
            
            // The glyphs beyond the contiguous range are the extra characters, stored as chars
            // after the width table; their count is charCount minus the range size.
            extraChars = new char[charCount - (lastChar-firstChar)];
            for (int i=0; i<extraChars.length; ++i) {
                extraChars[i] = reader.readChar();
            }
            
            reader.close();        
        } catch (Exception e) {
        }
    }

    //returns the width of a single character taking into account any special rules for the font
    public int charWidth(char character) {
        int index = -1;
        if (character > firstChar-1 && character < lastChar+32) {
            index = (character - firstChar);
        } else {
            for (int i=0; i<extraChars.length; ++i) {
                if (character == extraChars[i]) {
                    // Extra characters occupy the last extraChars.length slots of the width table.
                    index = charCount - extraChars.length + i;
                    break;
                }
            }
        }
        
        return (index >= 0?charWidths[index]:defaultWidth)+spacing;
    }
    
    public int stringWidth(StringBuffer text) {
        int totalWidth = 0;
        for (int i=0; i<text.length(); ++i) {
            totalWidth += charWidth(text.charAt(i));
        }
        
        // Bold adds one pixel per character because bold text is drawn twice, one pixel apart.
        if(bold)
            totalWidth += text.length();
        
        return totalWidth;
    }
    
    //draws a single character on the screen from the texture sheet using the supplied graphics device
    private int drawChar(Graphics g, char character, int x, int y) {
        int index = -1;
        if (character > firstChar-1 && character < lastChar+32) {
            index = (character - firstChar);
        } else {
            for (int i=0; i<extraChars.length; ++i) {
                if (character == extraChars[i]) {
                    index = charCount - extraChars.length + i;
                    break;
                }
            }
        }

        if (index < 0) {
            return index;
        }
        
        // Two-pass draws the upper half shifted one pixel right and the lower half in place,
        // clipping each half, then restores the caller's clip.
        if (twoPass) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
        
            g.setClip(x+1, y, charWidths[index], lineHeight/2);
            Draw.drawRegion(g, sheet, charX[index], charY[index], charWidths[index], lineHeight, x+1, y);
            
            g.setClip(x, y+lineHeight/2, charWidths[index], lineHeight/2);
            Draw.drawRegion(g, sheet, charX[index], charY[index], charWidths[index], lineHeight, x, y);
            
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        } else 
        {
            Draw.drawRegion(g, sheet, charX[index], charY[index], charWidths[index], lineHeight, x, y);
        }
        
        return index;
    }
    
    //renders a string of text to the screen using the supplied graphics device
    public void drawString(Graphics g, StringBuffer text, int x, int y, int alignmentFlags) {
        int passes = 1;
        int totalWidth = 0;
        int cx = x;
        int cy = y;
        int previousSpacing = spacing;
        
        //the alignment flags are a bit field; the lowest bit centres the text on x, the next one
        //ends it at x
        
        if ((alignmentFlags & 1) != 0) {
            // Centring uses stringWidth with the spacing in effect before bold adds its extra
            // pixel.
            totalWidth = stringWidth(text);
            cx -= (totalWidth/2);
        } else if ((alignmentFlags & alignRight) != 0) {
            totalWidth = stringWidth(text);
            cx -= totalWidth;
        }
                        
        // Bold draws the text twice, the second pass one pixel to the right, with spacing raised
        // by one; spacing is restored at the end.
        if (bold) {
            passes = 2;
            ++spacing;
        }
        
        for (int pass=0; pass<passes; ++pass) {
            cx += pass;
            int startingX = cx;
            
            for (int i=0; i<text.length(); ++i) {
                char character = text.charAt(i);
                int index = drawChar(g, character, cx, cy);
                if (index < 0) {
                    cx += defaultWidth + spacing;
                } else {
                    cx += charWidths[index] + spacing;
                }                
            }
            
            cx = startingX;
        }
        
        spacing = previousSpacing;
    }
    
    //renders a block of word wrapped text to the screen using the supplied graphics device
    public void drawWrapped(Graphics g, StringBuffer text, int x, int y, int maxWidth) {
        
        int passes = 1;
        int pass = 0;
        int cx = x;
        int cy = y;
        currentLine = 0;
        int textLen = text.length();
        int previousSpacing = spacing;
        
            if (bold) {
                passes = 2;
                ++spacing;
            } 
            for (pass=0; pass<passes; ++pass) {
                currentLine = 0;
                cx += pass;
                int startingX = cx;
                int startingY = cy;
                int xOffset = 0;
                int thisChar;

                for (int i=0; i<textLen; ++i) {
                    thisChar = text.charAt(i);
                    
                    if (thisChar == '\n') {
                        cx = startingX;
                        cy += lineHeight;
                        ++currentLine;
                    } else if (!(cx == startingX && thisChar == ' ')) {
                        // cx should only be startingX at the start of a line
                        // so we get here if it's > starting X (i.e. pos > 0), or non-blank character
                        int index = drawChar(g, (char)thisChar, cx, cy);
                        if (index < 0) {
                            cx += defaultWidth + spacing;
                        } else {
                            cx += charWidths[index] + spacing;
                        }

                    }
                    
                    
                    // At each space, the following word (up to 9 characters) is measured. If it
                    // would reach maxWidth, the line breaks before the word is drawn.
                    if (thisChar == ' ') {
                        // print the next word, if it'll fit. 
                        // if not, do a line break
                        xOffset = cx;
                        
                        for (int j=1; j<10; ++j) {
                            if (i+j < textLen) {
                                if (text.charAt(i+j) != ' ') {
                                    xOffset += charWidth(text.charAt(i+j));
                                } else {
                                    // Setting j past the loop bound ends the look-ahead at the
                                    // next space.
                                    j = 20;
                                }
                            }
                        }
                        
                        if (maxWidth <= xOffset) {
                            cx = startingX;
                            cy += lineHeight;
                            ++currentLine;
                        }                        
                    }
                    // A hard break also occurs once cx passes maxWidth, even in the middle of a
                    // word.
                    if (cx > maxWidth) { // next character will exceed max width
                        cx = startingX;
                        cy += lineHeight;
                        ++currentLine;
                    }
                }
                
                cx = startingX;
                cy = startingY;
                
                // totalLines is set only once, on the first call with a nonzero count; later calls
                // keep the first value.
                if(totalLines == 0)
                    totalLines = currentLine;
            }
        
        spacing = previousSpacing;
    }
    
    // as drawWrapped but without drawing; returns the number of line breaks
    public int countLines(StringBuffer text, int x, int y, int maxWidth) {
        
        int passes = 1;
        int cx = x;
        int cy = y;
        currentLine = 0;
        int textLen = text.length();        
        int previousSpacing = spacing;
  
        if (bold) {
            passes = 2;
            ++spacing;
        } 
        for (int pass=0; pass<passes; ++pass) {
            currentLine = 0;
            cx += pass;
            int startingX = cx;
            int startingY = cy;
            int xOffset = 0;
            int thisChar;

            for (int i=0; i<textLen; ++i) {
                thisChar = text.charAt(i);

                if (thisChar == '\n') {
                    cx = startingX;
                    cy += lineHeight;
                    ++currentLine;
                } else if (!(cx == startingX && thisChar == ' ')) {
                    // cx should only be startingX at the start of a line
                    // so we get here if it's > starting X (i.e. pos > 0), or non-blank character

                    int index = -1;
                    
                    if (thisChar > firstChar-1 && thisChar < lastChar+32) {
                        index = (thisChar - firstChar);
                    } else {
                        for (int j=0; j<extraChars.length; ++j) {
                            if (thisChar == extraChars[j]) {
                                index = charCount - extraChars.length + j;
                                break;
                            }
                        }
                    }
                    
                    if (index < 0) {
                        cx += defaultWidth + spacing;
                    } else {
                        cx += charWidths[index] + spacing;
                    }
                }
                
                
                if (thisChar == ' ') {
                    // print the next word, if it'll fit. 
                    // if not, do a line break
                    xOffset = cx;
                    
                    for (int j=1; j<10; ++j) {
                        if (i+j < textLen) {
                            if (text.charAt(i+j) != ' ') {
                                xOffset += charWidth(text.charAt(i+j));
                            } else {
                                j = 20;
                            }
                        }
                    }
                    
                    if (maxWidth <= xOffset) {
                        cx = startingX;
                        cy += lineHeight;
                        ++currentLine;
                    }                        
                }
                if (cx > maxWidth) { // next character will exceed max width
                    cx = startingX;
                    cy += lineHeight;
                    ++currentLine;
                }
            }
                
            cx = startingX;
            cy = startingY;
        }
        spacing = previousSpacing;
        // Returns the number of breaks, so a single line of text gives 0.
        return currentLine;
    }
}
