/**
 * Plain field holder with no behaviour. Narrow types keep each instance small.
 */
public class Cell {
  public short xOffset;
  public byte frameIndex;
  public byte flags;
  public short yOffset;
  public short duration;
  public byte layer;
};
