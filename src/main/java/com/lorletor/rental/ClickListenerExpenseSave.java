/*
 * Click handler that captures the activity, three text inputs, two spinners, five lists, a
 * checkbox, JSON data, the dialog and a flag array. On click it forwards all of them, with the
 * clicked view, to MainActivity.onExpenseSave, which does all the work. The fields hold
 * references rather than copies, so the handler sees the state of these objects at click time.
 */
package com.lorletor.rental;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

public final class ClickListenerExpenseSave implements android.view.View.OnClickListener {
  public final com.lorletor.rental.MainActivity activity;
  public final EditText input1;
  public final EditText input2;
  public final EditText input3;
  public final java.util.List list1;
  public final Spinner spinner1;
  public final Spinner spinner2;
  public final java.util.List list2;
  public final java.util.List list3;
  public final java.util.List list4;
  public final CheckBox checkBox;
  public final java.util.List list5;
  public final org.json.JSONArray jsonArray;
  public final org.json.JSONObject jsonObject;
  public final Dialog dialog;
  /**
   * The array is shared with the creator, so booleans written by either side are visible to the
   * other.
   */
  public final boolean[] flags;
  public ClickListenerExpenseSave(com.lorletor.rental.MainActivity targetActivity, EditText text1, EditText text2, EditText text3, java.util.List dataList1, Spinner s1, Spinner s2, java.util.List dataList2, java.util.List dataList3, java.util.List dataList4, CheckBox toggle, java.util.List dataList5, org.json.JSONArray array, org.json.JSONObject object, Dialog alertDialog, boolean[] flagArray) {
    activity = targetActivity;
    input1 = text1;
    input2 = text2;
    input3 = text3;
    list1 = dataList1;
    spinner1 = s1;
    spinner2 = s2;
    list2 = dataList2;
    list3 = dataList3;
    list4 = dataList4;
    checkBox = toggle;
    list5 = dataList5;
    jsonArray = array;
    jsonObject = object;
    dialog = alertDialog;
    flags = flagArray;
  }
  @Override
  public void onClick(android.view.View arg0) {
    // Arguments must keep this exact order; several share a type, so a swapped pair would still
    // compile.
    activity.onExpenseSave(input1, input2, input3, list1, spinner1, spinner2, list2, list3, list4, checkBox, list5, jsonArray, jsonObject, dialog, flags, arg0);
  }
}
