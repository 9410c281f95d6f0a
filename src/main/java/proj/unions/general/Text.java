package proj.unions.general;

import android.app.Activity;

/**
 * Localized texts of the game shell, looked up by key in the string resources
 * (res/values/strings_shell.xml).
 */
public class Text
{
	/**
	 * @return the text named key, or key itself when there is no such text
	 */
	public static String getKey( String key )
	{
		Activity activity = SuperTools.getInstance().getCurActivity();
		int id = activity.getResources().getIdentifier(key, "string", activity.getPackageName());
		return id != 0 ? activity.getString(id) : key;
	}
}
