/*
 * Drives the SDK's login and recharge windows and checks that each help, find-password and
 * protocol link starts SDKWebActivity with a URL under the server's /api/static_ path, and that
 * the server serves that URL. open() clicks the link, takes the started intent and fetches its
 * url. The last step builds SDKWebActivity from the recharge-help intent and checks that its
 * WebView loaded the same address.
 */
package proj.unions.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brinofen.msdk.R;
import com.brinofen.msdk.SDK;
import com.brinofen.msdk.frame.SDKFrameRecharge;
import com.brinofen.msdk.frame.SDKWebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URL;

/** The SDK windows' help, find-password and protocol links open their pages. */
public class WebPagesTest extends AppTestBase
{
	/** Clicks the link and checks that SDKWebActivity is started with that page, which the server serves. */
	private Intent open(int id, String page) throws Exception
	{
		click(id);
		// getNextStartedActivity removes the intent from Robolectric's queue, so each open() sees
		// only what its own click started.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SDKWebActivity.class.getName(), intent.getComponent().getClassName());
		String url = intent.getStringExtra("url");
		assertTrue(url, url.startsWith(server.baseUrl() + "/api/static_" + page));
		// Fetching the page makes the test fail with an IOException when the server cannot serve
		// the address.
		new URL(url).openStream().close();
		return intent;
	}

	@Test
	public void linksOpenTheirPages() throws Exception
	{
		launch();
		click(R.id.imageView_ulogin);
		String help = open(R.id.imageView_help, "help?").getStringExtra("url");
		assertTrue(help, help.contains("deviceId=" + SDK.getDeviceID()));
		open(R.id.button_findPwd, "find_pwd?");
		click(R.id.imageButton_reg);
		// From the registration window the protocol URL carries no query string, so it is compared
		// whole.
		assertEquals(server.baseUrl() + "/api/static_protocol_hide", open(R.id.imageView_readingProtocol, "protocol_hide").getStringExtra("url"));
		click(R.id.imageView_back_off);
		click(R.id.imageView_back_off);
		click(R.id.imageView_plogin);
		open(R.id.imageView_readingProtocol, "protocol_hide?");

		rechargeFromCpp(6);
		waitFor(() -> SDKFrameRecharge.getInstance().isShowing());
		Intent rechargeHelp = open(R.id.imageView_help, "recharge_help_hide?");

		// The page activity loads the address.
		SDKWebActivity page = Robolectric.buildActivity(SDKWebActivity.class, rechargeHelp).setup().get();
		WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.group_web)).getChildAt(0);
		// Robolectric's WebView shadow records the address given to loadUrl, so this checks the
		// activity's load without fetching the page.
		assertEquals(rechargeHelp.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
	}
}
