package com.flyco.dialog.b;

/**
 * Stand-in for the button-click listener of FlycoDialog_Lib 1.3.2 (the library is not served),
 * kept under the obfuscated name the code imports. A small stand-in written for this project.
 */
public interface a {

    /**
     * Called when the dialog button this listener belongs to is tapped.
     */
    void a();
}
