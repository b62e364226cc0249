/*
 * Runnable that stores the activity, a flag array, five text inputs, a JSON object and a TextView,
 * and on run() passes them in this fixed order to MainActivity.updatePreview.
 */
package com.lorletor.rental;

import android.widget.EditText;
import android.widget.TextView;

public final class RunnableUpdatePreview implements Runnable {
  public final com.lorletor.rental.MainActivity activity;
  /**
   * Shared by reference with the creator, so values written there before run() are what the target
   * sees.
   */
  public final boolean[] flags;
  public final EditText input1;
  public final org.json.JSONObject jsonObject;
  public final EditText input2;
  public final EditText input3;
  public final EditText input4;
  public final EditText input5;
  public final TextView statusView;
  public RunnableUpdatePreview(com.lorletor.rental.MainActivity targetActivity, boolean[] flagArray, EditText text1, org.json.JSONObject object, EditText text2, EditText text3, EditText text4, EditText text5, TextView textView) {
    activity = targetActivity;
    flags = flagArray;
    input1 = text1;
    jsonObject = object;
    input2 = text2;
    input3 = text3;
    input4 = text4;
    input5 = text5;
    statusView = textView;
  }
  @Override
  public void run() {
    activity.updatePreview(flags, input1, jsonObject, input2, input3, input4, input5, statusView);
  }
}
