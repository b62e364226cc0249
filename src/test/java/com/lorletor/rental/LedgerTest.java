/*
 * Checks that Ledger.money reads a JSON field as a long only when it is a whole number from 0 to
 * 1,000,000,000, and throws IllegalArgumentException for fractions, numeric strings, negatives and
 * anything above that cap.
 */
package com.lorletor.rental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Test;

public class LedgerTest {
  @Test
  public void moneyTakesWholeAmountsInRangeOnly() throws Exception {
    assertEquals(1_000_000_000L, Ledger.money(new JSONObject().put("a", 1_000_000_000), "a"));
    assertThrows(IllegalArgumentException.class, () -> Ledger.money(new JSONObject().put("a", 100.5), "a"));
    assertThrows(IllegalArgumentException.class, () -> Ledger.money(new JSONObject().put("a", "100"), "a"));
    assertThrows(IllegalArgumentException.class, () -> Ledger.money(new JSONObject().put("a", -1), "a"));
    assertThrows(IllegalArgumentException.class, () -> Ledger.money(new JSONObject().put("a", 1_000_000_001L), "a"));
  }
}
