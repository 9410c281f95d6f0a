/*
 * Builds a login screen on a given RelativeLayout and drives the login through
 * UnionApiUtils.loginApi. The screen is a background stretched to the screen and a button scaled
 * from a 1280x720 design grid. A successful login reaches entryGame, which stores the returned
 * string in the static loginParameter. It then either switches MainActivity to page 3 or, when
 * that page is already showing, clears the layout and hands the string to
 * CPPManager.noticeLoginGame. fromOpenLoginUI(true) submits whatever entryGame last stored, so
 * entryGame must run first for a real value to be sent.
 */
package proj.unions.game;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalrevex.UnionApiUtils;
import com.dalrevex.loginResultListerner;

import java.io.IOException;
import java.io.InputStream;

import proj.unions.cppmanager.CPPManager;
import proj.unions.general.GameView;
import proj.unions.general.L;
import proj.unions.general.SuperTools;
import proj.unions.general.Text;

public class ThirdLogin{

    public static final boolean isThirdLogin = true;

    /**
     * Static so it outlives the short-lived instances; written only by entryGame and read when the
     * game is notified.
     */
    private static String loginParameter = "";

    private RelativeLayout mRelativeLayout = null;
    private Activity mActivity = null;

    /**
     * Clicking enters the game directly with a fixed literal, without going through loginApi.
     */
    private View.OnClickListener btn_Login = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            L.d("yep, I'am loginBtn !");
            entryGame("6666");
        }
    };

    /**
     * Widgets are built at once, so the layout and the current activity must already exist; create
     * is the only way in.
     */
    private ThirdLogin(RelativeLayout l){
        mRelativeLayout = l;
        mActivity = SuperTools.getInstance().getCurActivity();
        setWidget();
    }

    private void setWidget(){

        int w = SuperTools.getInstance().getWidth();
        int h = SuperTools.getInstance().getHeight();
        // Ratio of the real screen to the 1280-pixel design width, e.g. 1920 wide gives 1.5.
        float wScale = w/1280f;
        float hScale = h/720f;

        try {

            Bitmap loginBgBM = null;
            Bitmap loginBtnBM = null;

            InputStream is = mActivity.getAssets().open("loginBg.png");
            loginBgBM = GameView.getNewBitmap(BitmapFactory.decodeStream(is));
            ImageView loginBg = new ImageView(mActivity);
            loginBg.setImageBitmap(loginBgBM);
            mRelativeLayout.addView(loginBg, new ViewGroup.LayoutParams(w
                                                                      , h));

            is.reset();
            is.close();

            is = mActivity.getAssets().open("loginBtn.png");
            // Both axes use wScale so the button keeps its aspect ratio: at 1.5 it is drawn at
            // 1.425 times its asset size.
            loginBtnBM = GameView.getNewBitmap(BitmapFactory.decodeStream
                                                             (is),
                                                              0.95f*wScale, 0.95f*wScale);
            is.close();

            int loginBtnLen = loginBtnBM.getWidth();
            ImageView loginBtn = new ImageView(mActivity);
            loginBtn.setImageBitmap(loginBtnBM);
            mRelativeLayout.addView(loginBtn, new ViewGroup.LayoutParams(loginBtnBM.getWidth()
                                                                       , loginBtnBM.getHeight()));
            // centre the button horizontally on the 1280x720 design grid
            loginBtn.setX(_tw(640)-loginBtnLen/2);
            // 576 of the 720 design height puts the button's top edge 80% of the way down.
            loginBtn.setY(_th(576));
            loginBtn.setOnClickListener(btn_Login);
            loginBtn.setVisibility(View.INVISIBLE);

        }catch (IOException e){
            e.printStackTrace();
        }
    }

    public int _tw(int originalW){
        return SuperTools.getInstance()._tw(originalW);
    }

    public int _th(int originalH){
        return SuperTools.getInstance()._th(originalH);
    }

    public static ThirdLogin create(RelativeLayout l){
        return new ThirdLogin(l);
    }

    /**
     * True submits the stored parameter; false opens a fresh login screen on the current layout
     * and starts the login.
     */
    public static void fromOpenLoginUI(boolean isSubmitParameter){
        if(isSubmitParameter){
            Toast.makeText(SuperTools.getInstance().getCurActivity(), Text.getKey("Local_EntryGame"),
                           Toast.LENGTH_LONG).show();
            CPPManager.getInstance().noticeLoginGame(loginParameter);
        }else {
            ThirdLogin p = create(MainActivity.getCurLayout());
            p.run();
        }
    }

    public static void fromClickLoginBtn(){

    }

    public static void fromCloseLoginUI(){

    }

    /**
     * A failed login rebuilds the screen and retries; success does nothing here.
     */
    public static void fromLoginStatus(boolean isSuccess){
        L.d("==========LoginStatus:"+String.valueOf(isSuccess));
        if(!isSuccess){
            ThirdLogin p = ThirdLogin.create(MainActivity.getCurLayout());
            p.run();
        }
    }

    public static void entryGame(String data){
        L.d("===========entryGame:"+data);
        loginParameter = data;
        // Off page 3, only the page switch happens and the notice is not sent from this call.
        if(MainActivity.getCurPageIndex()!=3) {
            MainActivity.switchStatus(3);
        }else {
            MainActivity.getCurLayout().removeAllViews();
            Toast.makeText(SuperTools.getInstance().getCurActivity(), Text.getKey("Local_EntryGame"),
                    Toast.LENGTH_LONG).show();
            CPPManager.getInstance().noticeLoginGame(loginParameter);
        }
    }

    public void run(){
        L.d("Begin to deal your business!");
        // Only success is acted on; fail and cancel leave the screen as it is.
        UnionApiUtils.getInstance().loginApi(new loginResultListerner() {
            @Override
            public void loginSuccess(String data) {
                entryGame(data);
            }

            @Override
            public void loginFail(String data) {

            }

            @Override
            public void loginCancell(String data) {

            }
        });
    }
}
