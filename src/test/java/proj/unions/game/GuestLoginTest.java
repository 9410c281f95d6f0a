/*
 * Follows a first start through the pre-login window's guest button, the bind window and into the
 * game page (index 3). C++ then asks to reopen login, and Java answers with the logged-in account.
 */
package proj.unions.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.brinofen.msdk.R;
import com.brinofen.msdk.SDK;
import com.brinofen.msdk.SDKUser;
import com.brinofen.msdk.frame.SDKFrameBind;
import com.brinofen.msdk.frame.SDKFramePreLogin;

import org.json.JSONObject;
import org.junit.Test;

import proj.unions.cppmanager.CPPManager;

/** The start, then the pre-login window's guest button into the game. */
public class GuestLoginTest extends AppTestBase
{
	@Test
	public void guestLoginReachesTheGame() throws Exception
	{
		launch();
		assertTrue(SDKFramePreLogin.getInstance().isShowing());
		assertEquals(View.VISIBLE, view(R.id.imageView_alogin).getVisibility());

		click(R.id.imageView_alogin);
		waitFor(() -> SDKFrameBind.getInstance().isShowing());
		SDKUser user = SDK.getCurrUser();
		assertTrue(SDK.isLoginState());
		// The guest user has a non-empty anonymous identity.
		assertTrue(user.getAnonymity().length() > 0);

		click(R.id.textView_close);
		// Closing the bind window leads to the game page, index 3.
		waitFor(() -> MainActivity.getCurPageIndex() == 3);
		assertFalse(SDKFrameBind.getInstance().isShowing());

		CPPManager.getInstance().recv("Third_NoticeReLogin_C2J", "OpenLoginUI", new JSONObject());
		// OpenLoginUI sends Third_NoticeLogin_J2C with the guest's uid as the account.
		assertTrue(sentToCpp(), sentToCpp().contains("Third_NoticeLogin_J2C||{\"account\":\"" + user.getUid() + "\""));
	}
}
