/*
 * Collects the visible view trees of the activity window and of each showing dialog, depth first,
 * and builds text, find, click and type on that list. A hidden view hides its whole subtree. until
 * idles the main looper and polls the screen text every 20 ms.
 */
package com.lanrezo.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** Reads and drives what the app shows: the activity and its open dialogs, visible views only. */
final class Screen {
  private Screen() {}

  static List<View> views(Activity activity) {
    List<View> views = new ArrayList<>();
    // The activity window is collected first and the dialogs after it, so dialog views come later
    // in the list.
    collect(activity.getWindow().getDecorView(), views);
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog.isShowing()) collect(dialog.getWindow().getDecorView(), views);
    }
    return views;
  }

  private static void collect(View view, List<View> views) {
    // An invisible view's children are skipped too.
    if (view.getVisibility() != View.VISIBLE) return;
    views.add(view);
    if (view instanceof ViewGroup group) {
      for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), views);
    }
  }

  static String text(Activity activity) {
    StringBuilder text = new StringBuilder();
    for (View view : views(activity)) {
      // Buttons and EditTexts are TextViews, so their non-empty texts are included, one per line.
      if (view instanceof TextView field && field.getText().length() > 0) text.append(field.getText()).append('\n');
    }
    return text.toString();
  }

  /** Runs the UI thread until the screen shows the text, for 10 seconds at most. */
  static void until(Activity activity, String expected) throws InterruptedException {
    long end = System.currentTimeMillis() + 10_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (text(activity).contains(expected)) return;
      // On timeout the error message carries the whole screen text.
      if (System.currentTimeMillis() > end) throw new AssertionError("no \"" + expected + "\" in:\n" + text(activity));
      Thread.sleep(20);
    }
  }

  /** The last visible view whose text, hint or description is the label: the newest dialog's first. */
  static View find(Activity activity, String label) {
    View found = null;
    for (View view : views(activity)) {
      // EditTexts are matched by hint, not by typed text, so a field is still found after typing
      // into it.
      CharSequence text = view instanceof EditText field ? field.getHint() : view instanceof TextView field ? field.getText() : null;
      // found is overwritten on each match, so the last match in the list wins; content
      // descriptions match views such as the quantity buttons.
      if (label.equals(String.valueOf(text)) || label.equals(String.valueOf(view.getContentDescription()))) found = view;
    }
    if (found == null) throw new AssertionError("no \"" + label + "\" in:\n" + text(activity));
    return found;
  }

  static void click(Activity activity, String label) {
    find(activity, label).performClick();
  }

  static void type(Activity activity, String hint, String value) {
    ((EditText) find(activity, hint)).setText(value);
  }
}
