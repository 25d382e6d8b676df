/*
 * Loads a PNG resource into a byte buffer and locates its PLTE chunk's palette data, so setPalette
 * can overwrite the colours in place and toImage can decode the edited bytes. The constructor
 * reads the stream twice: first to count bytes and size the buffer, then again while readByte
 * copies each byte as chunk headers are parsed. setPalette recomputes the chunk CRC, which PNG
 * decoders check.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ImageLoader {
  private byte[] buffer;
  private int bufferPos;
  private InputStream input;
  private int dataStart;
  private int paletteSize;
  /**
   * The PNG chunk CRC-32 table uses the reversed polynomial 0xedb88320; masking with 0x7fffffff
   * after each shift makes the signed shift act as unsigned.
   */
  private static int crcTable[] = new int[256];
  static {
    for (int n = 0; n < 256; n++) {
      int c = n;
      for (int k = 0; k < 8; k++) {
        if ((c & 1) != 0) {
          c = 0xedb88320 ^ ((c >> 1) & 0x7fffffff);
        } else {
          c = (c >> 1) & 0x7fffffff;
        }
      }
      crcTable[n] = c;
    }
  }

  private int computeCrc(byte[] buf, int offset, int len) {
    int c = 0xffffffff;
    for (int n = offset; n < offset + len; n++) {
      c = crcTable[(c ^ buf[n]) & 0xff] ^ ((c >> 8) & 0xffffff);
    }
    c = ~c;
    return c;
  }

  private void writeCrc() {
    // The CRC covers the four chunk-type bytes just before dataStart plus the palette, e.g. 16
    // entries give 52 bytes, and is stored big-endian after the data.
    int crc = computeCrc(buffer, dataStart - 4, paletteSize * 3 + 4);
    int p = dataStart + paletteSize * 3;
    buffer[p + 0] = (byte) ((crc >> 24) & 0xff);
    buffer[p + 1] = (byte) ((crc >> 16) & 0xff);
    buffer[p + 2] = (byte) ((crc >> 8) & 0xff);
    buffer[p + 3] = (byte) ((crc >> 0) & 0xff);
  }

  public ImageLoader(String path) throws Exception {
    input = getClass().getResourceAsStream(path);
    if (input == null) {
      throw new Exception("Could not load png file:" + path);
    }
    int size = 0;
    try {
      while (input.read() >= 0) {
        size++;
      }
    } catch (Exception e) {
    }
    input.close();
    buffer = new byte[size];
    input = getClass().getResourceAsStream(path);
    int pngHeader[] = new int[] {
        0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a
    };
    for (int i = 0; i < pngHeader.length; i++) {
      if (readByte() != pngHeader[i]) {
        throw new Exception("Not a png file:" + path);
      }
    }
    boolean exit = false;
    while (!exit) {
      int chunkSize = readInt();
      int chunkType = readInt();
      switch (chunkType) {
      case 0x504c5445: // PLTE
        paletteSize = chunkSize / 3;
        // The chunk type has already been read, so this is the first palette byte; the trailing
        // readInt consumes the stored CRC.
        dataStart = bufferPos;
        skipBytes(chunkSize);
        readInt();
        break;
      case 0x49454e44: // IEND
        exit = true;
        skipBytes(chunkSize);
        readInt();
        break;
      default:
        skipBytes(chunkSize);
        readInt();
        break;
      }
    }
    input.close();
    input = null;
  }

  // SetPalette Method
  public void setPalette(int[] palette) {
    // At most paletteSize entries are written, so the chunk length never changes.
    int size = (palette.length < this.paletteSize) ? palette.length : paletteSize;
    for (int i = 0; i < size; i++) {
      buffer[dataStart + i * 3 + 0] = (byte) ((palette[i] >> 16) & 0xff);
      buffer[dataStart + i * 3 + 1] = (byte) ((palette[i] >> 8) & 0xff);
      buffer[dataStart + i * 3 + 2] = (byte) ((palette[i] >> 0) & 0xff);
    }
    writeCrc();
  }

  // ToImage Method
  public Image toImage() throws Exception {
    return Image.createImage(buffer, 0, buffer.length);
  }

  private int readInt() throws Exception {
    return ((readByte() << 24) & 0xff000000)
        | ((readByte() << 16) & 0xff0000)
        | ((readByte() << 8) & 0xff00)
        | (readByte());
  }

  private void skipBytes(int size) throws Exception {
    for (int i = 0; i < size; i++) {
      readByte();
    }
  }

  private int readByte() throws Exception {
    int ret = input.read();
    // Every byte read is kept, so the buffer ends as a copy of the file through IEND.
    buffer[bufferPos++] = (byte) ret;
    return ret;
  }
}
