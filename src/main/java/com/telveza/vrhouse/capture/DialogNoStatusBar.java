/*
 * Makes each dialog window fullscreen, so the status bar stays hidden on capture screens.
 */
package com.telveza.vrhouse.capture;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;

/**
 * A dialog that keeps the status bar hidden while it shows, as the capture screens do.
 */
public class DialogNoStatusBar extends Dialog {
    public DialogNoStatusBar(Context context) {
        super(context);
        // getWindow() is set up by the Dialog constructor, so the flag can be added here before
        // the dialog shows.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
