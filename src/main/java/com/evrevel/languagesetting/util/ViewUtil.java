/*
 * Walks a view tree depth-first and asks each LanguageChangableView to reload its language,
 * recursing into every ViewGroup's children; a view that is both reloads before its children do.
 */
package com.evrevel.languagesetting.util;

import android.view.View;
import android.view.ViewGroup;

import com.evrevel.languagesetting.widget.LanguageChangableView;

public class ViewUtil {

    /** Reloads the text of every LanguageChangableView under view, view included. */
    public static void updateViewLanguage(View view) {
        if (view instanceof LanguageChangableView) {
            ((LanguageChangableView) view).reLoadLanguage();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                updateViewLanguage(group.getChildAt(i));
            }
        }
    }
}
