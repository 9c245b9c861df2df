/*
 * Callback interface that signals a completed login through onLoginSuccess.
 */
package com.aldevia.gaozhonghuaxue.utils;

public interface ITencentLoginListener {
    void onLoginSuccess();
}
