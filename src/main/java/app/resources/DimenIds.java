/*
 * Holds three consecutive fixed integer id constants as public static fields.
 */
package app.resources;

public abstract class DimenIds
{
	public static final int firstDimen = 2131165380;
	public static final int secondDimen = 2131165381;
	public static final int thirdDimen = 2131165382;
}
