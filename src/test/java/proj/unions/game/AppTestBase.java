package proj.unions.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinofen.msdk.frame.SDKFrameFastLogin;
import com.brinofen.msdk.frame.SDKFramePreLogin;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import proj.unions.cppmanager.CPPManager;
import standin.StandInServer;

/**
 * Starts the stand-in server once per test class (each class runs in its own JVM) and launches
 * MainActivity as a player's device would: permissions granted, a device id set.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	protected static StandInServer server;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = StandInServer.start(StandInServer.DEFAULT_PORT, "src/main/assets/app_env.properties");
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	/** Launches the app and waits until the SDK login window (pre-login or fast login) shows. */
	protected MainActivity launch()
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
		Cocos2dxHelper.SENT_TO_CPP.clear();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		waitFor(() -> SDKFramePreLogin.getInstance().isShowing() || SDKFrameFastLogin.getInstance().isShowing());
		return activity;
	}

	/** Runs the main looper until the condition holds (HTTP answers arrive from other threads). */
	protected static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The view with this id in the top-most SDK window that has it. */
	protected View view(int id)
	{
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = content.getChildCount() - 1; i >= 0; i--)
		{
			View v = content.getChildAt(i).findViewById(id);
			if (v != null)
			{
				return v;
			}
		}
		return null;
	}

	protected void click(int id)
	{
		assertTrue("no view " + id, view(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void type(int id, String text)
	{
		((TextView) view(id)).setText(text);
	}

	protected static String toast()
	{
		return ShadowToast.getTextOfLatestToast();
	}

	/** Group 1 of the last server log line the pattern finds, e.g. an SMS code. */
	protected static String fromLog(String regex)
	{
		Pattern p = Pattern.compile(regex);
		List<String> log = server.log();
		for (int i = log.size() - 1; i >= 0; i--)
		{
			Matcher m = p.matcher(log.get(i));
			if (m.find())
			{
				return m.group(1);
			}
		}
		return null;
	}

	/** What the game's C++ side received, as "type|param|json" lines. */
	protected static String sentToCpp()
	{
		StringBuilder sb = new StringBuilder();
		synchronized (Cocos2dxHelper.SENT_TO_CPP)
		{
			for (String[] m : Cocos2dxHelper.SENT_TO_CPP)
			{
				sb.append(m[0]).append('|').append(m[1]).append('|').append(m[2]).append('\n');
			}
		}
		return sb.toString();
	}

	/** C++ asks for a recharge (Third_Recharge_C2J) of this price for role 7001 on server 5. */
	protected static void rechargeFromCpp(int price) throws Exception
	{
		CPPManager.getInstance().recv("Third_Recharge_C2J", "", new JSONObject("{\"serverId\":\"5\",\"loginId\":\"1\","
				+ "\"uuid\":\"7001\",\"roleName\":\"Hero\",\"roleLv\":10,\"itemId\":\"g60\",\"itemName\":\"60 gems\","
				+ "\"itemPrice\":" + price + ",\"itemNum\":1,\"extraMsg\":\"x\",\"paymentType\":\"1\"}"));
	}
}
