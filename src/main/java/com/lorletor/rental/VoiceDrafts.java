/*
 * Turns one free-text Chinese bookkeeping sentence into a draft JSON record for a rental ledger.
 * It fills kind, category, date, amount, accounts, properties, splits and lease only where the
 * text supports them, and adds a warning for each gap or conflict. parse drives the work: it
 * normalizes the text, classifies it by keyword signals, and calls transactionDate for dates and
 * integer for every spoken number. It then matches the store's properties, accounts, leases with
 * their units, and expense categories by name. Any number that integer rejects is caught, and the
 * field is left empty or warned about.
 */
package com.lorletor.rental;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Conservative offline parser: it only fills fields its evidence supports and never fabricates an amount. */
public final class VoiceDrafts {
    /**
     * One run of Arabic digits or Chinese numerals, including 兩 and 〇, which integer normalizes;
     * the amount, total and split patterns all use it as their numeric group.
     */
    private static final String NUM = "[0-9零〇一二兩三四五六七八九十百千萬億]+";

    /**
     * Rejects values above 1,000,000,000 and any ambiguous spelling with IllegalArgumentException;
     * overflow in the exact arithmetic throws ArithmeticException, and every caller catches
     * Exception.
     */
    public static long integer(String s) {
        // Folding the variants lets the later checks recognize only one spelling of two and zero.
        s = s.replace("兩", "二").replace("〇", "零");
        // Digits are authoritative; the zh-Hant parser is only needed for written Chinese numerals.
        if (s.matches("[0-9]+")) { long v = Long.parseLong(s); if (v > 1_000_000_000L) throw new IllegalArgumentException(); return v; }
        // A mix of digits and numerals such as 3百 fails here.
        if (!s.matches("[零一二三四五六七八九十百千萬億]+")) throw new IllegalArgumentException();
        // Each numeral maps to its index, so 一零五 becomes "105".
        if (!s.matches(".*[十百千萬億].*")) { // sequential digits such as 一二三
            StringBuilder digits = new StringBuilder(); for (char c : s.toCharArray()) digits.append("零一二三四五六七八九".indexOf(c));
            long v = Long.parseLong(digits.toString()); if (v > 1_000_000_000L) throw new IllegalArgumentException(); return v;
        }
        // total holds finished 萬/億 blocks, section the sum below 萬, number the pending digit,
        // lastUnit the last small unit, and sectionStarted whether a digit awaits its unit.
        long total = 0, section = 0, number = 0, lastUnit = 0; boolean sectionStarted = false;
        for (char c : s.toCharArray()) {
            int d = "零一二三四五六七八九".indexOf(c);
            // Two numerals with no unit between them, as in 二三百, are rejected; 零 leaves number at
            // 0, so 零五 passes.
            if (d >= 0) { if (sectionStarted && number != 0) throw new IllegalArgumentException(); number = d; sectionStarted = true; continue; }
            long unit = switch (c) { case '十' -> 10; case '百' -> 100; case '千' -> 1_000; case '萬' -> 10_000; case '億' -> 100_000_000; default -> throw new IllegalArgumentException(); };
            // 萬 and 億 close a block and reset lastUnit: 三百萬四千 gives 3,000,000 and then 4,000, for
            // 3,004,000. A zero block rejects a bare leading 萬.
            if (unit >= 10_000) {
                long block = Math.addExact(section, number); if (block == 0) throw new IllegalArgumentException();
                total = Math.addExact(total, Math.multiplyExact(block, unit)); section = 0; lastUnit = 0;
            } else {
                // Units below 萬 must strictly descend within a section (三百四十 is valid; 十百 is not).
                if (lastUnit > 0 && unit >= lastUnit) throw new IllegalArgumentException();
                // A unit with no digit before it counts as one, so 十五 is 15 and 一千零十 ends at
                // 1,010.
                if (number == 0) number = 1; section = Math.addExact(section, Math.multiplyExact(number, unit)); lastUnit = unit;
            }
            number = 0; sectionStarted = false;
        }
        // A trailing digit right after 百/千 (二千三) or after 萬/億 (三萬五) is ambiguous and rejected,
        // unless a 零 precedes it (二千零一).
        if (number > 0 && lastUnit > 10 && !s.matches(".*零[一二三四五六七八九]$") || s.matches(".*[萬億][一二三四五六七八九]$")) throw new IllegalArgumentException();
        // The cap is checked again because units can exceed it: 二十億 yields 2,000,000,000 and is
        // rejected.
        long result = Math.addExact(total, Math.addExact(section, number));
        if (result > 1_000_000_000L) throw new IllegalArgumentException();
        return result;
    }

    /**
     * Plain substring test with no word boundaries.
     */
    private static boolean has(String text, String... values) {
        for (String value : values) if (text.contains(value)) return true; return false;
    }

    /** Boundary matching prevents R2 from contaminating R27 and similar IDs. */
    private static boolean named(String text, String label) {
        // Quoting makes regex characters in a name match literally; only ASCII letters and digits
        // count as neighbours, so an adjacent Chinese character still allows a match.
        return !label.isEmpty() && Pattern.compile("(?<![0-9A-Za-z])" + Pattern.quote(label) + "(?![0-9A-Za-z])", Pattern.CASE_INSENSITIVE).matcher(text).find();
    }

    /**
     * Keeps the source entries whose field value is named in the text. A shorter name contained in
     * an already kept name is skipped even if it also appears on its own, so 信義二館 never also picks
     * 信義.
     */
    private static List<JSONObject> entities(String text, JSONArray source, String field) throws JSONException {
        List<JSONObject> all = new ArrayList<>(), kept = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) all.add(source.getJSONObject(i));
        // Longest first, so containers are kept before the names they contain.
        all.sort(Comparator.comparingInt((JSONObject o) -> o.optString(field).length()).reversed());
        // The label lets the inner loop jump to the next candidate.
        already:
        for (JSONObject item : all) { String name = item.getString(field); for (JSONObject chosen : kept) if (chosen.getString(field).contains(name)) continue already; if (named(text, name)) kept.add(item); }
        return kept;
    }

    /**
     * Returns the one stated date as yyyy-MM-dd, or "" after adding a warning. It accepts a spoken
     * month 月 and day 日/號 with an optional year, numeric yyyy-mm-dd or yyyy/mm/dd, and 今天, 昨天 or
     * 前天 counted back from today.
     */
    static String transactionDate(String text, LocalDate today, JSONArray warnings) {
        List<String> absolute = new ArrayList<>();
        // Groups 1–3 hold the spoken year, month and day, and groups 4–6 the numeric form; the
        // lookbehind keeps a year from starting inside a longer digit run.
        Matcher m = Pattern.compile("(?<![0-9])(?:(20[0-9]{2})[-/年])?([0-9零〇一二兩三四五六七八九十]+)[月]([0-9零〇一二兩三四五六七八九十]+)(?:日|號)|(?<![0-9])(20[0-9]{2})[-/](\\d{1,2})[-/](\\d{1,2})(?![0-9])").matcher(text);
        boolean invalid = false; boolean impliedYear = false;
        // A rejected numeral or an impossible date such as 2月30日 makes LocalDate.of throw and
        // voids the whole date, not just that match.
        while (m.find()) try {
            boolean iso = m.group(4) != null; String year = iso ? m.group(4) : m.group(1);
            int y = year == null ? today.getYear() : Integer.parseInt(year);
            int mo = (int)integer(iso ? m.group(5) : m.group(2));
            int d = (int)integer(iso ? m.group(6) : m.group(3));
            absolute.add(LocalDate.of(y,mo,d).toString());
            if (year == null) impliedYear = true;
        } catch (Exception e) { invalid = true; }
        boolean relativeToday = text.contains("今天");
        boolean relativeYesterday = text.contains("昨天");
        boolean relativeDayBeforeYesterday = text.contains("前天");
        // Relative words add to the explicit dates, so 昨天3月5日 counts as two dates.
        if (relativeToday) absolute.add(today.toString());
        if (relativeYesterday) absolute.add(today.minusDays(1).toString());
        if (relativeDayBeforeYesterday) absolute.add(today.minusDays(2).toString());
        if (invalid) { warnings.put("日期無效，請點日曆補選"); return ""; }
        // Counting is by occurrence, so the same date said twice also yields "".
        if (absolute.size() > 1) { warnings.put("說了多個日期，請指定交易日期"); return ""; }
        if (absolute.size() == 1) {
            if (impliedYear) warnings.put("未說年份，日期先使用今年（" + today.getYear() + "年），請確認");
            return absolute.get(0);
        }
        return "";
    }

    /**
     * The store must hold properties, accounts, leases and units arrays, or getJSONArray throws
     * JSONException.
     */
    public static JSONObject parse(String raw, LocalDate today, JSONObject store) throws JSONException {
        if (raw.trim().isEmpty() || raw.length() > 4000) throw new IllegalArgumentException("請輸入4000字以內的記帳內容");
        // 12,000元 becomes 12000元 instead of two numbers.
        String text = raw.trim().replace('，', ',').replaceAll("(?<=\\d),(?=\\d)", "");
        JSONArray warnings = new JSONArray();
        // Each keyword family adds at most one, so signals runs from 0 to 3; anything but 1 leaves
        // kind empty.
        int signals = (has(text, "提款", "提領", "提取", "轉帳", "轉入", "轉出") ? 1 : 0)
            + (has(text, "收到租金", "收租", "租金收入", "收到房租") || Pattern.compile("(?:收到|收取).{0,40}(?:租金|房租)").matcher(text).find() ? 1 : 0)
            + (has(text, "修繕", "維修", "更換", "電梯保養", "清潔", "打掃", "房貸", "支出", "付款", "花了") ? 1 : 0);
        if (signals != 1) warnings.put("請選擇這一筆是支出、收到租金或提款／轉帳");
        // With exactly one signal, only one of these tests can be true.
        String kind = signals != 1 ? "" : has(text, "提款", "提領", "提取", "轉帳", "轉入", "轉出") ? "轉帳" : has(text, "收到租金", "收租", "租金收入", "收到房租") || Pattern.compile("(?:收到|收取).{0,40}(?:租金|房租)").matcher(text).find() ? "收款" : "支出";
        // Blocked drafts are still fully parsed; only the flag and the warning mark them.
        boolean blocked = has(text, "押金", "退款", "退還", "退租", "手續費");
        if (blocked) warnings.put("押金／退款／退租請使用專用入口；含手續費請拆成轉帳與支出兩筆");
        // Earlier keywords win, so 電梯保養維修 gives 電梯保養; the catalog checks below may replace or
        // clear this value.
        String category = has(text, "電梯保養") ? "電梯保養" : has(text, "清潔", "打掃") ? "清潔打掃" : has(text, "房貸") ? "房貸扣款" : has(text, "修繕", "維修", "更換") ? "修繕" : has(text, "其他費用") ? "其他費用" : "";
        String date = transactionDate(text, today, warnings);
        Object amount = JSONObject.NULL; List<Long> amounts = new ArrayList<>();
        // A total phrase matches here too: 100元, 200元, 總共300元 gives three amounts but one total,
        // 300.
        Matcher amountM = Pattern.compile("(" + NUM + ")\\s*(?:元|塊)").matcher(text); boolean bad=false; while (amountM.find()) try { amounts.add(integer(amountM.group(1))); } catch (Exception e) { bad=true; }
        Matcher totalM = Pattern.compile("(?:總共|合計|總額|總金額|共計)\\s*(" + NUM + ")\\s*(?:元|塊)").matcher(text); List<Long> totals = new ArrayList<>(); while (totalM.find()) try { totals.add(integer(totalM.group(1))); } catch (Exception e) { bad=true; }
        // Any rejected numeral voids both lists, even when a total was found.
        if (!bad && totals.size()==1) amount=totals.get(0); else if (!bad && amounts.size()==1) amount=amounts.get(0); else warnings.put("金額未明確或有多筆金額，請自行填總金額（建議說金額加元）");
        // 負200元 or 3.5元 clears an amount that was already chosen.
        if (Pattern.compile("(?:負|[-－])\\s*" + NUM + "\\s*(?:元|塊)").matcher(text).find() || Pattern.compile(NUM + "(?:點|\\.)" + NUM + "\\s*(?:元|塊)").matcher(text).find()) { amount = JSONObject.NULL; warnings.put("本版只接受正整數金額，請核對"); }
        JSONArray properties = store.getJSONArray("properties"), accounts = store.getJSONArray("accounts"), leases = store.getJSONArray("leases"), units = store.getJSONArray("units");
        List<JSONObject> propHits = entities(text, properties, "name"), accountHits = entities(text, accounts, "name");
        JSONArray propertyIds = new JSONArray(), propertySplits = new JSONArray();
        for (JSONObject p : propHits) {
            propertyIds.put(p.getString("id"));
            // The split is the first number with 元 after the name; a rejected numeral just leaves
            // that property without a split.
            Matcher am = Pattern.compile(Pattern.quote(p.getString("name"))+"\\s*(?:分攤|修繕|維修)?\\s*(" + NUM + ")\\s*(?:元|塊)", Pattern.CASE_INSENSITIVE).matcher(text);
            if (am.find()) try { propertySplits.put(new JSONObject().put("propertyId", p.getString("id")).put("amount", integer(am.group(1)))); } catch (Exception ignored) {}
        }
        String accountId = !kind.equals("轉帳") && accountHits.size()==1 ? accountHits.get(0).getString("id") : "";
        String fromId="", toId="";
        // A second account in the same role sets "?", so that slot ends up empty instead of
        // guessed.
        if (kind.equals("轉帳")) { for (JSONObject a : accountHits) { String name=a.getString("name"); if (Pattern.compile("(?:從|由|轉出)\\s*"+Pattern.quote(name),Pattern.CASE_INSENSITIVE).matcher(text).find()){ fromId=fromId.isEmpty()? a.getString("id"):"?";}if(Pattern.compile("(?:到|至|轉入)\\s*"+Pattern.quote(name),Pattern.CASE_INSENSITIVE).matcher(text).find()){toId=toId.isEmpty()? a.getString("id"):"?";}}
            if(fromId.equals("?")) fromId=""; if(toId.equals("?")) toId="";
        }
        List<JSONObject> leaseHits = new ArrayList<>();
        // Terminated leases and leases whose unit is missing are skipped. When properties were
        // named, the unit must belong to one of them.
        for (int i=0;i<leases.length();i++){ JSONObject l=leases.getJSONObject(i); if(l.has("terminatedOn"))continue; JSONObject u=null; for(int j=0;j<units.length();j++) if(units.getJSONObject(j).getString("id").equals(l.getString("unitId"))) u=units.getJSONObject(j); if(u==null)continue; boolean code=named(text,u.getString("code")), tenant=named(text,l.getString("tenant")); if(code||tenant){ if(!propHits.isEmpty()){boolean same=false;for(JSONObject p:propHits)if(p.getString("id").equals(u.getString("propertyId")))same=true;if(!same)continue;}
        // A historical receipt must match the lease active on its
        // transaction date, not whatever room later reuses the same code.
        LocalDate txDate = date.isEmpty() ? today : LocalDate.parse(date);
        // Both bounds are inclusive, and the check uses today when no date was found.
        if (!txDate.isBefore(LocalDate.parse(l.getString("start")))
                && !txDate.isAfter(Settlements.effectiveEnd(l))) leaseHits.add(l); } }
        // A single active catalog name overrides the keyword category and turns an empty kind into
        // 支出, but the earlier kind warning stays. Two or more hits clear the category.
        JSONArray categories = ExpenseCategories.catalog(store); List<String> categoryIds=new ArrayList<>(); for(int i=0;i<categories.length();i++){JSONObject c=categories.getJSONObject(i);if(c.getBoolean("active")&&text.contains(c.getString("name")))categoryIds.add(c.getString("id"));} if(categoryIds.size()==1){category=categoryIds.get(0); if(kind.isEmpty())kind="支出";} else if(categoryIds.size()>1){warnings.put("辨識到多個支出類別，請自行選擇"); category="";}
        // A keyword category such as 修繕 survives only if it is also an active catalog id.
        boolean validCategory=false;for(int i=0;i<categories.length();i++)if(categories.getJSONObject(i).getString("id").equals(category)&&categories.getJSONObject(i).getBoolean("active"))validCategory=true;if(!validCategory)category="";
        if(date.isEmpty())warnings.put("日期待補選"); if(kind.equals("支出")&&category.isEmpty())warnings.put("支出分類待選");
        if(kind.equals("收款")&&leaseHits.size()!=1)warnings.put("租約未唯一辨識，請選房號與租客");
        if(kind.equals("轉帳")&&(fromId.isEmpty()||toId.isEmpty()))warnings.put("轉出／轉入帳戶需分別確認");else if(!kind.equals("轉帳")&&accountId.isEmpty())warnings.put("實際付款／收款帳戶待選");
        if(kind.equals("支出")&&propHits.size()>1&&propertySplits.length()!=propHits.size())warnings.put("多棟分攤未明確，請逐棟填金額，不自動平均");
        // leaseId is filled only for exactly one matching lease; raw keeps the trimmed input, not
        // the comma-normalized text.
        return new JSONObject().put("raw",raw.trim()).put("kind",kind).put("category",category).put("date",date).put("amount",amount).put("accountId",accountId).put("fromId",fromId).put("toId",toId).put("propertyIds",propertyIds).put("splits",propertySplits).put("leaseId",leaseHits.size()==1 ? leaseHits.get(0).getString("id"):"").put("warnings",warnings).put("blocked",blocked);
    }
}
