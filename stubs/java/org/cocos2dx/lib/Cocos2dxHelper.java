/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxHelper. The engine (the game's C++ side) is not
 * rebuilt here: this class only logs what Java sends to C++ and keeps it in SENT_TO_CPP, so a run
 * or a test can read what the game side received.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxHelper
{
	private static final String TAG = "Cocos2dxHelper";

	/** Every message sent to C++, oldest first, each as {type, param, json}. */
	public static final List<String[]> SENT_TO_CPP = Collections.synchronizedList(new ArrayList<String[]>());

	public static void sendMsgToCPlusPlus(String type, String param, String json)
	{
		Log.d(TAG, "to C++: " + type + " | " + param + " | " + json);
		SENT_TO_CPP.add(new String[] { type, param, json });
	}

	/** There is no game to ask: logs the query and answers "". */
	public static String getResultFromCPP(String type, String param, String json)
	{
		Log.d(TAG, "query to C++ (no game, answers \"\"): " + type + " | " + param + " | " + json);
		return "";
	}
}
