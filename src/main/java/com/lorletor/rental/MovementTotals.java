/*
 * Sums the amounts of movements that are neither void nor excluded, counting those with a fromId
 * as transfers and the rest as expenses; addExact throws on overflow.
 */
package com.lorletor.rental;

import org.json.JSONObject;

final class MovementTotals {
  long expenses;
  long transfers;

  void add(JSONObject movement) {
    if (movement.optBoolean("void") || MovementStats.excluded(movement)) return;
    long amount = movement.optLong("amount");
    if (movement.has("fromId")) transfers = Math.addExact(transfers, amount);
    else expenses = Math.addExact(expenses, amount);
  }
}
