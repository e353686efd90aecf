/*
 * Walks a window's view tree depth first from its decor view and prints one line per visible text,
 * image, list item or web page. Every line has the same indent, because the recursion passes the
 * indent on unchanged. The instanceof chain in print(View, String) goes from the most specific
 * kind: WebView, AdapterView and ViewPager are ViewGroups too, so each is tested before the plain
 * ViewGroup branch. When one of these kinds matches, the view's children are not walked.
 */
package com.telveza.vrhouse.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Prints what a screen shows: its texts, buttons, images, lists and web page, in layout order;
 * of a ViewPager only the page on screen.
 */
class ScreenPrinter {

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    static void print(Dialog dialog) {
        System.out.println("== dialog");
        print(dialog.getWindow().getDecorView(), "  ");
    }

    static void print(View view, String indent) {
        // GONE and INVISIBLE views are skipped with their whole subtree, so a hidden start button
        // prints nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println(indent + "web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                // Buttons extend TextView, so clickability is what tells a button from plain text;
                // empty texts print nothing.
                String kind = view.isClickable() ? "button" : "text";
                System.out.println(indent + kind + ": " + text);
            }
        } else if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            // The id comes from Robolectric's record of the resource the drawable was created
            // from; no drawable gives 0, which prints nothing.
            int id = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
            if (id != 0) {
                System.out.println(indent + "image: " + view.getResources().getResourceEntryName(id));
            }
        } else if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // Items are printed through their toString, and the list's child views are not
                // walked.
                System.out.println(indent + "item: " + adapter.getItem(i));
            }
        } else if (view instanceof ViewPager) {
            ViewPager pager = (ViewPager) view;
            for (int i = 0; i < pager.getChildCount(); i++) {
                // A page is on screen when its left edge equals the pager's scroll: with
                // 1080-pixel pages and no margin, page 2 has left 2160 and setCurrentItem(2)
                // scrolls the pager to 2160.
                if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                    print(pager.getChildAt(i), indent);
                }
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
