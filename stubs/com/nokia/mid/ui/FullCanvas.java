/*
 * Stand-in for Nokia's UI API class, which no package registry serves: a plain MIDP Canvas that
 * switches itself to full screen, so the soft keys reach keyPressed as -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can be added here, unlike Nokia's FullCanvas, which throws IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
