/*
 * Supplier whose get() returns whatever MainActivity.leaseSnapshot builds from the captured
 * edit array, name array, three spinners, session, two JSON objects and scroll view. Because the
 * Supplier type is raw, callers receive Object and must cast the result.
 */
package com.lorletor.rental;

import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

public final class SupplierLeaseForm implements java.util.function.Supplier {
  public final EditText[] edits;
  public final String[] names;
  public final Spinner spinner1;
  public final Spinner spinner2;
  public final Spinner spinner3;
  public final com.lorletor.rental.MainActivity.LeaseEditorSession session;
  public final org.json.JSONObject jsonObject1;
  public final org.json.JSONObject jsonObject2;
  public final ScrollView scrollView;
  public SupplierLeaseForm(EditText[] editArray, String[] nameArray, Spinner s1, Spinner s2, Spinner s3, com.lorletor.rental.MainActivity.LeaseEditorSession sessionValue, org.json.JSONObject object1, org.json.JSONObject object2, ScrollView scrollview) {
    edits = editArray;
    names = nameArray;
    spinner1 = s1;
    spinner2 = s2;
    spinner3 = s3;
    session = sessionValue;
    jsonObject1 = object1;
    jsonObject2 = object2;
    scrollView = scrollview;
  }
  @Override
  public Object get() {
    // Nothing is cached: each get() calls the target again against the current state of the
    // captured objects.
    return MainActivity.leaseSnapshot(edits, names, spinner1, spinner2, spinner3, session, jsonObject1, jsonObject2, scrollView);
  }
}
