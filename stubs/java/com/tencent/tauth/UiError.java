/*
 * Stand-in for the QQ login SDK's error answer (package com.tencent.tauth), which no package
 * registry serves; only what QQEntry uses.
 */
package com.tencent.tauth;

public class UiError {
	public int errorCode;
	public String errorMessage;

	public UiError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
}
