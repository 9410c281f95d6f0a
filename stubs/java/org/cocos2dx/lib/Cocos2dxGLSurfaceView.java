/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxGLSurfaceView. The engine is not rebuilt here: this
 * class only holds the input white list settings CPPManager writes, so a run or a test can read
 * them.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxGLSurfaceView
{
	/** True when every input is allowed ("All"). */
	public static boolean isAllUse = false;
	/** Allowed inputs, as the C++ side listed them. */
	public static final List<String> mLocalWhiteList = new ArrayList<String>();
	public static int hideGameUITime = 0;
	public static int showGameUITime = 0;
}
