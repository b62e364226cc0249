/*
 * Voids an invoice, receipt or lease by taking it out of its active collection and appending a
 * record of it to "voidRecords". archive checks, on a deep copy of the data, that nothing still
 * depends on the row, then returns the changed copy. allLeases and validate read those records
 * back: the first merges voided leases with active ones, the second checks that stored records
 * still agree with the active collections.
 */
package com.lorletor.rental;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VoidRecords {

    /**
     * The copy is made by reparsing the JSON text, so a rejected call leaves the caller's object
     * unchanged. Nothing is saved here; the caller must keep the returned object.
     */
    public static JSONObject archive(JSONObject original, String collection, String id, String reason) throws JSONException {
        if ((!"invoices".equals(collection) && !"receipts".equals(collection) && !"leases".equals(collection)) || reason.trim().isEmpty()) {
            throw new IllegalArgumentException("請填作廢／撤銷原因");
        }
        JSONObject data = new JSONObject(original.toString());
        JSONArray rows = data.getJSONArray(collection);
        JSONObject row = Owners.find(rows, id);
        if (row == null) {
            throw new IllegalArgumentException("紀錄已變更，請重新查看");
        }
        // A lease is keyed by its own id; an invoice or receipt by its "leaseId" field. That field
        // must exist, or getString throws.
        String leaseId = "leases".equals(collection) ? id : row.getString("leaseId");
        // Once any settlement exists for the lease, none of its invoices, receipts or the lease
        // itself can be voided.
        if (Settlements.forLease(data.getJSONArray("settlements"), leaseId) != null) {
            throw new IllegalArgumentException("已結算紀錄不可撤銷");
        }
        // An invoice is refused as soon as receipts pay any positive amount toward it.
        if ("invoices".equals(collection) && Ledger.paid(id, data.getJSONArray("receipts")) > 0) {
            throw new IllegalArgumentException("帳單已有抵付，請先核對收款");
        }
        // A receipt with even one refund entry is refused.
        if ("receipts".equals(collection) && RentCredits.refunds(row).length() > 0) {
            throw new IllegalArgumentException("收款已有退款歷史，不能撤銷原收款");
        }
        if ("leases".equals(collection)) {
            // A lease is voided only when no invoice, receipt, deposit or meter reading still
            // names it.
            for (String child : new String[]{"invoices", "receipts", "deposits", "meterReadings"}) {
                JSONArray childRows = Owners.rows(data, child);
                for (int i = 0; i < childRows.length(); i++) {
                    if (id.equals(childRows.getJSONObject(i).optString("leaseId"))) {
                        throw new IllegalArgumentException("租約仍有帳單、收款、押金或抄表，請先處理關聯紀錄");
                    }
                }
            }
            JSONArray shares = Owners.rows(data, "reportShares");
            for (int i = 0; i < shares.length(); i++) {
                JSONObject share = shares.getJSONObject(i);
                if ("tenant".equals(share.optString("audience")) && share.optString("subjectId").equals(id) && !"revoked".equals(share.optString("status"))) {
                    throw new IllegalArgumentException("租約有分享紀錄，請先核對並處理分享");
                }
            }
        }
        // The check above has already refused active tenant shares, so the tenant shares moved out
        // here are the revoked ones. They go into the record instead of being lost.
        JSONArray removedShares = new JSONArray();
        if ("leases".equals(collection)) {
            JSONArray remainingShares = new JSONArray();
            JSONArray shares = Owners.rows(data, "reportShares");
            for (int i = 0; i < shares.length(); i++) {
                JSONObject share = shares.getJSONObject(i);
                if ("tenant".equals(share.optString("audience")) && share.optString("subjectId").equals(id)) {
                    removedShares.put(share);
                } else {
                    remainingShares.put(share);
                }
            }
            data.put("reportShares", remainingShares);
        }
        // Snapshot of the lease's invoices at the time a receipt is voided
        JSONArray invoiceSnapshots = new JSONArray();
        if ("receipts".equals(collection)) {
            JSONArray invoices = data.getJSONArray("invoices");
            for (int i = 0; i < invoices.length(); i++) {
                // Each matching invoice is stored as a separate copy and stays in the active
                // "invoices" array. Only the copy goes into the record.
                if (leaseId.equals(invoices.getJSONObject(i).getString("leaseId"))) invoiceSnapshots.put(new JSONObject(invoices.getJSONObject(i).toString()));
            }
        }
        JSONArray next = data.getJSONArray(collection);
        JSONArray remaining = new JSONArray();
        // Every row whose id matches is dropped, not just the first.
        for (int i = 0; i < next.length(); i++) if (!id.equals(next.getJSONObject(i).getString("id"))) remaining.put(next.getJSONObject(i));
        data.put(collection, remaining);
        JSONArray voids = Owners.rows(data, "voidRecords");
        // "previous" holds the full row, so allLeases can rebuild it later; a fresh UUID
        // identifies the record itself.
        voids.put(new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("kind", collection)
                .put("leaseId", leaseId)
                .put("voidedAt", Instant.now().toString())
                .put("reason", reason.trim())
                .put("previous", row)
                .put("invoices", invoiceSnapshots)
                .put("shares", removedShares));
        data.put("voidRecords", voids);
        return data;
    }

    /**
     * Active leases come first, then voided leases in the order they were voided. The list holds
     * the same objects as data, not copies.
     */
    public static JSONArray allLeases(JSONObject data) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray active = Owners.rows(data, "leases");
        for (int i = 0; i < active.length(); i++) result.put(active.getJSONObject(i));
        JSONArray voids = Owners.rows(data, "voidRecords");
        for (int i = 0; i < voids.length(); i++) {
            JSONObject entry = voids.getJSONObject(i);
            if ("leases".equals(entry.getString("kind"))) result.put(entry.getJSONObject("previous"));
        }
        return result;
    }

    /**
     * Throws at the first bad record, so a clean pass means every record is valid.
     */
    public static void validate(JSONObject data) throws JSONException {
        Set<String> ids = new HashSet<>();
        Set<String> rows = new HashSet<>();
        JSONArray voids = Owners.rows(data, "voidRecords");
        for (int i = 0; i < voids.length(); i++) {
            JSONObject record = voids.getJSONObject(i);
            JSONObject previous = record.getJSONObject("previous");
            String kind = record.getString("kind");
            // Each voided row must be unique and no longer present in its active collection
            if ((!"invoices".equals(kind) && !"receipts".equals(kind) && !"leases".equals(kind))
                    || record.getString("reason").trim().isEmpty() || record.getString("id").isEmpty()
                    || !ids.add(record.getString("id")) || previous.getString("id").isEmpty()
                    || !rows.add(kind + ":" + previous.getString("id"))
                    || Owners.find(Owners.rows(data, kind), previous.getString("id")) != null) {
                throw new IllegalArgumentException("作廢／撤銷歷史無效");
            }
            // Used only for its exception: a missing or non-ISO-8601 timestamp makes the parse
            // throw.
            Instant.parse(record.getString("voidedAt"));
            // Derives the lease id the way archive does and requires the stored "leaseId" to match
            // it.
            String lease = "leases".equals(kind) ? previous.getString("id") : previous.getString("leaseId");
            if (!record.getString("leaseId").equals(lease)) throw new IllegalArgumentException("撤銷歷史關聯無效");
        }
    }

}
