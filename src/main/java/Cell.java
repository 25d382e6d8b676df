/**
 * Holds one grid cell's type, column, row, timer, duration and animation values.
 */
public class Cell {
  public short type;
  public byte column;
  public byte row;
  public short timer;
  public short duration;
  public byte animation;
};
