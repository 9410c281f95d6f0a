package proj.unions.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.brinofen.msdk.SDK;
import com.brinofen.msdk.activity.ReqPermissionsActivity;
import com.brinofen.msdk.frame.SDKFramePreLogin;
import com.brinofen.msdk.utils.PhoneUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** The start on a device that has not granted the permissions yet: the SDK asks, then loads. */
public class StartPermissionsTest extends AppTestBase
{
	@Test
	public void startAsksPermissionsThenShowsLogin()
	{
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ReqPermissionsActivity.class.getName(), ask.intent.getComponent().getClassName());
		assertFalse(SDK.isLoadDate());
		assertFalse(SDKFramePreLogin.getInstance().isShowing());

		// the permission screen answers whatever was granted; the SDK loads and shows its window
		shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent());
		waitFor(() -> SDKFramePreLogin.getInstance().isShowing());

		// with no IMEI the id is not Android's shared MAC placeholder, and it is kept in the app's files
		String id = SDK.getDeviceID();
		assertFalse(id, id.startsWith("MAC_"));
		assertTrue(new File(activity.getFilesDir(), "CustomDeviceIDFile").exists());
		assertEquals(id, PhoneUtil.getInstance(activity).getDeviceId());
	}
}
