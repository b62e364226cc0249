/*
 * Click handler that captures the activity, eleven text inputs, a boolean, two JSON objects, three
 * spinners, a LeaseEditorSession and the dialog. On click it forwards all of them, with the
 * clicked view, to MainActivity.saveLease. Apart from the boolean, the fields are
 * references, so the handler reads the inputs and JSON as they stand when the button is pressed.
 */
package com.lorletor.rental;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;

public final class ClickListenerLeaseEditor implements android.view.View.OnClickListener {
  public final com.lorletor.rental.MainActivity activity;
  public final EditText input1;
  public final EditText input2;
  public final EditText input3;
  public final EditText input4;
  public final EditText input5;
  /**
   * A primitive copied at construction, so unlike the other fields it cannot change after the
   * listener is built.
   */
  public final boolean locked;
  public final org.json.JSONObject jsonObject1;
  public final EditText input6;
  public final EditText input7;
  public final EditText input8;
  public final EditText input9;
  public final EditText input10;
  public final EditText input11;
  public final org.json.JSONObject jsonObject2;
  public final Spinner spinner1;
  public final com.lorletor.rental.MainActivity.LeaseEditorSession session;
  public final Spinner spinner2;
  public final Spinner spinner3;
  public final Dialog dialog;
  public ClickListenerLeaseEditor(com.lorletor.rental.MainActivity targetActivity, EditText text1, EditText text2, EditText text3, EditText text4, EditText text5, boolean lockedByBilling, org.json.JSONObject object1, EditText text6, EditText text7, EditText text8, EditText text9, EditText text10, EditText text11, org.json.JSONObject object2, Spinner s1, com.lorletor.rental.MainActivity.LeaseEditorSession sessionValue, Spinner s2, Spinner s3, Dialog alertDialog) {
    activity = targetActivity;
    input1 = text1;
    input2 = text2;
    input3 = text3;
    input4 = text4;
    input5 = text5;
    locked = lockedByBilling;
    jsonObject1 = object1;
    input6 = text6;
    input7 = text7;
    input8 = text8;
    input9 = text9;
    input10 = text10;
    input11 = text11;
    jsonObject2 = object2;
    spinner1 = s1;
    session = sessionValue;
    spinner2 = s2;
    spinner3 = s3;
    dialog = alertDialog;
  }
  @Override
  public void onClick(android.view.View arg0) {
    // Order must mirror the target's parameters; with eleven EditTexts and three Spinners, a
    // swapped pair would compile silently.
    activity.saveLease(input1, input2, input3, input4, input5, locked, jsonObject1, input6, input7, input8, input9, input10, input11, jsonObject2, spinner1, session, spinner2, spinner3, dialog, arg0);
  }
}
