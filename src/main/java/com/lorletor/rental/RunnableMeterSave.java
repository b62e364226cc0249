/*
 * Runnable that stores the activity, five text inputs, a JSON object and a boolean, and on run()
 * forwards them in a fixed order to MainActivity.loadSettlementFields.
 */
package com.lorletor.rental;

import android.widget.EditText;

public final class RunnableMeterSave implements Runnable {
  public final com.lorletor.rental.MainActivity activity;
  public final EditText input1;
  public final org.json.JSONObject jsonObject;
  public final EditText input2;
  /**
   * Fixed at construction; every run of this instance passes the same value.
   */
  public final boolean flag;
  public final EditText input3;
  public final EditText input4;
  public final EditText input5;
  public RunnableMeterSave(com.lorletor.rental.MainActivity targetActivity, EditText passwordInput, org.json.JSONObject payloadJson, EditText oldPasswordInput, boolean confirmed, EditText password1, EditText password2, EditText password3) {
    activity = targetActivity;
    input1 = passwordInput;
    jsonObject = payloadJson;
    input2 = oldPasswordInput;
    flag = confirmed;
    input3 = password1;
    input4 = password2;
    input5 = password3;
  }
  @Override
  public void run() {
    activity.loadSettlementFields(input1, jsonObject, input2, flag, input3, input4, input5);
  }
}
