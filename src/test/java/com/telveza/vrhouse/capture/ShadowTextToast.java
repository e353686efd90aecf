/*
 * Gives each toast a lazily made TextView with the id android.R.id.message, so that code which
 * looks up a toast's message view by that id finds one.
 */
package com.telveza.vrhouse.capture;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Text toasts as on the app's target SDK 28, where they carry their own message view (Robolectric's
 * toasts have none). Applied to every test and the start by robolectric.properties.
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {
    /**
     * Made on the first getView call and kept, so every later call returns the same view and text
     * set on it stays.
     */
    private View view;

    @Implementation
    protected View getView() {
        if (view == null) {
            // The view is built on the application context, not on an activity, so it does not
            // depend on which screen showed the toast.
            view = new TextView(RuntimeEnvironment.getApplication());
            view.setId(android.R.id.message);
        }
        return view;
    }
}
