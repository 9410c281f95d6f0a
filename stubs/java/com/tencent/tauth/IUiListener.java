/*
 * Stand-in for the QQ login SDK's answer listener (package com.tencent.tauth), which no package
 * registry serves; only what QQEntry uses.
 */
package com.tencent.tauth;

public interface IUiListener {
	/** The login succeeded; response is a JSONObject with openid, access_token and expires_in. */
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
