package com.flyco.dialog.listener;

/**
 * Stand-in for the button-click listener of FlycoDialog_Lib 1.3.2 (the library is not served).
 * A small stand-in written for this project.
 */
public interface OnBtnClickL {

    /**
     * Called when the dialog button this listener belongs to is tapped.
     */
    void onBtnClick();
}
