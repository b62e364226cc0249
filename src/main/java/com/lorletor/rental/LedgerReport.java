/*
 * Turns the data object d (expenses, incomes and transfers plus lookup arrays for accounts,
 * properties and expense categories) into filtered record lists and a report object, then writes
 * that report as a three-sheet workbook. select filters by month prefix, void state and a
 * free-text needle matched against a search string composed per record. The typed overload then
 * narrows by kind, and build totals the amounts and flattens each record into display fields.
 * workbook and LedgerPdf.write read only the report. A record is a transfer whenever it has
 * fromId.
 */
package com.lorletor.rental;

import java.io.IOException;
import java.io.OutputStream;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Filters ledger records and builds the report data used by the PDF and workbook exports. */
final class LedgerReport {
    /**
     * Linear scan where the first match wins. The id itself is returned when the collection is
     * missing or nothing matches.
     */
    static String name(JSONObject d,String c,String id,String field){JSONArray a=d.optJSONArray(c);if(a!=null)for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i);if(o!=null&&id.equals(o.optString("id")))return o.optString(field);}return id;}
    /**
     * Income categories are stored as plain text, while expense categories are ids resolved
     * through ExpenseCategories.
     */
    static String category(JSONObject d,JSONObject e){return e.optBoolean("income")?e.optString("category"):ExpenseCategories.name(d.optJSONArray("expenseCategories"),e.optString("category"));}
    /**
     * Produces text like "A $1,500；B $2,000" with property names looked up by id. It returns an
     * empty string when there are no splits.
     */
    static String splits(JSONObject d,JSONObject e){StringBuilder s=new StringBuilder();JSONArray a=e.optJSONArray("splits");if(a!=null)for(int i=0;i<a.length();i++){JSONObject x=a.optJSONObject(i);if(i>0)s.append("；");s.append(name(d,"properties",x.optString("propertyId"),"name")).append(" $").append(String.format(Locale.US,"%,d",x.optLong("amount")));}return s.toString();}

    /** @param state 0 all, 1 active, 2 voided. */
    static List<JSONObject> select(JSONObject d, String month, int state, String text, boolean transfersOnly) throws JSONException {
        // An empty needle matches every record, since contains("") is always true.
        List<JSONObject> result=new ArrayList<>();String needle=text.trim().toLowerCase(Locale.ROOT);
        // transfersOnly limits the scan to transfers. month is matched as a prefix of the date
        // string. The search text combines date, category, amount, description, accounts, splits
        // and status words, and the needle is also tried against DisplayText.money applied to that
        // text.
        for(String c:transfersOnly?new String[]{"transfers"}:new String[]{"expenses","incomes","transfers"}){JSONArray a=d.optJSONArray(c);if(a==null)continue;for(int i=0;i<a.length();i++){JSONObject e=a.getJSONObject(i);boolean v=e.optBoolean("void");if(!month.isEmpty()&&!e.optString("date").startsWith(month))continue;if(state==1&&v||state==2&&!v)continue;boolean transfer=e.has("fromId");String cat=transfer?"轉帳 資金互轉 不計收支":category(d,e),account=transfer?name(d,"accounts",e.optString("fromId"),"name")+" → "+name(d,"accounts",e.optString("toId"),"name"):name(d,"accounts",e.optString("accountId"),"name");String search=(e.optString("date")+" "+cat+" $"+e.optString("amount")+" "+e.optString("description")+" "+account+" "+splits(d,e)+(transfer?"":(e.optBoolean("income")?" 收入":" 支出"))+(MovementStats.excluded(e)?" 不計收支 不列入":"")+(v?" 已撤銷":""));if((search+" "+DisplayText.money(search)).toLowerCase(Locale.ROOT).contains(needle))result.add(e);}}
        // Sorts newest first by plain string comparison of dates. The sort is stable, so records
        // with equal dates keep their collection order.
        result.sort(Comparator.comparing((JSONObject e)->e.optString("date")).reversed());return result;}
    static List<JSONObject> select(JSONObject d, String month, int state, String text, boolean transfersOnly, int type) throws JSONException {
        // type 1 keeps non-transfer income, 2 keeps non-transfer expenses, and 3 keeps transfers.
        // type is ignored when transfersOnly is set.
        List<JSONObject> base=select(d,month,state,text,transfersOnly);if(transfersOnly||type==0)return base;base.removeIf(e->type==3?!e.has("fromId"):e.has("fromId")||(type==1?!e.optBoolean("income"):e.optBoolean("income")));return base;}
    static JSONObject build(JSONObject d,String month,int state,String text,boolean includeVoided)throws JSONException{return build(d,month,state,text,includeVoided,0);}
    static JSONObject build(JSONObject d,String month,int state,String text,boolean includeVoided,int type)throws JSONException{
        JSONArray rows=new JSONArray();long income=0,expense=0,transfer=0;
        // Without includeVoided, voided rows are dropped even if state selected them. Only records that are
        // neither voided nor excluded reach the totals, and addExact throws ArithmeticException on
        // overflow instead of wrapping. "record" is a deep copy made by reparsing, and voidedAt
        // falls back to voidDate.
        for(JSONObject e:select(d,month,state,text,false,type)){boolean v=e.optBoolean("void"),in=e.optBoolean("income"),tr=e.has("fromId");if(v&&!includeVoided)continue;if(!v&&!MovementStats.excluded(e)){long a=e.getLong("amount");if(tr)transfer=Math.addExact(transfer,a);else if(in)income=Math.addExact(income,a);else expense=Math.addExact(expense,a);}rows.put(new JSONObject().put("record",new JSONObject(e.toString())).put("date",e.getString("date")).put("kind",tr?"轉帳":in?"收入":"支出").put("category",tr?"資金互轉（不計收支）":category(d,e)).put("description",e.optString("description")).put("amount",e.getLong("amount")).put("account",tr?name(d,"accounts",e.optString("fromId"),"name")+" → "+name(d,"accounts",e.optString("toId"),"name"):name(d,"accounts",e.optString("accountId"),"name")).put("splits",splits(d,e)).put("excluded",MovementStats.excluded(e)).put("void",v).put("voidReason",e.optString("voidReason")).put("voidedAt",e.optString("voidedAt",e.optString("voidDate"))));}
        // type and state index the label arrays, so values outside 0..3 and 0..2 throw. The
        // creation time uses Taipei time to the minute. properties is copied so workbook can
        // resolve property names from the report alone.
        return new JSONObject().put("items",rows).put("income",income).put("expense",expense).put("transfer",transfer).put("conditions",new String[]{"全部收支（含轉帳）","收入","支出","轉帳"}[type]+" · "+(month.isEmpty()?"全部月份":month)+" · "+new String[]{"全部紀錄","有效紀錄","已撤銷"}[state]+(text.trim().isEmpty()?"":" · 搜尋："+text.trim())+" · "+(includeVoided?"含撤銷":"不含撤銷")).put("createdAt",ZonedDateTime.now(ZoneId.of("Asia/Taipei")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))).put("properties",d.getJSONArray("properties"));
    }

    /**
     * The difference is income minus expense, so transfers never affect it. A missing transfer
     * total reads as 0.
     */
    static void workbook(OutputStream out,JSONObject report)throws IOException,JSONException{List<Object[]> sum=new ArrayList<>(),items=new ArrayList<>(),splits=new ArrayList<>();sum.add(new Object[]{"收支總覽","內容／金額"});sum.add(new Object[]{"篩選條件",report.getString("conditions")});sum.add(new Object[]{"匯出時間",report.getString("createdAt")});sum.add(new Object[]{"一般收入",report.getLong("income")});sum.add(new Object[]{"支出",report.getLong("expense")});sum.add(new Object[]{"轉帳（不計收支）",report.optLong("transfer")});sum.add(new Object[]{"收支差額",report.getLong("income")-report.getLong("expense")});sum.add(new Object[]{"計算口徑","明細含資金互轉；轉帳、勾選不計收支及已撤銷不計收入、支出與差額。收入僅一般收入，不含租金收款及押金。分攤表不可重複加總。"});
        // Excluded rows are replaced by OwnerWorkbook.muted's result. Split rows come from the raw
        // record with property names resolved from the report's properties, and they repeat the
        // parent's status so voided allocations remain identifiable.
        items.add(new Object[]{"日期","類型","項目／說明","金額","分類","帳戶","分攤摘要","狀態","撤銷原因","撤銷時間","紀錄ID","照片數"});splits.add(new Object[]{"紀錄ID","日期","項目","不動產","分攤金額","狀態"});JSONArray rows=report.getJSONArray("items");for(int i=0;i<rows.length();i++){JSONObject r=rows.getJSONObject(i),e=r.getJSONObject("record");String s=r.getBoolean("void")?"已撤銷":r.optBoolean("excluded")?"不計收支":"有效";items.add(new Object[]{r.getString("date"),r.getString("kind"),r.getString("description"),r.getLong("amount"),r.getString("category"),r.getString("account"),r.getString("splits"),s,r.getString("voidReason"),r.getString("voidedAt"),e.getString("id"),ExpensePhotos.photos(e).length()});if(r.optBoolean("excluded"))items.set(items.size()-1,OwnerWorkbook.muted(items.get(items.size()-1)));JSONArray parts=e.optJSONArray("splits");if(parts!=null)for(int j=0;j<parts.length();j++){JSONObject p=parts.getJSONObject(j);splits.add(new Object[]{e.getString("id"),r.getString("date"),r.getString("description"),name(report,"properties",p.getString("propertyId"),"name"),p.getLong("amount"),s});}}
        // Each width array matches its header row, with 2, 12 and 6 columns.
        OwnerWorkbook.writeTables(out,sum,items,splits,new String[]{"總覽","收支明細","分攤明細"},new double[][]{{28,95},{16,10,60,18,20,28,65,12,35,28,40,12},{40,16,60,28,18,12}});}
}
