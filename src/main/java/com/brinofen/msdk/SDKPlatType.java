/*
 * Tracks which of three platforms the SDK runs as, and maps it to a short name and to logo and
 * button image resources. The current platform is static state that stays TEST until setPlat
 * accepts one of the three known values. getPlatName and getPlatLogoID fill their lookup maps on
 * first use. The logo key is built from the current platform name plus optional suffixes, and
 * setImageLogo puts the resource it finds into an ImageView.
 */
package com.brinofen.msdk;

import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

public class SDKPlatType
{
  public final static int TEST = 0;
  public final static int MLYX = 1;
  public final static int A13YX = 2;
  
  private static final Map<Integer, String> platName = new HashMap<>();
  private static final Map<String, Integer> platLogoID = new HashMap<>();
  private static int m_platType = TEST;
  
  public static boolean isPlat(int plat)
  {
    return plat == TEST || plat == MLYX || plat == A13YX;
  }
  
  public static boolean setPlat(int plat)
  {
    // Unknown values are refused and the current platform is left as it was.
    if (!isPlat(plat)) {
      return false;
    }
    m_platType = plat;
    return true;
  }
  
  public static int getPlat()
  {
    return m_platType;
  }

  public static boolean setImageLogo(ImageView view)
  {
  	return setImageLogo(view, 0);
  }
  public static boolean setImageLogo(ImageView view, int type)
  {
    if (view == null)
      return false;
    // getPlatLogoID returns 0 when no key matches, so only a positive id is applied to the view.
    int _res = getPlatLogoID(type);
    if (_res > 0) {
      view.setImageResource(_res);
      return true;
    }
    return false;
  }
  
  public static String getPlatName(int type)
  {
    if (platName.isEmpty()) {
      platName.put(TEST, "36b");
      platName.put(MLYX, "mlyx");
      platName.put(A13YX, "13yx");
    }
    // An unknown type gives an empty string, not null.
    return !platName.containsKey(type) ? "" : platName.get(type);
  }
  
  public static String getPlatName()
  {
    return getPlatName(m_platType);
  }

  public static int getPlatLogoID(int type)
  {
    int _res = 0;
    if (platLogoID.isEmpty()) {
      // TEST shares the mlyx images. Each platform gets four keys: plain, _hide, _1 and _hide_1.
      platLogoID.put(getPlatName(TEST), R.mipmap.sdk_logo_mlyx);
      platLogoID.put(getPlatName(MLYX), R.mipmap.sdk_logo_mlyx);
      platLogoID.put(getPlatName(A13YX), R.mipmap.sdk_logo_13yx);
      platLogoID.put(String.format("%s_hide", getPlatName(TEST)), R.mipmap.sdk_logo_mlyx_hide);
      platLogoID.put(String.format("%s_hide", getPlatName(MLYX)), R.mipmap.sdk_logo_mlyx_hide);
      platLogoID.put(String.format("%s_hide", getPlatName(A13YX)), R.mipmap.sdk_logo_13yx_hide);
			platLogoID.put(String.format("%s_1", getPlatName(TEST)), R.mipmap.sdk_logo_mlyx_1);
			platLogoID.put(String.format("%s_1", getPlatName(MLYX)), R.mipmap.sdk_logo_mlyx_1);
			platLogoID.put(String.format("%s_1", getPlatName(A13YX)), R.mipmap.sdk_logo_13yx_1);
			platLogoID.put(String.format("%s_hide_1", getPlatName(TEST)), R.mipmap.sdk_logo_mlyx_hide_1);
			platLogoID.put(String.format("%s_hide_1", getPlatName(MLYX)), R.mipmap.sdk_logo_mlyx_hide_1);
			platLogoID.put(String.format("%s_hide_1", getPlatName(A13YX)), R.mipmap.sdk_logo_13yx_hide_1);
    }
    // The key uses the current platform, not the type argument; type only picks the _1 variant.
    // Example: with A13YX current, the logo hidden and type 1, the key is "13yx_hide_1", which
    // gives sdk_logo_13yx_hide_1.
    String _key = getPlatName();
    if (SDK.isHideLogo()) {
      _key += "_hide";
    }
    if (type > 0) {
			_key += "_1";
		}
    if (platLogoID.containsKey(_key)) {
      _res = platLogoID.get(_key);
    }
    return _res;
  }

  
  
  public static int getUserLoginImage()
  {
    if (m_platType == MLYX) {
      return R.mipmap.sdk_button_ulogin_mlyx;
    }
    if (m_platType == A13YX) {
      return R.mipmap.sdk_button_ulogin_13yx;
    }
    // TEST and any other platform value fall back to the mlyx button.
    return R.mipmap.sdk_button_ulogin_mlyx;
  }

  public static int getUseLogoImage() {
    if (m_platType == MLYX) {
      return R.mipmap.sdk_user_logo_mlyx;
    }
    if (m_platType == A13YX) {
      return R.mipmap.sdk_user_logo_13yx;
    }
    return R.mipmap.sdk_user_logo_mlyx;
  }
}
