package proj.unions.game;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.brinofen.msdk.SDK;
import com.dalrevex.SubmitApi;
import com.dalrevex.UnionApiUtils;

import proj.unions.general.L;
import proj.unions.general.PropertiesData;
import proj.unions.general.SuperTools;

/**
 * The game activity and the app's start: sets up the shell, the SDK and the reports, then opens the
 * login. Pages: 0 login (the start), 3 game.
 */
public class MainActivity extends Activity {

    public static String gAccount = "";
    public static String gPassword = "";

    private static RelativeLayout mCurLayout = null;
    private static int mCurPageIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SuperTools.getInstance().init(this);
        PropertiesData.getInstance().init(this);
        mCurLayout = new RelativeLayout(this);
        setContentView(mCurLayout);
        mCurPageIndex = 0;

        // SDK.initSDK must come before initEntry (called by initUnionSDK)
        SDK.initSDK(getApplication(), getApplicationContext());
        UnionApiUtils.getInstance().initUnionSDK(this);
        SubmitApi.getInstance().initSubmitApi(this);

        ThirdLogin.create(getCurLayout()).run();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        UnionApiUtils.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UnionApiUtils.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        UnionApiUtils.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        UnionApiUtils.getInstance().onRestart();
    }

    @Override
    protected void onDestroy() {
        UnionApiUtils.getInstance().onDestroy();
        super.onDestroy();
    }

    public static RelativeLayout getCurLayout() {
        return mCurLayout;
    }

    public static int getCurPageIndex() {
        return mCurPageIndex;
    }

    /**
     * Records the page now shown (3: the game). The game side runs on in the engine.
     */
    public static void switchStatus(int index) {
        L.d("===========switchStatus:" + mCurPageIndex + "->" + index);
        mCurPageIndex = index;
    }

    /**
     * The game shows its own loading screen: the login views go.
     */
    public static void closeOverUi() {
        SuperTools.getInstance().getCurActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCurLayout.removeAllViews();
            }
        });
    }

    /**
     * The game's back button: the game ends with its activity.
     */
    public static void exitGame() {
        SuperTools.getInstance().getCurActivity().finish();
    }
}
