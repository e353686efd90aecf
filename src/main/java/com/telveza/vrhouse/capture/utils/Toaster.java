/*
 * Declares string lookup by resource id, plus showing and cancelling messages and toasts.
 */
package com.telveza.vrhouse.capture.utils;

public interface Toaster {
    String getStringResource(int id);

    void showMessage(String message);

    void showToast(int id);

    void tweakToast(String message);

    void cancelToast();
}
