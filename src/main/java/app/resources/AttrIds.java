/*
 * Holds one fixed integer attribute id as a public static constant.
 */
package app.resources;

public abstract class AttrIds
{
	public static final int themeAttr = 2130969696;
}
