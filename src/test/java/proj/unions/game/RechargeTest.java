/*
 * Starts a recharge from C++ once a guest is in the game. The test walks the recharge window's pay
 * channels up to the point where each one hands over. For WeChat, the order is made and no WeChat
 * app takes it. The WeChat H5 and Alipay channels start their own activities, whose URLs end with
 * the order id found in the server log. The Alipay page is followed to its cancel link. A second
 * test checks that bad amounts open no window and make no server request.
 */
package proj.unions.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brinofen.msdk.ISDKResult;
import com.brinofen.msdk.R;
import com.brinofen.msdk.SDK;
import com.brinofen.msdk.SDKAPIListener;
import com.brinofen.msdk.aliapi.AlipayWapDirectActivity;
import com.brinofen.msdk.frame.SDKFrameBind;
import com.brinofen.msdk.frame.SDKFrameRecharge;
import com.brinofen.msdk.model.PayModel;
import com.brinofen.msdk.wxapi.WXPayMWEBActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A recharge from C++ into the recharge window and on to each pay channel's boundary. */
public class RechargeTest extends AppTestBase
{
	/** Taps the pay channel's row in the recharge window's list, then the pay button. */
	private void pay(int type)
	{
		// Each row is tagged with its channel's type as an Integer, so the tag is compared by
		// equals.
		ViewGroup list = (ViewGroup) view(R.id.listView_type);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			if (Integer.valueOf(type).equals(list.getChildAt(i).getTag()))
			{
				list.getChildAt(i).performClick();
			}
		}
		// If no row matches, only the pay button is tapped, with whatever channel was selected
		// before.
		click(R.id.button_recharge);
	}

	/** The activity the recharge window started, once it has. */
	private Intent started()
	{
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// getNextStartedActivity consumes the queued start, so the next call waits for a new one.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void rechargeFromCppToEachChannel() throws Exception
	{
		SDK.getUserList().clear();
		launch();
		click(R.id.imageView_alogin);
		waitFor(() -> SDKFrameBind.getInstance().isShowing());
		click(R.id.textView_close);
		waitFor(() -> MainActivity.getCurPageIndex() == 3);
		String uid = SDK.getCurrUser().getUid();

		rechargeFromCpp(6);
		// The window and its channel rows are filled asynchronously, so the wait needs both.
		waitFor(() -> SDKFrameRecharge.getInstance().isShowing() && ((ViewGroup) view(R.id.listView_type)).getChildCount() > 0);
		ViewGroup list = (ViewGroup) view(R.id.listView_type);
		// By default there are two channels, WeChat first and then Alipay.
		assertEquals(2, list.getChildCount());
		assertEquals(SDKFrameRecharge.Pay_wechat, list.getChildAt(0).getTag());
		assertEquals(SDKFrameRecharge.Pay_alipay, list.getChildAt(1).getTag());

		// WeChat: the order is made, but no WeChat app takes it.
		pay(SDKFrameRecharge.Pay_wechat);
		waitFor(() -> toast() != null && toast().contains(activity.getString(R.string.frame_weipay_call_fail)));
		// The order line records uid, sid 5, player 7001 and an amount of 6, still unpaid.
		assertEquals("uid=" + uid + " sid=5 player_id=7001 rmb=6", fromLog("order \\S+ pay_wechat (.*) unpaid"));

		// WeChat H5 from the more view: its page opens.
		click(R.id.imageView_more);
		// The more view adds a third channel, WeChat H5.
		waitFor(() -> ((ViewGroup) view(R.id.listView_type)).getChildCount() == 3);
		pay(SDKFrameRecharge.Pay_wechat_h5);
		Intent h5 = started();
		assertEquals(WXPayMWEBActivity.class.getName(), h5.getComponent().getClassName());
		assertTrue(h5.getStringExtra("mweb_url").endsWith("/pay/wechat/" + fromLog("order (\\S+) pay_wechat_mweb")));

		// Alipay: its page opens; the stand-in's page leads to the cancel link.
		pay(SDKFrameRecharge.Pay_alipay);
		Intent ali = started();
		String from = ali.getStringExtra("from");
		assertTrue(from.endsWith("/pay/ali/" + fromLog("order (\\S+) pay_ali")));
		// The Alipay activity is built from the same intent that the recharge window started.
		AlipayWapDirectActivity page = Robolectric.buildActivity(AlipayWapDirectActivity.class, ali).setup().get();
		page.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// A volume key does not close the pay page.
		assertFalse(page.isFinishing());
		WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.group_web)).getChildAt(0);
		assertEquals(from, shadowOf(web).getLastLoadedUrl());
		String html;
		// The page is fetched straight from the test server so that its link can be read.
		try (InputStream in = new URL(from).openStream())
		{
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher link = Pattern.compile("href=\"(mokylin:[^\"]+)\"").matcher(html);
		assertTrue(html, link.find());
		// The page's WebViewClient takes the custom-scheme link (it returns true). That finishes
		// the page and shows the cancel toast.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
		waitFor(() -> page.isFinishing());
		assertEquals(activity.getString(R.string.frame_alipay_fail_cancel), toast());
	}

	@Test
	public void badRechargeOpensNoWindow() throws Exception
	{
		launch();
		// Baseline count of pay-switch queries, compared again after the bad requests.
		long asked = server.log().stream().filter(l -> l.contains("game_pay_switch")).count();
		rechargeFromCpp(0);
		// A direct recharge whose string arguments are blank or empty returns false.
		assertFalse(SDK.Recharge(5, 6, 7001, " ", "", "", null));
		waitFor(() -> true);
		assertFalse(SDKFrameRecharge.getInstance().isShowing());
		// Neither bad request reached the server's pay-switch query.
		assertEquals(asked, server.log().stream().filter(l -> l.contains("game_pay_switch")).count());

		// a bad WeChat H5 order is refused to the H5 pay listener
		int[] h5 = { 0 };
		// The listener stores the result code passed to the H5 pay callback.
		SDKAPIListener.put(new ISDKResult()
		{
			@Override
			public boolean onWechatH5Pay(int result, String msg, String mweb_url, String referer)
			{
				h5[0] = result;
				return true;
			}
		});
		PayModel.wechatH5Pay(5, 7001, "Hero", 0, "", "", null);
		// An H5 order with amount 0 is refused with result -3. The check follows the call
		// directly, with no wait in between.
		assertEquals(-3, h5[0]);
	}
}
