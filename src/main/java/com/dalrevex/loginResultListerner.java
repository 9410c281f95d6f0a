/*
 * Receives login results; UnionApiUtils calls loginSuccess with the SDK user's uid.
 */
package com.dalrevex;

public interface loginResultListerner
{
    void loginSuccess(String uID);
	void loginFail(String message);
	void loginCancell(String message);
}
