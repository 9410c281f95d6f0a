package proj.unions.general;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The game shell's settings, read once from assets/config.properties.
 */
public class PropertiesData
{
	private static final String FILE_NAME = "config.properties";
	private static PropertiesData mPD = null;
	private final Properties mProperties = new Properties();

	public static PropertiesData getInstance()
	{
		if ( mPD == null )
			mPD = new PropertiesData();
		return mPD;
	}

	/**
	 * Loads the settings file from the assets of the given context. A missing file is only logged
	 * and leaves the settings empty.
	 */
	public void init( Context context )
	{
		mProperties.clear();
		try
		{
			InputStream is = context.getAssets().open(FILE_NAME);
			try
			{
				mProperties.load(new InputStreamReader(is, "UTF-8"));
			}
			finally
			{
				is.close();
			}
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * @return the value of key, or null when the setting is absent
	 */
	public String getString( String key )
	{
		return mProperties.getProperty(key);
	}
}
