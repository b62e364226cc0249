/*
 * Click handler that holds the activity, two text inputs, three spinners and a Runnable, and on
 * click passes them to MainActivity.resetLedgerFilters.
 */
package com.lorletor.rental;

import android.widget.EditText;
import android.widget.Spinner;

public final class ClickListenerLedgerFilterReset implements android.view.View.OnClickListener {
  public final com.lorletor.rental.MainActivity activity;
  public final EditText input1;
  public final Spinner spinner1;
  public final Spinner spinner2;
  public final Spinner spinner3;
  public final EditText input2;
  /**
   * Only passed along; this class never runs it.
   */
  public final Runnable callback;
  public ClickListenerLedgerFilterReset(com.lorletor.rental.MainActivity targetActivity, EditText text1, Spinner s1, Spinner s2, Spinner s3, EditText text2, Runnable runnable) {
    activity = targetActivity;
    input1 = text1;
    spinner1 = s1;
    spinner2 = s2;
    spinner3 = s3;
    input2 = text2;
    callback = runnable;
  }
  @Override
  public void onClick(android.view.View arg0) {
    activity.resetLedgerFilters(input1, spinner1, spinner2, spinner3, input2, callback);
  }
}
