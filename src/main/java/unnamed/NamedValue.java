package unnamed;

/**
 * A script variable: declared by command 004, set by 005 and read by the conditions of 006.
 */
public class NamedValue {
	public String name;
	/**
	 * Command 005 adds to e9 but overwrites every other variable.
	 */
	public int value;
}
