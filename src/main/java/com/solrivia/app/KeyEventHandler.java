package com.solrivia.app;

import android.view.KeyEvent;

/**
 * One callback serves both key down and key up.
 */
public interface KeyEventHandler {
    
    /**
     * To be called on key down or key up.
     * 
     * @param keyCode  key code
     * @param event  key event
     */
    public void onKeyEvent(int keyCode, KeyEvent event);
}
