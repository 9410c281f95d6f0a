package proj.unions.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.brinofen.msdk.R;
import com.brinofen.msdk.SDK;
import com.brinofen.msdk.frame.SDKFrameBind;
import com.brinofen.msdk.frame.SDKFrameFastLogin;
import com.brinofen.msdk.frame.SDKFrameServer;
import com.brinofen.msdk.frame.SDKFrameServerList;

import org.junit.Test;

import java.lang.reflect.Field;

/** The server step without doNotServerWindow: the server windows after login, a tap enters a server. */
public class ServerStepTest extends AppTestBase
{
	/** The row of this list tagged with the id (a server's sid or a group's id), or null. */
	private View row(int listId, int id)
	{
		ViewGroup list = (ViewGroup) view(listId);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			if (Integer.valueOf(id).equals(list.getChildAt(i).getTag()))
			{
				return list.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void chooseServerThenEnter() throws Exception
	{
		launch();
		Field f = SDK.class.getDeclaredField("m_doNotServerWindow");
		f.setAccessible(true);
		f.setBoolean(null, false);

		// New guest: no recent server yet, the new server 5 is recommended.
		click(R.id.imageView_alogin);
		waitFor(() -> SDKFrameBind.getInstance().isShowing());
		String uid = SDK.getCurrUser().getUid();
		click(R.id.textView_close);
		waitFor(() -> SDKFrameServer.getInstance().isShowing() && row(R.id.layout_recommend_server, 5) != null);
		assertEquals(0, ((ViewGroup) view(R.id.layout_recent_server)).getChildCount());

		// Full list: group 1 first (servers 3, 2, 1), then group 2.
		click(R.id.button_server_list);
		assertFalse(SDKFrameServer.getInstance().isShowing());
		assertTrue(SDKFrameServerList.getInstance().isShowing());
		waitFor(() -> row(R.id.layout_server_list, 3) != null);
		assertEquals(2, ((ViewGroup) view(R.id.layout_server_group)).getChildCount());
		assertEquals(3, ((ViewGroup) view(R.id.layout_server_list)).getChildCount());

		row(R.id.layout_server_list, 3).performClick();
		waitFor(() -> activity.getString(R.string.frame_server_maintain).equals(toast()));
		assertTrue(SDKFrameServerList.getInstance().isShowing());

		row(R.id.layout_server_group, 2).performClick();
		waitFor(() -> row(R.id.layout_server_list, 4) != null);
		row(R.id.layout_server_list, 4).performClick();
		waitFor(() -> MainActivity.getCurPageIndex() == 3);
		assertFalse(SDKFrameServerList.getInstance().isShowing());
		assertEquals("sid=4", fromLog("game_enter_game\\?.*(sid=\\d+)"));

		// Back to the login: the server window now lists server 4 as recent; the recommended one enters.
		SDK.userLogout();
		waitFor(() -> SDKFrameFastLogin.getInstance().isShowing());
		click(R.id.button_login);
		waitFor(() -> SDKFrameBind.getInstance().isShowing());
		click(R.id.textView_close);
		waitFor(() -> SDKFrameServer.getInstance().isShowing() && row(R.id.layout_recent_server, 4) != null
				&& row(R.id.layout_recommend_server, 5) != null);
		row(R.id.layout_recommend_server, 5).performClick();
		waitFor(() -> !SDKFrameServer.getInstance().isShowing());
		assertTrue(sentToCpp(), sentToCpp().contains("Third_NoticeLogin_J2C||{\"account\":\"" + uid + "\""));
		assertEquals("sid=5", fromLog("game_enter_game\\?.*(sid=\\d+)"));
	}
}
