/*
 * Runnable that keeps the activity, a JSON object, a flag array, inputs, two TextViews, a
 * LinearLayout and another Runnable, and on run() forwards them all to
 * MainActivity.applyMonth. Nothing is copied, so the target works on the live views
 * and on the same JSON object and flag array the creator holds.
 */
package com.lorletor.rental;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class RunnableApplyMonth implements Runnable {
  public final com.lorletor.rental.MainActivity activity;
  public final EditText input1;
  public final org.json.JSONObject jsonObject;
  public final boolean[] flags;
  public final EditText input2;
  public final TextView statusView;
  public final LinearLayout layout;
  public final EditText input3;
  public final EditText input4;
  public final EditText input5;
  public final TextView statusView2;
  /**
   * Not run here; it is only handed to the target method as its last argument.
   */
  public final Runnable callback;
  public RunnableApplyMonth(com.lorletor.rental.MainActivity targetActivity, EditText text1, org.json.JSONObject object, boolean[] flagArray, EditText text2, TextView textView, LinearLayout linearLayout, EditText text3, EditText text4, EditText text5, TextView textView2, Runnable runnable) {
    activity = targetActivity;
    input1 = text1;
    jsonObject = object;
    flags = flagArray;
    input2 = text2;
    statusView = textView;
    layout = linearLayout;
    input3 = text3;
    input4 = text4;
    input5 = text5;
    statusView2 = textView2;
    callback = runnable;
  }
  @Override
  public void run() {
    activity.applyMonth(input1, jsonObject, flags, input2, statusView, layout, input3, input4, input5, statusView2, callback);
  }
}
