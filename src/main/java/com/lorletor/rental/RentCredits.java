/*
 * Records refunds against a lease receipt's unallocated balance, voids refunds, and allocates that
 * balance to invoices on the same lease. Every change works on a copy of the whole record and
 * refuses to touch a lease that already has a settlement. It then runs validate over every receipt
 * before returning the copy, so the caller's object is never modified and a failed check leaves
 * nothing half-written. The balance is the receipt amount minus its allocations minus its non-void
 * refunds.
 */
package com.lorletor.rental;

import java.time.Instant;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RentCredits {
    /**
     * Returns the stored array itself when present, so callers that append edit the receipt
     * directly; when absent it returns a new detached array, which is why refund writes the array
     * back afterwards.
     */
    public static JSONArray refunds(JSONObject receipt) { return receipt.optJSONArray("refunds") == null ? new JSONArray() : receipt.optJSONArray("refunds"); }
    /**
     * Voided rows stay in the list but are skipped here. addExact throws ArithmeticException
     * instead of wrapping on overflow.
     */
    public static long refunded(JSONObject receipt) throws JSONException { JSONArray rows = refunds(receipt); long total = 0; for (int i = 0; i < rows.length(); i++) { if (!rows.getJSONObject(i).optBoolean("void")) total = Math.addExact(total, Ledger.money(rows.getJSONObject(i), "amount")); } return total; }
    /**
     * Example: amount 10000, allocated 6000, refunds 1500 plus a voided 500 gives 10000 - 6000 -
     * 1500 = 2500.
     */
    public static long available(JSONObject receipt) throws JSONException { return Math.subtractExact(Math.subtractExact(Ledger.money(receipt, "amount"), Ledger.allocated(receipt)), refunded(receipt)); }

    public static JSONObject refund(JSONObject source, String receiptId, String date, String accountId, long amount, String reason) throws JSONException {
        // Re-parsing the serialized text yields an independent copy, so every edit below leaves
        // source unchanged.
        JSONObject record = new JSONObject(source.toString());
        JSONObject receipt = Owners.find(record.getJSONArray("receipts"), receiptId);
        // cash defaults to true, so a receipt without the flag counts as an actual receipt.
        if (receipt == null || !receipt.optBoolean("cash", true) || receipt.optBoolean("void")) throw new IllegalArgumentException("請選有效的實際收款");
        if (Settlements.forLease(record.getJSONArray("settlements"), receipt.getString("leaseId")) != null) throw new IllegalArgumentException("已結算來源不能再變更");
        // Dates must be ISO strings or LocalDate.parse throws. A refund dated the same day as the
        // receipt is allowed.
        if (LocalDate.parse(date).isBefore(LocalDate.parse(receipt.getString("date"))) || amount <= 0 || amount > available(receipt) || reason.trim().isEmpty()) throw new IllegalArgumentException("退款日期不得早於收款日；請填原因及未分配餘額內的金額");
        JSONObject account = Owners.find(record.getJSONArray("accounts"), accountId);
        JSONObject lease = Owners.find(record.getJSONArray("leases"), receipt.getString("leaseId"));
        if (account == null || lease == null) throw new IllegalArgumentException("退款帳戶或租約不存在");
        JSONObject unit = Owners.find(record.getJSONArray("units"), lease.getString("unitId"));
        if (unit == null) throw new IllegalArgumentException("出租單位不存在");
        // Called for its effect with the unit's property and the chosen account; its return value
        // is not used.
        Owners.paymentAccount(record, unit.getString("propertyId"), accountId);
        JSONArray rows = refunds(receipt);
        // Blocks a second live refund with the same date, account, amount and trimmed note. A
        // voided identical row does not block re-entry.
        for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.getJSONObject(i); if (!row.optBoolean("void") && row.getString("date").equals(date) && row.getString("accountId").equals(accountId) && row.getLong("amount") == amount && row.getString("note").equals(reason.trim())) throw new IllegalArgumentException("已有相同退款，請核對避免重複"); }
        // void is stored explicitly because validate reads it with getBoolean, which throws when
        // the key is missing.
        rows.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("date", date).put("accountId", accountId).put("amount", amount).put("note", reason.trim()).put("void", false));
        // Needed when refunds() returned a fresh array that is not yet attached to the receipt.
        receipt.put("refunds", rows); validate(record); return record;
    }

    public static JSONObject allocate(JSONObject source, String receiptId, String invoiceId, long amount) throws JSONException {
        JSONObject record = new JSONObject(source.toString());
        JSONObject receipt = Owners.find(record.getJSONArray("receipts"), receiptId); JSONObject invoice = Owners.find(record.getJSONArray("invoices"), invoiceId);
        // The amount is capped by both the receipt balance and the invoice's open amount. Example:
        // available 3000, invoice total 5000 with 4200 paid, so at most 800.
        if (receipt == null || invoice == null || !receipt.getString("leaseId").equals(invoice.getString("leaseId")) || amount <= 0 || amount > available(receipt) || amount > Ledger.total(invoice) - Ledger.paid(invoiceId, record.getJSONArray("receipts"))) throw new IllegalArgumentException("請選同租約的待繳帳單，金額不得超過餘款或欠款");
        if (Settlements.forLease(record.getJSONArray("settlements"), receipt.getString("leaseId")) != null) throw new IllegalArgumentException("已結算收款不能再分配");
        JSONArray rows = receipt.getJSONArray("allocations"); JSONArray history = receipt.optJSONArray("allocationHistory") == null ? new JSONArray() : receipt.optJSONArray("allocationHistory");
        // Snapshots a copy of the allocations before any change, so each call appends one history
        // entry holding the prior state.
        history.put(new JSONObject().put("changedAt", Instant.now().toString()).put("previous", new JSONArray(rows.toString())));
        receipt.put("allocationHistory", history);
        // Adds to an existing row for the same invoice instead of creating a second one, e.g. 500
        // already allocated plus 300 becomes 800.
        for (int i = 0; i < rows.length(); i++) if (invoiceId.equals(rows.getJSONObject(i).getString("invoiceId"))) { rows.getJSONObject(i).put("amount", rows.getJSONObject(i).getLong("amount") + amount); validate(record); return record; }
        rows.put(new JSONObject().put("invoiceId", invoiceId).put("amount", amount));
        validate(record); return record;
    }

    public static JSONObject voidRefund(JSONObject source, String receiptId, String refundId, String reason) throws JSONException {
        JSONObject record = new JSONObject(source.toString()); JSONObject receipt = Owners.find(record.getJSONArray("receipts"), receiptId);
        if (receipt == null || reason.trim().isEmpty()) throw new IllegalArgumentException("請填撤銷原因");
        if (Settlements.forLease(record.getJSONArray("settlements"), receipt.getString("leaseId")) != null) throw new IllegalArgumentException("已結算退款不可撤銷");
        // A refund can be voided only once. The row is kept and only flagged, so refunded() stops
        // counting it and available rises by its amount.
        JSONObject refund = Owners.find(refunds(receipt), refundId); if (refund == null || refund.optBoolean("void")) throw new IllegalArgumentException("退款已變更");
        refund.put("void", true).put("voidReason", reason.trim()).put("voidedAt", Instant.now().toString()); validate(record); return record;
    }

    /**
     * Checks the whole record: no receipt may go below zero available. Refunds may sit only on
     * valid cash receipts. Refund ids must be non-empty and unique across all receipts. Each
     * refund needs an existing account, a positive amount, a non-blank note and a date on or after
     * the receipt date. Voided rows also need a reason and a voidedAt that Instant.parse accepts,
     * or it throws.
     */
    public static void validate(JSONObject record) throws JSONException { Set<String> ids = new HashSet<>(); JSONArray receipts = record.getJSONArray("receipts"), accounts = record.getJSONArray("accounts"); for (int i = 0; i < receipts.length(); i++) { JSONObject c = receipts.getJSONObject(i); if (available(c) < 0) throw new IllegalArgumentException("收款分配與退款合計超過原收款"); JSONArray rows = refunds(c); if (rows.length() > 0 && (!c.optBoolean("cash", true) || c.optBoolean("void"))) throw new IllegalArgumentException("退款來源必須是有效實際收款"); for (int j = 0; j < rows.length(); j++) { JSONObject row = rows.getJSONObject(j); String id = row.getString("id"); if (id.isEmpty() || !ids.add(id) || Owners.find(accounts, row.getString("accountId")) == null || Ledger.money(row, "amount") <= 0 || row.getString("note").trim().isEmpty() || LocalDate.parse(row.getString("date")).isBefore(LocalDate.parse(c.getString("date")))) throw new IllegalArgumentException("預收租金退款資料無效"); if (row.getBoolean("void") && (row.getString("voidReason").trim().isEmpty() || row.getString("voidedAt").isEmpty())) throw new IllegalArgumentException("退款撤銷痕跡不完整"); if (row.getBoolean("void")) Instant.parse(row.getString("voidedAt")); } } }
}
