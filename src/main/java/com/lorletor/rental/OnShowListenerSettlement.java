/*
 * Show listener that keeps the activity, an AlertDialog, a JSON object and eight text inputs, and
 * hands them to MainActivity.confirmSettlement when the dialog is shown. It fires on
 * each show, so reopening the same dialog calls the target again.
 */
package com.lorletor.rental;

import android.app.AlertDialog;
import android.widget.EditText;

public final class OnShowListenerSettlement implements android.content.DialogInterface.OnShowListener {
  public final com.lorletor.rental.MainActivity activity;
  public final AlertDialog dialog;
  public final org.json.JSONObject jsonObject;
  public final EditText input1;
  public final EditText input2;
  public final EditText input3;
  public final EditText input4;
  public final EditText input5;
  public final EditText input6;
  public final EditText input7;
  public final EditText input8;
  public OnShowListenerSettlement(com.lorletor.rental.MainActivity targetActivity, AlertDialog alertDialog, org.json.JSONObject payloadJson, EditText text1, EditText text2, EditText text3, EditText text4, EditText text5, EditText text6, EditText text7, EditText text8) {
    activity = targetActivity;
    dialog = alertDialog;
    jsonObject = payloadJson;
    input1 = text1;
    input2 = text2;
    input3 = text3;
    input4 = text4;
    input5 = text5;
    input6 = text6;
    input7 = text7;
    input8 = text8;
  }
  @Override
  public void onShow(android.content.DialogInterface arg0) {
    // Passes the stored AlertDialog and, as the last argument, the DialogInterface supplied by the
    // show event.
    activity.confirmSettlement(dialog, jsonObject, input1, input2, input3, input4, input5, input6, input7, input8, arg0);
  }
}
