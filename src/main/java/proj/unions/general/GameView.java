package proj.unions.general;

import android.graphics.Bitmap;

/**
 * Scaled copies of the login screen's images.
 */
public class GameView
{
	/**
	 * @return a copy of bm stretched to the screen size
	 */
	public static Bitmap getNewBitmap( Bitmap bm )
	{
		return Bitmap.createScaledBitmap(bm, SuperTools.getInstance().getWidth(), SuperTools.getInstance().getHeight(), true);
	}

	/**
	 * @return a copy of bm scaled by sx across and sy down (at least one pixel each way)
	 */
	public static Bitmap getNewBitmap( Bitmap bm, float sx, float sy )
	{
		int w = Math.max(1, Math.round(bm.getWidth() * sx));
		int h = Math.max(1, Math.round(bm.getHeight() * sy));
		return Bitmap.createScaledBitmap(bm, w, h, true);
	}
}
