/*
 * Closes out a lease when the tenant moves out, and keeps that closing consistent afterwards. plan
 * works on a copy of the whole data root. It refuses leases with later bills, unapplied or later
 * receipts, or later deposit records. It then generates the final month's bills through Ledger,
 * snapshots every bill of the lease, applies the held deposit and marks the lease terminated.
 * payment records later top-ups against that settlement, and validate re-derives every stored
 * settlement figure from invoices, receipts and deposits, rejecting edits that no longer match.
 */
package com.lorletor.rental;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All methods are static; plan and payment never edit the root they are given and return a
 * reparsed copy instead.
 */
public final class Settlements {
    /**
     * Uses terminatedOn when present, otherwise end. The default argument is evaluated first, so a
     * lease without "end" throws JSONException even when terminatedOn is set.
     */
    public static LocalDate effectiveEnd(JSONObject L) throws JSONException { return LocalDate.parse(L.optString("terminatedOn", L.getString("end"))); }
    /**
     * Both ranges are inclusive: a lease ending on the 10th and another starting on the 10th count
     * as overlapping.
     */
    public static boolean overlaps(JSONObject a, JSONObject b) throws JSONException { return !effectiveEnd(a).isBefore(LocalDate.parse(b.getString("start"))) && !LocalDate.parse(a.getString("start")).isAfter(effectiveEnd(b)); }
    /**
     * Returns the first settlement for the lease, or null; plan and validate keep at most one per
     * lease.
     */
    public static JSONObject forLease(JSONArray rows, String id) throws JSONException { for (int i=0;i<rows.length();i++) if (rows.getJSONObject(i).getString("leaseId").equals(id)) return rows.getJSONObject(i); return null; }
    /**
     * Outstanding amount = total − depositUsed − sum of payments, with addExact/subtractExact so
     * overflow throws ArithmeticException instead of wrapping. For example, total 15000,
     * depositUsed 10000 and payments 4000 leave 1000.
     */
    public static long due(JSONObject s) throws JSONException { JSONArray p=s.getJSONArray("payments"); long paid=0; for (int i=0;i<p.length();i++) paid=Math.addExact(paid, Ledger.money(p.getJSONObject(i),"amount")); return Math.subtractExact(Math.subtractExact(Ledger.money(s,"total"), Ledger.money(s,"depositUsed")), paid); }
    /**
     * Deep-copies the lease's rows through toString/reparse, so the snapshot stored in a
     * settlement cannot change when the live rows are later edited.
     */
    private static JSONArray leaseRows(JSONArray rows,String id) throws JSONException { JSONArray out=new JSONArray(); for (int i=0;i<rows.length();i++) if (id.equals(rows.getJSONObject(i).getString("leaseId"))) out.put(new JSONObject(rows.getJSONObject(i).toString())); return out; }

    /**
     * Builds the settlement for leaseId with move-out date `date`; rent, water and the previous
     * and current meter readings feed the final month's bill; repairs and other are extra charges.
     */
    public static JSONObject plan(JSONObject root,String leaseId,String date,long rent,long water,long previousReading,long currentReading,long repairs,long other,String note) throws JSONException {
        // The root is serialized and reparsed, so every change below lands in ns only. If lease
        // ids repeat, the last match wins.
        JSONObject ns=new JSONObject(root.toString()); JSONArray leases=ns.getJSONArray("leases"); JSONObject lease=null; for(int i=0;i<leases.length();i++) if(leases.getJSONObject(i).getString("id").equals(leaseId)) lease=leases.getJSONObject(i);
        // Only one settlement per lease is allowed; validate enforces the same rule.
        if(lease==null || forLease(ns.getJSONArray("settlements"),leaseId)!=null) throw new IllegalArgumentException("租約不存在或已結算");
        // The date is checked against the contract end, not terminatedOn, and both bounds are
        // inclusive.
        LocalDate d=LocalDate.parse(date); if(d.isBefore(LocalDate.parse(lease.getString("start"))) || d.isAfter(LocalDate.parse(lease.getString("end")))) throw new IllegalArgumentException("退租日必須在租期內");
        // Caps each extra charge at one billion so the later sums stay far from long overflow.
        if(repairs<0||repairs>1_000_000_000L||other<0||other>1_000_000_000L) throw new IllegalArgumentException("費用超出範圍");
        // used is the move-out month; bills for later months are refused.
        JSONArray invoices=ns.getJSONArray("invoices"), receipts=ns.getJSONArray("receipts"), deposits=ns.getJSONArray("deposits"); YearMonth used=YearMonth.from(d);
        for(int i=0;i<invoices.length();i++){JSONObject row=invoices.getJSONObject(i); if(leaseId.equals(row.getString("leaseId")) && YearMonth.parse(row.getString("month")).isAfter(used)) throw new IllegalArgumentException("退租日後仍有帳單，請先核對並撤銷錯誤帳單");}
        // Every receipt must be fully allocated first, so any unallocated credit is settled or
        // refunded before closing, and none may be dated after the move-out.
        for(int i=0;i<receipts.length();i++){JSONObject row=receipts.getJSONObject(i); if(leaseId.equals(row.getString("leaseId"))){ if(RentCredits.available(row)!=0) throw new IllegalArgumentException("尚有未分配收款，請從「未分配收款／退款」核對分配或登錄實際退款"); if(LocalDate.parse(row.getString("date")).isAfter(d)) throw new IllegalArgumentException("退租日後已有收款，請核對日期");}}
        // Voided deposit rows are ignored; any other deposit row dated after the move-out blocks
        // closing.
        for(int i=0;i<deposits.length();i++){JSONObject row=deposits.getJSONObject(i); if(leaseId.equals(row.getString("leaseId")) && !row.optBoolean("void") && LocalDate.parse(row.getString("date")).isAfter(d)) throw new IllegalArgumentException("退租日後已有押金紀錄，請核對日期");}
        // Also refuses bills whose service period runs past the move-out, since refunding prepaid
        // rent is not handled here.
        for(int i=0;i<invoices.length();i++){JSONObject row=invoices.getJSONObject(i); if(leaseId.equals(row.optString("leaseId")) && row.has("periodEnd") && LocalDate.parse(row.getString("periodEnd")).isAfter(d)) throw new IllegalArgumentException("本期租金涵蓋退租日之後，請先核對帳單；已收預付租金退款本版尚不支援");}

        // For scheduled terms the copy ends at the move-out date, so monthlyPlan bills the last
        // month only up to that day; the stored lease keeps its original end.
        JSONObject terms=new JSONObject(lease.toString()); if(RentTerms.scheduled(lease)) terms.put("end",date);
        JSONObject generated=Ledger.monthlyPlan(terms,used,rent,water,previousReading,currentReading,invoices,receipts); JSONArray added=generated.getJSONArray("added");
        // A generated utilities bill is linked to the latest meter reading for that month only
        // when both previous and current readings match exactly. addUnique then appends it to the
        // live invoice list.
        for(int i=0;i<added.length();i++){JSONObject row=added.getJSONObject(i); if(ns.has("meterReadings") && row.getString("kind").equals("水電")){JSONObject r=MeterReadings.latest(ns.getJSONArray("meterReadings"),leaseId,used.toString()); if(r!=null&&r.getLong("previous")==row.getLong("previous")&&r.getLong("current")==row.getLong("current")) row.put("meterReadingId",r.getString("id"));} Ledger.addUnique(invoices,row);}

        JSONArray lines=new JSONArray(); long invoiceDue=0;
        // Runs after the new bills are added, so they are included. Each line freezes the bill's
        // amounts, what was paid before, and what remains; validate recomputes the same fields
        // from baseReceipts.
        for(int i=0;i<invoices.length();i++){JSONObject row=invoices.getJSONObject(i); if(leaseId.equals(row.getString("leaseId"))){long paid=Ledger.paid(row.getString("id"),receipts); long left=Ledger.total(row)-paid; invoiceDue=Math.addExact(invoiceDue,left); lines.put(new JSONObject().put("invoiceId",row.getString("id")).put("month",row.getString("month")).put("kind",row.getString("kind")).put("total",Ledger.total(row)).put("rent",row.getLong("rent")).put("water",row.getLong("water")).put("electricity",row.getLong("electricity")).put("paidBefore",paid).put("remaining",left));}}
        // total covers open bill balances plus extra charges, and the deposit applied is the
        // smaller of held and total. For example, bills 12000 + repairs 3000 = 15000 against 10000
        // held gives depositUsed 10000.
        long total=Math.addExact(invoiceDue,Math.addExact(repairs,other)); long before=Deposits.summary(leaseId,deposits).getLong("held"); long depositUsed=Math.min(before,total);
        // Checked only after the sums, so an out-of-range settlement is rejected before anything
        // is stored in ns.
        if(total > 1_000_000_000L || before > 1_000_000_000L) throw new IllegalArgumentException("結算總額超出本版支援範圍");
        // baseReceipts and baseDeposits are deep snapshots; validate compares live rows against
        // them to detect later edits.
        JSONObject s=new JSONObject().put("id",UUID.randomUUID().toString()).put("leaseId",leaseId).put("date",date).put("note",note.trim()).put("invoiceDebt",invoiceDue).put("repairs",repairs).put("other",other).put("total",total).put("depositBefore",before).put("depositUsed",depositUsed).put("lines",lines).put("payments",new JSONArray()).put("baseReceipts",leaseRows(receipts,leaseId)).put("baseDeposits",leaseRows(deposits,leaseId)).put("tenantSnapshot",lease.getString("tenant")).put("unitCodeSnapshot",lease.getString("unitCodeSnapshot"));
        // The deposit consumed is recorded as a deposit row linked to this settlement, dated on
        // the move-out day; validate requires their sum to equal depositUsed.
        if(depositUsed>0) deposits.put(new JSONObject().put("id",UUID.randomUUID().toString()).put("leaseId",leaseId).put("accountId","").put("date",date).put("kind","押金抵付費用").put("amount",depositUsed).put("note",note.trim()).put("void",false).put("settlementId",s.getString("id")));
        // Only the part of the deposit that covers bills becomes a non-cash receipt; in the
        // example, min(10000, 12000) = 10000. Any deposit above the bill debt goes to repairs and
        // other instead.
        long applied=Math.min(depositUsed,invoiceDue); if(applied>0) receipts.put(Ledger.receipt(leaseId,date,"押金抵付（非匯款）",applied,"退租結算",invoices,receipts).put("cash",false).put("settlementId",s.getString("id")));
        // Setting terminatedOn last ties the lease to the settlement; validate requires the two
        // dates to match.
        ns.getJSONArray("settlements").put(s); lease.put("terminatedOn",date); return ns;
    }

    /**
     * Records a later payment of `amount` from `account` toward an existing settlement.
     */
    public static JSONObject payment(JSONObject root,String leaseId,String date,String account,long amount,String note) throws JSONException {
        JSONObject ns=new JSONObject(root.toString()), s=forLease(ns.getJSONArray("settlements"),leaseId); if(s==null) throw new IllegalArgumentException("請先建立退租結算");
        // The amount must fall in 1..due(s), so payments can never exceed what is owed; the date
        // cannot precede the settlement.
        if(LocalDate.parse(date).isBefore(LocalDate.parse(s.getString("date"))) || amount<=0 || amount>due(s)) throw new IllegalArgumentException("日期不得早於結算日，補繳金額不得超過尚欠費用");
        JSONArray accounts=ns.getJSONArray("accounts"); JSONObject a=null; for(int i=0;i<accounts.length();i++) if(accounts.getJSONObject(i).getString("id").equals(account)) a=accounts.getJSONObject(i); if(a==null) throw new IllegalArgumentException("請選實際收款帳戶");
        // Rejects a payment with the same date, account, amount and trimmed note, so double entry
        // is caught; a genuine second payment needs a different note.
        JSONArray old=s.getJSONArray("payments"); for(int i=0;i<old.length();i++){JSONObject p=old.getJSONObject(i); if(p.getString("date").equals(date)&&p.getString("accountId").equals(account)&&p.getLong("amount")==amount&&p.getString("note").equals(note.trim())) throw new IllegalArgumentException("已有相同補繳，請核對；另一筆請填不同交易辨識");}
        // before is the lease's remaining bill debt after earlier receipts, and only up to that
        // much of the payment goes to bills. For example, 2000 owed on bills and a 4000 payment
        // give invoiceApplied 2000; the other 2000 only reduces repairs and other through due.
        JSONObject payment=new JSONObject().put("id",UUID.randomUUID().toString()).put("date",date).put("accountId",account).put("amount",amount).put("note",note.trim()); JSONArray receipts=ns.getJSONArray("receipts"), invoices=ns.getJSONArray("invoices"); long before=0; for(int i=0;i<invoices.length();i++){JSONObject inv=invoices.getJSONObject(i); if(leaseId.equals(inv.getString("leaseId"))) before+=Ledger.total(inv)-Ledger.paid(inv.getString("id"),receipts);} long invoiceApplied=Math.min(before,amount); payment.put("invoiceApplied",invoiceApplied);
        // The bill part becomes a non-cash receipt tied to the settlement and the payment id;
        // actual cash flow is counted from settlement payments by cashflow.
        if(invoiceApplied>0) receipts.put(Ledger.receipt(leaseId,date,"結算補繳（流水另計）",invoiceApplied,note,invoices,receipts).put("cash",false).put("settlementId",s.getString("id")).put("paymentId",payment.getString("id")));
        s.getJSONArray("payments").put(payment); return ns;
    }

    /**
     * Sums settlement payments into accountId whose dates fall in from..to inclusive; settlements must
     * be settlement objects carrying a payments array.
     */
    public static long cashflow(String accountId,String from,String to,JSONArray settlements) throws JSONException { long sum=0; for(int i=0;i<settlements.length();i++){JSONArray p=settlements.getJSONObject(i).getJSONArray("payments"); for(int j=0;j<p.length();j++){JSONObject row=p.getJSONObject(j); LocalDate d=LocalDate.parse(row.getString("date")); if(accountId.equals(row.getString("accountId"))&&!d.isBefore(LocalDate.parse(from))&&!d.isAfter(LocalDate.parse(to))) sum=Math.addExact(sum,Ledger.money(row,"amount"));}} return sum; }

    /**
     * Throws IllegalArgumentException on the first inconsistency. Payment ids are collected across
     * all settlements, so they must be unique in the whole root.
     */
    public static void validate(JSONObject root) throws JSONException {
        JSONArray s=root.getJSONArray("settlements"), invoices=root.getJSONArray("invoices"), receipts=root.getJSONArray("receipts"), deposits=root.getJSONArray("deposits"), leases=root.getJSONArray("leases"); Set<String> ids=new HashSet<>(), leaseIds=new HashSet<>(), accountIds=new HashSet<>(), payIds=new HashSet<>(); JSONArray accounts=root.getJSONArray("accounts"); for(int i=0;i<accounts.length();i++) accountIds.add(accounts.getJSONObject(i).getString("id"));
        // Settlement ids must be non-empty and unique, and each lease may have only one
        // settlement.
        for(int i=0;i<s.length();i++){JSONObject st=s.getJSONObject(i); String id=st.getString("id"),lease=st.getString("leaseId"); if(id.isEmpty()||!ids.add(id)||!leaseIds.add(lease)) throw new IllegalArgumentException("結算重複");
            JSONObject L=null; for(int j=0;j<leases.length();j++) if(lease.equals(leases.getJSONObject(j).getString("id"))) L=leases.getJSONObject(j); if(L==null||!st.getString("date").equals(L.optString("terminatedOn"))) throw new IllegalArgumentException("退租紀錄與租約不一致"); LocalDate d=LocalDate.parse(st.getString("date")); if(d.isBefore(LocalDate.parse(L.getString("start")))||d.isAfter(LocalDate.parse(L.getString("end")))) throw new IllegalArgumentException("退租日期錯誤");
            Set<String> invoiceIds=new HashSet<>(); JSONArray lines=st.getJSONArray("lines"), baseReceipts=st.getJSONArray("baseReceipts"); long invoiceDue=0;
            // Every snapshot line must still match its live bill, and paidBefore and remaining are
            // recomputed from baseReceipts, so receipts added after closing do not change the
            // frozen debt.
            for(int j=0;j<lines.length();j++){JSONObject line=lines.getJSONObject(j); String inv=line.getString("invoiceId"); if(!invoiceIds.add(inv)) throw new IllegalArgumentException(); JSONObject match=null; for(int k=0;k<invoices.length();k++) if(inv.equals(invoices.getJSONObject(k).getString("id"))) match=invoices.getJSONObject(k); if(match==null||!lease.equals(match.getString("leaseId"))||!line.getString("month").equals(match.getString("month"))||!line.getString("kind").equals(match.getString("kind"))||line.getLong("total")!=Ledger.total(match)||line.getLong("rent")!=match.getLong("rent")||line.getLong("water")!=match.getLong("water")||line.getLong("electricity")!=match.getLong("electricity")||line.getLong("paidBefore")!=Ledger.paid(inv,baseReceipts)||line.getLong("remaining")!=Ledger.total(match)-Ledger.paid(inv,baseReceipts)) throw new IllegalArgumentException("已結算帳單被修改"); invoiceDue=Math.addExact(invoiceDue,line.getLong("remaining"));}
            // A bill for the lease that is not in the snapshot means it was added after closing.
            for(int j=0;j<invoices.length();j++){JSONObject inv=invoices.getJSONObject(j); if(lease.equals(inv.getString("leaseId"))&&!invoiceIds.contains(inv.getString("id"))) throw new IllegalArgumentException("已退租不能新增帳單");}
            // Recomputes invoiceDebt, total, depositBefore (from the deposit snapshot) and
            // depositUsed exactly as plan does, and requires due to be non-negative.
            if(invoiceDue!=st.getLong("invoiceDebt")||st.getLong("total")!=Math.addExact(invoiceDue,Math.addExact(Ledger.money(st,"repairs"),Ledger.money(st,"other")))||st.getLong("depositBefore")!=Deposits.summary(lease,st.getJSONArray("baseDeposits")).getLong("held")||st.getLong("depositUsed")!=Math.min(st.getLong("depositBefore"),st.getLong("total"))||due(st)<0) throw new IllegalArgumentException("結算金額不一致");
            // Snapshotted receipts must still exist with the same amount, date, allocations and
            // refunds.
            Set<String> baseIds=new HashSet<>(); for(int j=0;j<baseReceipts.length();j++){JSONObject base=baseReceipts.getJSONObject(j); baseIds.add(base.getString("id")); JSONObject match=null; for(int k=0;k<receipts.length();k++) if(base.getString("id").equals(receipts.getJSONObject(k).getString("id"))) match=receipts.getJSONObject(k); if(match==null||!RentCredits.refunds(match).toString().equals(RentCredits.refunds(base).toString())||match.getLong("amount")!=base.getLong("amount")||!match.getJSONArray("allocations").toString().equals(base.getJSONArray("allocations").toString())||!match.getString("date").equals(base.getString("date"))) throw new IllegalArgumentException("已結算收款不可撤銷或重新分配");}
            // Any other receipt of the lease must belong to this settlement, be non-cash and fully
            // allocated. Those with paymentId map one per payment; the rest are deposit
            // applications and must fall on the settlement day.
            Map<String,Long> linkedPayments=new HashMap<>(); long depositDuring=0, linkedReceiptTotal=0; for(int j=0;j<receipts.length();j++){JSONObject r=receipts.getJSONObject(j); if(!lease.equals(r.getString("leaseId"))||baseIds.contains(r.getString("id")))continue; if(!id.equals(r.optString("settlementId"))||r.optBoolean("cash",true)||Ledger.allocated(r)!=r.getLong("amount")) throw new IllegalArgumentException("結算收款關聯錯誤"); linkedReceiptTotal+=r.getLong("amount"); if(r.has("paymentId")){if(linkedPayments.put(r.getString("paymentId"),r.getLong("amount"))!=null) throw new IllegalArgumentException();} else {if(!r.getString("date").equals(st.getString("date"))) throw new IllegalArgumentException(); depositDuring+=r.getLong("amount");}}
            // Replays payments in stored order: each must apply min(amount, debt still open), and
            // coveredDebt is the running total of covered debt. For example, debt 12000
            // with deposit 10000: a 1500 payment applies 1500 and a 3000 payment applies 500.
            long coveredDebt=Math.min(st.getLong("depositUsed"),invoiceDue); if(depositDuring!=coveredDebt) throw new IllegalArgumentException("押金抵付帳單不一致"); long payTotal=0; JSONArray pays=st.getJSONArray("payments"); for(int j=0;j<pays.length();j++){JSONObject p=pays.getJSONObject(j); String pid=p.getString("id"); long amount=Ledger.money(p,"amount"), applied=Ledger.money(p,"invoiceApplied"); if(pid.isEmpty()||!payIds.add(pid)||!accountIds.contains(p.getString("accountId"))||LocalDate.parse(p.getString("date")).isBefore(d)||amount<=0||applied!=Math.min(amount,Math.max(0,invoiceDue-coveredDebt))||linkedPayments.getOrDefault(pid,0L)!=applied) throw new IllegalArgumentException("結算補繳不一致"); coveredDebt+=applied; payTotal+=amount; linkedPayments.remove(pid);} 
            // Linked receipts must sum to the replayed total, and every linked receipt must belong
            // to a listed payment. Payments together may not exceed total − depositUsed.
            long depositNet=0; if(linkedReceiptTotal!=coveredDebt||!linkedPayments.isEmpty()||payTotal>st.getLong("total")-st.getLong("depositUsed")) throw new IllegalArgumentException("結算分配不一致");
            // Snapshotted deposit rows may not be changed, voided or re-dated.
            JSONArray baseDeps=st.getJSONArray("baseDeposits"); Set<String> baseDepIds=new HashSet<>(); for(int j=0;j<baseDeps.length();j++){JSONObject base=baseDeps.getJSONObject(j); baseDepIds.add(base.getString("id")); JSONObject match=null; for(int k=0;k<deposits.length();k++) if(base.getString("id").equals(deposits.getJSONObject(k).getString("id"))) match=deposits.getJSONObject(k); if(match==null||!RentCredits.refunds(match).toString().equals(RentCredits.refunds(base).toString())||match.getLong("amount")!=base.getLong("amount")||match.getBoolean("void")!=base.getBoolean("void")||!match.getString("date").equals(base.getString("date"))||!match.getString("kind").equals(base.getString("kind"))) throw new IllegalArgumentException("已結算押金來源不可撤銷");}
            // After closing, a lease may only gain this settlement's deposit-applied rows and
            // refund rows dated on or after the move-out.
            for(int j=0;j<deposits.length();j++){JSONObject dep=deposits.getJSONObject(j); String dl=dep.getString("leaseId"); if(!lease.equals(dl)||baseDepIds.contains(dep.getString("id"))) continue; if(dep.getString("kind").equals("押金抵付費用")){if(!id.equals(dep.optString("settlementId"))||dep.getBoolean("void")||!dep.getString("date").equals(st.getString("date")))throw new IllegalArgumentException(); depositNet+=dep.getLong("amount");} else if(dep.getString("kind").equals("退還押金")&&!LocalDate.parse(dep.getString("date")).isBefore(d)){}else throw new IllegalArgumentException("退租後只能退款，不能改動押金來源");}
            // The deposit-applied rows must sum exactly to depositUsed, which matches the row plan
            // writes.
            if(depositNet!=st.getLong("depositUsed")) throw new IllegalArgumentException("押金抵付紀錄不一致");
        }
        // A terminated lease without a settlement is rejected, the reverse of the check above.
        for(int i=0;i<leases.length();i++) if(leases.getJSONObject(i).has("terminatedOn") && !leaseIds.contains(leases.getJSONObject(i).getString("id"))) throw new IllegalArgumentException("缺少退租結算");
        // Every settlement-linked or non-cash receipt must point to an existing settlement.
        for(int i=0;i<receipts.length();i++){JSONObject r=receipts.getJSONObject(i); if((r.has("settlementId")||!r.optBoolean("cash",true))&&!ids.contains(r.optString("settlementId"))) throw new IllegalArgumentException("缺少結算收款來源");}
        // Deposit-applied rows left behind by a removed settlement are rejected.
        for(int i=0;i<deposits.length();i++){JSONObject row=deposits.getJSONObject(i); if(row.getString("kind").equals("押金抵付費用")&&!ids.contains(row.optString("settlementId"))) throw new IllegalArgumentException("缺少押金抵付來源");}
    }
}
