package com.lorletor.rental;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives MainActivity as its user does: finds views by their text, hint or label and taps them. */
final class Ui {
  private Ui() {}

  static ActivityController<MainActivity> launch() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    idle();
    return controller;
  }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Waits for background work that posts back to the main thread. */
  static void waitFor(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 10_000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      idle();
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
    idle();
  }

  /** The window on top: the newest showing dialog, else the activity. */
  static View top(MainActivity activity) {
    List<Dialog> shown = new ArrayList<>();
    for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) shown.add(dialog);
    return shown.isEmpty() ? activity.getWindow().getDecorView() : shown.get(shown.size() - 1).getWindow().getDecorView();
  }

  static List<View> all(View root) {
    List<View> out = new ArrayList<>();
    out.add(root);
    if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i)));
    return out;
  }

  /** A view whose text, hint, tag or content description contains the given text. */
  static View find(View root, String text) {
    for (View view : all(root)) {
      if (view.getVisibility() != View.VISIBLE) continue;
      if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().toString().contains(text)) return view;
      if (view instanceof EditText && ((EditText) view).getHint() != null && ((EditText) view).getHint().toString().contains(text)) return view;
      if (view instanceof Spinner && text.equals(view.getTag())) return view;
      if (view.getContentDescription() != null && view.getContentDescription().toString().contains(text)) return view;
    }
    return null;
  }

  static View get(View root, String text) {
    View view = find(root, text);
    if (view == null) throw new AssertionError("no view shows " + text + " in:\n" + texts(root));
    return view;
  }

  static String texts(View root) {
    StringBuilder out = new StringBuilder();
    for (View view : all(root)) if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
    return out.toString();
  }

  /** Taps the view showing the text, or its nearest clickable parent. */
  static void tap(View root, String text) {
    View view = get(root, text);
    while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
    view.performClick();
    idle();
  }

  static void tap(MainActivity activity, String text) { tap(top(activity), text); }

  /** Taps the shown button whose whole text is the label (notes on a form may quote the same word). */
  static void press(MainActivity activity, String label) {
    for (View view : all(top(activity))) if (view instanceof Button && view.isShown() && label.contentEquals(((Button) view).getText())) { view.performClick(); idle(); return; }
    throw new AssertionError("no button " + label + " in:\n" + screen(activity));
  }

  /** The shown field whose hint contains the text, passing over labels with the same words. */
  static EditText field(View root, String hint) {
    for (View view : all(root)) if (view instanceof EditText && view.isShown() && ((EditText) view).getHint() != null && ((EditText) view).getHint().toString().contains(hint)) return (EditText) view;
    throw new AssertionError("no field " + hint + " in:\n" + texts(root));
  }

  /** The shown spinner whose label is the text. */
  static Spinner spinner(View root, String label) {
    for (View view : all(root)) if (view instanceof Spinner && view.isShown() && label.equals(view.getTag())) return (Spinner) view;
    throw new AssertionError("no choice " + label + " in:\n" + texts(root));
  }

  static void type(MainActivity activity, String hint, String value) {
    field(top(activity), hint).setText(value);
    idle();
  }

  static void choose(MainActivity activity, String label, int position) {
    spinner(top(activity), label).setSelection(position);
    idle();
  }

  static String screen(MainActivity activity) { return texts(top(activity)); }

  /**
   * Plays the picker of the last started request with a document that the app's worker waits on,
   * closes the screen meanwhile, then fails the document: the closed screen gets no new dialog.
   */
  static void failAfterClosing(MainActivity activity) throws IOException, InterruptedException {
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/late");
    AtomicReference<Thread> worker = new AtomicReference<>();
    CountDownLatch closed = new CountDownLatch(1);
    Supplier<Object> held = () -> {
      worker.set(Thread.currentThread());
      try { closed.await(); } catch (InterruptedException e) { throw new AssertionError(e); }
      throw new IllegalStateException("儲存空間已滿");
    };
    shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(uri, () -> (OutputStream) held.get());
    shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> (InputStream) held.get());
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    waitFor(() -> worker.get() != null);
    closeThenFail(activity, worker.get(), closed::countDown);
  }

  /** Closes the screen while its worker is held, then lets fail end the held work: the closed screen gets no new dialog. */
  static void closeThenFail(MainActivity activity, Thread worker, Closeable fail) throws IOException, InterruptedException {
    Dialog shown = ShadowDialog.getLatestDialog();
    activity.finish();
    fail.close();
    worker.join();
    idle();
    if (ShadowDialog.getLatestDialog() != shown) throw new AssertionError("a dialog was shown on the closed screen:\n" + texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss(); // the system drops a closed screen's windows
  }
}
