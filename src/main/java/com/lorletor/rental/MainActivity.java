/*
 * Builds the app's entire interface in code: render discards and rebuilds the root view for the
 * selected bottom tab and its secondary section, and on the home tab it totals rent, cash and
 * expense figures from the stored JSON collections into summary cards. Each page's scroll position
 * is kept under a key derived from the tab, section and, when drilled into real estate, the
 * property and unit ids. The tab, sections, ids and any open lease editor snapshot go into the
 * saved-state bundle and are read back in onCreate. Open panels are tracked so refreshPanels can
 * redraw them, and onDestroy dismisses them and stops the image executor.
 */
package com.lorletor.rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Holds the open lease editor: snapshot produces the JSON written to saved state when the
     * dialog is showing, and that JSON is later handed to restoreLeaseEditor in onCreate.
     */
    static final class LeaseEditorSession { Supplier<JSONObject> snapshot; Runnable refresh; Dialog dialog; JSONObject attachments; String token; boolean saved; private LeaseEditorSession() {} }
    private static final int CAMERA_EXPENSE = 49;
    private static final int CAMERA_INITIAL = 51;
    private static final int CAMERA_LEASE_ATTACHMENT = 53;
    private static final int CAMERA_PHOTO = 43;
    private static final int EXPORT = 41;
    private static final int EXPORT_LEDGER = 56;
    private static final int EXPORT_REPORT = 46;
    private static final int EXPORT_WORKBOOK = 47;
    private static final int IMPORT = 42;
    private static final int PICK_CONTRACT = 48;
    private static final int PICK_EXPENSE = 50;
    private static final int PICK_INITIAL = 52;
    private static final int PICK_LEASE_PDF = 55;
    private static final int PICK_LEASE_PHOTO = 54;
    private static final int PICK_PHOTO = 44;
    private static final int VOICE_INPUT = 45;
    /**
     * Static, so it is shared by every instance of this activity and outlives recreation; the
     * synchronized wrapper lets several threads add and remove entries.
     */
    private static final Set<String> leaseAttachmentImports = Collections.synchronizedSet(new HashSet<>());
    /**
     * Maps each open panel to its redraw callback; the LinkedHashMap makes refreshPanels run the
     * callbacks in the order the panels were registered.
     */
    private final Map<AlertDialog, Runnable> livePanels = new LinkedHashMap<>();
    private boolean googleSyncRunning = false, destroyingLeaseEditor = false, techStyle;
    private LeaseEditorSession leaseEditor;
    /**
     * Every warm-palette colour passes through here, so the same call sites yield the tech palette
     * when techStyle is set.
     */
    private int uiColor(int warm) { return AppAppearance.legacyColor(techStyle, warm); }
    private int editorTheme() { return techStyle ? R.style.TechAppTheme : android.R.style.Theme_Material_Light_NoActionBar; }

    private String display(String message) { return DisplayText.money(message); }
    private String fmt(long value) { return DisplayText.number(value); }

    private void refreshPanels() {
        // Iterates over a copy so a callback may open or close panels without a
        // ConcurrentModificationException; panels that are no longer showing are skipped but stay
        // in the map.
        for (Map.Entry<AlertDialog, Runnable> panel : new ArrayList<>(livePanels.entrySet())) if (panel.getKey().isShowing()) panel.getValue().run();
    }

    /**
     * A fixed zone keeps "today" and the current month the same whatever the device's time zone is
     * set to.
     */
    private LocalDate today() { return LocalDate.now(ZoneId.of("Asia/Taipei")); }

    private static final String[] KEYS = {"properties", "units", "leases", "invoices", "receipts", "accounts", "expenses", "transfers", "reconciliations", "deposits", "settlements", "meterReadings", "expenseCategories", "owners", "reportShares", "voidRecords", "incomes"};
    /**
     * Secondary section labels per tab, indexed like tabs; the home tab has none, and onCreate
     * uses each length to clamp a restored section index.
     */
    private static final String[][] SECTION_NAMES = {{}, {"應收帳務", "收款紀錄"}, {"收支", "轉帳", "帳戶"}, {"物件", "房東"}, {"房東", "租客", "管理總覽"}};
    private ScrollView mainScroll;
    /**
     * Scroll offsets keyed by the same string render builds in renderedPageKey.
     */
    private final Map<String, Integer> pageScrolls = new HashMap<>();
    private final Map<String, Integer> propertyFilters = new HashMap<>();
    private final Map<String, Integer> propertySorts = new HashMap<>();
    private final Map<String, String> propertySearches = new HashMap<>();
    private String renderedPageKey = "";
    private String propertyId = "";
    private String unitId = "";
    private LinearLayout body;
    /**
     * The cast truncates: at density 2.75, dp(3) gives 8.25 and returns 8.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density); }
    private TextView text(String value, int size, int color) {
        // Overriding setText sends every text this view ever shows, including later updates,
        // through display; null is passed on unchanged.
        TextView view = new TextView(this) {
            @Override public void setText(CharSequence text, TextView.BufferType type) {
                super.setText(text == null ? null : display(text.toString()), type);
            }
        };
        view.setText(value); view.setTextSize(size); view.setTextColor(color);
        view.setPadding(0, dp(3), 0, dp(3));
        return view;
    }

    private static final int MAIN_HEADER_GAP_DP = 4;

    private LinearLayout.LayoutParams recordLayoutParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(2);
        return params;
    }

    /**
     * Appends to the current body, so it only works after render has created the scroll content;
     * an empty detail produces a heading-only card.
     */
    private LinearLayout card(String title, String detail) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(12), dp(8), dp(12), dp(8));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(uiColor(Color.rgb(255, 252, 247))); bg.setCornerRadius(dp(AppAppearance.radius(techStyle, 16))); bg.setStroke(dp(1), uiColor(Color.rgb(237,227,214))); card.setBackground(bg);
        TextView heading = text(title, 15, uiColor(Color.rgb(77,57,39))); heading.setTypeface(null, android.graphics.Typeface.BOLD); heading.setPadding(0, 0, 0, 0); card.addView(heading);
        if (!detail.isEmpty()) { TextView body = text(detail, 13, uiColor(Color.rgb(115,102,87))); body.setPadding(0, dp(3), 0, 0); card.addView(body); }
        // This is the body field; the TextView named body on the previous line is scoped to the if
        // block.
        body.addView(card, recordLayoutParams());
        return card;
    }

    private String pendingBackup;
    private int selected = 0;
    private final String[] tabs = {"首頁", "收租", "記帳", "不動產", "報表"};
    /**
     * Remembers the chosen secondary section for each tab separately, so switching tabs and back
     * returns to the same section.
     */
    private final int[] sections = {0, 0, 0, 0, 0};
    private String paymentSearch = "", paymentMonth = "";
    private int paymentScope = 0, paymentKind = 0;
    private String rentSearch = "";
    private int rentFilter = 0;
    private String expenseSearch = "", expenseMonth = "";
    private int expenseFilter = 0, expenseKind = 0, expenseLimit = 15;
    private boolean expenseFiltersOpen = false, returnToSettings;
    private final Map<String, Boolean> expandedFilters = new HashMap<>();
    /**
     * Two worker threads; shut down in onDestroy, so no work may be submitted after that.
     */
    private final ExecutorService expenseImages = Executors.newFixedThreadPool(2);

    @Override
    public void onCreate(Bundle bundle) {
        SharedPreferences preferences = getSharedPreferences("appearance", MODE_PRIVATE);
        techStyle = "tech".equals(AppAppearance.normalize(preferences.getString("style", "warm")));
        // The theme must be set before super.onCreate for it to apply to this activity's views.
        setTheme(techStyle ? R.style.TechAppTheme : R.style.WarmAppTheme);
        super.onCreate(bundle);
        if (bundle != null) { selected = bundle.getInt("tab", 0); propertyId = bundle.getString("property", ""); unitId = bundle.getString("unit", ""); }
        // A restored array of the wrong length is ignored; each entry is clamped to the tab's
        // section range, e.g. 5 with three names becomes 2 and -1 becomes 0. Index 0 is skipped
        // because the home tab has no sections.
        if (bundle != null) { int[] restored = bundle.getIntArray("sections"); if (restored != null && restored.length == sections.length) for (int i=1;i<sections.length;i++) sections[i] = Math.max(0, Math.min(restored[i], SECTION_NAMES[i].length - 1)); }
        if (bundle != null) restoreAppearanceUiState(bundle);
        // The page is built first so the settings screen and restored lease editor open on top of
        // finished content.
        render();
        if (bundle != null && bundle.getBoolean("appearanceSettings", false)) settingsScreen();
        // A snapshot that fails to parse or restore is reported through error, and the activity
        // still finishes creating.
        if (bundle != null && bundle.getString("leaseEditor") != null) try { restoreLeaseEditor(new JSONObject(bundle.getString("leaseEditor"))); } catch (Exception e) { error(e); }
    }

    @Override
    protected void onResume() {
        super.onResume();
        watchLeaseAttachment();
    }

    @Override
    protected void onDestroy() {
        // Set before the editor dialog is dismissed, so the flag is already true while that
        // dismissal runs.
        destroyingLeaseEditor = true;
        if (leaseEditor != null && leaseEditor.dialog != null) leaseEditor.dialog.dismiss();
        // Dismisses over a copy of the keys so the map can change during dismissal; it is then
        // cleared.
        for (AlertDialog dialog : new ArrayList<>(livePanels.keySet())) dialog.dismiss();
        livePanels.clear();
        expenseImages.shutdown();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        saveAppearanceUiState(out);
        out.putIntArray("sections", sections);
        out.putInt("tab", selected);
        out.putString("property", propertyId);
        out.putString("unit", unitId);
        // Only a showing editor is saved, as a JSON string that onCreate parses back.
        if (leaseEditor != null && leaseEditor.dialog != null && leaseEditor.dialog.isShowing()) out.putString("leaseEditor", leaseEditor.snapshot.get().toString());
        super.onSaveInstanceState(out);
    }

    private void render() {
        // Stores the outgoing page's scroll under its old key before the key is replaced; on the
        // first render there is no scroll view yet.
        if (mainScroll != null) pageScrolls.put(renderedPageKey, mainScroll.getScrollY());
        // E.g. tab 1 section 1 gives "1:1"; tab 3 section 0 with property "p1" and no unit gives
        // "3:0:p1:", so every drill-down level keeps its own scroll position.
        renderedPageKey = selected + ":" + sections[selected] + (selected == 3 && sections[3] == 0 ? ":" + propertyId + ":" + unitId : "");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(uiColor(Color.rgb(248,244,237)));
        if (techStyle) root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{AppAppearance.color(true, AppAppearance.Role.BACKGROUND), AppAppearance.color(true, AppAppearance.Role.RAISED)}));
        root.setPadding(dp(12), dp(6), dp(12), dp(4));
        TextView title = text("暖色帳本 / " + tabs[selected], 22, uiColor(Color.rgb(83,60,40))); title.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout titleBar = new LinearLayout(this);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams titleParams;
        // The back button only appears when a property has been opened in the real estate list.
        if (selected == 3 && sections[3] == 0 && !propertyId.isEmpty()) {
            Button backButton = iconButton(R.drawable.action_back, "返回上一層不動產");
            backButton.setOnClickListener(view -> onBackPressed());
            titleBar.addView(backButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
            title.setText("不動產");
            title.setTextSize(22);
            titleParams = headerTitleParams();
        } else {
            titleParams = new LinearLayout.LayoutParams(0, -2, 1);
        }
        titleBar.addView(title, titleParams);
        Button settingsButton = iconButton(R.drawable.action_settings, "設定");
        settingsButton.setOnClickListener(view -> settingsScreen());
        titleBar.addView(settingsButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(titleBar);
        // Secondary tabs exist only for the non-home tabs.
        if (selected > 0) secondaryTabs(root);
        mainScroll = new ScrollView(this); body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); mainScroll.addView(body);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, 0, 1);
        if (selected == 0) scrollParams.topMargin = dp(MAIN_HEADER_GAP_DP);
        root.addView(mainScroll, scrollParams);
        if (selected == 0) {
            try {
                JSONArray invoices = data("invoices"), receipts = data("receipts"); long billed = 0, outstanding = 0, overdue = 0; String month = YearMonth.from(today()).toString();
                // Each invoice's balance is its total minus receipts linked to its id; e.g. total
                // 10000 with 4000 received and a due date before today adds 6000 to both
                // outstanding and overdue. Billed counts only invoices whose month equals the
                // current "yyyy-MM".
                for (int i = 0; i < invoices.length(); i++) { JSONObject invoice = invoices.getJSONObject(i); long balance = Ledger.total(invoice) - Ledger.paid(invoice.getString("id"), receipts); outstanding += balance; if (LocalDate.parse(invoice.getString("due")).isBefore(today())) overdue += balance; if (month.equals(invoice.getString("month"))) billed += Ledger.total(invoice); }
                // A receipt counts as cash when its cash flag is true or absent and its date
                // starts with the current month.
                long cash = 0; for (int i = 0; i < receipts.length(); i++) if (receipts.getJSONObject(i).optBoolean("cash", true) && receipts.getJSONObject(i).getString("date").startsWith(month)) cash += Ledger.money(receipts.getJSONObject(i), "amount");
                // Adds up every settlement payment dated in the current month, across all
                // settlements.
                long rentRefund = 0; JSONArray st = data("settlements"); for (int i = 0; i < st.length(); i++) { JSONArray p = st.getJSONObject(i).getJSONArray("payments"); for (int j=0;j<p.length();j++) if (p.getJSONObject(j).getString("date").startsWith(month)) rentRefund += p.getJSONObject(j).getLong("amount"); }
                card("本月退租結算補繳", "實際收到 $" + rentRefund + "；押金抵付不算銀行匯款。");
                card(month + " 收租", "本月已開帳單 $" + billed + "\n本月實際收款 $" + cash + "\n本月預收租金退款 $" + PaymentHistory.query(fullBackup(), month, "全部", "").getLong("rentRefunded") + "\n所有帳單未付 $" + outstanding + "（含未到期）\n已逾期 $" + overdue);
            } catch (Exception e) { card("收租資料異常", "請先匯出備份並停止收款登錄。"); }
            // The month runs from its first to its last day as ISO date strings, passed to
            // Bookkeeping.expenseTotal with a null last argument.
            try { YearMonth m = YearMonth.from(today()); LocalDate a = m.atDay(1), b = m.atEndOfMonth(); card("本月已登錄支出", "$" + Bookkeeping.expenseTotal(data("expenses"), a.toString(), b.toString(), null) + "（含房貸總扣款；不含轉帳及不計收支紀錄）"); card("銀行與共用零用金", data("accounts").length() + " 個已設定帳戶；未對應的舊收款 " + unlinkedReceipts() + " 筆。\n請到記帳查看各帳戶餘額、流水與對帳。押金另行追蹤，不是可用租金收入。"); } catch (Exception e) { card("資金資料異常", "請先匯出備份，暫停記帳。"); }
            primaryAction("待辦總覽", this::taskOverview);
            action("租約到期提醒", this::leaseAlerts);
            card("不動產建檔", "已建立 " + data("properties").length() + " 筆不動產、" + data("units").length() + " 個出租單位。\n請從不動產入口新增。" ); }
        else if (selected == 1) {
            if (sections[1] == 0) rentScreen(); else paymentHistoryContent(body);
        }
        else if (selected == 2) {
            accountingScreen();
        }
        else if (selected == 3) {
            if (sections[3] == 0) propertyScreen(); else drawOwnerManager(body);
        }
        else {
            reportsScreen();
        }
        // The navigation bar is added after the scroll view, so it sits below the content.
        LinearLayout nav = new LinearLayout(this); nav.setGravity(Gravity.CENTER);
        int[] icons = {R.drawable.nav_home, R.drawable.nav_money, R.drawable.nav_ledger, R.drawable.nav_property, R.drawable.nav_report};
        for (int i = 0; i < tabs.length; i++) {
            final int index = i; LinearLayout tab = new LinearLayout(this); tab.setOrientation(LinearLayout.VERTICAL); tab.setGravity(Gravity.CENTER); tab.setPadding(dp(2), dp(4), dp(2), dp(4)); tab.setMinimumHeight(dp(56));
            ImageView icon = new ImageView(this); icon.setImageResource(icons[i]); icon.setColorFilter(uiColor(i == selected ? Color.rgb(104,70,39) : Color.rgb(115,112,106))); icon.setScaleType(ImageView.ScaleType.FIT_CENTER); tab.addView(icon, new LinearLayout.LayoutParams(dp(22), dp(22)));
            TextView label = text(tabs[i], 12, uiColor(i == selected ? Color.rgb(104,70,39) : Color.DKGRAY)); label.setGravity(Gravity.CENTER); label.setPadding(0, dp(4), 0, 0); label.setIncludeFontPadding(false); tab.addView(label, new LinearLayout.LayoutParams(-1, -2));
            GradientDrawable indicator = new GradientDrawable(); indicator.setColor(i == selected ? uiColor(Color.rgb(232,213,187)) : uiColor(Color.rgb(248,244,237))); indicator.setCornerRadius(dp(AppAppearance.radius(techStyle, 12)));
            tab.setBackground(surface(i == selected ? uiColor(Color.rgb(232,213,187)) : uiColor(Color.rgb(248,244,237)), 12));
            tab.setClickable(true);
            tab.setFocusable(true);
            tab.setContentDescription(tabs[i]);
            tab.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // A tap re-renders the whole screen for the new tab; its last section and scroll
            // position are restored from sections and pageScrolls.
            tab.setOnClickListener(v -> { selected = index; render(); }); nav.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
        }
        root.addView(nav); setContentView(root);
        // Pages never visited start at the top.
        int scroll = pageScrolls.getOrDefault(renderedPageKey, 0);
        ScrollView scrollView = mainScroll;
        // Posting waits for layout so scrollTo is not clamped against an empty view; the captured
        // local keeps targeting this scroll view even if mainScroll is replaced before the post
        // runs.
        scrollView.post(() -> scrollView.scrollTo(0, scroll));
    }

}
