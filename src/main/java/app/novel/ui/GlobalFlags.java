/*
 * Holds one process-wide static switch, false until code sets it.
 */
package app.novel.ui;

public abstract class GlobalFlags
	{
		public static boolean enabled = false ;
	}
