package proj.unions.general;

/**
 * Prepares the order text ThirdPay hands to the recharge. No encoding is asked of it: the text
 * comes back unchanged.
 */
public class StringDrivespac
{
	public static String create( String data )
	{
		return data;
	}
}
