/**
 * Abstract base type whose only member is a public multiplier starting at 1.
 */
public abstract class Layout {
	public int multiplier = 1;
}
