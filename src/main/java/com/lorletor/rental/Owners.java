/*
 * Validates owner records and checks that properties, accounts and money movements stay within a
 * single owner, working directly on the raw JSON data object. rows and find are linear lookups
 * reused throughout; propertyOwner resolves a property to its owner id, and leaseOwner follows a
 * lease to its unit and then to its property. validate checks the owner list and its references,
 * requireComplete also demands a chosen owner, accountSafe scans every movement linked to an
 * account, and paymentAccount rejects an account and property with different owners. Violations
 * are reported as IllegalArgumentException.
 */
package com.lorletor.rental;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pure-JSON owner rules. */
public final class Owners {
  public static JSONArray rows(JSONObject data, String key) {
    JSONArray value = data.optJSONArray(key);
    return value == null ? new JSONArray() : value;
  }

  /**
   * Linear scan returning the first row whose id matches, or null; rows without an id compare as
   * an empty string.
   */
  public static JSONObject find(JSONArray items, String id) throws JSONException {
    for (int i = 0; i < items.length(); i++) {
      if (id.equals(items.getJSONObject(i).optString("id"))) return items.getJSONObject(i);
    }
    return null;
  }

  public static boolean email(String value) {
    // 只接受本地部分為 ASCII 字元的 gmail.com 位址。
    return value != null && value.matches("[A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]+@(?i:gmail\\.com)");
  }

  /**
   * Owner ids must be non-empty and unique, since Set.add returns false on a duplicate; names must
   * be non-blank and emails must pass email; a missing field throws JSONException.
   */
  public static void validate(JSONObject data) throws JSONException {
    Set<String> owners = new HashSet<>();
    for (int i = 0; i < rows(data, "owners").length(); i++) {
      JSONObject owner = rows(data, "owners").getJSONObject(i);
      if (owner.getString("id").isEmpty() || !owners.add(owner.getString("id"))
          || owner.getString("name").trim().isEmpty() || !email(owner.getString("email"))) {
        throw new IllegalArgumentException("房東名稱、Gmail 或ID無效");
      }
    }
    String[] ownerBoundRows = {"properties", "accounts"};
    for (String key : ownerBoundRows) {
      JSONArray source = rows(data, key);
      for (int i = 0; i < source.length(); i++) {
        String ownerId = source.getJSONObject(i).optString("ownerId");
        // An empty ownerId means unassigned and is allowed; only a non-empty id missing from the
        // owner list fails.
        if (!ownerId.isEmpty() && !owners.contains(ownerId)) {
          throw new IllegalArgumentException("不動產／帳戶的房東不存在");
        }
      }
    }
  }

  /** Owner id of the property, or empty when the property is missing or unassigned. */
  public static String propertyOwner(JSONObject data, String propertyId) throws JSONException {
    JSONObject property = find(rows(data, "properties"), propertyId);
    return property == null ? "" : property.optString("ownerId");
  }

  public static void requireComplete(JSONObject data, String ownerId) throws JSONException {
    // The whole data set is validated first, so an invalid owner elsewhere fails before the
    // missing-owner check.
    validate(data);
    if (find(rows(data, "owners"), ownerId) == null) {
      throw new IllegalArgumentException("請先選擇房東");
    }
  }

  /**
   * Returns false when the lease, its unit or the property's owner is missing, since an empty
   * owner id never equals a non-empty ownerId.
   */
  private static boolean leaseOwner(JSONObject data, String leaseId, String ownerId) throws JSONException {
    JSONObject lease = find(rows(data, "leases"), leaseId);
    if (lease == null) return false;
    JSONObject unit = find(rows(data, "units"), lease.optString("unitId"));
    return unit != null && ownerId.equals(propertyOwner(data, unit.optString("propertyId")));
  }

  /** True when the account has an owner and none of its linked records belong to another owner. */
  public static boolean accountSafe(JSONObject data, JSONObject account) throws JSONException {
    String ownerId = account.optString("ownerId");
    String accountId = account.getString("id");
    // Accounts without an owner always fail, and an account tied to a property must share that
    // property's owner.
    if (ownerId.isEmpty()) return false;
    if (!account.optString("propertyId").isEmpty()
        && !ownerId.equals(propertyOwner(data, account.optString("propertyId")))) return false;
    String[] accountMovements = {"receipts", "deposits"};
    for (String key : accountMovements) {
      JSONArray movements = rows(data, key);
      for (int i = 0; i < movements.length(); i++) {
        JSONObject movement = movements.getJSONObject(i);
        // Void receipts and deposit events are ignored; every other one on this account must
        // belong to a lease of this owner.
        if (accountId.equals(movement.optString("accountId"))
            && !movement.optBoolean("void")
            && !leaseOwner(data, movement.optString("leaseId"), ownerId)) return false;
      }
    }
    JSONArray collections = rows(data, "receipts");
    for (int i = 0; i < collections.length(); i++) {
      JSONObject collection = collections.getJSONObject(i);
      JSONArray refunds = RentCredits.refunds(collection);
      for (int refundIndex = 0; refundIndex < refunds.length(); refundIndex++) {
        JSONObject refund = refunds.getJSONObject(refundIndex);
        // A refund is matched by its own accountId, but ownership is checked through the lease of
        // the receipt that holds it.
        if (!refund.optBoolean("void")
            && accountId.equals(refund.optString("accountId"))
            && !leaseOwner(data, collection.optString("leaseId"), ownerId)) return false;
      }
    }
    JSONArray expenses = rows(data, "expenses");
    for (int i = 0; i < expenses.length(); i++) {
      JSONObject expense = expenses.getJSONObject(i);
      if (accountId.equals(expense.optString("accountId")) && !expense.optBoolean("void")) {
        JSONArray splits = expense.getJSONArray("splits");
        for (int splitIndex = 0; splitIndex < splits.length(); splitIndex++) {
          // Each split's property must belong to this owner, so a split on an unassigned property
          // also fails.
          if (!ownerId.equals(propertyOwner(data, splits.getJSONObject(splitIndex).getString("propertyId")))) return false;
        }
      }
    }
    JSONArray transfers = rows(data, "transfers");
    for (int i = 0; i < transfers.length(); i++) {
      JSONObject transfer = transfers.getJSONObject(i);
      if (transfer.optBoolean("void")) continue;
      // Picks the opposite side of a transfer touching this account; transfers not touching it
      // yield an empty id and are skipped.
      String otherId = accountId.equals(transfer.optString("fromId")) ? transfer.optString("toId")
          : accountId.equals(transfer.optString("toId")) ? transfer.optString("fromId") : "";
      if (!otherId.isEmpty()) {
        JSONObject other = find(rows(data, "accounts"), otherId);
        // A counterpart account that is missing or has a different owner fails the check.
        if (other == null || !ownerId.equals(other.optString("ownerId"))) return false;
      }
    }
    JSONArray settlements = rows(data, "settlements");
    for (int i = 0; i < settlements.length(); i++) {
      JSONObject settlement = settlements.getJSONObject(i);
      JSONArray payments = settlement.getJSONArray("payments");
      for (int paymentIndex = 0; paymentIndex < payments.length(); paymentIndex++) {
        // Settlement payments are matched by accountId, with ownership taken from the settlement's
        // lease.
        if (accountId.equals(payments.getJSONObject(paymentIndex).optString("accountId"))
            && !leaseOwner(data, settlement.optString("leaseId"), ownerId)) return false;
      }
    }
    return true;
  }

  public static void paymentAccount(JSONObject data, String propertyId, String accountId) throws JSONException {
    JSONObject account = find(rows(data, "accounts"), accountId);
    String ownerId = propertyOwner(data, propertyId);
    // Throws only when both the account and the property have owners and they differ; a missing
    // account or an unassigned side passes.
    if (account != null && !ownerId.isEmpty() && !account.optString("ownerId").isEmpty()
        && !ownerId.equals(account.optString("ownerId"))) {
      throw new IllegalArgumentException("付款／收款帳戶與不動產分屬不同房東，請重新選擇");
    }
  }
}
