/*
 * Receives exit events; UnionApiUtils.exitApi calls exitGame when the SDK exits.
 */
package com.dalrevex;

public interface exitGameListerner {
    void exitGame();
    void cancelExitGame();
}
