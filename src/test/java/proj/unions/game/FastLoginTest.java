/*
 * Checks the fast login window that appears for users saved on the device. A user is saved by a
 * guest login or by a username login. The activity is then destroyed and the in-memory user list
 * is emptied, so the next launch can only find users in stored data. The tests follow the server's
 * session check after a relaunch and the drop-down list that picks or deletes saved users. They
 * also check that logging in the same user from another device makes the saved session fail, which
 * leaves the login window open.
 */
package proj.unions.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brinofen.msdk.R;
import com.brinofen.msdk.SDK;
import com.brinofen.msdk.frame.SDKFrameBind;
import com.brinofen.msdk.frame.SDKFrameFastLogin;
import com.brinofen.msdk.model.LoginModel;
import com.brinofen.msdk.plugin.SQLiteData;
import com.brinofen.msdk.utils.HttpUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The fast login window for saved users: session check, choosing and deleting users. */
public class FastLoginTest extends AppTestBase
{
	/**
	 * Each test starts with no users in the SDK's in-memory list.
	 */
	@Before
	public void noSavedUsers()
	{
		SDK.getUserList().clear();
	}

	@Test
	public void savedUserLogsInAfterRelaunch()
	{
		launch();
		// A guest login creates the user that the relaunch should find.
		click(R.id.imageView_alogin);
		waitFor(() -> SDKFrameBind.getInstance().isShowing());
		String uid = SDK.getCurrUser().getUid();
		String name = SDK.getCurrUser().getAccountName();
		SDK.userLogout();

		relaunch();
		// On the relaunch the fast login window is shown at once, with the saved account name
		// filled in.
		assertTrue(SDKFrameFastLogin.getInstance().isShowing());
		assertEquals(name, text(R.id.editText_username));
		click(R.id.button_login);
		waitFor(() -> SDKFrameBind.getInstance().isShowing());
		assertFalse(SDKFrameFastLogin.getInstance().isShowing());
		// The server accepted the saved session (retCode=1), and the same uid as before is logged
		// in.
		assertTrue(server.log().contains("answer user_check_login retCode=1 ok"));
		assertTrue(SDK.isLoginState());
		assertEquals(uid, SDK.getCurrUser().getUid());
	}

	@Test
	public void chooseAndDeleteSavedUsers()
	{
		launch();
		save("pick_one");
		save("pick_two");
		SDK.userLogout();
		// The username field shows the most recently saved user.
		assertEquals("pick_two", text(R.id.editText_username));

		click(R.id.user_drop_down);
		// The drop-down list is a popup window, found through Robolectric's shadow of the
		// application.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView();
		// The row order is not assumed: one is pick_one's index, and 1 - one is pick_two's index.
		int one = "pick_one".equals(list.getItemAtPosition(0).toString()) ? 0 : 1;
		// Clicking the row puts its name into the field and closes the popup.
		list.performItemClick(list.getAdapter().getView(one, null, list), one, one);
		assertFalse(popup.isShowing());
		assertEquals("pick_one", text(R.id.editText_username));

		click(R.id.user_drop_down);
		// The delete button inside pick_two's row removes that user.
		list.getAdapter().getView(1 - one, null, list).findViewById(R.id.delete_user).performClick();
		assertEquals(1, list.getCount());
		assertNull(SDK.getUser("username:pick_two"));
		// The deletion must also reach the SQLite store, not only the list; the database is closed
		// once it is read.
		SQLiteData db = new SQLiteData(activity);
		Map<String, ?> saved = db.loadUser();
		db.close();
		assertFalse(saved.containsKey("username:pick_two"));
		assertTrue(saved.containsKey("username:pick_one"));

		// The popup is closed before logging in with the remaining user.
		popup.dismiss();
		click(R.id.button_login);
		waitFor(() -> SDKFrameBind.getInstance().isShowing());
		assertEquals("pick_one", SDK.getCurrUser().getUsername());
	}

	@Test
	public void sessionReplacedElsewhereLeadsToLoginWindow()
	{
		launch();
		save("lost_one");
		// A signed login request for the same user from a different deviceId, sent straight to the
		// server, replaces the session this device saved.
		Map<String, String> p = SDK.getUrlCommonParams(false);
		p.put("deviceId", "DID_860000000000002");
		p.put("username", "lost_one");
		p.put("password", "secret1");
		SDK.signUrlParams(p);
		String[] answer = new String[1];
		HttpUtils.httpGet(SDK.getUrl("User", "Login"), p, (code, body) -> answer[0] = body);
		waitFor(() -> answer[0] != null);
		assertTrue(answer[0], answer[0].contains("\"retCode\":1"));

		relaunch();
		// After the relaunch the session check is refused with retCode 102. The user is left
		// logged out, with the name still filled in.
		assertTrue(server.log().contains("answer user_check_login retCode=102 session lost, please log in again"));
		assertTrue(SDKFrameFastLogin.getInstance().isShowing());
		assertFalse(SDK.isLoginState());
		assertEquals("lost_one", text(R.id.editText_username));
	}

	/** Registers and logs in a username user through the SDK's login call. */
	private void save(String name)
	{
		// The username user is registered and logged in; the wait ends once the SDK holds it under
		// the key "username:" plus the name.
		LoginModel.pwdLogin(name, "secret1", true);
		waitFor(() -> SDK.getUser("username:" + name) != null);
	}

	/** A new start of the app: the activity is gone and only the saved users are left. */
	private void relaunch()
	{
		// The in-memory list is cleared after destroy, so the relaunch can only use users loaded
		// from storage.
		controller.pause().stop().destroy();
		SDK.getUserList().clear();
		launch();
	}

	private String text(int id)
	{
		// Reads the visible text of a TextView found by id.
		return ((TextView) view(id)).getText().toString();
	}
}
