/*
 * Checks and upgrades imported backup JSON, routes the results of launched activities by request
 * code, and builds UI helpers for filter panels, full-screen form dialogs, record menus and lease
 * editor sessions. validateBackup first adds the empty collections that older backup versions
 * lack, then checks parcels, units, leases, invoices and share records in that order, because each
 * step needs the id sets built by the step before it. Filter panels share the expandedFilters map,
 * so a panel's open state survives being rebuilt. Form dialogs compare an input fingerprint taken
 * when they are built with the current one before they allow a cancel.
 */
package com.lorletor.rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Open or closed state of each filter panel, keyed by the key passed to FilterPanel; a missing
     * key means closed.
     */
    private final Map<String, Boolean> expandedFilters = new HashMap<>();

    /**
     * Throws on the first rule broken, either as IllegalArgumentException or as an exception from
     * org.json or date parsing. It also changes the passed object in place, so after it succeeds
     * every collection needed by later steps exists.
     */
    private void validateBackup(JSONObject backup) throws Exception {
        // Only versions 1 to 15 of the "rental-catalog" format are accepted; a missing format or
        // version field makes getString or getInt throw.
        if (!"rental-catalog".equals(backup.getString("format")) || backup.getInt("version") < 1 || backup.getInt("version") > 15) throw new IllegalArgumentException();
        // Older backup versions lack these collections; add them empty.
        if (backup.getInt("version") == 1) { backup.put("invoices", new JSONArray()); backup.put("receipts", new JSONArray()); }
        // Each upgrade step runs for every version below its threshold, so a version 2 backup gets
        // every step from this one on, but not the invoice and receipt arrays added for version 1
        // only.
        if (backup.getInt("version") < 3) for (String key : new String[]{"accounts","expenses","transfers","reconciliations"}) backup.put(key, new JSONArray());
        if (backup.getInt("version") < 4) backup.put("deposits", new JSONArray());
        if (backup.getInt("version") < 5) backup.put("settlements", new JSONArray());
        if (backup.getInt("version") < 6) backup.put("meterReadings", new JSONArray());
        if (backup.getInt("version") < 7) backup.put("expenseCategories", ExpenseCategories.defaults());
        if (backup.getInt("version") < 12) { backup.put("owners", new JSONArray()); backup.put("reportShares", new JSONArray()); }
        if (backup.getInt("version") < 13) backup.put("voidRecords", new JSONArray());
        if (backup.getInt("version") < 14) backup.put("incomes", new JSONArray());
        // The bare getJSONArray calls serve only as checks: org.json throws when a key is missing
        // or is not an array.
        backup.getJSONArray("incomes"); Income.validate(backup); backup.getJSONArray("reportShares"); Owners.validate(backup); VoidRecords.validate(backup); LeaseFiles.validate(backup);
        InitialMeterPhotos.files(backup);
        ExpensePhotos.files(backup);
        // parcels holds "properties" ids, properties holds "units" ids and leases holds lease ids;
        // codes makes unit codes unique within one parcel.
        Set<String> parcels = new HashSet<>(), properties = new HashSet<>(), leases = new HashSet<>(), codes = new HashSet<>();
        JSONArray parcelRows = backup.getJSONArray("properties"), propertyRows = backup.getJSONArray("units"), leaseRows = backup.getJSONArray("leases");
        // Set.add returns false for an id already seen, so a duplicate id fails here just like an
        // empty id or a blank name.
        for (int i = 0; i < parcelRows.length(); i++) { JSONObject p = parcelRows.getJSONObject(i); if (p.getString("id").isEmpty()||!parcels.add(p.getString("id"))||p.getString("name").trim().isEmpty()||(!p.getString("type").equals("土地")&&!p.getString("type").equals("建築物"))) throw new IllegalArgumentException(); }
        // Codes are trimmed and lowercased before the uniqueness check, so "A1" and " a1" under
        // the same parcel collide, while the same code under two parcels is allowed. A present
        // "enabled" field must be a boolean, or getBoolean throws.
        for (int i = 0; i < propertyRows.length(); i++) { JSONObject u = propertyRows.getJSONObject(i); String code = u.getString("code").trim(); if (u.has("enabled")) u.getBoolean("enabled"); if (u.getString("id").isEmpty()||!properties.add(u.getString("id"))||!parcels.contains(u.getString("propertyId"))||code.isEmpty()||!codes.add(u.getString("propertyId")+"|"+code.toLowerCase(Locale.ROOT))||!Arrays.asList("房間","整棟","車格","土地出租範圍","其他空間").contains(u.getString("type"))) throw new IllegalArgumentException(); }
        // The end date may equal the start date. Rent must fall in (0, 1,000,000,000], the due day
        // in 1 to 31, and a null water field skips its check.
        for (int i = 0; i < leaseRows.length(); i++) { JSONObject c = leaseRows.getJSONObject(i); if (c.getString("id").isEmpty()||!leases.add(c.getString("id"))||!properties.contains(c.getString("unitId"))||c.getString("tenant").trim().isEmpty()||!Patterns.EMAIL_ADDRESS.matcher(c.getString("email")).matches()||LocalDate.parse(c.getString("end")).isBefore(LocalDate.parse(c.getString("start")))||c.getLong("rent")<=0||c.getLong("rent")>1_000_000_000L||c.getLong("deposit")<0||c.getInt("dueDay")<1||c.getInt("dueDay")>31||(!c.isNull("water")&&c.getLong("water")<0)) throw new IllegalArgumentException(); }
        // Every pair of leases is compared once (j starts at i+1), and two leases on the same unit
        // whose terms overlap reject the whole backup.
        for (int i = 0; i < leaseRows.length(); i++) { JSONObject c = leaseRows.getJSONObject(i); Ledger.money(c,"rent"); Ledger.money(c,"deposit"); Ledger.money(c,"electricRate"); if (!c.isNull("water")) Ledger.money(c,"water"); RentTerms.validate(c); if (!Arrays.asList("租客自行繳水電","管理者代收水電").contains(c.getString("utilities"))) throw new IllegalArgumentException(); for (int u=0;u<propertyRows.length();u++) { if (propertyRows.getJSONObject(u).getString("id").equals(c.getString("unitId"))) propertyRows.getJSONObject(u); } for(int j=i+1;j<leaseRows.length();j++){JSONObject next=leaseRows.getJSONObject(j);for(int u=0;u<propertyRows.length();u++){if(propertyRows.getJSONObject(u).getString("id").equals(next.getString("unitId"))) propertyRows.getJSONObject(u);}if(c.getString("unitId").equals(next.getString("unitId"))&&Settlements.overlaps(c,next)) throw new IllegalArgumentException("備份租約重疊"); } }
        JSONArray invoices = backup.getJSONArray("invoices");
        // Only invoices whose leaseId matches a lease are range-checked here. A month is accepted
        // if any day of it falls inside the term: a lease starting mid-month still covers that
        // month, while the month before, which ends before the start, is rejected.
        for (int i = 0; i < invoices.length(); i++) { JSONObject inv = invoices.getJSONObject(i); for(int c=0;c<leaseRows.length();c++){ JSONObject lease=leaseRows.getJSONObject(c); if(lease.getString("id").equals(inv.getString("leaseId"))){ YearMonth m=YearMonth.parse(inv.getString("month")); if(m.atEndOfMonth().isBefore(LocalDate.parse(lease.getString("start")))||m.atDay(1).isAfter(LocalDate.parse(lease.getString("end")))) throw new IllegalArgumentException("帳單月份超出租期"); } } }
        Set<String> sharedOwners=new HashSet<>(); JSONArray records=backup.getJSONArray("reportShares");
        // The key audience_subjectId allows one share record per owner or tenant, and the subject
        // must be found in owners or leases depending on the audience. A url and a valid email are
        // required only when the status is "shared"; an endpoint is checked whenever it is
        // present.
        for(int i=0;i<records.length();i++){JSONObject d=records.getJSONObject(i); String role=d.getString("audience"), id=d.getString("subjectId"); if(!Arrays.asList("owner","tenant").contains(role)||!sharedOwners.add(role+"_"+id)||Owners.find(backup.getJSONArray(role.equals("owner")?"owners":"leases"),id)==null||!Arrays.asList("shared","revoked","unconfirmed").contains(d.getString("status"))) throw new IllegalArgumentException("分享紀錄無效"); if(d.optString("status").equals("shared")){SyncProtocol.reportUrl(d.getString("url"));if(!Owners.email(d.getString("email"))) throw new IllegalArgumentException("分享 Gmail 無效");}if(d.has("endpoint")) SyncProtocol.endpoint(d.getString("endpoint")); }
        // The ledger and bookkeeping checks run last, after the upgrade steps have added any
        // collections they read.
        Ledger.validate(invoices, backup.getJSONArray("receipts"), leases); Bookkeeping.validate(backup);
    }

    /**
     * Each request code goes to its own handler. The three report or workbook writers need an OK
     * result with a URI; without one, they synchronously clear their pending flag in the
     * "workflow" preferences.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 56) {
            if (result == RESULT_OK && data != null && data.getData() != null) writeLedgerReport(data.getData());
            else getSharedPreferences("workflow", MODE_PRIVATE).edit().remove("pendingLedger").commit();
            return;
        }
        if (request == 47) {
            if (result == RESULT_OK && data != null && data.getData() != null) writeOwnerWorkbook(data.getData());
            else getSharedPreferences("workflow", MODE_PRIVATE).edit().remove("pendingWorkbook").commit();
            return;
        }
        if (request == 46) {
            if (result == RESULT_OK && data != null && data.getData() != null) writeOwnerReport(data.getData());
            else getSharedPreferences("workflow", MODE_PRIVATE).edit().remove("pendingReport").commit();
            return;
        }
        // These delegated handlers receive every result, including cancellations, and decide for
        // themselves what to do with it.
        if (request == 45) { voiceResult(result, data); return; }
        if (request == 53 || request == 54 || request == 55) { leaseAttachmentResult(request, result, data); return; }
        if (request == 51 || request == 52) { initialMeterPhotoResult(request, result, data); return; }
        if (request == 49 || request == 50) { expensePhotoResult(request, result, data); return; }
        if (request == 48) { contractResult(result, data); return; }
        if (request == 43 || request == 44) { photoResult(request, result, data); return; }
        // Only the two archive requests that remain need an OK result with a URI; anything else is
        // ignored here.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        if (request == 41) exportArchive(data.getData());
        else if (request == 42) readArchive(data.getData());
    }

    /**
     * Adds a header row (toggle and reset buttons), a collapsible controls container and a summary
     * line to the parent, in that order.
     */
    private final class FilterPanel {
        final Button reset;
        final LinearLayout controls;
        final TextView summary;
        FilterPanel(LinearLayout parent, String key) {
            LinearLayout header=new LinearLayout(MainActivity.this); header.setGravity(Gravity.CENTER_VERTICAL);
            Button toggle=styledButton("搜尋與篩選",false,false); Drawable icon=getDrawable(R.drawable.action_filter).mutate(); icon.setTint(uiColor(Color.rgb(100,67,43))); icon.setBounds(0,0,dp(18),dp(18)); toggle.setCompoundDrawables(icon,null,null,null); toggle.setCompoundDrawablePadding(dp(8)); toggle.setGravity(Gravity.CENTER_VERTICAL|Gravity.START); header.addView(toggle, new LinearLayout.LayoutParams(0,-2,1));
            // reset gets no click listener in this constructor.
            reset=styledButton("重設",false,false); reset.setTextSize(13); reset.setContentDescription("重設搜尋與篩選"); LinearLayout.LayoutParams ro=new LinearLayout.LayoutParams(-2,-2); ro.leftMargin=dp(8); header.addView(reset, ro);
            LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-1,-2); rp.bottomMargin=dp(6); parent.addView(header, rp);
            controls=new LinearLayout(MainActivity.this); controls.setOrientation(LinearLayout.VERTICAL);
            // The starting visibility comes from expandedFilters, so rebuilding a panel with the
            // same key keeps it open or closed as before.
            boolean expanded=expandedFilters.getOrDefault(key, false); controls.setVisibility(expanded?View.VISIBLE:View.GONE);
            parent.addView(controls, new LinearLayout.LayoutParams(-1,-2));
            summary=text("目前：",13,uiColor(Color.DKGRAY)); parent.addView(summary, new LinearLayout.LayoutParams(-1,-2));
            // Syncs the toggle's arrow and accessibility description with the current visibility
            // of the controls; it runs once at build time and after each toggle.
            Runnable refresh=() -> { boolean open=controls.getVisibility()==View.VISIBLE; toggle.setText("搜尋與篩選"+(open?"  ⌃":"  ⌄")); toggle.setContentDescription("搜尋與篩選，"+(open?"已展開":"已收合")); };
            refresh.run(); toggle.setOnClickListener(v -> { boolean show=controls.getVisibility()!=View.VISIBLE; controls.setVisibility(show?View.VISIBLE:View.GONE); expandedFilters.put(key, show); refresh.run(); });
        }
    }

    /**
     * Full-screen editor with a back bar, a scrolling form and a footer whose buttons replace the
     * AlertDialog buttons.
     */
    private final class FullFormDialog extends AlertDialog {
        private final View inputs; private final LinearLayout page; private final Button cancel, positive, neutral; private String baseline;
        /**
         * A form that is already a ScrollView gets the padding on its first child; any other form
         * is padded directly and wrapped in a new ScrollView later on.
         */
        FullFormDialog(String title, View form, String saveText, String deleteText) { super(MainActivity.this, editorTheme()); requestWindowFeature(Window.FEATURE_NO_TITLE); setCanceledOnTouchOutside(false); inputs=form; compactInputs(inputs); boolean scroll=form instanceof ScrollView; if(scroll){View first=((ScrollView)form).getChildAt(0); if(first!=null)first.setPadding(0,dp(4),0,dp(8));}else form.setPadding(0,dp(4),0,dp(8)); page=form(); page.setBackgroundColor(uiColor(Color.rgb(248,244,237))); page.setPadding(0,0,0,0);
            LinearLayout bar=new LinearLayout(MainActivity.this); bar.setPadding(dp(8),dp(4),dp(12),dp(4)); bar.setGravity(Gravity.CENTER_VERTICAL); Button back=iconButton(R.drawable.action_back,"取消並返回"); back.setOnClickListener(v->cancel()); bar.addView(back,new LinearLayout.LayoutParams(dp(48),dp(48))); TextView heading=text(title,20,uiColor(Color.rgb(77,57,39))); heading.setTypeface(null, Typeface.BOLD); bar.addView(heading,headerTitleParams()); page.addView(bar);
            ScrollView scroller=scroll?(ScrollView)form:new ScrollView(MainActivity.this); if(!scroll)scroller.addView(form); scroller.setFillViewport(true); scroller.setPadding(dp(12),0,dp(12),dp(8)); page.addView(scroller,new LinearLayout.LayoutParams(-1,0,1));
            // Footer order is cancel, optional delete, then save, with a right margin on all but
            // save. The baseline fingerprint is taken last, after compactInputs, so changes made
            // while building the form do not count as edits.
            LinearLayout footer=new LinearLayout(MainActivity.this); footer.setPadding(dp(12),dp(6),dp(12),dp(6)); footer.setBackgroundColor(uiColor(Color.rgb(255,252,247))); cancel=styledButton("取消",false,false); positive=styledButton(saveText,true,false); neutral=deleteText==null?null:styledButton(deleteText,false,false); for(Button option:new Button[]{cancel,neutral,positive}) if(option!=null){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1); if(option!=positive)p.rightMargin=dp(8); footer.addView(option,p);} cancel.setOnClickListener(v->cancel()); positive.setOnClickListener(v->dismiss()); page.addView(footer); baseline=inputFingerprint(inputs); }
        @Override protected void onCreate(Bundle state) { super.onCreate(state); setContentView(page); getWindow().setBackgroundDrawable(new ColorDrawable(uiColor(Color.rgb(248,244,237)))); getWindow().setLayout(-1,-1); allowFormInput(this); }
        @Override protected void onStart() { super.onStart(); allowFormInput(this); }
        /**
         * Returns the footer buttons, so code calling getButton on this dialog gets them;
         * BUTTON_NEUTRAL gives null when no delete text was passed.
         */
        @Override public Button getButton(int which) { if(which==BUTTON_POSITIVE) return positive; if(which==BUTTON_NEGATIVE) return cancel; if(which==BUTTON_NEUTRAL) return neutral; return super.getButton(which); }
        /**
         * The back arrow, the cancel button and other cancel paths all come here; the discard
         * prompt gets true only when the current fingerprint differs from the baseline.
         */
        @Override public void cancel() { confirmDiscard(!baseline.equals(inputFingerprint(inputs)), () -> FullFormDialog.super.cancel()); }
    }

    /**
     * Index i of labels names the action at index i of actions, so both lists must be added to
     * together.
     */
    private static final class RecordMenu {
        final List<String> labels = new ArrayList<>(); final List<Runnable> actions = new ArrayList<>();
    }

    /**
     * The constructor is private, so only MainActivity can create a session.
     */
    static final class LeaseEditorSession {
        Dialog dialog; String token; Supplier<JSONObject> snapshot; Runnable refresh; JSONObject attachments; boolean saved; private LeaseEditorSession() {}
    }

}
