/*
 * Creates income rows, sums them, and checks every stored income and its edit history against the
 * account list. create holds the field rules, and the private row check reruns them on stored and
 * historical versions, so both share one set of limits.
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

public final class Income {
    public static JSONObject create(String date, String accountId, String category, String description, long amount) throws JSONException {
        LocalDate.parse(date);
        // Amounts run from 1 to 1,000,000,000. Category and description are stored trimmed.
        if (accountId.isEmpty() || category.trim().isEmpty() || description.trim().isEmpty() || amount <= 0 || amount > 1_000_000_000L) throw new IllegalArgumentException("請填收款帳戶、分類、項目與金額（1至1,000,000,000元）");
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("date", date).put("accountId", accountId).put("category", category.trim()).put("description", description.trim()).put("amount", amount).put("income", true).put("void", false);
    }
    /**
     * total leaves out rows that MovementStats.excluded flags, while cashTotal counts them. Both
     * skip voided rows.
     */
    public static long total(JSONArray incomes, String from, String to, String accountId) throws JSONException { return sum(incomes,from,to,accountId,false); }
    public static long cashTotal(JSONArray incomes, String from, String to, String accountId) throws JSONException { return sum(incomes,from,to,accountId,true); }
    /**
     * Dates are compared as strings, which orders ISO yyyy-MM-dd correctly, and both ends are
     * inclusive. A null accountId takes every account. Example: rows of 500 and 300 in range plus
     * a voided 200 sum to 800. Math.addExact throws on overflow instead of wrapping.
     */
    private static long sum(JSONArray incomes, String from, String to, String accountId, boolean cash) throws JSONException { LocalDate.parse(from);LocalDate.parse(to);long total=0;for(int i=0;i<incomes.length();i++){JSONObject x=incomes.getJSONObject(i);if(!x.optBoolean("void")&&(cash||!MovementStats.excluded(x))&&(accountId==null||accountId.equals(x.getString("accountId")))&&x.getString("date").compareTo(from)>=0&&x.getString("date").compareTo(to)<=0)total=Math.addExact(total,Ledger.money(x,"amount"));}return total; }

    /**
     * create is called only for its checks, and the new id it makes is discarded. void must be
     * present as a boolean.
     */
    private static void row(JSONObject x, Set<String> accounts) throws JSONException { MovementStats.validate(x); create(x.getString("date"),x.getString("accountId"),x.getString("category"),x.getString("description"),Ledger.money(x,"amount")); if(!x.getBoolean("income")||!accounts.contains(x.getString("accountId")))throw new IllegalArgumentException("收入帳戶不存在"); x.getBoolean("void"); }
    /**
     * accounts becomes required once incomes exist. Ids must be non-empty and unique, and voided
     * rows need a reason and a parseable voidedAt. history holds 1 to 1000 snapshots of the same
     * id, none voided or nested, and the last changedAt must equal editedAt.
     */
    public static void validate(JSONObject r) throws JSONException { JSONArray a=r.optJSONArray("incomes"); if(a==null)return; Set<String> accounts=new HashSet<>(), ids=new HashSet<>(); JSONArray accs=r.getJSONArray("accounts"); for(int i=0;i<accs.length();i++)accounts.add(accs.getJSONObject(i).getString("id")); for(int i=0;i<a.length();i++){ JSONObject x=a.getJSONObject(i); row(x,accounts); if(x.getString("id").isEmpty()||!ids.add(x.getString("id")))throw new IllegalArgumentException("收入ID重複"); if(x.getBoolean("void")){if(x.getString("voidReason").trim().isEmpty())throw new IllegalArgumentException("請填撤銷原因");Instant.parse(x.getString("voidedAt"));} JSONArray h=x.optJSONArray("history");if(h!=null){if(h.length()==0||h.length()>1000)throw new IllegalArgumentException("修改紀錄無效");String time="";for(int j=0;j<h.length();j++){JSONObject v=h.getJSONObject(j),p=v.getJSONObject("previous");row(p,accounts);if(!p.getString("id").equals(x.getString("id"))||p.optBoolean("void")||p.has("history"))throw new IllegalArgumentException("修改前版本無效");time=v.getString("changedAt");Instant.parse(time);}if(!time.equals(x.getString("editedAt")))throw new IllegalArgumentException("修改時間不一致");}} }
}
