/*
 * Callback that receives a forwarded KeyEvent and returns nothing to the caller.
 */
package com.orange.jzchi.jzframework.callback;

import android.view.KeyEvent;

public interface DiapathKey {
    public void dispatchKeyEvent(KeyEvent keyEvent);
}
