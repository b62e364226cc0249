/*
 * Runnable that stores the activity, five text inputs, a JSON object and a boolean, and on run()
 * forwards them in a fixed order to MainActivity.loadSettlementFields.
 */
package com.lorletor.rental;

import android.widget.EditText;

public final class RunnableSettlementLoad implements Runnable {
  public final com.lorletor.rental.MainActivity activity;
  public final EditText date;
  public final org.json.JSONObject lease;
  public final EditText rent;
  /**
   * Fixed at construction; every run of this instance passes the same value.
   */
  public final boolean managed;
  public final EditText water;
  public final EditText previous;
  public final EditText now;
  public RunnableSettlementLoad(com.lorletor.rental.MainActivity targetActivity, EditText dateInput, org.json.JSONObject leaseJson, EditText rentInput, boolean managedWater, EditText waterInput, EditText previousInput, EditText nowInput) {
    activity = targetActivity;
    date = dateInput;
    lease = leaseJson;
    rent = rentInput;
    managed = managedWater;
    water = waterInput;
    previous = previousInput;
    now = nowInput;
  }
  @Override
  public void run() {
    activity.loadSettlementFields(date, lease, rent, managed, water, previous, now);
  }
}
