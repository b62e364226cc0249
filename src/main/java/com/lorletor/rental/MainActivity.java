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
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Per-editor state shared by the attachment rows: attachments holds photo, pdf and pdfName,
     * and refresh is run after each removal to redraw. The private constructor means only
     * MainActivity can create one.
     */
    static final class LeaseEditorSession {
        JSONObject attachments;
        Supplier<JSONObject> snapshot;
        Runnable refresh;
        Dialog dialog;
        String token;
        boolean saved;

        private LeaseEditorSession() {}
    }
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
	 * File names whose imports are still running on a worker thread; synchronized because workers
	 * add and remove while the UI thread polls, and static so it outlives a recreated activity in
	 * the same process.
	 */
	private static final Set<String> leaseAttachmentImports = Collections.synchronizedSet(new HashSet<>());
    /**
     * Maps each open panel to its redraw action; a LinkedHashMap keeps the order panels were
     * opened, and entries are removed when a panel is dismissed.
     */
    private final Map<AlertDialog, Runnable> livePanels = new LinkedHashMap<>();
    private boolean googleSyncRunning = false, destroyingLeaseEditor = false, techStyle;
    /**
     * Points to the session whose dialog is open; it is set only after the attachment draft loads,
     * and the dismiss listener clears it only if it still points to that same session, so a newer
     * editor is never unlinked.
     */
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

    /**
     * Every stored collection. fullBackup reads each of these keys and saveSettlement writes each
     * one back, so a collection missing here is dropped from snapshots and never saved by a
     * settlement.
     */
    private static final String[] KEYS = new String[]{"properties", "units", "leases", "invoices", "receipts", "accounts", "expenses", "transfers", "reconciliations", "deposits", "settlements", "meterReadings", "expenseCategories", "owners", "reportShares", "voidRecords", "incomes"};
    /**
     * Secondary section labels per tab, indexed like tabs; the home tab has none, and onCreate
     * uses each length to clamp a restored section index.
     */
    private static final String[][] SECTION_NAMES = {{}, {"應收帳務", "收款紀錄"}, {"收支", "轉帳", "帳戶"}, {"物件", "房東"}, {"房東", "租客", "管理總覽"}};
    private ScrollView mainScroll;
    /**
     * Per-page and per-key UI state. These maps are copied into nested Bundles on save and merged
     * back on restore, so keys must be strings that fit Bundle keys.
     */
    private final Map<String, Integer> pageScrolls = new HashMap<>();
    private final Map<String, Integer> propertyFilters = new HashMap<>();
    private final Map<String, Integer> propertySorts = new HashMap<>();
    private final Map<String, String> propertySearches = new HashMap<>();
    /**
     * Key under which the current scroll offset is stored in pageScrolls when state is saved; it
     * starts empty.
     */
    private String renderedPageKey = "";
    /**
     * An empty id means nothing is selected. The three maps are keyed by property id and hold the
     * unit list's search text, status position and sort position, so going back to a property
     * brings its filters back; status falls back to position 1 (all units) and sort to position 0.
     */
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

  /**
   * exportArchive falls back to the "workflow" preference copy when this field is null, for
   * example after the Activity was recreated while the picker was open.
   */
  private String pendingBackup;
    /**
     * Index of the top-level section; secondaryTabs uses it as a row index into SECTION_NAMES and
     * the icon table.
     */
    private int selected = 0;
    private final String[] tabs = {"首頁", "收租", "記帳", "不動產", "報表"};
    /**
     * Chosen sub-tab for each of the five sections. reportsScreen reads slot 4 to pick owner
     * reports (0), tenant reports (1) or the overview (anything else).
     */
    private final int[] sections = {0, 0, 0, 0, 0};
    private String paymentSearch = "", paymentMonth = "";
    private int paymentScope = 0, paymentKind = 0;
  /**
   * Last receivables search text, kept on the activity so that screen reopens with it.
   */
  private String rentSearch = "";
  /**
   * Last receivables status index into the four-entry status list; 0 means all leases.
   */
  private int rentFilter = 0;
    /**
     * An empty expenseMonth means all months; otherwise it holds the month text typed in the month
     * field.
     */
    private String expenseSearch="", expenseMonth="";
    /**
     * Expense list options; expenseLimit starts at 15 and is carried across recreation with the
     * other options.
     */
    private int expenseFilter = 0, expenseKind = 0, expenseLimit = 15;
    private boolean expenseFiltersOpen = false, returnToSettings;
    /**
     * Open or closed state of each filter panel, keyed by the key passed to FilterPanel; a missing
     * key means closed.
     */
    private final Map<String, Boolean> expandedFilters = new HashMap<>();
    /**
     * Two background threads shared by all thumbnail loads, so a screen with many rows decodes at
     * most two images at once and never on the UI thread.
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
                long settlementPaid = 0; JSONArray st = data("settlements"); for (int i = 0; i < st.length(); i++) { JSONArray p = st.getJSONObject(i).getJSONArray("payments"); for (int j=0;j<p.length();j++) if (p.getJSONObject(j).getString("date").startsWith(month)) settlementPaid += p.getJSONObject(j).getLong("amount"); }
                card("本月退租結算補繳", "實際收到 $" + settlementPaid + "；押金抵付不算銀行匯款。");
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



/*
 * Builds the rental app's main screens in code: sub-tab strips, icon buttons, list headers, photo
 * attachment rows, and the settings and reports screens. It also reads and writes catalog data as
 * JSON arrays in shared preferences. Navigation state lives in fields: `selected` picks the
 * top-level section and `sections[selected]` picks its sub-tab, and a tab click updates these and
 * calls render() to rebuild. Most builders append to the shared `body` layout, so settingsScreen
 * points `body` at its own panel and restores it afterwards. A style change is saved and then the
 * activity is recreated, with list filters, searches and scroll offsets carried across through the
 * saved-state Bundle.
 */

    /**
     * Parallel lists for `openOperations`: the label at an index belongs to the action at the same
     * index, so every label must be added together with its action.
     */
    private static final class RecordMenu {
        final List<String> labels = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();
    }

    /**
     * Adds one equal-width tab per name in SECTION_NAMES[selected] to the given page. Each tab
     * shows the icon at the same position in the icon row, so a row must have at least as many
     * icons as there are names. Row 0 is empty, so section 0 must have no sub-tab names, or
     * icons[0][i] throws.
     */
    private void secondaryTabs(LinearLayout page) {
        LinearLayout nav = new LinearLayout(this);
        nav.setPadding(dp(3), dp(3), dp(3), dp(3));
        nav.setBackground(surface(uiColor(Color.rgb(237, 229, 217)), 14));
        int[][] icons = {
                {},
                {R.drawable.action_document, R.drawable.section_receipt},
                {R.drawable.action_document, R.drawable.section_swap,
                        R.drawable.section_wallet},
                {R.drawable.section_building, R.drawable.section_person},
                {R.drawable.section_person, R.drawable.section_tenant,
                        R.drawable.section_chart}};
        String[] names = SECTION_NAMES[selected];
        for (int i = 0; i < names.length; i++) {
            // A tab counts as current when its index equals the stored sub-tab for the active
            // section.
            boolean selectedTab = i == sections[selected];
            LinearLayout tab = new LinearLayout(this);
            tab.setOrientation(LinearLayout.HORIZONTAL);
            tab.setGravity(Gravity.CENTER);
            tab.setMinimumHeight(dp(48));
            tab.setPadding(dp(6), dp(7), dp(6), dp(7));
            // In tech style the current tab uses the theme's SELECTED colour directly. Otherwise
            // it is cream when current and tan when not, with both passed through uiColor.
            tab.setBackground(surface(selectedTab && techStyle
                    ? AppAppearance.color(true, AppAppearance.Role.SELECTED)
                    : uiColor(selectedTab
                    ? Color.rgb(255, 252, 247) : Color.rgb(237, 229, 217)), 12));
            ImageView icon = new ImageView(this);
            icon.setImageResource(icons[selected][i]);
            icon.setColorFilter(uiColor(Color.rgb(100, 67, 43)));
            tab.addView(icon,
                    new LinearLayout.LayoutParams(dp(18), dp(18)));
            TextView label = text(names[i], 13,
                    uiColor(Color.rgb(90, 61, 37)));
            label.setGravity(Gravity.CENTER);
            label.setTypeface(null, selectedTab ? Typeface.BOLD : Typeface.NORMAL);
            label.setPadding(dp(6), 0, 0, 0);
            label.setIncludeFontPadding(false);
            tab.addView(label,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            tab.setClickable(true);
            tab.setFocusable(true);
            tab.setSelected(selectedTab);
            // The suffix tells screen readers whether the tab is current. Icon and label are
            // hidden from accessibility, so the whole tab is read once as a single control.
            tab.setContentDescription(names[i]
                    + (selectedTab ? "，目前頁籤" : "，切換頁籤"));
            tab.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            icon.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            label.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            final int index = i;
            // The click only records the index and re-renders the whole screen; nothing is updated
            // in place.
            tab.setOnClickListener(v -> {
                sections[selected] = index;
                render();
            });
            // Zero width with weight 1 splits the strip evenly. For example, three tabs each get a
            // third of the width minus their 2dp side margins.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(dp(2), 0, dp(2), 0);
            nav.addView(tab, params);
        }
        LinearLayout.LayoutParams navParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        navParams.setMargins(0, dp(4), 0, dp(6));
        page.addView(nav, navParams);
    }

    /**
     * Returns a 48dp-high button made of an icon and a bold label but does not attach it; the
     * caller places it. The inner views are hidden from accessibility, so the label is announced
     * once through the container.
     */
    private View centeredIconAction(String label, int icon, Runnable action) {
        LinearLayout button = new LinearLayout(this);
        button.setGravity(Gravity.CENTER);
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
        button.setBackground(surface(uiColor(Color.rgb(255, 252, 247)), 14));
        ImageView image = new ImageView(this);
        image.setImageResource(icon);
        image.setColorFilter(uiColor(Color.rgb(100, 67, 43)));
        LinearLayout.LayoutParams imageParams =
                new LinearLayout.LayoutParams(dp(20), dp(20));
        imageParams.rightMargin = dp(8);
        button.addView(image, imageParams);
        TextView text = text(label, 15,
                uiColor(Color.rgb(100, 67, 43)));
        text.setPadding(0, 0, 0, 0);
        text.setTypeface(null, Typeface.BOLD);
        button.addView(text);
        button.setClickable(true);
        button.setFocusable(true);
        button.setContentDescription(label);
        button.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Appends a row to `body`. The heading takes all width left by the wrap-content "＋" button, so
     * long titles wrap instead of pushing the button off screen.
     */
    private void listHeader(String title, String buttonText, Runnable action) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = text(title, 19, uiColor(Color.rgb(77, 57, 39)));
        heading.setTypeface(null, Typeface.BOLD);
        row.addView(heading, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button button = styledButton("＋ " + buttonText, false, false);
        button.setTextSize(13);
        button.setOnClickListener(view -> action.run());
        row.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(4), 0, dp(8));
        body.addView(row, params);
    }

    /**
     * Same as the five-argument form with no replace action, so the operations menu offers only
     * view and remove.
     */
    private void photoAttachmentRow(LinearLayout parent, String title,
            String relativePath, Runnable remove) {
        photoAttachmentRow(parent, title, relativePath, remove, null);
    }

    /**
     * Adds a row with a 64dp thumbnail, a title and a hint line. Both the thumbnail and the text
     * column open the full photo. The operations button appears only when remove is non-null, and
     * its menu is rebuilt on every click in the order view, replace (only if given), remove.
     */
    private void photoAttachmentRow(LinearLayout parent, String title,
            String relativePath, Runnable remove, Runnable replace) {
        LinearLayout attachment = new LinearLayout(this);
        attachment.setGravity(Gravity.CENTER_VERTICAL);
        attachment.setPadding(0, dp(4), 0, dp(4));
        ImageView thumbnail = new ImageView(this);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbnail.setBackground(surface(uiColor(Color.rgb(239, 237, 233)), 8));
        thumbnail.setClipToOutline(true);
        attachment.addView(thumbnail,
                new LinearLayout.LayoutParams(dp(64), dp(64)));
        // The image is filled by loadExpenseThumbnail from the relative path; the grey rounded
        // background shows until then.
        loadExpenseThumbnail(thumbnail, relativePath);
        LinearLayout label = new LinearLayout(this);
        label.setOrientation(LinearLayout.VERTICAL);
        label.setPadding(dp(10), 0, dp(8), 0);
        label.addView(text(title, 14, uiColor(Color.rgb(90, 61, 37))));
        label.addView(text("點縮圖查看原圖", 12, uiColor(Color.GRAY)));
        attachment.addView(label, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        thumbnail.setContentDescription("查看" + title);
        thumbnail.setOnClickListener(view -> viewMeterPhoto(relativePath));
        label.setContentDescription("查看" + title);
        label.setOnClickListener(view -> viewMeterPhoto(relativePath));
        if (remove != null) {
            Button operations = iconButton(R.drawable.action_more,
                    title + "操作");
            attachment.addView(operations, new LinearLayout.LayoutParams(
                    dp(48), dp(48)));
            operations.setOnClickListener(view -> {
                RecordMenu menu = new RecordMenu();
                menu.labels.add("查看照片");
                menu.actions.add(() -> viewMeterPhoto(relativePath));
                if (replace != null) {
                    menu.labels.add("更換照片");
                    menu.actions.add(replace);
                }
                menu.labels.add("移除照片");
                menu.actions.add(remove);
                openOperations(operations, menu);
            });
        }
        parent.addView(attachment, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void appearancePicker() {
        // One-element array used as a mutable holder, because the lambdas below cannot assign a
        // local variable. It starts at 1 for tech and 0 for warm.
        final int[] choice = {techStyle ? 1 : 0};
        new AlertDialog.Builder(this)
                .setTitle("介面風格")
                .setSingleChoiceItems(new String[]{
                        "暖色經典 · 米白底與暖棕色",
                        "科技深色 · 深藍底與藍青色"}, choice[0],
                        (dialog, which) -> choice[0] = which)
                .setNegativeButton("取消", null)
                .setPositiveButton("套用風格", (dialog, which) ->
                        applyAppearance(choice[0] == 1 ? "tech" : "warm"))
                .show();
    }

    /**
     * Normalises the requested name and does nothing if it matches the current style, so picking
     * the active style never recreates the activity. The style is written with commit(), which
     * returns whether the write succeeded. On failure an error is shown and the style stays
     * unchanged.
     */
    private void applyAppearance(String requested) {
        String style = AppAppearance.normalize(requested);
        if (style.equals(techStyle ? "tech" : "warm")) return;
        boolean saved = getSharedPreferences("appearance", MODE_PRIVATE)
                .edit().putString("style", style).commit();
        if (!saved) {
            error(new IllegalArgumentException("風格設定未儲存，請再試一次"));
            return;
        }
        // Set before recreate() so saveAppearanceUiState writes it to the saved state for the new
        // instance.
        returnToSettings = true;
        recreate();
    }

    /**
     * Writes list state into the Bundle passed in. The current scroll offset is recorded under
     * renderedPageKey first, so the page on screen is restored too. The arrays are positional:
     * their order must match the indices in restoreAppearanceUiState, where for example
     * listOptions[2] is expenseLimit.
     */
    private void saveAppearanceUiState(Bundle state) {
        if (mainScroll != null) pageScrolls.put(renderedPageKey, mainScroll.getScrollY());
        state.putBoolean("appearanceSettings", returnToSettings);
        state.putStringArray("listQueries", new String[]{
                expenseSearch, expenseMonth, rentSearch, paymentSearch, paymentMonth});
        state.putIntArray("listOptions", new int[]{
                expenseFilter, expenseKind, expenseLimit, rentFilter,
                paymentScope, paymentKind});
        Bundle scrolls = new Bundle();
        Bundle filters = new Bundle();
        Bundle sorts = new Bundle();
        Bundle searches = new Bundle();
        Bundle expanded = new Bundle();
        for (Map.Entry<String, Integer> entry : pageScrolls.entrySet()) {
            scrolls.putInt(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, Integer> entry : propertyFilters.entrySet()) {
            filters.putInt(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, Integer> entry : propertySorts.entrySet()) {
            sorts.putInt(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry : propertySearches.entrySet()) {
            searches.putString(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, Boolean> entry : expandedFilters.entrySet()) {
            expanded.putBoolean(entry.getKey(), entry.getValue());
        }
        state.putBundle("uiScrolls", scrolls);
        state.putBundle("uiPropertyFilters", filters);
        state.putBundle("uiPropertySorts", sorts);
        state.putBundle("uiPropertySearches", searches);
        state.putBundle("uiExpandedFilters", expanded);
    }

    /**
     * Reads back what saveAppearanceUiState wrote. An array with the wrong length is ignored as a
     * whole, so the field defaults stay, for example expenseLimit 15. Map entries are merged with
     * put, so keys already present and absent from the Bundle are kept.
     */
    private void restoreAppearanceUiState(Bundle state) {
        String[] queries = state.getStringArray("listQueries");
        if (queries != null && queries.length == 5) {
            expenseSearch = queries[0];
            expenseMonth = queries[1];
            rentSearch = queries[2];
            paymentSearch = queries[3];
            paymentMonth = queries[4];
        }
        int[] options = state.getIntArray("listOptions");
        if (options != null && options.length == 6) {
            expenseFilter = options[0];
            expenseKind = options[1];
            expenseLimit = options[2];
            rentFilter = options[3];
            paymentScope = options[4];
            paymentKind = options[5];
        }
        Bundle scrolls = state.getBundle("uiScrolls");
        if (scrolls != null) for (String key : scrolls.keySet()) {
            pageScrolls.put(key, scrolls.getInt(key));
        }
        Bundle filters = state.getBundle("uiPropertyFilters");
        if (filters != null) for (String key : filters.keySet()) {
            propertyFilters.put(key, filters.getInt(key));
        }
        Bundle sorts = state.getBundle("uiPropertySorts");
        if (sorts != null) for (String key : sorts.keySet()) {
            propertySorts.put(key, sorts.getInt(key));
        }
        Bundle searches = state.getBundle("uiPropertySearches");
        if (searches != null) for (String key : searches.keySet()) {
            // A missing search string falls back to empty text rather than null.
            propertySearches.put(key, searches.getString(key, ""));
        }
        Bundle expanded = state.getBundle("uiExpandedFilters");
        if (expanded != null) for (String key : expanded.keySet()) {
            expandedFilters.put(key, expanded.getBoolean(key));
        }
    }

    /**
     * Builds the settings panel by pointing `body` at a fresh form, so action and card add to it.
     * The finally block puts the previous body back even if a step throws, before the panel is
     * shown.
     */
    private void settingsScreen() {
        LinearLayout panel = form();
        LinearLayout previous = body;
        body = panel;
        action("介面風格 · " + AppAppearance.label(techStyle ? "tech" : "warm"),
                this::appearancePicker);
        try {
            // Shows versionName and versionCode. If the app's own package cannot be found, a
            // fallback message is shown instead of failing the screen.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            card("App 版本", info.versionName + " · 建置 " + info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            card("App 版本", "無法讀取版本資訊");
        }
        try {
            SharedPreferences cloud = getSharedPreferences("googleSync", MODE_PRIVATE);
            // Only the presence of a "connection" entry is checked; its value is not read here.
            card("連線與資料", (cloud.contains("connection")
                    ? "Google已設定（手動同步）" : "Google同步未設定") + "\n"
                    + "資料存在手機；Google 報表需手動更新，完整備份包含帳務與附件。");
            action("Google 連線設定與測試", this::googleSyncSettings);
            action("匯出完整備份", this::exportBackup);
            action("從檔案還原資料", this::importBackup);
            action("支出類別管理", this::categoryManager);
            action("對應／更正舊收款帳戶", this::linkReceipts);
        } finally {
            body = previous;
        }
        showPanel("設定", panel);
    }

    /**
     * Appends to `body` according to the reports sub-tab: slot 0 lists owners, slot 1 lists
     * leases, and any other value shows the overview actions. Each card captures its own owner or
     * lease from the loop iteration. A card explaining what to create first appears only when the
     * list is empty.
     */
    private void reportsScreen() {
        if (sections[4] == 0) {
            compactInfoHeader("房東報表",
                    "選月份核對與分享", "先在不動產 → 房東設定資料與歸屬，再選月份核對並更新專屬報表。");
            primaryAction("房東的每月總報表", this::ownerReport);
            JSONArray owners = data("owners");
            for (int i = 0; i < owners.length(); i++) {
                JSONObject owner = owners.optJSONObject(i);
                tapCard(owner.optString("name"),
                        owner.optString("email") + "\n查看報表連結與分享狀態",
                        () -> reportLinks("owner", owner.optString("id")));
            }
            if (owners.length() == 0) card("尚未建立房東",
                    "請到不動產 → 房東新增並指定不動產與帳戶歸屬。");
        } else if (sections[4] == 1) {
            compactInfoHeader("租客專屬報表",
                    "點租約預覽與分享", "點租約預覽押金、租期、租金水電與歷史繳費，再確認更新與分享。");
            primaryAction("選擇租約", this::tenantReportPicker);
            JSONArray leases = data("leases");
            for (int i = 0; i < leases.length(); i++) {
                JSONObject lease = leases.optJSONObject(i);
                tapCard(lease.optString("unitCodeSnapshot") + " · "
                        + lease.optString("tenant"),
                        lease.optString("start") + " ～ " + lease.optString("end"),
                        () -> tenantReport(lease.optString("id")));
            }
            if (leases.length() == 0) card("尚無租約", "請到不動產建立租約。");
        } else {
            compactInfoHeader("管理總覽",
                    "選擇要查看的報表", "彙整查詢；點租約進入同一詳情辦理押金收退或退租結算。");
            action("收支與各棟分攤", this::expenseReport);
            action("押金總覽", this::depositOverview);
            action("退租結算與待收／待退", this::settlementOverview);
            action("帳戶流水與存摺對帳", this::accountsDialog);
            action("待辦總覽", this::taskOverview);
        }
    }

    /**
     * Returns the stored JSON array for a catalog key. A missing key yields an empty array, except
     * "expenseCategories", which falls back to ExpenseCategories.defaults() without saving them.
     * Unparsable data shows a warning dialog and then throws IllegalStateException, so callers
     * stop instead of working on an empty list.
     */
    private JSONArray data(String key) {
        try {
            if (key.equals("expenseCategories")
                    && !getSharedPreferences("catalog", MODE_PRIVATE).contains(key)) {
                return ExpenseCategories.defaults();
            }
            return new JSONArray(getSharedPreferences("catalog", MODE_PRIVATE).getString(key, "[]"));
        } catch (JSONException error) {
            new AlertDialog.Builder(this)
                    .setMessage(display("建檔資料無法讀取，請勿繼續新增。"))
                    .setPositiveButton("知道了", null).show();
            throw new IllegalStateException("Invalid saved catalog", error);
        }
    }

    /**
     * Writes one catalog key and returns whether it was stored. Once any settlement exists, a full
     * backup with this key replaced by the new value must pass validateBackup first. Any exception
     * from that check is reported and returns false without writing.
     */
    private boolean save(String key, JSONArray value) {
        if (data("settlements").length() > 0) {
            try {
                validateBackup(fullBackup().put(key, value));
            } catch (Exception error) {
                error(error);
                return false;
            }
        }
        // commit() writes synchronously and reports success. The panel refresh is posted to body's
        // message queue only after a successful write, so it runs after the current call returns.
        boolean saved = getSharedPreferences("catalog", MODE_PRIVATE)
                .edit().putString(key, value.toString()).commit();
        if (!saved) Toast.makeText(this, "保存失敗，請重試", Toast.LENGTH_LONG).show();
        if (saved) body.post(this::refreshPanels);
        return saved;
    }



    private Button styledButton(String s, boolean filled, boolean destructive) {
        Button button = new Button(this);
        button.setText(display(s));
        button.setAllCaps(false);
        button.setTextSize(15.0F);
        button.setTypeface(null, Typeface.BOLD);
        button.setIncludeFontPadding(false);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
        button.setStateListAnimator(null);

        int red = destructive ? 160 : 100;
        int green = destructive ? 65 : 67;
        int blue = destructive ? 51 : 43;
        int textColor = uiColor(Color.rgb(red, green, blue));
        button.setTextColor(filled ? Color.WHITE : textColor);

        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(AppAppearance.radius(this.techStyle, 14)));
        shape.setColor(filled ? uiColor(Color.rgb(112, 77, 50)) : uiColor(Color.rgb(255, 252, 247)));
        // 次要按鈕（白底）也畫一圈淺邊
        if (!filled) {
            int strokeBlue = destructive ? 189 : 194;
            int strokeGreen = destructive ? 198 : 210;
            int strokeRed = destructive ? 227 : 223;
            shape.setStroke(dp(1), uiColor(Color.rgb(strokeRed, strokeGreen, strokeBlue)));
        }
        ColorStateList ripple = ColorStateList.valueOf(uiColor(Color.argb(35, 112, 77, 50)));
        button.setBackground(new RippleDrawable(ripple, shape, null));
        return button;
    }

    private void action(String s, Runnable runnable) {
        addAction(s, runnable, false);
    }

    private void primaryAction(String s, Runnable runnable) {
        addAction(s, runnable, true);
    }

    private void addAction(String s, Runnable runnable, boolean primary) {
        Button button = styledButton(s, primary, s.startsWith("撤銷"));
        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, dp(3), 0, dp(3));
        button.setOnClickListener(view -> runnable.run());
        this.body.addView(button, params);
    }

    private void shortcut(LinearLayout row, String s, int iconRes, Runnable runnable) {
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        tile.setPadding(dp(4), dp(6), dp(4), dp(6));
        tile.setMinimumHeight(dp(64));

        ImageView icon = new ImageView(this);
        icon.setImageResource(iconRes);
        icon.setColorFilter(uiColor(Color.rgb(104, 70, 39)));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        tile.addView(icon, new LinearLayout.LayoutParams(dp(26), dp(26)));

        TextView label = text(s, 13, uiColor(Color.rgb(90, 61, 37)));
        label.setGravity(Gravity.CENTER);
        label.setIncludeFontPadding(false);
        label.setPadding(0, dp(4), 0, 0);
        tile.addView(label, new LinearLayout.LayoutParams(-1, -2));

        tile.setBackground(surface(uiColor(Color.rgb(238, 226, 211)), 14));
        tile.setClickable(true);
        tile.setFocusable(true);
        tile.setContentDescription(s);
        tile.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        tile.setOnClickListener(v -> runnable.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
        lp.setMargins(dp(3), dp(3), dp(3), dp(3));
        row.addView(tile, lp);
    }

    private void actionGroup(String s, String[] names, Runnable[] runs) {
        LinearLayout group = new LinearLayout(this);
        group.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(uiColor(Color.rgb(255, 252, 247)));
        gd.setCornerRadius(dp(AppAppearance.radius(techStyle, 12)));
        group.setBackground(gd);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, dp(5), 0, dp(5));
        body.addView(group, lp);

        Button toggle = styledButton(s + "  ▾", false, false);
        toggle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        group.addView(toggle, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setVisibility(View.GONE);
        group.addView(inner);

        for (int i = 0; i < names.length; i++) {
            Runnable run = runs[i];
            Button b = styledButton(names[i] + "  ›", false, false);
            b.setTextSize(14f);
            b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            b.setOnClickListener(v -> run.run());
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2);
            blp.setMargins(dp(8), dp(4), dp(8), dp(4));
            inner.addView(b, blp);
        }
        toggle.setOnClickListener(v -> {
            boolean open = inner.getVisibility() != View.VISIBLE;
            inner.setVisibility(open ? View.VISIBLE : View.GONE);
            toggle.setText(s + (open ? "  ▴" : "  ▾"));
            toggle.setContentDescription(s + (open ? "，已展開" : "，已收合"));
        });
        toggle.setContentDescription(s + "，已收合");
    }

    /** 標題列中標題文字的版面參數，佔用剩餘寬度。 */
    private LinearLayout.LayoutParams headerTitleParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
        lp.setMargins(dp(8), 0, dp(8), 0);
        return lp;
    }

    private Button iconButton(int icon, String description) {
        boolean secondary = icon == R.drawable.action_more
                || icon == R.drawable.action_info;
        boolean hasBackground = secondary || icon == R.drawable.action_settings;
        int padding = dp(secondary ? 16 : 12);
        int size = dp(secondary ? 16 : 24);
        Button button = styledButton("", false, false);
        button.setPadding(padding, padding, padding, padding);
        Drawable drawable = getDrawable(icon).mutate();
        drawable.setTint(uiColor(Color.rgb(100, 67, 43)));
        drawable.setBounds(0, 0, size, size);
        button.setCompoundDrawables(drawable, null, null, null);
        if (hasBackground) {
            button.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(uiColor(Color.rgb(235, 221, 202))),
                    new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(Color.WHITE)));
        } else {
            button.setBackground(surface(uiColor(Color.rgb(255, 252, 247)), 12));
        }
        button.setContentDescription(description);
        return button;
    }

    private int operationIcon(String label) {
        if (label.startsWith("撤銷") || label.startsWith("移除") || label.startsWith("停止")) {
            return R.drawable.action_cancel;
        }
        if (label.contains("修改紀錄")) {
            return R.drawable.action_history;
        }
        if (label.startsWith("修改") || label.startsWith("更換")) {
            return R.drawable.action_edit;
        }
        if (label.contains("照片") || label.contains("相簿") || label.contains("拍照")) {
            return R.drawable.action_photo;
        }
        if (label.contains("PDF") || label.contains("合約")) {
            return R.drawable.action_document;
        }
        if (label.contains("報表") || label.contains("分享") || label.contains("連結")) {
            return R.drawable.action_share;
        }
        return R.drawable.action_more;
    }

    private void openOperations(View anchor, RecordMenu menu) {
        PopupMenu popup = new PopupMenu(this, anchor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            popup.setForceShowIcon(true);
        }
        for (int i = 0; i < menu.labels.size(); i++) {
            String label = menu.labels.get(i);
            MenuItem item = popup.getMenu().add(0, i, i, label);
            Drawable icon = getDrawable(operationIcon(label)).mutate();
            boolean danger = label.startsWith("撤銷") || label.startsWith("移除")
                    || label.startsWith("停止");
            icon.setTint(uiColor(danger ? Color.rgb(160, 65, 51) : Color.rgb(100, 67, 43)));
            item.setIcon(icon);
            if (danger) {
                SpannableString title = new SpannableString(label);
                title.setSpan(new ForegroundColorSpan(
                        uiColor(Color.rgb(160, 65, 51))), 0, label.length(), 0);
                item.setTitle(title);
            }
        }
        popup.setOnMenuItemClickListener(item -> {
            menu.actions.get(item.getItemId()).run();
            return true;
        });
        popup.show();
    }

    private void recordAction(LinearLayout card, String label, Runnable run) {
        RecordMenu menu;
        if (card.getTag() instanceof RecordMenu) {
            menu = (RecordMenu) card.getTag();
        } else {
            menu = new RecordMenu();
            card.setTag(menu);
            LinearLayout header = new LinearLayout(this);
            header.setGravity(Gravity.TOP);
            View title = card.getChildAt(0);
            card.removeView(title);
            header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
            Button more = iconButton(R.drawable.action_more, "此筆紀錄的更多操作");
            header.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
            card.addView(header, 0, new LinearLayout.LayoutParams(-1, -2));
            RecordMenu created = menu;
            more.setOnClickListener(v -> openOperations(more, created));
        }
        menu.labels.add(label);
        menu.actions.add(run);
    }

    private void disclosure(LinearLayout parent, String label, View content) {
        Button button = styledButton(label + "  ⌄", false, false);
        button.setTextSize(13f);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        parent.addView(button, new LinearLayout.LayoutParams(-1, -2));
        button.setContentDescription(label + "，已收合");
        button.setOnClickListener(v -> {
            boolean open = content.getVisibility() != View.VISIBLE;
            content.setVisibility(open ? View.VISIBLE : View.GONE);
            button.setText(label + (open ? "  ⌃" : "  ⌄"));
            button.setContentDescription(label + (open ? "，已展開" : "，已收合"));
        });
    }

    private void cardAction(LinearLayout card, String label, Runnable run) {
        recordAction(card, label, run);
    }

    private String inputFingerprint(View view) {
        StringBuilder value = new StringBuilder();
        if (view instanceof EditText) {
            value.append("T:").append(((EditText) view).getText()).append('\u0001');
        } else if (view instanceof CompoundButton) {
            value.append("C:").append(((CompoundButton) view).isChecked()).append('\u0001');
        } else if (view instanceof Spinner) {
            value.append("S:").append(((Spinner) view).getSelectedItemPosition()).append('\u0001');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                value.append(inputFingerprint(group.getChildAt(i)));
            }
        }
        return value.toString();
    }

    private void confirmDiscard(boolean changed, Runnable discard) {
        if (!changed) {
            discard.run();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("放棄尚未儲存的變更？")
                .setMessage("離開後不會保存這次輸入與附件變更。")
                .setNegativeButton("繼續編輯", null)
                .setPositiveButton("放棄變更", (d, w) -> discard.run())
                .show();
    }

    private void guardForm(Dialog dialog, View form,
                           Supplier<String> attachments, Button cancel) {
        View content = dialog.findViewById(android.R.id.content);
        if (content instanceof ViewGroup) {
            View root = ((ViewGroup) content).getChildAt(0);
            if (root instanceof LinearLayout) {
                LinearLayout vertical = (LinearLayout) root;
                View title = vertical.getChildAt(0);
                if (title instanceof TextView) {
                    vertical.removeView(title);
                    LinearLayout header = new LinearLayout(this);
                    header.setGravity(Gravity.CENTER_VERTICAL);
                    header.setPadding(dp(8), 0, dp(8), 0);
                    Button back = iconButton(R.drawable.action_back, "取消並返回");
                    back.setOnClickListener(v -> cancel.performClick());
                    header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
                    title.setPadding(dp(4), dp(10), dp(4), dp(10));
                    header.addView(title, headerTitleParams());
                    vertical.addView(header, 0);
                }
            }
        }
        String initial = inputFingerprint(form) + attachments.get();
        Runnable attempt = () -> confirmDiscard(!initial.equals(inputFingerprint(form) + attachments.get()), dialog::dismiss);
        cancel.setOnClickListener(v -> attempt.run());
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == android.view.KeyEvent.ACTION_UP) {
                    attempt.run();
                }
                return true;
            }
            return false;
        });
    }

    /** 清除阻擋焦點與輸入法的視窗旗標，並讓版面隨鍵盤調整大小。 */
    private void allowFormInput(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /** 逐層找出前方帶有標籤的輸入欄位並加以整理。 */
    private void compactInputs(View root) {
        if (root instanceof EditText || root instanceof Spinner) {
            if (root.getParent() instanceof LinearLayout
                    && ((LinearLayout) root.getParent()).getChildAt(0) instanceof TextView) {
                polishExpenseInput(root);
            }
        } else if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) compactInputs(g.getChildAt(i));
        }
    }

    private AlertDialog fullForm(String title, View form, String action) {
        return new FullFormDialog(title, form, action, null);
    }

    private void markVoided(LinearLayout card, JSONObject voided) {
        // 加註撤銷原因與時間
        card.addView(text("撤銷原因：" + voided.optString("voidReason") + "\n撤銷時間：" + voided.optString("voidedAt", voided.optString("voidDate")),
                12, uiColor(Color.GRAY)));
        markVoided(card);
    }

    private void markVoided(LinearLayout card) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(uiColor(Color.rgb(239, 237, 233)));
        d.setStroke(dp(1), uiColor(Color.rgb(221, 218, 211)));
        d.setCornerRadius(dp(AppAppearance.radius(techStyle, 16)));
        card.setBackground(d);
        for (int i = 0; i < card.getChildCount(); i++) {
            if (card.getChildAt(i) instanceof TextView) {
                TextView t = (TextView) card.getChildAt(i);
                t.setTextColor(uiColor(Color.rgb(126, 123, 117)));
                t.setPaintFlags(t.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                t.setTypeface(null, Typeface.NORMAL);
            }
        }
        TextView voidedMark = text("已撤銷 · 僅供歷史查閱", 12, uiColor(Color.rgb(110, 107, 101))); voidedMark.setPadding(0, dp(4), 0, 0); card.addView(voidedMark);
        // 預設收合，只露一行摘要
        collapseVoided(card);
    }

    /** 逐層找出第一段文字，找不到時回傳預設標題。 */
    private String firstRecordText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String value = firstRecordText(group.getChildAt(i));
                if (!value.isEmpty()) {
                    return value;
                }
            }
        }
        return "歷史紀錄";
    }

    private void collapseVoided(LinearLayout card) {
        String head = "已撤銷／作廢 · " + firstRecordText(card);
        LinearLayout inner = form();
        while (card.getChildCount() > 0) {
            View child = card.getChildAt(0);
            card.removeViewAt(0);
            inner.addView(child);
        }
        inner.setVisibility(View.GONE);
        Button tb = styledButton(head + "  ⌄", false, false);
        tb.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        tb.setTextSize(14f);
        card.addView(tb, new LinearLayout.LayoutParams(-1, -2));
        card.addView(inner, new LinearLayout.LayoutParams(-1, -2));
        tb.setContentDescription(head + "，已收合");
        tb.setOnClickListener(v -> {
            boolean open = inner.getVisibility() != View.VISIBLE;
            inner.setVisibility(open ? View.VISIBLE : View.GONE);
            tb.setText(head + (open ? "  ⌃" : "  ⌄"));
            tb.setContentDescription(head + (open ? "，已展開" : "，已收合"));
        });
    }

    private boolean stackedInputs() {
        return getResources().getConfiguration().fontScale >= 1.3f;
    }

    private LinearLayout inputRow(LinearLayout parent, String label) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView caption = text(label, 14, uiColor(Color.rgb(90, 61, 37)));
        caption.setPadding(0, dp(4), dp(8), dp(4));
        if (stackedInputs()) {
            row.setOrientation(LinearLayout.VERTICAL);
        }
        row.addView(caption, new LinearLayout.LayoutParams(stackedInputs() ? -1 : dp(88), -2));
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return row;
    }

/*
 * Builds a rental-management screen entirely in code: helpers create labelled text fields, date
 * and year-month pickers, spinners and tappable record cards, adding them to a given parent or to
 * the shared body container. Navigation state is kept in selected, propertyId, unitId and
 * sections, and every change made here is followed by render(). Records are JSON objects read from
 * data(collection), while occupancy status and the current tenant come from Occupancy, evaluated
 * against today(). Backgrounds made by surface() take their corners and stroke from techStyle.
 */

    /**
     * Turns a long hint into a short row label; tests run in order and the first match wins, so
     * the broad contains() checks above catch a label before any later prefix test can.
     */
    private String fieldLabel(String label) {
        if (label.contains("收款帳戶")) return "收款帳戶";
        if (label.startsWith("實際收到押金")) return "押金金額";
        if (label.startsWith("搜尋")) return "搜尋";
        if (label.contains("Gmail")) return "Gmail";
        if (label.startsWith("月租金") || label.equals("本月租金")) return "月租金";
        if (label.contains("應繳日")) return "應繳日";
        if (label.startsWith("約定押金")) return "約定押金";
        if (label.contains("月水費")) return "月水費";
        if (label.startsWith("每度電費")) return "每度電價";
        if (label.startsWith("上期／起始電表")) return "上期電表";
        if (label.startsWith("本期電表")) return "本期電表";
        if (label.startsWith("查看／對帳日期")) return "對帳日期";
        if (label.startsWith("實際收到金額")) return "收到金額";
        if (label.startsWith("備註／")) return "備註";
        if (label.startsWith("起算日開始前")) return "期初餘額";
        if (label.startsWith("項目／")) return "支出項目";
        if (label.startsWith("修正起算日開始前")) return "修正餘額";
        if (label.startsWith("存摺當日結束")) return "實際餘額";
        // Fallback keeps the text before the first full- or half-width comma, parenthesis or
        // colon; for example "租客姓名（必填）" gives "租客姓名".
        String compact = label.split("[，,（(：:]")[0];
        // Caps the fallback at 7 characters so a long label cannot crowd the input in a
        // side-by-side row.
        return compact.length() > 7 ? compact.substring(0, 7) : compact;
    }

    private EditText field(LinearLayout parent, String hint) {
        // The row shows the shortened label, while the hint below keeps the full wording inside
        // the field.
        LinearLayout row = inputRow(parent, fieldLabel(hint));
        EditText input = new EditText(this);
        input.setHint(hint); input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setFocusable(true);input.setFocusableInTouchMode(true);input.setShowSoftInputOnFocus(true);
        input.setTextSize(16);
        // A tap on a field that already has focus does not reopen the keyboard by itself, so the
        // listener requests focus and then asks for the keyboard explicitly.
        input.setOnClickListener(v -> {
            // Skips disabled or read-only fields, which includes a field whose key listener was
            // removed.
            if(!input.isEnabled()||input.getKeyListener()==null||!input.onCheckIsTextEditor())return;
            // Posting defers showSoftInput until focus has been applied, and the hasWindowFocus
            // check avoids asking while another window such as a dialog holds focus.
            input.requestFocus();input.post(()->{if(input.hasWindowFocus())((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(input,InputMethodManager.SHOW_IMPLICIT);});
        });
        input.setMinimumHeight(dp(48));
        // stackedInputs() places the input full width under its label; otherwise it shares the row
        // with the label at weight 1.
        row.addView(input,stackedInputs()?new LinearLayout.LayoutParams(-1,-2):new LinearLayout.LayoutParams(0,-2,1));
        return input;
    }

    private EditText dateField(LinearLayout parent, String label, boolean monthOnly) {
        // Starts from an ordinary field and then makes it display-only; its text always stays in
        // ISO form (yyyy-MM or yyyy-MM-dd) so the click handler can parse it back.
        EditText input = field(parent, label);
        LocalDate now = today();
        input.setText(monthOnly ? YearMonth.from(now).toString() : now.toString());
        // Removing the input type and key listener stops typing and keeps the keyboard away; the
        // listener set next replaces the one field() installed.
        input.setInputType(InputType.TYPE_NULL); input.setKeyListener(null);input.setCursorVisible(false);input.setShowSoftInputOnFocus(false);input.setLongClickable(false);input.setFocusable(true);input.setFocusableInTouchMode(false);
        input.setOnClickListener(v -> {
            if(!input.isEnabled())return;
            if (monthOnly) {
                YearMonth value;
                // Text that does not parse as a year-month falls back to the current month.
                try { value = YearMonth.parse(input.getText().toString()); } catch (Exception error) { value = YearMonth.from(today()); }
                LinearLayout picker = form(); picker.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout yearColumn = new LinearLayout(this), monthColumn = new LinearLayout(this);
                yearColumn.setOrientation(LinearLayout.VERTICAL); monthColumn.setOrientation(LinearLayout.VERTICAL);
                yearColumn.addView(text("年", 16, uiColor(Color.DKGRAY))); monthColumn.addView(text("月", 16, uiColor(Color.DKGRAY)));
                NumberPicker years = new NumberPicker(this), months = new NumberPicker(this);
                // The starting year is clamped to the picker range, so a stored 2300 opens at
                // 2200, and wrapping is off so scrolling stops at 1900 and 2200.
                years.setMinValue(1900);years.setMaxValue(2200);years.setValue(Math.max(1900,Math.min(2200,value.getYear())));years.setWrapSelectorWheel(false);months.setMinValue(1);months.setMaxValue(12);months.setValue(value.getMonthValue());
                // Blocking descendant focus stops the pickers' inner text boxes from taking focus
                // and raising the keyboard.
                years.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);months.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);yearColumn.addView(years);monthColumn.addView(months);picker.addView(yearColumn,new LinearLayout.LayoutParams(0,-2,1));picker.addView(monthColumn,new LinearLayout.LayoutParams(0,-2,1));
                new AlertDialog.Builder(this).setTitle("選擇"+label).setView(picker).setNegativeButton("取消", null)
                    .setPositiveButton("選定", (d,w) -> input.setText (YearMonth.of(years.getValue(),months.getValue()).toString())).show();
            } else {
                LocalDate value;
                try { value = LocalDate.parse(input.getText().toString()); } catch (Exception error) { value = today(); }
                // DatePickerDialog months are zero-based: 2024-03-15 opens with month 2, and the
                // callback adds 1 back before rebuilding the date.
                DatePickerDialog picker = new DatePickerDialog(this, (view, year, month, day) -> input.setText(
                    LocalDate.of(year, month + 1, day).toString()), value.getYear(), value.getMonthValue() - 1, value.getDayOfMonth());
                picker.setTitle("選擇" + label); picker.show();
            }
        });
        return input;
    }

    private Spinner choice(LinearLayout parent, String[] values) {
        // The label is inferred from the first value; an empty array or an unknown first value
        // gives the generic "選項".
        String title=values.length==0?"":values[0];
        String label=title.equals("月繳")?"繳款週期":title.equals("租客自行繳水電")?"水電方式":title.equals("銀行")?"帳戶類型":title.equals("建築物")?"不動產類型":title.equals("房間")?"單位類型":title.startsWith("代號由")?"排序":title.equals("修繕")?"支出類別":title.startsWith("全部")?"狀態篩選":"選項";
        return choice(parent,label,values);
    }

    private Spinner choice(LinearLayout parent, String label, String[] values) {
        LinearLayout row=inputRow(parent,label); Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values));
        // Stores the row label on the spinner as its tag.
        spinner.setTag(label);spinner.setMinimumHeight(dp(48)); row.addView(spinner,stackedInputs()?new LinearLayout.LayoutParams(-1,-2):new LinearLayout.LayoutParams(0,-2,1));
        return spinner;
    }

    private LinearLayout form() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(12), dp(4), dp(12), dp(8));
        return form;
    }

    @Override
    public void onBackPressed() {
        // Back unwinds one level per press: in section 3 with a unit open, the first press clears
        // the unit, the second clears the property, the third returns to section 0 and a fourth
        // leaves.
        if (selected == 3 && sections[3] == 0 && !unitId.isEmpty()) { unitId=""; render(); }
        else if(selected==3&&sections[3]==0&&!propertyId.isEmpty()){propertyId="";render();}
        else if (selected != 0) { selected = 0; render(); }
        else super.onBackPressed();
    }

    private JSONObject find(String collection, String id) {
        // Linear scan that returns the first row whose id matches, or null when none does.
        JSONArray rows = data(collection); for (int i = 0; i < rows.length(); i++) if (rows.optJSONObject(i).optString("id").equals(id)) return rows.optJSONObject(i);
        return null;
    }

    /**
     * Sets both ids from the unit so Back can later clear the unit first and the property second.
     */
    private void openUnit(JSONObject unit) { selected = 3; propertyId = unit.optString("propertyId"); unitId = unit.optString("id"); render(); }

    /**
     * Shows the title and an optional summary; the detail text appears only in the dialog opened
     * by the info button.
     */
    private void compactInfoHeader(String title, String summary, String detail) {
        LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(0,dp(2),0,dp(2));
        LinearLayout copy=new LinearLayout(this);copy.setOrientation(LinearLayout.VERTICAL);
        TextView heading=text(title,14,uiColor(Color.rgb(77,57,39)));heading.setTypeface(null,Typeface.BOLD);heading.setPadding(0,0,dp(8),0);copy.addView(heading);
        if(!summary.isEmpty()){TextView note=text(summary,12,uiColor(Color.rgb(112,105,92)));note.setPadding(0,dp(2),dp(8),0);copy.addView(note);}
        row.addView(copy,new LinearLayout.LayoutParams(0,-2,1));
        Button info=iconButton(R.drawable.action_info,"查看"+title+"說明");info.setOnClickListener(v->new AlertDialog.Builder(this).setTitle(title).setMessage(detail).setPositiveButton("知道了",null).show());
        row.addView(info,new LinearLayout.LayoutParams(dp(48),dp(48)));body.addView(row,new LinearLayout.LayoutParams(-1,-2));
    }

    private void compactDataRow(String title,String detail,String primary,Runnable open){
        // Rows with a multi-line detail get a 64dp minimum height instead of 56dp.
        LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(12),dp(4),dp(12),dp(4));row.setMinimumHeight(dp(detail.contains("\n")?64:56));row.setBackground(surface(uiColor(Color.rgb(255,252,247)),6));
        LinearLayout copy=new LinearLayout(this);copy.setOrientation(LinearLayout.VERTICAL);
        TextView primaryLine=text(title,14,uiColor(Color.rgb(77,57,39)));primaryLine.setTypeface(null,Typeface.BOLD);primaryLine.setMaxLines(1);primaryLine.setEllipsize(TextUtils.TruncateAt.END);primaryLine.setPadding(0,0,dp(8),dp(2));copy.addView(primaryLine);
        // Each detail line is its own single-line, ellipsized TextView, so a long line is cut off
        // rather than wrapped.
        for(String line:detail.split("\n")){TextView item=text(line,12,uiColor(Color.rgb(112,105,92)));item.setMaxLines(1);item.setEllipsize(TextUtils.TruncateAt.END);item.setPadding(0,0,dp(8),0);copy.addView(item);}
        row.addView(copy,new LinearLayout.LayoutParams(0,-2,1));
        // In stacked mode the row turns vertical, which places the primary value under the text
        // instead of to its right.
        if(stackedInputs()){row.setOrientation(LinearLayout.VERTICAL);row.setGravity(Gravity.START);copy.setLayoutParams(new LinearLayout.LayoutParams(-1,-2));}
        if(!primary.isEmpty()){TextView value=text(primary,14,uiColor(Color.rgb(77,57,39)));value.setTypeface(null,Typeface.BOLD);value.setPadding(dp(4),0,0,0);row.addView(value,new LinearLayout.LayoutParams(-2,-2));}
        // The content description joins title, value and detail so a screen reader announces the
        // whole row as one target.
        row.setClickable(true);row.setFocusable(true);row.setContentDescription(title+"，"+primary+"，"+detail+"，點擊查看明細");row.setOnClickListener(v->open.run());body.addView(row,recordLayoutParams());
    }

    /** A whole compact label becomes the single touch and accessibility target. */
    private void tapCard(String title, String detail, Runnable open) {
        LinearLayout item = card(title + "  ›", detail);
        // Reapplies the shared surface background with corner base 8 and a 56dp minimum touch
        // height.
        item.setBackground(surface(uiColor(Color.rgb(255,252,247)),8));
        item.setMinimumHeight(dp(56));
        item.setClickable(true); item.setFocusable(true); item.setOnClickListener(v -> open.run());
        item.setContentDescription(title + "，" + detail + "，點擊查看");
    }

    /**
     * The stroke switches to the accent colour only when techStyle is on and the fill equals the
     * SELECTED colour. The ripple uses a translucent brown with no mask, so it stays within the
     * panel layer.
     */
    private Drawable surface(int fill,int base){GradientDrawable panel=new GradientDrawable();panel.setColor(fill);panel.setCornerRadius(dp(AppAppearance.radius(techStyle,base)));panel.setStroke(dp(1),techStyle&&fill==AppAppearance.color(true,AppAppearance.Role.SELECTED)?AppAppearance.color(true,AppAppearance.Role.ACCENT):uiColor(Color.rgb(228,216,200)));return new RippleDrawable(ColorStateList.valueOf(uiColor(Color.argb(30,112,77,50))),panel,null);}

    /**
     * Natural-order comparison: runs of digits are compared as whole numbers and other characters
     * one at a time, ignoring case. For example, "A2" vs "a10" matches the letters and then
     * compares 2 with 10, giving a negative result.
     */
    private int natural(String left, String right) {
        int a = 0, b = 0;
        while (a < left.length() && b < right.length()) {
            char x = left.charAt(a), y = right.charAt(b);
            if (x >= '0' && x <= '9' && y >= '0' && y <= '9') {
                int aEnd = a; while (aEnd < left.length() && left.charAt(aEnd) >= '0' && left.charAt(aEnd) <= '9') aEnd++;
                int bEnd = b; while (bEnd < right.length() && right.charAt(bEnd) >= '0' && right.charAt(bEnd) <= '9') bEnd++;
                // BigInteger compares digit runs of any length without overflow; leading zeros do
                // not count, so "007" and "7" tie here.
                int cmp = new BigInteger(left.substring(a, aEnd)).compareTo(new BigInteger(right.substring(b, bEnd)));
                if (cmp != 0) return cmp;
                a = aEnd; b = bEnd; continue;
            }
            int chars = Character.compare(Character.toLowerCase(x), Character.toLowerCase(y));
            if (chars != 0) return chars;
            a++; b++;
        }
        // When the loop ends in a tie, the shorter string sorts first, so "A1" comes before "A01".
        return Integer.compare(left.length(), right.length());
    }
    private String status(JSONObject unit) { return Occupancy.status(data("units"), data("leases"), unit, today()); }
    /**
     * Gives an empty string when Occupancy finds no current lease for the unit.
     */
    private String currentTenant(JSONObject unit) { JSONObject lease = Occupancy.current(data("units"), data("leases"), unit, today()); return lease == null ? "" : lease.optString("tenant"); }

    /**
     * Adds the card to body immediately and returns it so the caller can make it tappable or
     * change its contents. The note is left out when detail is empty, so copy may hold only the
     * heading.
     */
    private LinearLayout catalogCard(String title, String detail) {
        LinearLayout item=new LinearLayout(this);item.setOrientation(LinearLayout.VERTICAL);item.setPadding(dp(12),dp(6),dp(12),dp(6));item.setMinimumHeight(dp(56));item.setBackground(surface(uiColor(Color.rgb(255,252,247)),8));
        LinearLayout copy=new LinearLayout(this);copy.setOrientation(LinearLayout.VERTICAL);TextView heading=text(title,14,uiColor(Color.rgb(77,57,39)));heading.setTypeface(null,Typeface.BOLD);heading.setMaxLines(2);heading.setEllipsize(TextUtils.TruncateAt.END);copy.addView(heading);
        if(!detail.isEmpty()){TextView note=text(detail,12,uiColor(Color.rgb(112,105,92)));note.setMaxLines(2);note.setEllipsize(TextUtils.TruncateAt.END);note.setPadding(0,dp(2),0,0);copy.addView(note);}
        item.addView(copy,new LinearLayout.LayoutParams(-1,-2));body.addView(item,recordLayoutParams());return item;
    }
    /**
     * Depends on child 0 being the copy column that holds only TextViews; it lifts the two-line
     * limit so a header shows its full text.
     */
    private LinearLayout catalogHeader(String title, String detail) { LinearLayout item=catalogCard(title,detail);LinearLayout copy=(LinearLayout)item.getChildAt(0);for(int i=0;i<copy.getChildCount();i++)((TextView)copy.getChildAt(i)).setMaxLines(Integer.MAX_VALUE);return item; }
    private void catalogTap(LinearLayout item, String title, Runnable open) { item.setClickable(true); item.setFocusable(true); item.setOnClickListener(v -> open.run()); item.setContentDescription(title + "，點擊查看明細"); }

    private void occupancySummary(LinearLayout parent, String propertyId) {
        // count[0] is shown as the rented total and count[1] as the unrented total.
        int[] count=Occupancy.counts(data("units"),data("leases"),propertyId,today());
        // Above 115% font scale the two labels stack vertically, with a bottom margin instead of a
        // right margin between them.
        boolean stacked=getResources().getConfiguration().fontScale>1.15f;
        LinearLayout row=new LinearLayout(this);row.setOrientation(stacked?LinearLayout.VERTICAL:LinearLayout.HORIZONTAL);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(0,dp(4),0,0);
        LinearLayout.LayoutParams first=new LinearLayout.LayoutParams(-2,-2);if(stacked)first.bottomMargin=dp(2);else first.rightMargin=dp(16);
        row.addView(occupancyLabel("出租中 "+fmt(count[0]),true),first);row.addView(occupancyLabel("未出租 "+fmt(count[1]),false),new LinearLayout.LayoutParams(-2,-2));parent.addView(row);
    }
    private LinearLayout occupancyLabel(String label,boolean occupied){LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);addOccupancyLight(row,occupied);row.addView(text(label,14,uiColor(occupied?Color.rgb(54,112,78):Color.rgb(112,112,106))));row.setContentDescription(label);return row;}
    /**
     * The coloured dot is hidden from accessibility, so only the label text is read.
     */
    private void addOccupancyLight(LinearLayout row,boolean occupied){View light=new View(this);GradientDrawable circle=new GradientDrawable();circle.setShape(GradientDrawable.OVAL);circle.setColor(uiColor(occupied?Color.rgb(34,197,94):Color.rgb(157,158,154)));circle.setStroke(dp(2),uiColor(occupied?Color.rgb(187,247,208):Color.rgb(224,225,221)));light.setBackground(circle);light.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);LinearLayout.LayoutParams size=new LinearLayout.LayoutParams(dp(18),dp(18));size.rightMargin=dp(8);row.addView(light,size);}
    private void unitOccupancyCard(JSONObject unit) {
        String state=status(unit), tenant=tenantLabel(unit), code=unit.optString("code"), type=unit.optString("type");
        // A unit counts as occupied only when its status starts with "出租中".
        boolean occupied=state.startsWith("出租中"),stacked=getResources().getConfiguration().fontScale>1.15f;
        // Every other status except "停用出租" gets the "未出租" prefix with the reason appended, so "X"
        // becomes "未出租 · X", while "未建租約" becomes just "未出租".
        if(!state.equals("停用出租")&&!occupied)state="未出租"+(state.equals("未建租約")?"":" · "+state);
        // Reuses catalogCard for its background, padding and insertion into body, then clears the
        // empty text views it created.
        LinearLayout item=catalogCard("","");item.removeAllViews();
        // At large font scale the status is not added beside the name; the next line places it
        // under the header at full width.
        LinearLayout head=new LinearLayout(this);head.setGravity(Gravity.CENTER_VERTICAL);addOccupancyLight(head,occupied);TextView name=text(code+"  ›",14,uiColor(Color.rgb(77,57,39)));name.setTypeface(null,Typeface.BOLD);name.setMaxLines(2);name.setEllipsize(TextUtils.TruncateAt.END);head.addView(name,new LinearLayout.LayoutParams(0,-2,1));TextView status=text(state,12,uiColor(occupied?Color.rgb(54,112,78):Color.rgb(112,112,106)));status.setMaxLines(2);if(!stacked){status.setMaxWidth(dp(132));status.setPadding(dp(8),0,0,0);head.addView(status,new LinearLayout.LayoutParams(-2,-2));}
        item.addView(head,new LinearLayout.LayoutParams(-1,-2));if(stacked)item.addView(status,new LinearLayout.LayoutParams(-1,-2));
        TextView typeLine=text(type+" · "+tenant,12,uiColor(Color.rgb(112,105,92)));typeLine.setMaxLines(2);typeLine.setEllipsize(TextUtils.TruncateAt.END);typeLine.setPadding(0,dp(2),0,0);item.addView(typeLine,new LinearLayout.LayoutParams(-1,-2));
        // The tap target's description reads the code, status, type and tenant together.
        catalogTap(item,code+"，"+state+"，"+type+"，"+tenant,()->openUnit(unit));
    }
    /**
     * Falls back to a fixed "no current tenant" text when currentTenant returns an empty string.
     */
    private String tenantLabel(JSONObject unit) { String tenant=currentTenant(unit);return tenant.isEmpty()?"目前無租客":"目前租客："+tenant; }

/*
 * Builds the rental screens for properties, their rental units and each unit's leases, all kept as
 * JSON arrays that are read through data() and written through save() or saveChecked(). The two id
 * fields choose which screen render() draws: an empty or unknown property id gives the property
 * list, a property id alone gives its unit list, and a unit id of that property gives the unit
 * ledger. Each add or edit dialog validates its input, saves the whole array and then calls
 * render(). The input helpers mark the offending field and throw IllegalArgumentException so form
 * code can stop at the first bad value.
 */
    /**
     * Inclusive upper bound shared by amount() and previewAmount(); accepted amounts run from 0 to
     * 1,000,000,000.
     */
    private static final long MAX_AMOUNT = 1_000_000_000L;

    /**
     * A missing property, including an empty id, clears both ids and shows the list of properties.
     * Each card counts the units whose propertyId matches, disabled ones included, by scanning
     * every unit for every property. Tapping a card stores its id and redraws.
     */
    private void propertyScreen() { JSONObject p=find("properties", propertyId), u=find("units", unitId); if(p==null) { propertyId=""; unitId=""; listHeader("不動產","新增物件", this::addProperty); JSONArray ps=data("properties"), us=data("units"); compactInfoHeader("出租概況", "", "依今天有效租約、已啟用出租單位計數；待起租與到期單位歸入未出租。"); occupancySummary(body,null); if(ps.length()==0) card("尚未建檔","先新增建築物或土地，再建立房間、車格或土地出租範圍。"); for(int i=0;i<ps.length();i++){ JSONObject item=ps.optJSONObject(i); int c=0; for(int j=0;j<us.length();j++) if(item.optString("id").equals(us.optJSONObject(j).optString("propertyId"))) c++; LinearLayout catalog=catalogCard(item.optString("name")+"  ›", item.optString("type")+" · "+fmt(c)+" 個單位（含停用）"); occupancySummary(catalog,item.optString("id")); catalog.setClickable(true); catalog.setFocusable(true); catalog.setForeground(new RippleDrawable(ColorStateList.valueOf(uiColor(Color.rgb(235,221,202))), null, new ColorDrawable(Color.WHITE))); catalog.setOnClickListener(v->{propertyId=item.optString("id"); render();}); } return; }
        // A unit id that doesn't belong to this property is cleared, so the unit list shows
        // instead of a stale ledger. load saves the filter state and then rebuilds the rows. The
        // search is a case-insensitive substring test on code plus current tenant, so an empty
        // search matches every unit. For status, position 0 keeps enabled units, 1 keeps all and 2
        // keeps disabled ones. From position 3 on a unit must be enabled and its status must start
        // with the chosen label. The exception is 未出租, which keeps anything not starting with 出租中;
        // pending and expired units therefore count as vacant. body is swapped to rows so the card
        // helpers add into rows, then put back. Every keystroke or selection runs load again, and
        // the final call fills the list once.
        if(u!=null && u.optString("propertyId").equals(propertyId)) { unitScreen(p,u); return; } unitId=""; LinearLayout header=catalogHeader(p.optString("name"), p.optString("type")+" · 全部出租單位"); occupancySummary(header,propertyId); recordAction(header,"修改不動產名稱",()->editName("properties",p,"name","不動產名稱")); listHeader("出租單位","新增單位",()->addUnit(p.optString("id"),p.optString("name"))); String propertyId=this.propertyId; FilterPanel panel=new FilterPanel(body,"units:"+propertyId); final EditText search=field(panel.controls,"搜尋代號或租客姓名"); search.setText(propertySearches.getOrDefault(propertyId,"")); Spinner status=choice(panel.controls,"出租狀態",new String[]{"啟用出租","全部（含停用）","停用出租","出租中","未出租","待起租","租約已到期","未建租約"}); Spinner sort=choice(panel.controls,new String[]{"代號由小到大","代號由大到小"}); status.setSelection(propertyFilters.getOrDefault(propertyId,1)); sort.setSelection(propertySorts.getOrDefault(propertyId,0)); LinearLayout rows=new LinearLayout(this); rows.setOrientation(LinearLayout.VERTICAL); body.addView(rows); Runnable load=()->{propertySearches.put(propertyId,search.getText().toString()); propertyFilters.put(propertyId,status.getSelectedItemPosition()); propertySorts.put(propertyId,sort.getSelectedItemPosition()); rows.removeAllViews(); List<JSONObject> list=new ArrayList<>(); JSONArray array=data("units"); for(int i=0;i<array.length();i++){JSONObject item=array.optJSONObject(i); String current=status(item); if(!this.propertyId.equals(item.optString("propertyId"))) continue; if(!(item.optString("code")+" "+currentTenant(item)).toLowerCase(Locale.ROOT).contains(search.getText().toString().trim().toLowerCase(Locale.ROOT))) continue; String f=status.getSelectedItem().toString(); if(f.equals("啟用出租") && !RentalUnits.enabled(item)) continue; if(f.equals("停用出租") && RentalUnits.enabled(item)) continue; if(status.getSelectedItemPosition()>=3 && (!RentalUnits.enabled(item) || (f.equals("未出租")?current.startsWith("出租中"):!current.startsWith(f)))) continue; list.add(item);} list.sort((a,b)->natural(a.optString("code"),b.optString("code"))*(sort.getSelectedItemPosition()==0?1:-1)); panel.summary.setText("目前："+status.getSelectedItem()+" · "+sort.getSelectedItem()+" · "+list.size()+" 個單位"+(search.getText().toString().isEmpty()?"":" · 搜尋："+search.getText())); LinearLayout old=body; body=rows; for(JSONObject item:list) unitOccupancyCard(item); if(list.isEmpty()) card("沒有符合的單位","可調整搜尋或篩選條件。"); body=old;}; search.addTextChangedListener(new TextWatcher(){public void onTextChanged(CharSequence t,int a,int b,int c){load.run();}public void beforeTextChanged(CharSequence a,int b,int c,int d){}public void afterTextChanged(Editable e){}}); AdapterView.OnItemSelectedListener selected=new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> a,View v,int p,long i){load.run();}public void onNothingSelected(AdapterView<?> a){}}; status.setOnItemSelectedListener(selected); sort.setOnItemSelectedListener(selected); panel.reset.setOnClickListener(v->{search.setText(""); status.setSelection(1); sort.setSelection(0); load.run();}); load.run(); }

    private void unitScreen(JSONObject property, JSONObject unit) {
        // The add-lease button appears only while the unit is enabled. A disabled unit still shows
        // its past leases.
        LinearLayout ledger=catalogHeader(unit.optString("code"),unit.optString("type")+" · "+status(unit)+"\n"+tenantLabel(unit)); recordAction(ledger,"修改代號",()->editName("units",unit,"code","出租代號")); recordAction(ledger,RentalUnits.enabled(unit)?"停用出租（保留歷史）":"啟用出租",()->toggleRentalUnit(unit)); if(RentalUnits.enabled(unit)) listHeader("租約","新增租約",()->addLease(unit));
        // Leases are matched by unitId and sorted by their start strings, newest first. For ISO
        // dates such as 2024-03-01, string order is the same as date order. A lease with
        // terminatedOn gets an extra line.
        JSONArray leases=data("leases"); List<JSONObject> mine=new ArrayList<>(); for(int i=0;i<leases.length();i++) if(unit.optString("id").equals(leases.optJSONObject(i).optString("unitId"))) mine.add(leases.optJSONObject(i)); mine.sort((a,b)->b.optString("start").compareTo(a.optString("start"))); for(JSONObject lease:mine) compactDataRow(lease.optString("tenant"),lease.optString("start")+" ～ "+lease.optString("end")+"\n"+RentTerms.label(lease)+" $"+fmt(lease.optLong("rent"))+" · "+lease.optString("cycle")+(lease.has("terminatedOn")?"\n已退租："+lease.optString("terminatedOn"):""),"›",()->leaseLedger(lease)); archivedRecords(null,unit.optString("id"));
    }

    /**
     * Nothing changes until the user confirms. RentalUnits.setEnabled receives both the units and
     * the leases along with today's date, and the screen redraws only when saveChecked returns
     * true. Any exception goes to error().
     */
    private void toggleRentalUnit(JSONObject unit){boolean on=RentalUnits.enabled(unit), next=!on; new AlertDialog.Builder(this).setMessage((!on?"啟用":"停用")+unit.optString("code")+"？停用不列入出租／空房統計，歷史帳務保留。").setNegativeButton("取消",null).setPositiveButton("確認",(dialog,which)->{try{if(saveChecked("units",RentalUnits.setEnabled(data("units"),data("leases"),unit.optString("id"),next,today()))) render();}catch(Exception e){error(e);}}).show();}
    /**
     * The positive button is rewired in the show listener, so a failed check leaves the dialog
     * open with the error on the field. Names must be unique across all properties, ignoring case.
     * Each new property gets a random UUID as its id.
     */
    private void addProperty(){LinearLayout form=form(); EditText name=field(form,"不動產名稱，例如 A 棟、停車場土地"); Spinner type=choice(form,new String[]{"建築物","土地"}); AlertDialog dialog=fullForm("新增不動產",form,"儲存"); dialog.setOnShowListener(x->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String text=name.getText().toString().trim(); if(text.isEmpty()){name.setError("請填名稱");return;} JSONArray array=data("properties"); for(int i=0;i<array.length();i++) if(array.optJSONObject(i).optString("name").equalsIgnoreCase(text)){name.setError("此名稱已存在");return;} try{JSONObject item=new JSONObject(); item.put("id",UUID.randomUUID().toString()); item.put("name",text); item.put("type",type.getSelectedItem().toString()); array.put(item); if(save("properties",array)){dialog.dismiss();render();}}catch(JSONException ex){Toast.makeText(this,"資料格式錯誤",Toast.LENGTH_LONG).show();}})); dialog.show();}
    /**
     * Codes only need to be unique within one property, ignoring case, so two buildings can both
     * have C1. New units start enabled.
     */
    private void addUnit(String id,String propertyName){LinearLayout form=form(); EditText code=field(form,"代號，例如 C1、R1401"); Spinner type=choice(form,new String[]{"房間","整棟","車格","土地出租範圍","其他空間"}); AlertDialog dialog=fullForm(propertyName+"：出租單位",form,"儲存"); dialog.setOnShowListener(x->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String text=code.getText().toString().trim(); if(text.isEmpty()){code.setError("請填代號");return;} JSONArray array=data("units"); for(int i=0;i<array.length();i++){JSONObject item=array.optJSONObject(i); if(item.optString("propertyId").equals(id)&&item.optString("code").equalsIgnoreCase(text)){code.setError("同一不動產內代號不能重複");return;}} try{JSONObject item=new JSONObject(); item.put("id",UUID.randomUUID().toString()); item.put("propertyId",id); item.put("code",text); item.put("type",type.getSelectedItem().toString()); item.put("enabled",true); array.put(item); if(save("units",array)){dialog.dismiss();render();}}catch(JSONException ex){Toast.makeText(this,"資料格式錯誤",Toast.LENGTH_LONG).show();}})); dialog.show();}
    /**
     * Properties and accounts check for duplicates across the whole list. Other lists check only
     * items with the same propertyId, and the item being edited is skipped by its id. The new
     * value is written into the matching element of a freshly loaded array. Only accounts are
     * saved through saveChecked.
     */
    private void editName(String list,JSONObject item,String key,String label){LinearLayout form=form(); EditText name=field(form,label); name.setText(item.optString(key)); AlertDialog dialog=fullForm("修改"+label,form,"儲存"); dialog.setOnShowListener(x->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String text=name.getText().toString().trim(); if(text.isEmpty()){name.setError("不可空白");return;} JSONArray array=data(list); for(int i=0;i<array.length();i++){JSONObject o=array.optJSONObject(i); boolean same=list.equals("properties")||list.equals("accounts")||o.optString("propertyId").equals(item.optString("propertyId")); if(!o.optString("id").equals(item.optString("id"))&&same&&o.optString(key).equalsIgnoreCase(text)){name.setError(list.equals("accounts")?"帳戶名稱已存在，請使用不同名稱":"名稱或代號已存在");return;}} try{for(int i=0;i<array.length();i++) if(array.optJSONObject(i).optString("id").equals(item.optString("id"))) array.optJSONObject(i).put(key,text); if(list.equals("accounts")?saveChecked(list,array):save(list,array)){dialog.dismiss();render();}}catch(JSONException ex){name.setError("保存格式錯誤");}})); dialog.show();}
    /**
     * Re-formats the digits with fmt while the user types. The updating flag stops the setText
     * call from starting this watcher again. The cursor is placed after the same number of digits
     * it followed before. For example, with the cursor after the 4 in 12345, digitsBefore is 4; in
     * 12,345 the walk passes 1, 2, the comma, 3 and 4 and stops at index 5. Digits too long for a
     * long throw NumberFormatException and are left as typed.
     */
    private EditText number(LinearLayout parent,String hint){EditText edit=field(parent,hint); edit.setKeyListener(DigitsKeyListener.getInstance("0123456789,")); edit.setRawInputType(InputType.TYPE_CLASS_NUMBER); boolean[] updating={false}; edit.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int s1,int n){} public void afterTextChanged(Editable e){if(updating[0])return; String digits=e.toString().replace(",",""); if(digits.isEmpty())return; try{String formatted=fmt(Long.parseLong(digits)); if(formatted.equals(e.toString()))return; int cursor=Math.max(0,edit.getSelectionStart()); int digitsBefore=0; for(int i=0;i<Math.min(cursor,e.length());i++) if(Character.isDigit(e.charAt(i)))digitsBefore++; updating[0]=true; edit.setText(formatted); int nextCursor=0,seen=0; while(nextCursor<formatted.length()&&seen<digitsBefore){if(Character.isDigit(formatted.charAt(nextCursor)))seen++;nextCursor++;} edit.setSelection(nextCursor);}catch(NumberFormatException ignored){}finally{updating[0]=false;}}}); return edit;}
    /**
     * Returns the exception rather than throwing it, so callers write throw fieldError(...) and
     * the compiler sees the branch ends.
     */
    private IllegalArgumentException fieldError(EditText edit,String message){edit.setError(message);edit.requestFocus();return new IllegalArgumentException(message);}
    /**
     * The field's label is the hint up to the first comma, parenthesis or colon of either width.
     * For example, 代號，例如 C1 gives 代號.
     */
    private String inputName(EditText edit){return String.valueOf(edit.getHint()).split("[，,（(：:]")[0];}
    private String requiredText(EditText edit){String value=edit.getText().toString().trim();if(value.isEmpty())throw fieldError(edit,"請填寫"+inputName(edit));edit.setError(null);return value;}
    /**
     * A label containing 月份 must parse as a YearMonth such as 2024-03; any other label must parse
     * as a full ISO LocalDate. A valid value has its error cleared.
     */
    private String dateValue(EditText edit){String value=edit.getText().toString().trim(),name=inputName(edit);if(value.isEmpty())throw fieldError(edit,"請選擇"+name);try{if(name.contains("月份"))YearMonth.parse(value);else LocalDate.parse(value);}catch(DateTimeParseException ignored){throw fieldError(edit,name+"格式不正確，請點選日曆重新選擇");}edit.setError(null);return value;}
    /**
     * A blank field gives -1 when allowBlank is true. This variant never touches the field's error
     * state. Non-numeric text throws NumberFormatException, which is itself an
     * IllegalArgumentException.
     */
    private long previewAmount(EditText edit,boolean allowBlank){String raw=edit.getText().toString().trim().replace(",",""); if(raw.isEmpty()){if(!allowBlank)throw new IllegalArgumentException("尚未填完");return -1;} long value=Long.parseLong(raw); if(value<0||value>MAX_AMOUNT)throw new IllegalArgumentException("金額超出範圍"); return value;}
    /**
     * Same range and blank rules as previewAmount, but each failure marks the field and names it
     * in the message. -1 is returned only for an allowed blank.
     */
    private long amount(EditText edit,boolean allowBlank){String raw=edit.getText().toString().trim().replace(",",""),name=inputName(edit); if(raw.isEmpty()){if(!allowBlank)throw fieldError(edit,"請填寫"+name);edit.setError(null);return -1;} long value;try{value=Long.parseLong(raw);}catch(NumberFormatException ignored){throw fieldError(edit,name+"請填寫整數，不可包含文字或小數");} if(value<0||value>MAX_AMOUNT)throw fieldError(edit,name+"須介於0至1,000,000,000之間");edit.setError(null);return value;}
    /**
     * A null old lease sends leaseForm down its new-lease path.
     */
    private void addLease(JSONObject unit){leaseForm(unit,null);}
    /**
     * Passes null as the third argument of the full leaseForm overload.
     */
    private void leaseForm(JSONObject unit,JSONObject old){leaseForm(unit,old,null);}

/*
 * Builds and runs the full-screen lease editor for one rental unit, used both to create a lease
 * and to edit one. leaseForm fills the form from the old lease or from a saved snapshot, then
 * wires listeners that keep end date, cycle, first due date and the rent label in step with start
 * date and pricing. The open editor is tracked through leaseEditor and a LeaseEditorSession, which
 * owns the attachment draft, the token and the saved flag. Saving goes through saveLease;
 * dismissing the dialog then discards attachment files according to whether the save succeeded.
 */

    /**
     * Terminated leases are rejected outright, and a new lease needs an enabled unit; both cases
     * report through error and build no dialog.
     */
    private void leaseForm(JSONObject u, JSONObject old, JSONObject restored){if(old!=null&&old.has("terminatedOn")){error(new IllegalArgumentException("已退租租約保留歷史，請新增下一位租客的租約"));return;}
        if(old==null&&!RentalUnits.enabled(u)){error(new IllegalArgumentException("請先啟用出租單位"));return;}
        // locked means the lease already has billing; it later disables the rent terms and the
        // cycle spinner.
        final boolean locked=old!=null&&hasBilling(old.optString("id"));LinearLayout f=form();
        f.setPadding(dp(12),dp(4),dp(12),dp(8));
        LinearLayout tenant=expenseSection(f,"租客資訊"),leaseSection=expenseSection(f,"租期與租金"),utility=expenseSection(f,"水電設定"),attach=expenseSection(f,"租約附件");
        // The date fields are cleared right away, so an empty first due date is what lets the later
        // watcher fill the first due date.
        final EditText t=field(tenant,"租客姓名"),email=field(tenant,"查看報表用 Gmail");final EditText s=dateField(leaseSection,"起租日",false),e=dateField(leaseSection,"到期日",false);s.setText("");e.setText("");final EditText r=number(leaseSection,"月租金（年繳也填每月金額）"),day=number(leaseSection,"每月應繳日 1–31");final Spinner pricing=choice(leaseSection,"租金計價",RentTerms.PRICING),cycle=choice(leaseSection,"繳款週期",RentTerms.CYCLES);final EditText firstDue=dateField(leaseSection,"首次應繳日",false);firstDue.setText("");
        final TextView scheduleNote=text("按月：每期從起租月份計算；季繳 3 個月、半年繳 6 個月、年繳 12 個月。首末不足月按該月天數比例，整期四捨五入。按日包含起租日與到期日；短租水電請於開單時填實收費用。提醒顯示在首頁待辦，不會推播。",12,uiColor(Color.DKGRAY));leaseSection.addView(scheduleNote);final EditText deposit=number(leaseSection,"約定押金，無押金填0");
        final Spinner utilities=choice(utility,new String[]{"租客自行繳水電","管理者代收水電"});final EditText water=number(utility,"代收固定月水費，可留空待設定");final EditText electric=number(utility,"每度電費（只套用新開水電帳單）");electric.setText("5");final EditText initialMeter=number(utility,"起始電度（起租時電表讀數，可稍後補登）");
        final View[] views={t,email,s,e,r,day,pricing,cycle,firstDue,deposit,utilities,water,electric,initialMeter};for(View v:views)polishExpenseInput(v);t.setHint("租客姓名");email.setHint("查看報表用 Gmail");r.setHint("每月金額");day.setHint("1–31");deposit.setHint("無押金填 0");water.setHint("可稍後設定");electric.setHint("每度電價");initialMeter.setHint("起租時電表讀數");email.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);LinearLayout emailRow=(LinearLayout)email.getParent();TextView emailLabel=(TextView)emailRow.getChildAt(0);emailRow.removeView(emailLabel);tenant.addView(emailLabel,tenant.indexOfChild(emailRow));emailLabel.setLayoutParams(new LinearLayout.LayoutParams(-1,-2));
        // If the attachment draft or the snapshot's attachments cannot be read, the method returns
        // before leaseEditor is set, so no half-built session is tracked.
        final LeaseEditorSession session=new LeaseEditorSession();session.token=restored==null?UUID.randomUUID().toString():restored.optString("token");try{session.attachments=restored==null?LeaseAttachments.draft(old):restored.getJSONObject("attachments");}catch(Exception cause){error(cause);return;}leaseEditor=session;LinearLayout attachmentList=new LinearLayout(this);attachmentList.setOrientation(LinearLayout.VERTICAL);attach.addView(attachmentList,new LinearLayout.LayoutParams(-1,-2));session.refresh=()->drawLeaseAttachments(session,attachmentList);session.refresh.run();attach.addView(text("附件與租約一起儲存；取消不會變更原附件。",12,uiColor(Color.DKGRAY)));
        // Only a new lease gets these defaults: manager-collected utilities, water 200, and an end
        // date derived from the start (one year later when pricing is position 0, otherwise the
        // same day; an unparsable start clears the end).
        if(old==null){utilities.setSelection(1);water.setText("200");s.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence v,int a,int b,int c){}public void onTextChanged(CharSequence v,int a,int b,int c){try{e.setText(pricing.getSelectedItemPosition()==0?LeaseDates.oneYearAfter(v.toString()):v.toString());}catch(Exception ignored){e.setText("");}}public void afterTextChanged(Editable v){}});}
        // The starting meter reading is frozen only when meter or billing history exists and a
        // reading is already stored; a missing reading stays editable.
        if(old!=null){if(old.has("initialMeter")&&!old.isNull("initialMeter"))initialMeter.setText(old.optString("initialMeter"));if(hasMeterHistory(old.optString("id"))&&old.has("initialMeter")&&!old.isNull("initialMeter")){initialMeter.setEnabled(false);utility.addView(text("已有抄表或帳單，起始電度保留原紀錄；讀數修正請使用抄表流程。",14,uiColor(Color.DKGRAY)));}t.setText(old.optString("tenant"));email.setText(old.optString("email"));s.setText(old.optString("start"));e.setText(old.optString("end"));r.setText(old.optString("rent"));day.setText(old.optString("dueDay"));deposit.setText(old.optString("deposit"));
        // With billing, start, rent, due day, deposit, cycle, pricing and first due date are
        // disabled, but the end date stays editable.
        cycle.setSelection(Arrays.asList(RentTerms.CYCLES).indexOf(old.optString("cycle")));pricing.setSelection(Arrays.asList(RentTerms.PRICING).indexOf(RentTerms.pricing(old)));firstDue.setText(old.optString("firstDue",old.optString("start")));utilities.setSelection(old.optString("utilities").equals("管理者代收水電")?1:0);if(!old.isNull("water"))water.setText(old.optString("water"));electric.setText(old.optString("electricRate","5"));if(hasBilling(old.optString("id"))){leaseSection.addView(text("已有帳務：租金條件鎖定，水電設定只套用新帳單。新版週期如需延長請另建續租租約，避免已開立期程與金額不一致；舊版月帳務仍可延長到期日。",14,uiColor(0xFF89530F)));for(EditText v:new EditText[]{s,r,day,deposit})v.setEnabled(false);cycle.setEnabled(false);pricing.setEnabled(false);firstDue.setEnabled(false);}}
        // texts and keys are parallel arrays that also shape the snapshot's "values", so their
        // order must match. Restoring sets start before end, so the end-date watcher fires first
        // and the restored end then overwrites it. The due-day row is shown only for a billed
        // lease without a schedule; every other lease shows the first due date instead.
        final EditText[] texts={t,email,s,e,r,day,firstDue,deposit,water,electric,initialMeter};final String[] keys={"tenant","email","start","end","rent","day","firstDue","deposit","water","rate","initialMeter"};if(restored!=null)try{JSONObject values=restored.getJSONObject("values");for(int i=0;i<keys.length;i++)texts[i].setText(values.optString(keys[i]));pricing.setSelection(values.optInt("pricing"));cycle.setSelection(values.optInt("cycle"));utilities.setSelection(values.optInt("utilities"));}catch(Exception cause){error(cause);return;}if(locked&&!RentTerms.scheduled(old)){((View)firstDue.getParent()).setVisibility(View.GONE);scheduleNote.setText("舊租約已有帳務，保留原按月開單方式；新租約才套用新的繳款期程。");}else((View)day.getParent()).setVisibility(View.GONE);
        // Non-monthly pricing forces cycle position 4, and going back to monthly resets position 4
        // to 0. For a new lease, an end date still equal to the one-year default snaps back to the
        // start date. Positions 1 and 2 relabel rent as daily or whole-term.
        pricing.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int i,long id){boolean monthly=pricing.getSelectedItemPosition()==0;if(old==null&&!monthly)try{if(e.getText().toString().equals(LeaseDates.oneYearAfter(s.getText().toString())))e.setText(s.getText());}catch(Exception ignored){}if(!monthly&&cycle.getSelectedItemPosition()!=4)cycle.setSelection(4);if(monthly&&cycle.getSelectedItemPosition()==4)cycle.setSelection(0);cycle.setEnabled(!locked&&monthly);((TextView)((LinearLayout)r.getParent()).getChildAt(0)).setText(monthly?"月租金":(pricing.getSelectedItemPosition()==1?"每日租金":"整段總價"));r.setHint(monthly?"每月金額":(pricing.getSelectedItemPosition()==1?"每日金額":"整段租期總額"));}public void onNothingSelected(AdapterView<?> x){}});
        // The start date copies into the first due date only while that field is empty, so a first
        // due date entered by hand is kept. Touching outside the dialog does not close it; only
        // cancel, save or a back action dismisses it.
        s.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence v,int a,int b,int c){}public void onTextChanged(CharSequence v,int a,int b,int c){if(firstDue.getText().toString().isEmpty())firstDue.setText(v);}public void afterTextChanged(Editable v){}});ScrollView outerScroll=new ScrollView(this);outerScroll.setFillViewport(true);outerScroll.addView(f);Dialog dialog=new Dialog(this,editorTheme());LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(uiColor(0xFFF8F4ED));TextView title=text(u.optString("code")+" · "+(old==null?"新增租約":"修改租約"),20,uiColor(0xFF4D3927));title.setTypeface(null,android.graphics.Typeface.BOLD);title.setPadding(dp(16),dp(12),dp(16),dp(10));root.addView(title,new LinearLayout.LayoutParams(-1,-2));root.addView(outerScroll,new LinearLayout.LayoutParams(-1,0,1));LinearLayout actions=new LinearLayout(this);actions.setPadding(dp(12),dp(6),dp(12),dp(6));actions.setBackgroundColor(uiColor(0xFFFFFCF7));Button cancel=styledButton("取消",false,false),save=styledButton("儲存",true,false);LinearLayout.LayoutParams cancelParams=new LinearLayout.LayoutParams(0,-2,1);cancelParams.rightMargin=dp(8);actions.addView(cancel,cancelParams);actions.addView(save,new LinearLayout.LayoutParams(0,-2,1));root.addView(actions,new LinearLayout.LayoutParams(-1,-2));dialog.setContentView(root);dialog.setCanceledOnTouchOutside(false);cancel.setOnClickListener(view->dialog.dismiss());session.dialog=dialog;
        // Captures the unsaved form so the editor can be restored later
        session.snapshot=new SupplierLeaseForm(texts,keys,pricing,cycle,utilities,session,u,old,outerScroll);
        // After any dismiss, including after a save, files that LeaseAttachments.discard returns
        // are deleted from photoDir, and the pending-attachment preference is removed with a
        // synchronous commit.
        guardForm(dialog,f,()->session.attachments.toString(),cancel);dialog.setOnDismissListener(canceled->{if(!destroyingLeaseEditor){try{for(String file:LeaseAttachments.discard(session.attachments,session.saved))new File(photoDir(),file).delete();}catch(Exception cause){error(cause);}getSharedPreferences("workflow",MODE_PRIVATE).edit().remove("pendingLeaseAttachment").commit();}if(leaseEditor==session)leaseEditor=null;});
        // 儲存 runs saveLease with the form's fields; locked picks the due-day field over the first
        // due date, as the form shows one of them.
        save.setOnClickListener(new ClickListenerLeaseEditor(this,t,email,s,e,r,locked,old,day,firstDue,deposit,water,electric,initialMeter,u,pricing,session,cycle,utilities,dialog));dialog.show();dialog.getWindow().setLayout(-1,-1);allowFormInput(dialog);if(restored!=null)outerScroll.post(()->outerScroll.scrollTo(0,restored.optInt("scroll")));}


    static JSONObject leaseSnapshot(EditText[] texts,String[] keys,Spinner pricing,Spinner cycle,Spinner utilities,LeaseEditorSession session,JSONObject u,JSONObject old,ScrollView outerScroll){JSONObject snapshot=new JSONObject();try{JSONObject values=new JSONObject();for(int i=0;i<texts.length;i++)values.put(keys[i],texts[i].getText().toString());values.put("pricing",pricing.getSelectedItemPosition()).put("cycle",cycle.getSelectedItemPosition()).put("utilities",utilities.getSelectedItemPosition());snapshot.put("token",session.token).put("unitId",u.optString("id")).put("original",old==null?JSONObject.NULL:old).put("attachments",session.attachments).put("values",values).put("scroll",outerScroll.getScrollY());return snapshot;}catch(Exception cause){throw new IllegalStateException(cause);}}

/*
 * Handles three jobs: saving lease edits, copying a monthly bill summary to the clipboard, and
 * running a filterable payment history panel. saveLease parses and range-checks the form, rejects
 * date overlaps on the same unit, merges attachments and terms into a copy of the lease, checks
 * that the stored lease has not changed since the editor opened, and then writes the whole leases
 * array back. copyBill totals every invoice of one lease and month against its receipts. The
 * history panel keeps its filters in activity fields so reopening restores them, and it draws
 * results by temporarily redirecting body.
 */

    // Saves the lease editor form; rejects terms that overlap another lease on the same unit.
    void saveLease(EditText tenantField, EditText emailField, EditText startField, EditText endField, EditText rentField,
            boolean locked, JSONObject currentLease, EditText dueField, EditText firstDueField,
            EditText depositField, EditText waterField, EditText rateField, EditText meterField, JSONObject unit,
            Spinner pricingSpinner, LeaseEditorSession session, Spinner cycleSpinner, Spinner utilityModeSpinner,
            Dialog dialog, View view) {
        // While the workflow preferences hold a pending attachment key, saving is refused so the
        // lease is never written with half-processed attachment data.
        if (getSharedPreferences("workflow", MODE_PRIVATE).contains("pendingLeaseAttachment")) {
            Toast.makeText(this, "附件仍在處理，請完成後再儲存", Toast.LENGTH_SHORT).show(); return;
        }
        String name = tenantField.getText().toString().trim(), email = emailField.getText().toString().trim();
        if (name.isEmpty()) { tenantField.setError("請填姓名"); return; }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() || !email.toLowerCase(Locale.ROOT).endsWith("@gmail.com")) {
            emailField.setError("請填有效 Gmail"); return;
        }
        final LocalDate start, end; long rent, due, deposit, water, rate, meter;
        try {
            start = LocalDate.parse(dateValue(startField)); end = LocalDate.parse(dateValue(endField));
            if (end.isBefore(start)) throw fieldError(endField, "到期日不得早於起租日");
            rent = amount(rentField, false);
            // When the lease is locked by billing and not yet scheduled, the day comes from
            // the due field; otherwise it is taken from the first due date, so a first due on the
            // 15th gives 15.
            due = locked && !RentTerms.scheduled(currentLease) ? amount(dueField, false) : LocalDate.parse(dateValue(firstDueField)).getDayOfMonth();
            deposit = amount(depositField, false); water = amount(waterField, true); rate = amount(rateField, false); meter = amount(meterField, true);
            if (rent <= 0) throw fieldError(rentField, "月租金須大於0");
            // The 1 to 31 check covers both sources of the due day, but the error is always shown
            // on dueField.
            if (due < 1 || due > 31) throw fieldError(dueField, "每月應繳日須介於1至31之間");
        } catch (Exception e) { error(e); return; }
        JSONArray leases = data("leases"), units = data("units");
        for (int i = 0; i < leases.length(); i++) {
            JSONObject prior = leases.optJSONObject(i);
            // The lease being edited is skipped so it cannot overlap with itself.
            if (currentLease != null && prior.optString("id").equals(currentLease.optString("id"))) continue;
            for (int j = 0; j < units.length(); j++) if (units.optJSONObject(j).optString("id").equals(prior.optString("unitId"))) units.optJSONObject(j);
            // Closed ranges on the same unit overlap unless one ends before the other starts; a
            // prior lease's terminatedOn, when present, replaces its end, so a lease terminated on
            // the last day of a month lets a new one start the next day.
            if (unit.optString("id").equals(prior.optString("unitId")) && !end.isBefore(LocalDate.parse(prior.optString("start"))) && !start.isAfter(LocalDate.parse(prior.optString("terminatedOn", prior.optString("end"))))) { endField.setError("租期與既有租約重疊"); return; }
        }
        try {
            // A deep copy made through the JSON text is edited, leaving currentLease untouched for
            // the staleness comparison further down.
            JSONObject lease = currentLease == null ? new JSONObject() : new JSONObject(currentLease.toString());
            // New leases get a random UUID and edits keep their id; the unit code is copied in as
            // a snapshot at save time.
            lease.put("id", currentLease == null ? UUID.randomUUID().toString() : currentLease.optString("id"))
                .put("unitId", unit.optString("id")).put("unitCodeSnapshot", unit.optString("code")).put("tenant", name).put("email", email)
                .put("start", start.toString()).put("end", end.toString()).put("rent", rent);
            // When the lease is not locked by billing, version 1 terms are written from the pricing
            // spinner and the first due date.
            if (!locked) lease.put("termsVersion",1).put("pricing",pricingSpinner.getSelectedItem().toString()).put("firstDue",dateValue(firstDueField));
            LeaseAttachments.apply(session.attachments, lease);
            // The photo is decoded only to prove it loads and is recycled at once; a failure
            // throws into the catch and nothing is saved.
            if (!lease.optString("initialMeterPhoto").isEmpty()) photoPreview(new File(photoDir(), lease.getString("initialMeterPhoto"))).recycle();
            if (!lease.optString("contractFile").isEmpty()) validateContractPdf(new File(photoDir(), lease.getString("contractFile")));
            // A negative meter reading, and a water value of -1 or the first utility mode, are
            // stored as JSON null instead of a number.
            lease.put("dueDay",due).put("cycle",cycleSpinner.getSelectedItem().toString())
                .put("deposit",deposit).put("utilities",utilityModeSpinner.getSelectedItem().toString()).put("electricRate",rate)
                .put("initialMeter", meter < 0 ? JSONObject.NULL : meter)
                .put("water", utilityModeSpinner.getSelectedItemPosition() == 0 || water == -1 ? JSONObject.NULL : water);
            // The email-change check runs before any write, so if it throws the lease stays
            // unchanged.
            if (currentLease != null && !email.equalsIgnoreCase(currentLease.optString("email"))) requireUnshared("tenant", currentLease.optString("id"));
            // For scheduled terms, the period for the start month is computed so that terms unable
            // to produce one fail here.
            RentTerms.validate(lease); if (RentTerms.scheduled(lease)) RentTerms.period(lease, YearMonth.from(start));
            if (currentLease != null) {
                JSONObject latest = find("leases", currentLease.optString("id"));
                // Optimistic concurrency: the stored lease's JSON text must exactly equal what the
                // editor opened with, otherwise the user must reopen the editor.
                if (latest == null || !latest.toString().equals(currentLease.toString())) throw new IllegalArgumentException("租約已變更，請重新開啟修改");
                // Once any invoice, receipt or deposit references the lease, the old and new
                // versions must pass validateBilledEdit.
                if (hasBilling(currentLease.optString("id"))) {
                    LeaseDates.validateBilledEdit(currentLease, lease);
                }
            }
            if (currentLease == null) leases.put(lease);
            else for (int i = 0; i < leases.length(); i++) if (leases.optJSONObject(i).optString("id").equals(currentLease.optString("id"))) leases.put(i, lease);
            // Only a successful save marks the session saved, closes the editor and redraws; on
            // failure the dialog stays open.
            if (save("leases", leases)) { session.saved = true; dialog.dismiss(); render(); refreshPanels(); }
        } catch (Exception e) { error(e); }
    }

    /**
     * Scans invoices, receipts and deposits for the lease id and returns at the first match; empty
     * tables give false.
     */
    private boolean hasBilling(String id) {
        for (String table : new String[]{"invoices", "receipts", "deposits"}) {
            JSONArray rows = data(table);
            for (int j = 0; j < rows.length(); j++) if (rows.optJSONObject(j).optString("leaseId").equals(id)) return true;
        }
        return false;
    }

    /**
     * Exceptions without a message fall back to a generic "check your input" text.
     */
    private void error(Exception e) {
        new AlertDialog.Builder(this).setMessage(display(String.valueOf(e.getMessage() == null ? "資料格式不正確，請檢查輸入。" : e.getMessage()))).setPositiveButton("知道了", null).show();
    }

    /**
     * Several invoices may match one lease and month, usually a rent invoice and a utility
     * invoice, and their amounts are summed.
     */
    private void copyBill(JSONObject lease, String month) {
        try {
            JSONArray invoices = data("invoices"), receipts = data("receipts");
            long rent = 0, water = 0, power = 0, total = 0, paid = 0; String due = ""; boolean electric = false, rentCharge = false;
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < invoices.length(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                if (lease.getString("id").equals(invoice.getString("leaseId")) && month.equals(invoice.getString("month"))) {
                    rent += invoice.getLong("rent"); water += invoice.getLong("water"); power += invoice.getLong("electricity");
                    total += Ledger.total(invoice); paid += Ledger.paid(invoice.getString("id"), receipts);
                    // Keeps the earliest due date by string comparison, which orders ISO
                    // yyyy-MM-dd text correctly.
                    due = due.isEmpty() || invoice.getString("due").compareTo(due) < 0 ? invoice.getString("due") : due;
                    // Any kind other than rent is treated as the utility invoice and appends its
                    // meter readings and rate.
                    if (invoice.getString("kind").equals("租金")) rentCharge = true;
                    else { electric = true; text.append("\n電表：").append(fmt(invoice.getLong("previous"))).append(" → ").append(fmt(invoice.getLong("current"))).append("\n電價：每度 $").append(invoice.getLong("rate")); }
                }
            }
            // Because && binds tighter than ||, this throws when there is no rent invoice, or when
            // utilities are manager-collected and no utility invoice exists yet.
            if (!rentCharge || lease.getString("utilities").equals("管理者代收水電") && !electric) throw new IllegalArgumentException("請先算好水電並建立完整當月帳單，再複製繳費明細。");
            // The outstanding amount is total minus paid and goes negative if receipts exceed the
            // charges.
            String bill = lease.getString("unitCodeSnapshot") + " · " + lease.getString("tenant") + "\n" + month
                    + " 繳費明細\n租金：$" + rent + (electric ? "\n水費：$" + water + "\n電費：$" + power + text : "\n水電自行繳納")
                    + "\n合計：$" + total + "\n已付：$" + paid + "\n尚需繳付：$" + (total - paid) + "\n應繳日期：" + due;
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("當月繳費明細", display(bill)));
            Toast.makeText(this, "已複製，可自行貼到LINE通知租客", Toast.LENGTH_LONG).show();
        } catch (Exception e) { error(e); }
    }

    private void paymentHistory() {
        LinearLayout holder = form();
        showPanel("收款紀錄查詢", holder, paymentHistoryContent(holder));
    }

    /**
     * Returns the query runnable so the caller can rerun it after data changes.
     */
    private Runnable paymentHistoryContent(LinearLayout content) {
        FilterPanel panel = new FilterPanel(content, "payments");
        Spinner range = choice(panel.controls, "月份範圍", new String[]{"指定月份", "全部月份"});
        EditText month = dateField(panel.controls, "交易月份", true); month.setText(YearMonth.from(today()).toString());
        View monthField = (View) month.getParent();
        Spinner kind = choice(panel.controls, "收款類型", new String[]{"全部", "租金水電", "收到押金", "退還押金", "結算補繳", "預收租金退款"});
        EditText search = labeledField(panel.controls, "搜尋租客／單位／帳戶／備註");
        LinearLayout resultBody = new LinearLayout(this); resultBody.setOrientation(LinearLayout.VERTICAL); content.addView(resultBody, new LinearLayout.LayoutParams(-1,-2));
        // One-element arrays let the lambdas change the page size and let the load-more action
        // call the query that contains it.
        int[] shown = {20}; Runnable[] holder = new Runnable[1];
        Runnable query = () -> {
            panel.summary.setText("目前：" + (range.getSelectedItemPosition() == 0 ? month.getText() : "全部月份") + " · " + kind.getSelectedItem() + (search.getText().toString().isEmpty() ? "" : " · 搜尋：" + search.getText()));
            // Any filter differing from its default (specific month, current month, all kinds, no
            // search) shows the reset button.
            boolean active = range.getSelectedItemPosition() != 0 || !month.getText().toString().equals(YearMonth.from(today()).toString()) || kind.getSelectedItemPosition() != 0 || !search.getText().toString().isEmpty();
            panel.reset.setVisibility(active ? View.VISIBLE : View.GONE); resultBody.removeAllViews();
            monthField.setVisibility(range.getSelectedItemPosition() == 0 ? View.VISIBLE : View.GONE);
            // The row and card helpers append to body, so it points at resultBody during the query
            // and the finally block always restores it.
            LinearLayout original = body; body = resultBody;
            try {
                paymentScope = range.getSelectedItemPosition(); paymentKind = kind.getSelectedItemPosition();
                paymentMonth = month.getText().toString(); paymentSearch = search.getText().toString();
                // An empty month string asks for all months.
                JSONObject page = PaymentHistory.query(fullBackup(), range.getSelectedItemPosition() == 0 ? dateValue(month) : "",
                        kind.getSelectedItem().toString(), search.getText().toString());
                JSONArray rows = page.getJSONArray("rows");
                String summaryText = "租金水電實收 $" + fmt(page.getLong("rent")) + "\n押金收取 $" + fmt(page.getLong("depositReceived"))
                        + " · 退還 $" + fmt(page.getLong("depositRefunded")) + "\n預收租金退款 $" + fmt(page.getLong("rentRefunded"))
                        + "\n結算補繳 $" + fmt(page.getLong("topups")) + "\n上述交易淨流入 $" + fmt(page.getLong("net"))
                        + "\n\n依實際收付日期查詢。押金不是租金收入；抵付費用不是匯款，不列入。合計依目前篩選的全部紀錄計算，"
                        + "並非帳戶餘額；請到帳戶流水核對其他支出與轉帳。";
                compactInfoHeader("符合查詢 " + rows.length()
                        + " 筆 · 淨流入 $" + fmt(page.getLong("net")), "點說明圖示看收付分類合計", summaryText);
                // Only the first shown[0] rows are drawn; with 45 matches, repeated load-more
                // shows 20, then 40, then 45.
                for (int i=0;i<Math.min(shown[0],rows.length());i++) {
                    JSONObject row=rows.getJSONObject(i); boolean outflow=row.getString("kind").equals("退還押金")||row.getString("kind").equals("預收租金退款");
                    compactDataRow(row.getString("date") + " · " + row.getString("kind"), row.getString("code") + " · " + row.getString("tenant") + " · " + row.getString("account"),
                            (outflow?"−$":"$") + fmt(row.getLong("amount")), () -> paymentRecordDetail(row));
                }
                if (rows.length()==0) card("沒有符合的收付紀錄", "可調整月份、類型或搜尋字詞；撤銷紀錄及非現金抵付不列入。");
                if (rows.length()>shown[0]) action("載入更多紀錄", () -> { shown[0]+=20; holder[0].run(); });
            } catch(Exception e){error(e);} finally { body=original; }
        };
        holder[0]=query;
        // Saved filters are restored before the text watchers are attached, so these setText calls
        // do not each trigger a query.
        range.setSelection(paymentScope); kind.setSelection(paymentKind);
        if (!paymentMonth.isEmpty()) month.setText(paymentMonth);
        search.setText(paymentSearch);
        // Any filter change goes back to a page of 20 and queries again.
        Runnable reset = () -> { shown[0] = 20; holder[0].run(); };
        AdapterView.OnItemSelectedListener changed = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { reset.run(); }
            public void onNothingSelected(AdapterView<?> parent) {}
        };
        range.setOnItemSelectedListener(changed); kind.setOnItemSelectedListener(changed);
        TextWatcher changedText = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) { reset.run(); }
            public void afterTextChanged(Editable s) {}
        };
        month.addTextChangedListener(changedText); search.addTextChangedListener(changedText);
        panel.reset.setOnClickListener(v -> { range.setSelection(0); kind.setSelection(0); month.setText(YearMonth.from(today()).toString()); search.setText(""); reset.run(); });
        holder[0].run();
        return holder[0];
    }

/*
 * Builds several screens of the rental app from stored JSON records: a payment detail, receivables
 * per lease, a task overview and lease expiry alerts. Each screen makes a container and a
 * Runnable. The Runnable clears the container, points the shared body field at it, renders cards
 * and rows, and restores body in finally. That Runnable runs once immediately and is then handed
 * to showPanel or to filter listeners, so a filter change re-renders only the list area. Tapping a
 * row opens the lease ledger, the meter panel or the billing form.
 */

  /**
   * Looks up the payment's id in the current payment history, so later adjustments show. If the id
   * is gone, it shows the passed record under a warning card.
   */
  private void paymentRecordDetail(JSONObject record) {
    String id = record.optString("id");
    LinearLayout panel = form();
    Runnable render = () -> {
      panel.removeAllViews();
      LinearLayout previous = body; body = panel;
      try {
        // The id is searched among the rows returned for blank filters and 全部; no match counts as
        // no longer active.
        JSONArray rows = PaymentHistory.query(fullBackup(), "", "全部", "").getJSONArray("rows");
        JSONObject match = null;
        for (int i = 0; i < rows.length(); i++) if (id.equals(rows.getJSONObject(i).optString("id"))) { match = rows.getJSONObject(i); break; }
        // Fall back to the original record when it no longer counts as an active receipt
        JSONObject row = match == null ? record : match;
        if (match == null) card("此筆已不列入有效收款", "原紀錄可能已撤銷或調整，請返回列表核對最新狀態。");
        card((match == null ? "原紀錄 · " : "") + row.optString("kind") + " · $" + fmt(row.optLong("amount")), "日期：" + row.optString("date") + "\n單位：" + row.optString("code") + "\n租客：" + row.optString("tenant") + "\n帳戶：" + row.optString("account") + "\n備註：" + (row.optString("note").isEmpty() ? "無" : row.optString("note")));
        // The ledger link appears only while the row's leaseId still resolves to a stored lease.
        JSONObject lease = find("leases", row.optString("leaseId")); if (lease != null) action("查看租約帳務與操作", () -> leaseLedger(lease));
      } catch (Exception e) { error(e); } finally { body = previous; }
    };
    render.run();
    showPanel("收款明細", panel, render);
  }

  private void rentScreen() {
    compactInfoHeader("應收帳務", "點紀錄查看租約與帳單", "先確認租金與水電建立當月帳單，再登錄收到租金。未開帳單不代表沒有欠款；待繳包含未到期的已建帳單，帳單繳清僅指已建立的帳單。");
    // Without leases there is nothing to list, so the filter controls are never built.
    if (data("leases").length() == 0) { card("尚無租約", "請先到不動產建立出租單位與租約。"); return; }
    FilterPanel filter = new FilterPanel(body, "rent"); EditText search = field(filter.controls, "搜尋姓名、不動產或代號");
    // Saved values are applied before the listeners below are attached, so they trigger no refresh
    // here; the final refresh.run() renders them.
    search.setText(rentSearch);
    Spinner status = choice(filter.controls, new String[]{"全部租約","有未繳金額（含未到期）","已有帳單且全部繳清","尚未開帳單"});
    status.setSelection(rentFilter);
    LinearLayout work = new LinearLayout(this); work.setOrientation(LinearLayout.VERTICAL); body.addView(work);
    Runnable refresh = () -> {
      filter.summary.setText("目前：" + status.getSelectedItem() + (search.getText().toString().isEmpty() ? "" : " · 搜尋：" + search.getText()));
      // Summary and reset show only when a non-zero status or a search term is active.
      boolean active = status.getSelectedItemPosition() != 0 || !search.getText().toString().isEmpty();
      filter.summary.setVisibility(active ? View.VISIBLE : View.GONE); filter.reset.setVisibility(active ? View.VISIBLE : View.GONE);
      // Only the work container is cleared, so the filter controls above it are not rebuilt on
      // each keystroke.
      work.removeAllViews(); LinearLayout previous = body; body = work;
      try {
        JSONArray leases = data("leases"), invoices = data("invoices"), receipts = data("receipts");
        List<JSONObject> ordered = new ArrayList<>();
        for (int i = 0; i < leases.length(); i++) ordered.add(leases.getJSONObject(i));
        // Newest lease start first
        ordered.sort((first, second) -> second.optString("start").compareTo(first.optString("start")));
        int matches = 0;
        // A lease whose unit record is missing still lists, using its unit code snapshot and a
        // placeholder property name.
        for (JSONObject lease : ordered) { JSONObject unit = find("units", lease.getString("unitId")); JSONObject property = unit == null ? null : find("properties", unit.optString("propertyId"));
          String unitCode = unit == null ? lease.optString("unitCodeSnapshot") : unit.optString("code");
          String hay = ((property == null ? "" : property.optString("name") + " / ") + unitCode + " · " + lease.optString("tenant")).toLowerCase(Locale.ROOT);
          // The search is trimmed and case-insensitive over property name, unit code and tenant;
          // an empty search matches every lease.
          if (!hay.contains(search.getText().toString().trim().toLowerCase(Locale.ROOT))) continue;
          long due = 0; int count = 0;
          // due adds total minus paid for each invoice of this lease, so an overpaid invoice
          // lowers the sum; count is the number of invoices.
          for (int j = 0; j < invoices.length(); j++) { JSONObject invoice = invoices.getJSONObject(j); if (lease.getString("id").equals(invoice.getString("leaseId"))) { count++; due += Ledger.total(invoice) - Ledger.paid(invoice.getString("id"), receipts); } }
          int rentState = status.getSelectedItemPosition();
          // Each clause applies only to its own status index: 1 needs due > 0, 2 needs at least
          // one invoice and due == 0, and 3 needs no invoices. Invoices totalling 20000 with 15000
          // paid give due 5000, so the lease shows under 0 and 1 as 待繳 and is hidden under 2 and
          // 3.
          if ((rentState != 1 || due > 0) && (rentState != 2 || count != 0 && due == 0) && (rentState != 3 || count == 0)) {
            String displayTitle = unitCode + " · " + lease.optString("tenant");
            String detail = (property == null ? "物件未對應" : property.optString("name")) + "\n" + lease.getString("start") + " ～ " + lease.getString("end");
            String state = count == 0 ? "未開單" : due > 0 ? "待繳 $" + fmt(due) : "帳單繳清";
            compactDataRow(displayTitle, detail, state, () -> leaseLedger(lease)); matches++; } }
        if (matches == 0) card("沒有符合的租約", "可調整搜尋或繳款狀態；歷史紀錄仍保留。"); } catch (Exception error) { error(error); } finally { body = previous; }
    };
    // Each text change saves the search and re-renders the list.
    search.addTextChangedListener(new TextWatcher() {@Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {} @Override public void onTextChanged(CharSequence value, int start, int before, int count) {rentSearch = value.toString(); refresh.run();} @Override public void afterTextChanged(Editable value) {}});
    status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {@Override public void onItemSelected(AdapterView<?> p, View v, int i, long id) { rentFilter = i; refresh.run(); } @Override public void onNothingSelected(AdapterView<?> p) {}});
    // Reset clears both controls and the saved state, then refreshes explicitly once more.
    filter.reset.setOnClickListener(v -> {search.setText(""); status.setSelection(0); rentSearch = ""; rentFilter = 0; refresh.run();}); refresh.run();
  }

  /**
   * Groups tasks from TaskOverview by kind, in the order of choices, with one heading per kind
   * that has tasks; a task kind not in choices is never shown.
   */
  private void taskOverview() {
    LinearLayout panel = form();
    // A one-element array lets the listener and the refresh lambda share the mutable selection.
    String[] selected = {"全部"};
    String[] choices = {"全部", "逾期待收", "本期租金待開單", "未完成開單", "待抄電表", "結算待收", "押金待退"};
    Spinner filter = choice(panel, "待辦類型", choices);
    LinearLayout work = new LinearLayout(this);
    work.setOrientation(LinearLayout.VERTICAL);
    panel.addView(work, new LinearLayout.LayoutParams(-1, -2));
    Runnable refresh = () -> {
      work.removeAllViews();
      LinearLayout previous = body;
      body = work;
      try {
        JSONArray tasks = TaskOverview.build(fullBackup(), today());
        // The header sits inside work, so it is rebuilt on each refresh and counts all tasks, not
        // only those of the selected kind.
        compactInfoHeader("待辦事項 " + tasks.length() + " 項",
            YearMonth.from(today()) + " · 點選待辦處理", "同一租約可有多項待辦。逾期僅包含應繳日已過的帳單。點選即可處理，不會自動開單、收款或退款。");
        int shown = 0;
        for (String choice : choices) {
          // Skips the 全部 label itself, and when a single kind is selected, skips every other kind.
          if (choice.equals("全部")
              || (!selected[0].equals("全部") && !selected[0].equals(choice))) continue;
          boolean heading = false;
          for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            if (!choice.equals(task.getString("kind"))) continue;
            if (!heading) {
              TextView title = text(choice, 14, uiColor(Color.rgb(100, 67, 43)));
              title.setTypeface(null, Typeface.BOLD);
              body.addView(title);
              heading = true;
            }
            tapCard(task.getString("title"), task.getString("detail"),
                () -> {
                  // The lease is resolved at tap time; if it no longer exists, nothing opens.
                  JSONObject lease = find("leases", task.optString("leaseId"));
                  if (lease == null) return;
                  // Meter tasks open the meter panel, billing tasks open the billing form, and
                  // every other kind opens the lease ledger.
                  if (choice.equals("待抄電表")) meterPanel(lease);
                  else if (choice.equals("未完成開單")) billingForm(lease);
                  else leaseLedger(lease);
                });
            shown++;
          }
        }
        if (shown == 0) card("目前沒有符合的待辦", "未開帳單不代表已繳清；尚未補登的歷史資料仍需人工核對。");
      } catch (Exception error) {
        error(error);
      } finally {
        body = previous;
      }
    };
    filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
        selected[0] = choices[i]; refresh.run();
      }
      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });
    refresh.run();
    showPanel("待辦總覽", panel, refresh);
  }

  private void leaseAlerts() {
    LinearLayout panel = form();
    Runnable refresh = () -> {
      panel.removeAllViews();
      LinearLayout previous = body;
      body = panel;
      try {
        // Leases already past their end date or ending within 60 days of today, as returned by
        // LeaseAlerts.
        JSONArray alerts = LeaseAlerts.upcoming(data("leases"), today(), 60);
        compactInfoHeader("到期事項 " + alerts.length() + " 筆", "已到期及未來 60 天",
            "未退租且已到期，或未來 60 天到期的租約。僅供追蹤，不會自動退租、改帳單或傳送通知。");
        if (alerts.length() == 0)
          card("目前沒有到期事項", "已退租租約不列入；房間與獨立車位均會依租約日期追蹤。");
        for (int i = 0; i < alerts.length(); i++) {
          JSONObject lease = alerts.getJSONObject(i);
          // Negative once the end date has passed: an end three days ago gives -3, which reads 已到期
          // 3 天; 0 reads 今天到期.
          long days = ChronoUnit.DAYS.between(today(), LocalDate.parse(lease.getString("end")));
          // The title uses the lease's stored unit code snapshot, not a lookup of the current
          // unit.
          String title = lease.optString("unitCodeSnapshot") + " · " + lease.optString("tenant");
          String status = days < 0 ? "已到期 " + -days + " 天，待處理"
              : days == 0 ? "今天到期" : "距到期 " + days + " 天";
          String detailText = status + "\n到期日 " + lease.getString("end");
          tapCard(title, detailText, () -> leaseLedger(lease));
        }
      } catch (Exception error) {
        error(error);
      } finally {
        body = previous;
      }
    };
    refresh.run();
    showPanel("租約到期提醒", panel, refresh);
  }

/*
 * Shows one lease's ledger in a full-screen dialog with a header, a four-tab bar and a scrolling
 * body. Every render looks the lease up again by its id, so changes made elsewhere appear. The
 * render runnable rebuilds the header, restyles the tabs and passes the selected tab to
 * drawLeaseLedger for the body. A refresh runnable stored in livePanels lets other code redraw an
 * open panel while keeping its scroll position; the entry is removed when the dialog is dismissed.
 */

    private void leaseLedger(JSONObject lease) {
        // Only the id is kept; the passed object is never read again, so a stale copy cannot be
        // shown.
        String leaseId = lease.optString("id");
        // One-element array so the click lambdas can change the selected tab; index 0 is selected
        // first.
        int[] selectedTab = {0};

        LinearLayout root = form();
        root.setPadding(dp(12), dp(4), dp(12), dp(8));
        root.setBackgroundColor(uiColor(Color.rgb(248, 244, 237)));

        LinearLayout header = form();
        header.setPadding(0, 0, 0, dp(4));
        root.addView(header);

        LinearLayout tabBar = new LinearLayout(this);
        tabBar.setPadding(dp(4), dp(4), dp(4), dp(4));
        GradientDrawable tabBarBackground = new GradientDrawable();
        tabBarBackground.setColor(uiColor(Color.rgb(237, 229, 217)));
        tabBarBackground.setCornerRadius(dp(AppAppearance.radius(techStyle, 16)));
        tabBar.setBackground(tabBarBackground);
        root.addView(tabBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(this);
        scroll.setClipToPadding(false);
        scroll.setPadding(0, dp(8), 0, 0);
        LinearLayout body = form();
        body.setPadding(0, 0, 0, dp(12));
        scroll.addView(body);
        // Zero height with weight 1 gives the scroll view all height left below the header and tab
        // bar.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));

        AlertDialog dialog = new AlertDialog.Builder(this).setView(root).create();
        String[] tabLabels = {"\u6982\u6cc1", "\u5e33\u52d9", "\u62bc\u91d1\uff0f\u7d50\u7b97", "\u9644\u4ef6"};
        // Filled by the loop after render is defined; render skips null slots.
        Button[] tabButtons = new Button[4];

        // Rebuilds the header, tab styling and the selected tab's content from the stored lease.
        Runnable render = () -> {
            // Null when the lease no longer exists; the header then shows only the back button and
            // a placeholder title, with no more button or dates.
            JSONObject current = find("leases", leaseId);
            header.removeAllViews();

            LinearLayout titleRow = new LinearLayout(this);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            header.addView(titleRow);

            Button backButton = iconButton(R.drawable.action_back, "\u8fd4\u56de\u4e0a\u4e00\u9801");
            backButton.setOnClickListener(v -> dialog.dismiss());
            titleRow.addView(backButton, new LinearLayout.LayoutParams(dp(48), dp(48)));

            TextView title = text(current == null ? "\u79df\u7d04\u5df2\u4e0d\u5b58\u5728"
                    : current.optString("unitCodeSnapshot") + "\n" + current.optString("tenant"), 20,
                    uiColor(Color.rgb(90, 61, 37)));
            title.setTypeface(null, Typeface.BOLD);
            titleRow.addView(title, headerTitleParams());

            if (current != null) {
                Button moreButton = iconButton(R.drawable.action_more, "\u79df\u7d04\u66f4\u591a\u64cd\u4f5c");
                titleRow.addView(moreButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
                moreButton.setOnClickListener(v -> {
                    // Looked up again at click time, because the lease may have changed or been
                    // removed since this header was drawn.
                    JSONObject latest = find("leases", leaseId);
                    if (latest == null) {
                        return;
                    }
                    RecordMenu menu = new RecordMenu();
                    JSONObject unit = find("units", latest.optString("unitId"));
                    // Editing is offered only when the unit is found and the lease has no
                    // terminatedOn; the other two entries are always listed.
                    if (unit != null && !latest.has("terminatedOn")) {
                        menu.labels.add("\u4fee\u6539\u79df\u7d04");
                        menu.actions.add(() -> leaseForm(unit, latest));
                    }
                    menu.labels.add("\u4f5c\u5ee2\u8aa4\u5efa\u79df\u7d04");
                    menu.actions.add(() -> archiveRecord("leases", latest));
                    menu.labels.add("\u79df\u5ba2\u5831\u8868\u8207\u5206\u4eab");
                    menu.actions.add(() -> tenantReport(leaseId));
                    openOperations(moreButton, menu);
                });
                header.addView(text(current.has("terminatedOn")
                        ? "\u5df2\u9000\u79df \u00b7 " + current.optString("terminatedOn")
                        : "\u79df\u671f " + current.optString("start") + " \uff5e " + current.optString("end"),
                        13, uiColor(Color.DKGRAY)));
            }

            for (int index = 0; index < tabButtons.length; index++) {
                Button tab = tabButtons[index];
                if (tab != null) {
                    boolean selected = index == selectedTab[0];
                    tab.setTextColor(uiColor(Color.rgb(90, 61, 37)));
                    GradientDrawable tabBackground = new GradientDrawable();
                    tabBackground.setCornerRadius(dp(AppAppearance.radius(techStyle, 12)));
                    // Unselected tabs are transparent, so they show the tab bar's
                    // background.
                    tabBackground.setColor(selected ? uiColor(Color.rgb(255, 252, 247)) : Color.TRANSPARENT);
                    tab.setBackground(new RippleDrawable(
                            ColorStateList.valueOf(uiColor(Color.argb(25, 112, 77, 50))), tabBackground, null));
                    tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
                    tab.setContentDescription(tabLabels[index]
                            + (selected ? "\uff0c\u76ee\u524d\u5206\u9801" : "\uff0c\u5207\u63db\u5206\u9801"));
                    tab.setSelected(selected);
                }
            }
            // May pass a null lease; drawLeaseLedger decides what the body shows then.
            drawLeaseLedger(body, current, selectedTab[0]);
        };

        for (int i = 0; i < 4; i++) {
            Button tab = new Button(this);
            tabButtons[i] = tab;
            tab.setText(tabLabels[i]);
            tab.setTextSize(13.0F);
            tab.setAllCaps(false);
            tab.setIncludeFontPadding(false);
            tab.setStateListAnimator(null);
            tab.setPadding(0, dp(10), 0, dp(10));
            tab.setMinWidth(0);
            tab.setMinimumWidth(0);
            tab.setMinHeight(dp(48));
            tabBar.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
            // Copies the loop index into an effectively final local so each lambda keeps its own
            // tab number.
            int tabIndex = i;
            tab.setOnClickListener(v -> {
                selectedTab[0] = tabIndex;
                render.run();
                // A tab switch always starts the new content at the top.
                scroll.scrollTo(0, 0);
            });
        }

        // Refreshing a live panel keeps its scroll position.
        Runnable refresh = () -> {
            // Read before the rebuild, which replaces the content and can reset the offset.
            int scrollY = scroll.getScrollY();
            render.run();
            // Posted so the restore runs after the new content is laid out; an immediate scrollTo
            // could be clamped against the old height.
            scroll.post(() -> scroll.scrollTo(0, scrollY));
        };
        livePanels.put(dialog, refresh);
        dialog.setOnDismissListener(dismissed -> livePanels.remove(dialog));
        // Rendered before show so the first frame already has content.
        render.run();
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(uiColor(Color.rgb(248, 244, 237))));
            // -1 is MATCH_PARENT for width and height, which makes the dialog fill the screen.
            dialog.getWindow().setLayout(-1, -1);
            allowFormInput(dialog);
        }
    }

/*
 * Draws one lease's ledger into a given layout, choosing what to show from the role value: a money
 * summary, attachment details, a deposit and settlement view, or a month-by-month billing list
 * with receipt history. Figures come from the invoices, receipts, settlements and deposits data
 * arrays, combined through the Ledger, RentCredits, Settlements and Deposits helpers. While
 * drawing, the method points the shared body field at the target layout and puts the earlier value
 * back in a finally block. Any exception, including a missing JSON key, goes to error(e).
 */

  /**
   * Role 0 gives the summary, 3 the attachments, 2 the deposit and settlement view, and any other
   * value the billing list.
   */
  private void drawLeaseLedger(LinearLayout host, JSONObject lease, int role) {
    // Clearing first keeps a redraw from stacking a second copy of the ledger under the old one.
    host.removeAllViews();
    // The saved value is restored in finally, so early returns and exceptions also leave body as
    // the caller had it.
    LinearLayout previous = body;
    body = host;
    try {
      if (lease == null) {
        card("租約已不存在", "請返回上一頁重新選擇。");
        return;
      }
      JSONArray invoices = data("invoices");
      JSONArray receipts = data("receipts");
      // For each invoice of this lease, due grows by its total minus the amount Ledger.paid
      // attributes to it; a 10000 bill with 4000 paid adds 6000.
      long due = 0;
      long collected = 0;
      long credit = 0;
      for (int i = 0; i < invoices.length(); ++i) {
        JSONObject bill = invoices.getJSONObject(i);
        if (lease.optString("id").equals(bill.getString("leaseId")))
          due += Ledger.total(bill) - Ledger.paid(bill.getString("id"), receipts);
      }
      // Credit counts every receipt of the lease, but collected skips receipts whose cash flag is
      // false; a missing flag counts as cash.
      for (int i = 0; i < receipts.length(); ++i) {
        JSONObject r = receipts.getJSONObject(i);
        if (lease.optString("id").equals(r.getString("leaseId"))) {
          // Only cash receipts count toward the collected total.
          if (r.optBoolean("cash", true)) collected += Ledger.money(r, "amount");
          credit += RentCredits.available(r);
        }
      }
      JSONObject settlement = Settlements.forLease(data("settlements"), lease.getString("id"));
      JSONObject depositSummary = Deposits.summary(lease.getString("id"), data("deposits"));
      // The summary shows the settlement's amount due in place of the invoice balance once a
      // settlement exists.
      if (role == 0) {
        card(
            settlement == null ? "帳單待繳（含未到期）" : "結算待補繳",
            "$" + (settlement != null ? Settlements.due(settlement) : due));
        card("持有押金", "$" + depositSummary.getLong("held"));
        // An open lease offers rent entry; a terminated one offers a settlement payment only while
        // something is still due, and a deposit refund only while a held balance remains.
        if (!lease.has("terminatedOn")) primaryAction("＋ 收到租金", () -> receiptForm(lease));
        else {
          if (settlement != null && Settlements.due(settlement) > 0)
            primaryAction("＋ 收到結算補繳", () -> settlementPaymentForm(lease));
          if (depositSummary.getLong("held") > 0)
            action("退還剩餘押金", () -> depositForm(lease, true));
        }
        card("收款摘要", "租金與水電實收累計 $" + collected + "\n尚未分配 $" + credit + "\n押金與結算補繳另外記錄。");
        action("未分配收款／退款", () -> creditReview(lease));
        card(
            "租約資料",
            lease.optString("tenant")
                + "\n"
                + lease.optString("email")
                + "\n"
                + lease.optString("start")
                + " ～ "
                + lease.optString("end")
                + "\n"
                + RentTerms.label(lease)
                + " $"
                + fmt(lease.optLong("rent"))
                + " · "
                + lease.optString("cycle")
                + "\n約定押金 $"
                + fmt(lease.optLong("deposit"))
                + "\n"
                + lease.optString("utilities")
                + (lease.has("initialMeter") && !lease.isNull("initialMeter")
                    ? "\n起始電度 " + fmt(lease.optLong("initialMeter"))
                    : "\n起始電度尚未設定"));
        // Roles 0, 2 and 3 return here, so only the final branch reaches the month listing below.
        return;
      } else if (role == 3) {
        leaseAttachmentDetails(lease);
        return;
      } else if (role == 2) {
        action("作廢／撤銷歷史", () -> showArchive(lease.optString("id")));
        action("未分配收款／退款", () -> creditReview(lease));
        depositCard(lease);
        if (settlement == null)
          card("退租結算", "退租時分開記錄費用與押金收退，再核對實際退款或補繳。");
        settlementCard(lease);
        return;
      } else {
        if (!lease.has("terminatedOn"))
          primaryAction("＋ 建立當月帳單（租金＋水電）", () -> billingForm(lease));
        action("未分配收款／退款", () -> creditReview(lease));
        action("作廢／撤銷歷史", () -> showArchive(lease.optString("id")));
        action("抄電表／查看照片", () -> meterPanel(lease));
      }
      // Reverse ordering sorts the month keys as strings in descending order, so they are listed
      // from last to first.
      Map<String, List<JSONObject>> byMonth = new TreeMap<>(Collections.reverseOrder());
      for (int i = 0; i < invoices.length(); ++i) {
        JSONObject bill = invoices.getJSONObject(i);
        if (lease.optString("id").equals(bill.getString("leaseId")))
          byMonth.computeIfAbsent(bill.getString("month"), key -> new ArrayList<>()).add(bill);
      }
      for (Map.Entry<String, List<JSONObject>> entry : byMonth.entrySet()) {
        StringBuilder detail = new StringBuilder();
        // These totals start at zero for each month and add up every bill filed under it.
        long rent = 0, water = 0, electricity = 0, paid = 0, invoiceTotal = 0;
        boolean hasRent = false, hasMeter = false;
        for (JSONObject bill : entry.getValue()) {
          if (bill.has("periodStart"))
            detail.append("\n租金涵蓋 ").append(bill.optString("periodStart")).append(" ～ ")
                .append(bill.optString("periodEnd")).append(" · 應繳 ").append(bill.optString("due"));
          rent += bill.getLong("rent");
          water += bill.getLong("water");
          electricity += bill.getLong("electricity");
          paid += Ledger.paid(bill.getString("id"), receipts);
          invoiceTotal += Ledger.total(bill);
          // Any kind other than "租金" counts as a meter bill and must carry previous, current and
          // rate, or getLong throws and the draw ends in error.
          if (bill.getString("kind").equals("租金")) hasRent = true;
          else {
            hasMeter = true;
            detail.append("\n電表 ").append(fmt(bill.getLong("previous"))).append(" → ")
                .append(fmt(bill.getLong("current"))).append(" · 每度 $")
                .append(bill.getLong("rate"));
          }
        }
        // Without a meter bill, the utilities text tells apart a lease where utilities are
        // collected but not yet billed from one where the tenant pays them directly.
        String utility =
            hasMeter
                ? "水費 $" + water + "／電費 $" + electricity
                : lease.optString("utilities").equals("管理者代收水電") ? "水電尚未建立" : "水電自行繳納";
        LinearLayout card =
            card(
                entry.getKey() + " · 當月帳單",
                "應收 $"
                    + invoiceTotal
                    + " · 已付 $"
                    + paid
                    + "\n待繳 $"
                    + (invoiceTotal - paid));
        // The detail container starts hidden; disclosure below is given it together with the card.
        LinearLayout bills = form();
        bills.setVisibility(View.GONE);
        card.addView(bills);
        // While body points at bills, the card and actions that follow are created with it set as
        // the target; it is put back before disclosure is called on the outer card.
        LinearLayout previousHost = body;
        body = bills;
        LinearLayout parent =
            card(
                "帳單內容",
                (hasRent ? "租金 $" + rent : "租金尚未建立")
                    + "\n"
                    + utility
                    + detail
                    + "\n已建立合計 $"
                    + invoiceTotal
                    + " · 已付 $"
                    + paid
                    + "\n尚需繳付 $"
                    + (invoiceTotal - paid));
        for (JSONObject bill : entry.getValue())
          if (bill.has("meterReadingId")) {
            JSONObject reading = find("meterReadings", bill.optString("meterReadingId"));
            // A photo action appears only when the reading exists and names a non-empty file.
            if (reading != null && !reading.optString("file").isEmpty())
              action("查看此帳單的電表照片", () -> viewMeterPhoto(reading.optString("file")));
          }
        // Copying the key into a local gives the lambda an effectively final value.
        String monthKey = entry.getKey();
        action("複製 " + monthKey + " 繳費明細", () -> copyBill(lease, monthKey));
        for (JSONObject bill : entry.getValue())
          if (!lease.has("terminatedOn") && Ledger.paid(bill.getString("id"), receipts) == 0)
            cardAction(parent, "撤銷" + bill.optString("kind"), () -> deleteInvoice(bill));
        body = previousHost;
        disclosure(card, "帳單明細", bills);
      }
      if (byMonth.isEmpty())
        card("尚無帳單", "建立當月租金與水電後，會顯示在這裡。");
      card("收款紀錄", "實際租金與水電收款，以及結算抵付紀錄。");
      // Walking backwards lists the last stored receipt first.
      for (int i = receipts.length() - 1; i >= 0; --i) {
        JSONObject r = receipts.getJSONObject(i);
        if (lease.optString("id").equals(r.getString("leaseId"))) {
          LinearLayout receipt =
              card(
                  r.getString("date")
                      + (r.optBoolean("cash", true) ? " · 實收 $" : " · 結算抵付 $")
                      + r.getLong("amount"),
                  (r.optString("accountId").isEmpty()
                          ? r.getString("account")
                          : accountName(r.optString("accountId")))
                      + "\n已分配 $"
                      + Ledger.allocated(r)
                      + " · 尚未分配 $"
                      + RentCredits.available(r)
                      + "\n"
                      + r.optString("note"));
          receipt.addView(text("已退款 $" + RentCredits.refunded(r), 13, uiColor(Color.DKGRAY)));
          // Receipts on a terminated lease stay fixed, with no revoke action.
          if (!lease.has("terminatedOn")) cardAction(receipt, "撤銷", () -> deleteReceipt(r));
        }
      }
    } catch (Exception e) {
      error(e);
    } finally {
      body = previous;
    }
  }

/*
 * Builds parts of the lease screen and its dialogs: a card for each lease attachment, a form that
 * creates one month's rent and utility invoices, and a text summary of how one payment is split
 * across invoices. Records are JSON objects read through data(...) and find(...), and the only
 * write shown is save("invoices", ...) followed by render(). The billing form never caches
 * invoices: the preview, the check step and the final confirm each re-read them. Creating invoices
 * takes two steps, where "核對" builds a plan and shows it, and confirming adds only the missing
 * items if the invoices are unchanged since that check.
 */

    /**
     * Adds two attachment cards, one for the PDF contract and one for the starting meter photo,
     * then a note whose text depends on whether the lease is still active.
     */
    private void leaseAttachmentDetails(JSONObject lease) {
        // A lease counts as terminated whenever the "terminatedOn" key is present, whatever its
        // value.
        boolean active = !lease.has("terminatedOn");
        attachmentDetail("PDF 合約", lease.optString("contractFile").isEmpty()
            ? "尚未附上" : lease.optString("contractName", "租賃合約.pdf"), lease.optString("contractFile"), false, lease, active);
        attachmentDetail("起始電表照片", lease.optString("initialMeterPhoto").isEmpty()
            ? "尚未附上" : "點縮圖查看起租時的電表照片", lease.optString("initialMeterPhoto"), true, lease, active);
        body.addView(text(active
            ? "新增、更換或移除附件會開啟租約編輯；確認儲存後一起生效。"
            : "已退租附件保留供查閱；仍可補附或更換 PDF 合約。", 12, uiColor(Color.DKGRAY)));
    }

    /**
     * Builds one row with a 64dp preview, a title and subtitle column, and an optional 48dp manage
     * button. An empty path means nothing is attached, so the row gets no open handlers and the
     * button shows an add icon.
     */
    private void attachmentDetail(final String title, String subtitle, final String path,
            final boolean meterPhoto, final JSONObject lease, boolean active) {
        LinearLayout detail = card("", "");
        // Keeps the card's container and clears whatever card added, so the row below is its only
        // child.
        detail.removeAllViews();
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        detail.addView(row, new LinearLayout.LayoutParams(-1, -2));
        ImageView preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        row.addView(preview, new LinearLayout.LayoutParams(dp(64), dp(64)));
        // Only a meter photo that has a path gets a real thumbnail. A contract always shows the
        // tinted document icon, even when it is attached.
        if (meterPhoto && !path.isEmpty()) loadExpenseThumbnail(preview, path);
        else {
            preview.setImageResource(meterPhoto ? R.drawable.action_photo : R.drawable.action_document);
            preview.setPadding(dp(16), dp(16), dp(16), dp(16));
            preview.setColorFilter(uiColor(Color.rgb(100, 67, 43)));
        }
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(10), 0, dp(6), 0);
        texts.addView(text(title, 15, uiColor(Color.rgb(77, 57, 39))));
        TextView detailText = text(subtitle, 13, uiColor(Color.DKGRAY));
        // Subtitle is capped at three lines with an ellipsis so a long contract name cannot
        // stretch the card.
        detailText.setMaxLines(3);
        detailText.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(detailText);
        // Zero width with weight 1 lets the text column take all the space between the preview and
        // the button.
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        if (!path.isEmpty()) {
            // The preview and the text open the same thing: a photo by its path, a contract
            // through the lease object.
            Runnable open = () -> { if (meterPhoto) viewMeterPhoto(path); else viewContract(lease); };
            texts.setContentDescription("開啟" + title);
            texts.setOnClickListener(v -> open.run());
            preview.setContentDescription("開啟" + title);
            preview.setOnClickListener(v -> open.run());
        }
        // A terminated lease's meter photo gets no button and stays view-only, while its contract
        // can still be attached or replaced, as the note from leaseAttachmentDetails says.
        if (active || !meterPhoto) {
            Button manage = iconButton(path.isEmpty() ? R.drawable.action_add : R.drawable.action_more,
                    title + "操作");
            row.addView(manage, new LinearLayout.LayoutParams(dp(48), dp(48)));
            manage.setOnClickListener(v -> {
                Runnable action = () -> {
                    // Because of the check above, meterPhoto is true here only on active leases.
                    // Those edits go through the lease form, and a terminated lease's contract
                    // goes straight to pickContract.
                    if (active || meterPhoto) {
                        // Looks the lease and its unit up again by id instead of using the
                        // captured lease. If either is missing, the tap does nothing.
                        JSONObject editableLease = find("leases", lease.optString("id"));
                        JSONObject editableUnit = editableLease == null ? null
                            : find("units", editableLease.optString("unitId"));
                        if (editableUnit != null) leaseForm(editableUnit, editableLease);
                    } else pickContract(lease.optString("id"));
                };
                // With nothing attached there is nothing to replace, so the action runs at once.
                // Otherwise it sits behind a one-item menu.
                if (path.isEmpty()) {
                    action.run();
                    return;
                }
                RecordMenu menu = new RecordMenu();
                menu.labels.add("更換／移除附件");
                menu.actions.add(action);
                openOperations(manage, menu);
            });
        }
    }

    void updatePreview(boolean[] applying, EditText month, JSONObject lease, EditText rentInput, EditText fixedWaterInput, EditText previousInput, EditText currentInput, TextView summary) {
        if (applying[0]) return;
        try {
            YearMonth selected = YearMonth.parse(dateValue(month));
            JSONArray liveInvoices = data("invoices");
            // Rent is looked up by RentTerms.rentMonth(lease, selected), while the utility
            // invoice is keyed to the selected month itself.
            JSONObject existingRent = Ledger.forMonth(liveInvoices, lease.optString("id"),
                RentTerms.rentMonth(lease, selected), "租金");
            JSONObject existingUtility = Ledger.forMonth(liveInvoices, lease.optString("id"), selected, "水電");
            // Utility amounts are read only when the lease's utilities value is "管理者代收水電" and
            // no utility invoice exists for the month. Items that are already invoiced pass 0.
            boolean createMissingUtility = "管理者代收水電".equals(lease.optString("utilities")) && existingUtility == null;
            JSONObject plan = Ledger.monthlyPlan(lease, selected,
                existingRent == null ? previewAmount(rentInput, false) : 0,
                createMissingUtility ? previewAmount(fixedWaterInput, true) : 0,
                createMissingUtility ? previewAmount(previousInput, false) : 0,
                createMissingUtility ? previewAmount(currentInput, false) : 0,
                liveInvoices, data("receipts"));
            JSONObject rentPreview = plan.getJSONObject("rent");
            JSONObject utilityPreview = plan.optJSONObject("utility");
            summary.setText("租金 $" + rentPreview.getLong("rent") + (utilityPreview == null ? "\n水電：租客自行繳納"
                : "\n水費 $" + utilityPreview.getLong("water") + " · 電費 $"
                    + utilityPreview.getLong("electricity")) + "\n本期租金＋本月水電合計 $"
                + plan.getLong("total") + "\n已分配收款 $"
                + plan.getLong("paid")
                + "\n本期帳單尚需繳付 $"
                + plan.getLong("remaining"));
        } catch (Exception e) {
            summary.setText("請填完整月份、金額與電表讀數，完成後顯示本月合計。\n"
                + "水費未知請先確認；帳單不代表已收款。");
        }
    }

    void applyMonth(EditText month, JSONObject lease, boolean[] applying, EditText rentInput, TextView rentStatus, LinearLayout waterSection, EditText fixedWaterInput, EditText previousInput, EditText currentInput, TextView waterStatus, Runnable updatePreview) {
        try {
            YearMonth selected = YearMonth.parse(dateValue(month));
            JSONArray liveInvoices = data("invoices");
            JSONArray liveReceipts = data("receipts");
            JSONObject currentRent = Ledger.forMonth(liveInvoices, lease.optString("id"),
                RentTerms.rentMonth(lease, selected), "租金");
            JSONObject currentUtility = Ledger.forMonth(liveInvoices, lease.optString("id"), selected, "水電");
            applying[0] = true;
            // Locking the field keeps the shown rent equal to the stored invoice, which the
            // check step reuses.
            rentInput.setEnabled(currentRent == null);
            rentInput.setText(currentRent == null
                ? String.valueOf(RentTerms.suggested(lease, selected)) : currentRent.optString("rent"));
            rentStatus.setText(currentRent == null ? RentTerms.scheduled(lease)
                ? "本期 " + RentTerms.period(lease, selected).getString("from") + " ～ "
                    + RentTerms.period(lease, selected).getString("to") + " · 應繳 "
                    + RentTerms.period(lease, selected).getString("due")
                : "租金（尚未建立）"
                : "租金帳單已建立 · 已付 $" + Ledger.paid(currentRent.getString("id"), liveReceipts)
                    + "，沿用原帳單");
            // The water section also shows when a utility invoice already exists, even if the
            // lease's utilities setting no longer says the manager collects them.
            waterSection.setVisibility("管理者代收水電".equals(lease.optString("utilities"))
                || currentUtility != null ? View.VISIBLE : View.GONE);
            fixedWaterInput.setEnabled(currentUtility == null);
            previousInput.setEnabled(currentUtility == null);
            currentInput.setEnabled(currentUtility == null);
            fixedWaterInput.setText(currentUtility == null
                ? lease.isNull("water") ? "" : lease.optString("water")
                : currentUtility.optString("water"));
            JSONObject latestReading = MeterReadings.latest(data("meterReadings"),
                lease.optString("id"), selected.toString());
            JSONObject previousReading = MeterReadings.previousPeriod(data("meterReadings"),
                liveInvoices, lease.optString("id"), selected.toString());
            // The previous reading is chosen in this order: the existing invoice, then the
            // latest stored reading for this month, then the current value of the previous
            // period's reading, then the lease's initial reading. The current reading has no
            // fallback beyond a blank field.
            previousInput.setText(currentUtility != null ? currentUtility.optString("previous")
                : latestReading != null ? latestReading.optString("previous") : previousReading == null
                ? LeaseFiles.initialReading(lease, selected.toString())
                : previousReading.optString("current"));
            currentInput.setText(currentUtility != null ? currentUtility.optString("current")
                : latestReading != null ? latestReading.optString("current") : "");
            // Status text follows the same order as the readings. The rate shown is 5 per unit
            // when the lease has no "electricRate".
            waterStatus.setText(currentUtility != null ? "水電帳單已建立，沿用原讀數與每度 $"
                + currentUtility.optLong("rate") : "每度 $" + lease.optLong("electricRate", 5)
                + "；跨租客不自動沿用讀數" + (latestReading != null ? " · 已帶入抄表日期 "
                    + latestReading.optString("date")
                : previousReading == null
                ? (LeaseFiles.initialReading(lease, selected.toString()).isEmpty()
                    ? " · 上期讀數請自行填寫" : " · 已帶入租約起始電度")
                : " · 上期讀數帶入 " + previousReading.optString("month") + " "
                    + previousReading.optString("source")));
        } catch (Exception e) {
            // 月份尚在輸入時允許短暫無效，穩定後改由保存與預覽驗證拒絕。
        } finally { applying[0] = false; }
        // Runs after finally has cleared applying, so the preview reflects the values just
        // set.
        updatePreview.run();
    }

    /**
     * Rejects terminated leases, then builds the form. applyMonth fills the fields for the chosen
     * month, updatePreview shows the totals, and the "核對" button checks the plan and asks for
     * confirmation before any invoice is added.
     */
    private void billingForm(final JSONObject lease) {
        if (lease.has("terminatedOn")) {
            error(new IllegalArgumentException("已退租，帳單已結算")); return;
        }
        LinearLayout form = form();
        form.addView(text(
            "租金、水費與電費在這裡一起建立；已存在的帳單沿用原金額，不會重複開立。新租約依繳款週期帶入本期租金；水電仍按選取月份另結，可填實際應收。",
            14, uiColor(Color.DKGRAY)));
        // Defaults to the current month. For a scheduled lease that has not started or has already
        // ended, it uses the lease's start month instead.
        YearMonth defaultBillingMonth = YearMonth.from(today());
        if (RentTerms.scheduled(lease)) {
            // Scheduled leases must carry ISO "start" and "end" values, since LocalDate.parse
            // throws on a missing or malformed date and that exception is not caught here.
            LocalDate startDate = LocalDate.parse(lease.optString("start"));
            LocalDate endDate = LocalDate.parse(lease.optString("end"));
            if (today().isBefore(startDate) || today().isAfter(endDate))
                defaultBillingMonth = YearMonth.from(startDate);
        }
        // One-element array shared by both Runnables below. While it is true, updatePreview returns
        // at once, so the setText calls inside applyMonth do not recompute on half-filled fields.
        final boolean[] applying = new boolean[] {false};
        final EditText month = dateField(form, "帳單月份", true);
        month.setText(defaultBillingMonth.toString());
        final TextView rentStatus = text("租金", 15, uiColor(Color.DKGRAY));
        form.addView(rentStatus);
        final EditText rentInput = number(form, "本月租金");
        rentInput.setText(lease.optString("rent"));
        LinearLayout waterSection = form(); form.addView(waterSection);
        waterSection.addView(text("水費與電表（可帶入已存抄表讀數）", 15,
            uiColor(Color.DKGRAY)));
        final EditText fixedWaterInput = number(waterSection, "固定月水費，未知請先確認");
        final EditText previousInput = number(waterSection, "上期／起始電表讀數");
        final EditText currentInput = number(waterSection, "本期電表讀數");
        TextView waterStatus = text("", 14, uiColor(Color.DKGRAY));
        waterSection.addView(waterStatus);
        final TextView summary = text("", 16, uiColor(Color.rgb(90, 61, 37)));
        form.addView(summary);
        // Recomputes the summary on every edit. Any unparsable month or amount throws and falls
        // back to the hint text, so the preview never shows partial totals.
        final Runnable updatePreview = new RunnableUpdatePreview(this, applying, month, lease, rentInput, fixedWaterInput, previousInput, currentInput, summary);
        // Runs whenever the month changes. Each field for an item already invoiced is disabled and
        // filled from that invoice; otherwise it gets the suggested rent and the lease defaults.
        final Runnable applyMonth = new RunnableApplyMonth(this, month, lease, applying, rentInput, rentStatus, waterSection, fixedWaterInput, previousInput, currentInput, waterStatus, updatePreview);
        TextWatcher preview = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Fires on every keystroke in any amount field.
            public void onTextChanged(CharSequence s, int start, int before, int count) { updatePreview.run(); }
            public void afterTextChanged(Editable s) {}
        };
        rentInput.addTextChangedListener(preview); fixedWaterInput.addTextChangedListener(preview);
        previousInput.addTextChangedListener(preview); currentInput.addTextChangedListener(preview);
        // A month edit goes through applyMonth, which refreshes the fields first and then the
        // preview.
        month.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { applyMonth.run(); }
            public void afterTextChanged(Editable s) {}
        });
        // Needed because the setText on month above ran before this watcher was attached, so no
        // fill happened yet.
        applyMonth.run();
        ScrollView scroll = new ScrollView(this); scroll.addView(form);
        final AlertDialog dialog = fullForm("建立當月帳單", scroll, "核對");
        // Replacing the positive button's listener once the dialog is shown keeps AlertDialog from
        // dismissing on click. A validation error leaves the form open, and it closes only after a
        // successful save.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(c -> {
            try {
                YearMonth selected = YearMonth.parse(dateValue(month));
                JSONArray liveInvoices = data("invoices");
                JSONObject currentRent = Ledger.forMonth(liveInvoices, lease.optString("id"),
                    RentTerms.rentMonth(lease, selected), "租金");
                JSONObject currentUtility = Ledger.forMonth(liveInvoices, lease.optString("id"), selected, "水電");
                // Amounts are read only for items that are still missing. A bad value throws into
                // error(e) before any confirmation appears.
                long rent = currentRent == null ? amount(rentInput, false) : 0;
                long water = "管理者代收水電".equals(lease.optString("utilities")) && currentUtility == null
                    ? amount(fixedWaterInput, true) : 0;
                long previous = "管理者代收水電".equals(lease.optString("utilities")) && currentUtility == null
                    ? amount(previousInput, false) : 0;
                long current = "管理者代收水電".equals(lease.optString("utilities")) && currentUtility == null
                    ? amount(currentInput, false) : 0;
                JSONArray liveReceipts = data("receipts");
                // "added" in the plan lists the invoices that would be created. An empty array
                // means the month is already complete.
                JSONObject plan = Ledger.monthlyPlan(lease, selected, rent, water, previous, current,
                    liveInvoices, liveReceipts); JSONArray pending = plan.getJSONArray("added");
                JSONObject rentPlan = plan.getJSONObject("rent"); JSONObject utilityPlan = plan.optJSONObject("utility");
                JSONObject latestReading = MeterReadings.latest(data("meterReadings"),
                    lease.optString("id"), selected.toString());
                // Links the planned utility invoice to the stored reading only when both its
                // previous and current values match that reading exactly. An edited reading stays
                // unlinked.
                if ("管理者代收水電".equals(lease.optString("utilities")) && currentUtility == null
                        && utilityPlan != null && latestReading != null
                        && latestReading.getLong("previous") == utilityPlan.getLong("previous")
                        && latestReading.getLong("current") == utilityPlan.getLong("current"))
                    utilityPlan.put("meterReadingId", latestReading.getString("id"));
                String detail = selected + "\n租金 $" + rentPlan.getLong("rent")
                    + (utilityPlan == null ? "\n水電自行繳納" : "\n水費 $" + utilityPlan.getLong("water")
                        + "\n電費 $" + utilityPlan.getLong("electricity"))
                    + "\n合計 $" + plan.getLong("total") + "\n已付 $" + plan.getLong("paid") + " · 尚需繳付 $"
                    + plan.getLong("remaining") + "\n"
                    + (pending.length() == 0 ? "此月份已完整建立，無需重複開單。"
                    : "只新增尚未建立的項目，不新增收款紀錄。");
                AlertDialog.Builder billingDialog = new AlertDialog.Builder(this)
                    .setMessage(display(detail)).setNegativeButton("返回", null);
                // Confirmation is offered only when something is pending. Otherwise the dialog has
                // just the back button.
                if (pending.length() > 0) billingDialog.setPositiveButton("確認建立", (d, i) -> {
                    try {
                        JSONArray currentInvoices = data("invoices");
                        // Compares the serialized invoices from the check step with those stored
                        // now. Any change made in between aborts the confirm and asks for a new
                        // preview instead of adding to a different list.
                        if (!currentInvoices.toString().equals(liveInvoices.toString()))
                            throw new IllegalArgumentException("帳單已改變，請重新預覽。");
                        // Adds each pending invoice through Ledger.addUnique onto the freshly read
                        // array, not onto the snapshot.
                        for (int index = 0; index < pending.length(); index++)
                            Ledger.addUnique(currentInvoices, pending.getJSONObject(index));
                        // If save returns false, the form stays open and the screen is not
                        // re-rendered.
                        if (save("invoices", currentInvoices)) {
                            dialog.dismiss(); render(); Toast.makeText(this, "本月帳單已建立", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) { error(e); } });
                billingDialog.show();
            } catch (Exception e) { error(e); }
        }));
        dialog.show();
    }

    /**
     * For each allocation, finds invoices with the same id and writes one line with their month,
     * kind and amount. For example, 3000 allocated to a 租金 invoice gives "<month> 租金 $ 3000".
     * Allocations whose invoiceId matches no invoice are skipped silently, and the payment must
     * have an "allocations" array or getJSONArray throws.
     */
    private String allocationSummary(JSONObject payment, JSONArray invoices) throws JSONException {
        StringBuilder result = new StringBuilder();
        JSONArray allocations = payment.getJSONArray("allocations");
        for (int allocationIndex = 0; allocationIndex < allocations.length(); allocationIndex++) {
            JSONObject allocation = allocations.getJSONObject(allocationIndex);
            for (int invoiceIndex = 0; invoiceIndex < invoices.length(); invoiceIndex++) {
                JSONObject invoice = invoices.getJSONObject(invoiceIndex);
                if (invoice.getString("id").equals(allocation.getString("invoiceId")))
                    result.append(invoice.getString("month")).append(" ").append(invoice.getString("kind"))
                        .append(" $ ").append(allocation.getLong("amount")).append("\n");
            }
        }
        // Ends with the payment's unallocated balance from RentCredits.available, with no trailing
        // newline.
        return result + "尚未分配 $" + RentCredits.available(payment);
    }

    /**
     * Single-argument form that passes null as the second argument.
     */
    private void receiptForm(JSONObject lease) { receiptForm(lease, null); }

/*
 * Records rent receipts against a lease and manages the unallocated credit of existing receipts by
 * allocating it to open invoices, recording refunds of it, or voiding wrongly entered refunds.
 * Every form works in two steps. First, a full-screen dialog's positive button is rebound once the
 * dialog is shown, so a click checks the input and builds a result without closing the form.
 * Second, a confirm dialog saves that result. New receipts are appended to the receipts table and
 * saved with saveChecked. Allocation, refund and void instead build a preview of a whole backup
 * and pass it, with the backup it came from, to saveSettlement. The shared body field is pointed
 * at a panel's own layout while that panel is drawn, and is always restored afterwards.
 */

    /**
     * Draft, when non-null, prefills the form from an earlier entry. Its date, amount, note and
     * account override the defaults set below.
     */
    private void receiptForm(JSONObject lease, JSONObject draft) {
        // Leases with a terminatedOn key never reach the normal receipt form; they go to the
        // settlement payment form instead.
        if (lease.has("terminatedOn")) {
            settlementPaymentForm(lease);
            return;
        }
        List<JSONObject> accounts = accountRows();
        if (accounts.isEmpty()) {
            error(new IllegalArgumentException("請先到記帳建立實際收款帳戶"));
            return;
        }
        // Runs before the spinner is built from accounts, so any change it makes to the list shows
        // up in the choices and in the positions used to read the selection later.
        addDraftAccountPlaceholder(accounts, draft);
        LinearLayout box = form();
        EditText date = dateField(box, "收到租金日期", false);
        date.setText(today().toString());
        JSONObject unit = find("units", lease.optString("unitId"));
        JSONObject property = unit == null ? null : find("properties", unit.optString("propertyId"));
        Spinner account = accountChoice(box, accounts, "核對存摺的實際收款帳戶");
        // Without a draft, the first account whose propertyId matches the lease's property is
        // preselected. For example, with accounts [A on p1, B on p2] and property p2, selection
        // becomes 1. A draft's own account is applied later instead.
        if (draft == null && property != null) {
            for (int i = 0; i < accounts.size(); i++) {
                if (accounts.get(i).optString("propertyId").equals(property.optString("id"))) {
                    account.setSelection(i);
                    break;
                }
            }
        }
        EditText amount = number(box, "實際收到金額（含一起繳的水電費）");
        EditText raw = field(box, "備註／交易辨識，建議填存摺摘要");
        if (draft != null) {
            date.setText(draft.optString("date"));
            setDraftAmount(amount, draft);
            raw.setText(draft.optString("raw"));
            selectDraftAccount(account, accounts, draft.optString("accountId"));
        }
        box.addView(text("依最早月份分配，當月租金先於水電。請先算好水電並建立當月完整帳單；有舊欠款時會先抵付。請核對下個畫面的分配清單。押金另行管理。",
                14, uiColor(Color.DKGRAY)));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        AlertDialog dialog = fullForm("收到租金", scroll, "核對");
        // The click listener is replaced after show so that pressing the button does not close the
        // dialog. Any thrown error is reported while the form stays open for correction.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
            try {
                // Runs before the receipt is built. If it throws, nothing is built or saved and
                // the form stays open.
                if (property != null)
                    Owners.paymentAccount(fullBackup(), property.optString("id"),
                            selectedDraftAccount(accounts, account).getString("id"));
                JSONArray invoices = data("invoices"), receipts = data("receipts");
                // The receipt is only a preview at this point: nothing is stored until the second
                // dialog is confirmed. The selected account's id is attached after Ledger.receipt
                // returns.
                JSONObject receipt = Ledger.receipt(lease.getString("id"), dateValue(date),
                        selectedDraftAccount(accounts, account).getString("name"), amount(amount, false), raw.getText().toString(), invoices,
                        receipts)
                        .put("accountId", selectedDraftAccount(accounts, account).getString("id"));
                // Rejects a receipt matching an existing one on lease, date, account and amount.
                // Two 12000 receipts for the same lease, day and account are refused, while 12000
                // and 11500 are both allowed.
                for (int i = 0; i < receipts.length(); i++) {
                    JSONObject old = receipts.getJSONObject(i);
                    if (old.getString("leaseId").equals(receipt.getString("leaseId"))
                            && old.getString("date").equals(receipt.getString("date"))
                            && Bookkeeping.sameReceiptAccount(old, receipt)
                            && old.getLong("amount") == receipt.getLong("amount"))
                        throw new IllegalArgumentException("同租約、日期、帳戶與金額已有收款，請先核對避免重複。");
                }
                // The summary is computed against the invoices read at click time, so it shows
                // what Ledger.receipt allocated from that state.
                new AlertDialog.Builder(this)
                        .setMessage(display("實際收款 $" + receipt.getLong("amount") + "\n"
                                + allocationSummary(receipt, invoices)))
                        .setNegativeButton("返回修改", null).setPositiveButton("確認入帳", (d, w) -> {
                            try {
                                // Receipts are re-read at confirm time because they may have
                                // changed since the preview. If a record with this receipt's id is
                                // already present, the click is treated as a repeat and ignored.
                                JSONArray latest = data("receipts");
                                for (int i = 0; i < latest.length(); i++) {
                                    JSONObject old = latest.getJSONObject(i);
                                    if (old.getString("id").equals(receipt.getString("id")))
                                        return;
                                    // Same duplicate rule as the first check, applied again to the
                                    // freshly read list.
                                    if (old.getString("leaseId").equals(receipt.getString("leaseId"))
                                            && old.getString("date").equals(receipt.getString("date"))
                                            && Bookkeeping.sameReceiptAccount(old, receipt)
                                            && old.getLong("amount") == receipt.getLong("amount"))
                                        throw new IllegalArgumentException("此筆收款已有相同紀錄，未重複入帳。");
                                }
                                // Validation uses the current invoices, the new list and every
                                // lease id, and runs before the save, so a throw here skips
                                // saveChecked entirely.
                                latest.put(receipt);
                                Set<String> ids = new HashSet<>();
                                JSONArray leases = data("leases");
                                for (int i = 0; i < leases.length(); i++)
                                    ids.add(leases.getJSONObject(i).getString("id"));
                                Ledger.validate(data("invoices"), latest, ids);
                                // The form is dismissed and the screen re-rendered only when the
                                // save reports success; otherwise the form remains for another
                                // try.
                                if (saveChecked("receipts", latest)) {
                                    dialog.dismiss();
                                    render();
                                    Toast.makeText(this, "收款已登錄", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                error(e);
                            }
                        }).show();
            } catch (Exception e) {
                error(e);
            }
        }));
        dialog.show();
    }

    /**
     * Draws the archived records of one lease into a fresh layout by temporarily making it the
     * drawing target, then shows that layout as a panel.
     */
    private void showArchive(String leaseId) {
        LinearLayout box = form();
        LinearLayout previous = body;
        body = box;
        try {
            archivedRecords(leaseId, null);
        } finally {
            body = previous;
        }
        showPanel("作廢／撤銷歷史", box);
    }

    /**
     * Builds the credit review inside a Runnable that clears and redraws the box. The same
     * Runnable is handed to showPanel, so the panel can be rebuilt after allocations, refunds or
     * voids change the data.
     */
    private void creditReview(JSONObject leaseRow) {
        LinearLayout box = form();
        Runnable refresh = () -> {
            box.removeAllViews();
            LinearLayout oldBody = body;
            body = box;
            try {
                card("未分配收款／退款", "以下是已登錄收款，請勿重複新增收入。抵付只改分配；退款依實際付款日期及帳戶扣款，押金另外處理。");
                JSONArray receipts = data("receipts");
                // Counts this lease's receipts that take part in rent credit. It is used only to
                // show the empty-state card.
                int cash = 0;
                for (int i = 0; i < receipts.length(); i++) {
                    JSONObject receipt = receipts.getJSONObject(i);
                    // Skips receipts of other leases and receipts whose cash flag is explicitly
                    // false. A missing flag counts as cash because optBoolean defaults to true
                    // here.
                    if (!leaseRow.optString("id").equals(receipt.optString("leaseId"))
                            || !receipt.optBoolean("cash", true))
                        continue;
                    cash++;
                    long credit = RentCredits.available(receipt);
                    LinearLayout block = card(
                            receipt.getString("date") + " · 原收款 $" + receipt.getLong("amount"),
                            accountName(receipt.optString("accountId")) + "\n已抵付 $"
                                    + Ledger.allocated(receipt)
                                    + " · 已退款 $" + RentCredits.refunded(receipt)
                                    + "\n未分配餘額 $" + credit);
                    LinearLayout detail = form();
                    detail.addView(
                            text(allocationSummary(receipt, data("invoices")), 14, uiColor(Color.DKGRAY)));
                    detail.setVisibility(View.GONE);
                    block.addView(detail);
                    disclosure(block, "抵付去向", detail);
                    // Allocation and refund are offered only while unallocated credit remains and
                    // the lease is not settled.
                    if (credit > 0 && !settled(leaseRow.optString("id"))) {
                        recordAction(block, "抵付帳單", () -> allocateReceiptForm(receipt));
                        recordAction(block, "預收租金退款", () -> rentRefundForm(receipt));
                    }
                    JSONArray refunds = RentCredits.refunds(receipt);
                    for (int j = 0; j < refunds.length(); j++) {
                        JSONObject refund = refunds.getJSONObject(j);
                        LinearLayout refundBlock = card(refund.getString("date") + " · 預收租金退款 $"
                                + refund.getLong("amount"), accountName(refund.getString("accountId"))
                                + "\n" + refund.getString("note")
                                + (refund.optBoolean("void") ? "\n撤銷：" + refund.optString("voidReason")
                                + " · " + refund.optString("voidedAt") : ""));
                        // Voided refunds stay listed, marked and with their reason. Only
                        // non-voided refunds on an unsettled lease get the void action.
                        if (refund.optBoolean("void"))
                            markVoided(refundBlock);
                        else if (!settled(leaseRow.optString("id")))
                            recordAction(refundBlock, "撤銷錯誤退款登錄",
                                    () -> voidRentRefund(receipt, refund));
                    }
                }
                // No cash receipt for this lease matched the filter above.
                if (cash == 0)
                    card("沒有租金水電收款", "若是押金，請到押金明細核對。");
            } catch (Exception e) {
                error(e);
            } finally {
                body = oldBody;
            }
        };
        refresh.run();
        showPanel("未分配收款／退款", box, refresh);
    }

    /**
     * Lets the user move part of a receipt's unallocated credit onto one open invoice of the same
     * lease, without recording new income.
     */
    private void allocateReceiptForm(JSONObject receipt) {
        try {
            List<JSONObject> rows = new java.util.ArrayList<>();
            JSONArray invoices = data("invoices"), receipts = data("receipts");
            for (int i = 0; i < invoices.length(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                // An invoice is open when its total exceeds what the receipts have paid on it. For
                // example, a total of 15000 with 12000 paid is listed as owing 3000.
                if (receipt.getString("leaseId").equals(invoice.getString("leaseId"))
                        && Ledger.total(invoice) > Ledger.paid(invoice.getString("id"), receipts))
                    rows.add(invoice);
            }
            if (rows.isEmpty())
                throw new IllegalArgumentException("沒有可抵付帳單；請先建立正確帳單，或核對是否需要退款。");
            // Labels are built in the same order as rows, so the spinner position indexes straight
            // back into rows.
            String[] labels = new String[rows.size()];
            for (int i = 0; i < labels.length; i++) {
                JSONObject invoice = rows.get(i);
                labels[i] = invoice.getString("month") + " · " + invoice.getString("kind")
                        + " · 尚欠 $"
                        + fmt(Ledger.total(invoice) - Ledger.paid(invoice.getString("id"), receipts));
            }
            LinearLayout box = form();
            box.addView(text("原收款 " + receipt.getString("date") + " · 未分配 $"
                    + RentCredits.available(receipt) + "；只抵付所選帳單，不新增收入。", 14,
                    uiColor(Color.DKGRAY)));
            Spinner invoice = choice(box, "抵付帳單", labels);
            EditText amount = number(box, "本次抵付金額");
            AlertDialog dialog = fullForm("分配既有收款", box, "核對");
            dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
                try {
                    // The backup snapshot is taken at click time. The preview is built from it and
                    // checked with validateBackup before the confirm dialog appears, so invalid
                    // input never reaches the save.
                    JSONObject before = fullBackup();
                    JSONObject preview = RentCredits.allocate(before, receipt.getString("id"),
                            rows.get(invoice.getSelectedItemPosition()).getString("id"), amount(amount, false));
                    validateBackup(preview);
                    new AlertDialog.Builder(this).setMessage("抵付 " + invoice.getSelectedItem() + "\n金額 $"
                            + fmt(amount(amount, false)) + "\n僅改分配，不新增金流。").setNegativeButton("返回修改", null)
                            .setPositiveButton("確認分配", (d, w) -> {
                                try {
                                    // Both the preview and the snapshot it came from go to
                                    // saveSettlement. The form closes only when that call returns
                                    // true.
                                    if (saveSettlement(preview, before))
                                        dialog.dismiss();
                                } catch (Exception e) {
                                    error(e);
                                }
                            }).show();
                } catch (Exception e) {
                    error(e);
                }
            }));
            dialog.show();
        } catch (Exception e) {
            error(e);
        }
    }

    /**
     * Records a refund already paid out of a receipt's unallocated credit. The refund is built
     * into a previewed backup exactly like an allocation.
     */
    private void rentRefundForm(JSONObject receipt) {
        try {
            List<JSONObject> accounts = accountRows();
            if (accounts.isEmpty())
                throw new IllegalArgumentException("請先建立實際退款帳戶");
            LinearLayout box = form();
            box.addView(text("原收款 " + receipt.getString("date") + " · 未分配 $"
                    + RentCredits.available(receipt) + "\n實際退款後再確認登錄；此筆不是支出，也不是押金退款。",
                    14, uiColor(Color.DKGRAY)));
            EditText date = dateField(box, "實際退款日期", false);
            date.setText(today().toString());
            Spinner account = accountChoice(box, accounts, "實際付款帳戶");
            // Preselects the account the receipt was paid into. There is no break, so if several
            // rows share that id, the last one wins.
            for (int i = 0; i < accounts.size(); i++)
                if (accounts.get(i).optString("id").equals(receipt.optString("accountId")))
                    account.setSelection(i);
            EditText amount = number(box, "本次退款金額");
            EditText note = field(box, "退款原因／交易辨識");
            // Defaults the amount to the whole available credit. For example, 3000 unallocated
            // prefills 3000.
            amount.setText(String.valueOf(RentCredits.available(receipt)));
            AlertDialog dialog = fullForm("預收租金退款", box, "核對");
            dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
                try {
                    JSONObject before = fullBackup();
                    JSONObject preview = RentCredits.refund(before, receipt.getString("id"), dateValue(date),
                            accounts.get(account.getSelectedItemPosition()).getString("id"), amount(amount, false),
                            note.getText().toString());
                    validateBackup(preview);
                    new AlertDialog.Builder(this).setMessage("實際退款 $"
                            + fmt(amount(amount, false)) + "\n日期：" + dateValue(date) + "\n付款帳戶："
                            + accounts.get(account.getSelectedItemPosition()).optString("name") + "\n原因："
                            + note.getText() + "\n確認僅登錄已發生的退款。").setNegativeButton("返回修改", null)
                            .setPositiveButton("確認已退款", (d, w) -> {
                                try {
                                    if (saveSettlement(preview, before))
                                        dialog.dismiss();
                                } catch (Exception e) {
                                    error(e);
                                }
                            }).show();
                } catch (Exception e) {
                    error(e);
                }
            }));
            dialog.show();
        } catch (Exception e) {
            error(e);
        }
    }

    /**
     * Marks one refund as void with a reason instead of deleting it, using the same preview,
     * validate and confirm sequence as the other credit forms.
     */
    private void voidRentRefund(JSONObject receipt, JSONObject refund) {
        LinearLayout box = form();
        box.addView(text("僅撤銷錯誤登錄；已實際退款請勿用撤銷當作收回款項。", 14,
                uiColor(Color.DKGRAY)));
        EditText reason = field(box, "撤銷原因");
        AlertDialog dialog = fullForm("撤銷退款登錄", box, "核對");
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(click -> {
                    try {
                        JSONObject before = fullBackup();
                        // The refund is located by receipt id and refund id inside the fresh
                        // snapshot, not through the objects passed in, so the preview reflects the
                        // stored data at click time.
                        JSONObject preview = RentCredits.voidRefund(before, receipt.getString("id"),
                                refund.getString("id"), reason.getText().toString());
                        validateBackup(preview);
                        new AlertDialog.Builder(this).setMessage("確認撤銷這筆錯誤退款登錄並保留痕跡？")
                                .setNegativeButton("返回修改", null).setPositiveButton("確認撤銷", (d, w) -> {
                                    try {
                                        if (saveSettlement(preview, before))
                                            dialog.dismiss();
                                    } catch (Exception e) {
                                        error(e);
                                    }
                                }).show();
                    } catch (Exception e) {
                        error(e);
                    }
                }));
        dialog.show();
    }

/*
 * Builds the deposit screens, the rent-credit allocation flow and the void/archive screens, all
 * over JSON collections loaded by name through data(...). Each change is computed on a copy first
 * and checked: a preview backup is validated, or a snapshot is compared. Only after the user
 * confirms is anything saved. The card helpers append to the shared body field, so code that draws
 * into another container swaps that field and restores it afterwards.
 */

    /**
     * Draws the lease's deposit balance from Deposits.summary, then its movements. New receipts
     * are offered only while the lease has no terminatedOn, and refunds only while held is above
     * zero.
     */
    private void depositCard(JSONObject lease) throws JSONException {
        JSONObject s = Deposits.summary(lease.getString("id"), data("deposits"));
        card("押金餘額 $" + s.getLong("held"), "約定 $" + lease.getLong("deposit") + "\n累計已收 $" + s.getLong("received") + " · 已退 $" + s.getLong("refunded") + "\n抵付費用 $" + s.getLong("applied") + " · 持有／待退餘額 $" + s.getLong("held") + "\n押金不是租金收入；退租時可另做分項結算。");
        if (!lease.has("terminatedOn")) primaryAction("＋ 收到押金", () -> depositForm(lease, false));
        if (s.getLong("held") > 0L && !lease.has("terminatedOn")) action("退還押金", () -> depositForm(lease, true));
        JSONArray all = data("deposits"); List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) if (lease.getString("id").equals(all.getJSONObject(i).getString("leaseId"))) rows.add(all.getJSONObject(i));
        // Newest first by comparing date strings; the same dates go through LocalDate.parse
        // elsewhere, so they are ISO strings and sort by time.
        rows.sort(Comparator.comparing((JSONObject r) -> r.optString("date")).reversed());
        for (JSONObject r : rows) {
            LinearLayout row = card(r.getString("date") + " · " + r.getString("kind") + " $" + r.getLong("amount"), accountName(r.getString("accountId")) + "\n" + r.getString("note") + (r.getBoolean("void") ? "\n已撤銷：" + r.optString("voidReason") : ""));
            // Voided movements are only marked, while live ones get an undo action until the lease
            // ends.
            if (r.getBoolean("void")) markVoided(row, r);
            else if (!lease.has("terminatedOn")) cardAction(row, "撤銷", () -> voidMovement("deposits", r));
        }
    }

    private void depositForm(JSONObject lease, boolean refund) {
        // A terminated lease can still record a refund but not a new receipt.
        if (lease.has("terminatedOn") && !refund) { error(new IllegalArgumentException("已退租不能新增押金收取")); return; }
        List<JSONObject> accounts = accountRows();
        if (accounts.isEmpty()) { error(new IllegalArgumentException("請先到記帳建立銀行或共用現金帳戶")); return; }
        LinearLayout form = form(); String kind = refund ? "退還押金" : "收到押金";
        EditText date = dateField(form, refund ? "退款日期" : "收取日期", false);
        Spinner account = accountChoice(form, accounts, refund ? "退款帳戶" : "收款帳戶");
        // Preselects the first account whose propertyId matches the lease unit's propertyId. If
        // the unit is not found, the spinner keeps its default choice.
        JSONObject unit = find("units", lease.optString("unitId")); for(int i=0;unit!=null&&i<accounts.size();i++) if(accounts.get(i).optString("propertyId").equals(unit.optString("propertyId"))){account.setSelection(i);break;}
        EditText amount = labeledNumber(form, (refund ? "實際退款金額" : "實際收到押金金額")); EditText note = labeledField(form, "備註／交易辨識");
        form.addView(text("約定押金 $" + lease.optLong("deposit") + "。請依實際金流登錄；補登起算日前收付只補押金餘額，不重複加減期初資金。退款不能超過該租約當時持有押金。", 14, uiColor(Color.DKGRAY)));
        // The positive click listener is replaced after the dialog is shown, so a failed check
        // reports an error and leaves the form open instead of closing it.
        ScrollView sv = new ScrollView(this); sv.addView(form); AlertDialog dialog = fullForm(kind, sv, "核對"); dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                JSONObject m=Deposits.movement(lease.getString("id"), accounts.get(account.getSelectedItemPosition()).getString("id"), dateValue(date), kind, amount(amount,false), note.getText().toString()).put("tenantSnapshot", lease.getString("tenant")).put("unitCodeSnapshot", lease.getString("unitCodeSnapshot"));
                // The preview list is a copy made through a toString round trip. If
                // Bookkeeping.validate throws on the whole preview backup, the stored deposits are
                // unchanged.
                JSONArray preview=new JSONArray(data("deposits").toString()).put(m); Bookkeeping.validate(fullBackup().put("deposits",preview));
                // Balance as it would be after this movement, shown in the confirmation message.
                JSONObject after=Deposits.summary(lease.getString("id"),preview); JSONObject a=accounts.get(account.getSelectedItemPosition());
                // The message notes when the date is before the account's start, and warns when
                // total received would exceed the agreed deposit, for example 12000 received
                // against 10000 agreed. On confirm, deposits are reloaded. A row with the same id
                // means this movement is already saved, so it returns quietly. A live row matching
                // lease, account, date, kind, amount and note is treated as a duplicate and
                // rejected. The form closes and the screen redraws only when saveChecked returns
                // true.
                new AlertDialog.Builder(MainActivity.this).setMessage(display(lease.getString("unitCodeSnapshot")+" · "+lease.getString("tenant")+"\n"+m.getString("date")+" · "+kind+" $"+m.getLong("amount")+"\n帳戶："+a.getString("name")+"\n確認後持有／待退 $"+after.getLong("held")+(LocalDate.parse(m.getString("date")).isBefore(LocalDate.parse(a.getString("start")))?"\n起算日前歷史，不重複加減期初資金。":"\n帳戶資金只加減一次，不列租金收入或支出。")+(after.getLong("received")>lease.getLong("deposit")?"\n累計實收高於約定押金，請確認實際金額正確。":""))).setNegativeButton("修改", null).setPositiveButton("確認"+kind,(x,y)->{try{JSONArray latest=data("deposits");for(int i=0;i<latest.length();i++){JSONObject r=latest.getJSONObject(i);if(r.getString("id").equals(m.getString("id")))return;if(!r.getBoolean("void")&&r.getString("leaseId").equals(m.getString("leaseId"))&&r.getString("accountId").equals(m.getString("accountId"))&&r.getString("date").equals(m.getString("date"))&&r.getString("kind").equals(m.getString("kind"))&&r.getLong("amount")==m.getLong("amount")&&r.getString("note").equals(m.getString("note"))) throw new IllegalArgumentException("已有相同押金紀錄，請核對；若為另一筆請填不同交易辨識。");}latest.put(m);if(saveChecked("deposits",latest)){dialog.dismiss();render();}}catch(Exception e){error(e);}}).show();
            } catch (Exception e) { error(e); }
        })); dialog.show();
    }

    /**
     * Lists each lease's deposit figures under a grand total. The render runnable is passed to
     * showPanel so the panel can be rebuilt later.
     */
    private void depositOverview() {
        LinearLayout panel = form();
        // Passing a null lease id to Deposits.summary gives the total across all deposit
        // movements. body is redirected so card and tapCard fill the panel, and it is restored in
        // finally even when an error occurs.
        Runnable render = () -> { panel.removeAllViews(); LinearLayout saved=body; body=panel; try { JSONObject total=Deposits.summary(null,data("deposits")); card("押金總覽", "累計收到 $"+total.getLong("received")+" · 已退 $"+total.getLong("refunded")+"\n持有／待退 $"+total.getLong("held")+"\n僅含已登錄紀錄；押金不列租金收入或費用。"); JSONArray l=data("leases"); for(int i=0;i<l.length();i++){JSONObject r=l.getJSONObject(i);JSONObject s=Deposits.summary(r.getString("id"),data("deposits"));tapCard(r.getString("unitCodeSnapshot")+" · "+r.getString("tenant"),"約定 $"+r.getLong("deposit")+" · 已收 $"+s.getLong("received")+"\n已退 $"+s.getLong("refunded")+" · 抵付 $"+s.getLong("applied")+" · 持有／待退 $"+s.getLong("held"),() -> leaseLedger(r));} } catch(Exception e){ error(e); } finally { body=saved; } };
        render.run(); showPanel("押金總覽", panel, render);
    }

    /**
     * Spends unused credit on each of the lease's receipts against open invoices. All work is done
     * on a copy of the receipts, which is saved only after the user confirms.
     */
    private void allocateCredit(JSONObject lease) {
        final int[] batchChanges = {0};
        try {
            JSONArray invoices = data("invoices");
            JSONArray before = data("receipts"), next = new JSONArray(before.toString());
            StringBuilder summary = new StringBuilder();
            for (int i = 0; i < next.length(); i++) {
                JSONObject receipt = next.getJSONObject(i);
                if (!lease.getString("id").equals(receipt.getString("leaseId"))) continue;
                // Receipts with no remaining credit are skipped.
                long available = RentCredits.available(receipt);
                if (available == 0) continue;
                // Ledger.receipt is given the working copy, so invoices covered by an earlier
                // receipt in this loop are already counted.
                JSONObject preview = Ledger.receipt(lease.getString("id"), receipt.getString("date"), receipt.getString("account"), available, receipt.optString("note"), invoices, next);
                JSONArray patch = preview.getJSONArray("allocations"), target = receipt.getJSONArray("allocations");
                for (int j = 0; j < patch.length(); j++) {
                    // Set once any allocation is produced, which is what decides whether the batch
                    // is empty.
                    batchChanges[0] = 1;
                    JSONObject item = patch.getJSONObject(j); boolean merged = false;
                    // Amounts for an invoice already in the receipt's allocations are added
                    // together. For example, an existing 3000 plus a new 2000 gives 5000 instead
                    // of a second entry.
                    for (int k = 0; k < target.length(); k++) if (target.getJSONObject(k).getString("invoiceId").equals(item.getString("invoiceId"))) { target.getJSONObject(k).put("amount", target.getJSONObject(k).getLong("amount") + item.getLong("amount")); merged = true; }
                    if (!merged) target.put(item);
                }
                summary.append(receipt.getString("date")).append("\n").append(allocationSummary(preview, invoices)).append("\n");
            }
            if (batchChanges[0] == 0) throw new IllegalArgumentException("目前沒有可分配的未付帳單，請先開立帳單。");
            new AlertDialog.Builder(this).setMessage(display("僅調整分配，不新增銀行收款。\n" + summary)).setNegativeButton("取消", null).setPositiveButton("確認分配", (dialog, which) -> {
                // If the stored receipts changed since the snapshot was taken, the allocation was
                // computed on old data and is refused.
                if (!data("receipts").toString().equals(before.toString())) { error(new IllegalArgumentException("資料已改變，請重新分配")); return; }
                if (save("receipts", next)) { render(); Toast.makeText(this, "分配完成", Toast.LENGTH_LONG).show(); }
            }).show();
        } catch (Exception error) { error(error); }
    }

    /**
     * Invoices are voided through the shared archive flow.
     */
    private void deleteInvoice(JSONObject invoice) {
        archiveRecord("invoices", invoice);
    }

    /**
     * Receipts are voided through the shared archive flow.
     */
    private void deleteReceipt(JSONObject receipt) {
        archiveRecord("receipts", receipt);
    }

    /**
     * Voids a record from collection after asking for a reason. The wording changes for "leases".
     */
    private void archiveRecord(String collection, JSONObject record) {
        LinearLayout form = form();
        form.addView(text(collection.equals("leases") ? "只處理誤建租約；已有帳務或分享時需先處理關聯。實際搬離請辦退租結算。" : "撤銷錯誤登錄並保留原資料；實際退款請使用預收租金退款。", 14, uiColor(Color.DKGRAY)));
        EditText reason = field(form, "作廢／撤銷原因");
        AlertDialog dialog = fullForm(collection.equals("leases") ? "作廢誤建租約" : "撤銷錯誤登錄", form, "核對");
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                // VoidRecords.archive builds a new full backup from the current one. It is
                // validated before the confirm dialog appears, and saveSettlement is given both
                // the new and the previous backup.
                JSONObject previous = fullBackup(), next = VoidRecords.archive(previous, collection, record.getString("id"), reason.getText().toString());
                validateBackup(next);
                new AlertDialog.Builder(this).setMessage("確認後退出有效紀錄，原內容、原因及時間保留於撤銷歷史。")
                        .setNegativeButton("返回修改", null).setPositiveButton("確認作廢／撤銷", (a,b) -> {try{if(saveSettlement(next,previous))dialog.dismiss();}catch(Exception e){error(e);}}).show();
            } catch (Exception error) { error(error); }
        }));
        dialog.show();
    }

    /**
     * Draws archived records newest entry first. A null filter turns that filter off.
     */
    private void archivedRecords(String filterLease, String filterUnit) {
        try {
            JSONArray all = data("voidRecords");
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject v = all.getJSONObject(i), p = v.getJSONObject("previous");
                String collection = v.getString("kind");
                if (filterLease != null && !filterLease.equals(v.getString("leaseId"))) continue;
                // A unit filter shows only voided leases whose previous unitId matches it, so
                // voided invoices and receipts never appear under it.
                if (filterUnit != null && !(collection.equals("leases") && filterUnit.equals(p.optString("unitId")))) continue;
                // The title falls back to the record's month when it has no date.
                LinearLayout card = card((collection.equals("leases") ? "作廢租約 · " + p.optString("unitCodeSnapshot") + " · " + p.optString("tenant") : "撤銷" + (collection.equals("invoices") ? "帳單" : "收款") + " · " + p.optString("date", p.optString("month"))), "原因：" + v.getString("reason") + "\n時間：" + v.getString("voidedAt"));
                if (collection.equals("leases")) {
                    card.addView(text("原租期 " + p.optString("start") + " ～ " + p.optString("end") + "\n租金 $" + p.optLong("rent") + " · 約定押金 $" + p.optLong("deposit"), 14, uiColor(Color.GRAY)));
                    // The photo and contract rows appear only when the archived lease kept a
                    // non-empty value for them.
                    if (!p.optString("initialMeterPhoto").isEmpty()) photoAttachmentRow(card, "原起始電表照片", p.optString("initialMeterPhoto"), null);
                    if (!p.optString("contractFile").isEmpty()) { Button pdf = styledButton("查看原 PDF 合約", false, false); pdf.setOnClickListener(x -> viewContract(p)); card.addView(pdf); }
                    Button audit = styledButton("查看相關撤銷紀錄", false, false); audit.setOnClickListener(x -> showArchive(p.optString("id"))); card.addView(audit);
                } else card.addView(text((collection.equals("receipts") ? "原收款 $" + p.getLong("amount") + "\n" + allocationSummary(p, v.optJSONArray("invoices") == null ? data("invoices") : v.getJSONArray("invoices")) : "原帳單 $" + Ledger.total(p) + " · " + p.optString("kind")), 14, uiColor(Color.GRAY)));
                // Every archived card is marked as voided.
                markVoided(card);
            }
        } catch (Exception error) { error(error); }
    }

/*
 * Builds the tenant move-out settlement screens: an overview of all settlements, the settlement
 * card on a lease, the form that plans a settlement, and the form that records later top-up
 * payments. Every change follows one path: snapshot all collections with fullBackup, derive a new
 * snapshot through Settlements.plan or Settlements.payment, check it with validateBackup, show a
 * preview, and then persist it with saveSettlement. saveSettlement only writes if stored data
 * still matches the snapshot taken before the preview. The shared body field is swapped
 * temporarily so that card helpers build into nested containers.
 */

    /**
     * The builder is run once here and also handed to showPanel with its box. It clears the box
     * first, so running it again rebuilds the list instead of appending a second copy.
     */
    private void settlementOverview() {
        LinearLayout box = form();
        Runnable r = () -> {
            box.removeAllViews();
            // Redirects card output into box; the finally block restores the outer container even
            // when reading data throws.
            LinearLayout previous = body;
            body = box;
            try {
                JSONArray settlements = data("settlements");
                long pending = 0, deposit = 0;
                for (int i = 0; i < settlements.length(); i++) {
                    JSONObject s = settlements.getJSONObject(i);
                    // Totals add Settlements.due and the held deposit of each settlement's lease.
                    // For example, settlements owing 1200 and 0 with held deposits 0 and 5000 show
                    // 1200 and 5000.
                    pending += Settlements.due(s);
                    deposit += Deposits.summary(s.getString("leaseId"), data("deposits")).getLong("held");
                }
                card("退租結算總覽", "尚待補繳 $" + pending + " · 押金尚待退 $" + deposit);
                // Walks the array from its end, so the last stored settlement is listed first.
                for (int i = settlements.length() - 1; i >= 0; i--) {
                    JSONObject s = settlements.getJSONObject(i);
                    JSONObject tenancy = find("leases", s.getString("leaseId"));
                    tapCard(s.getString("unitCodeSnapshot") + " · " + s.getString("tenantSnapshot"), s.getString("date") + "\n待補繳 $" + Settlements.due(s) + " · 待退 $" + Deposits.summary(s.getString("leaseId"), data("deposits")).getLong("held"), () -> leaseLedger(tenancy));
                }
                if (settlements.length() == 0) card("尚無退租結算", "從租約的帳單與收款選擇退租／結算費用。");
            } catch (Exception e) { error(e); }
            finally { body = previous; }
        };
        r.run();
        showPanel("退租結算總覽", box, r);
    }

    /**
     * Any failure reading settlements counts as settled, so settlementForm refuses to open rather
     * than risk a second settlement.
     */
    private boolean settled(String leaseId) {
        try { return Settlements.forLease(data("settlements"), leaseId) != null; }
        catch (Exception e) { return true; }
    }

    /**
     * The string comparison rejects the save when any collection changed after the preview's
     * snapshot, and the user is asked to preview again. It returns true or throws; it never
     * returns false.
     */
    private boolean saveSettlement(JSONObject next, JSONObject before) throws Exception {
        if (!fullBackup().toString().equals(before.toString())) throw new IllegalArgumentException("資料已變動，請重新預覽結算");
        validateBackup(next);
        // All collections go through one editor and a synchronous commit, so they are stored
        // together. A false commit result becomes an IOException.
        SharedPreferences.Editor e = getSharedPreferences("catalog", MODE_PRIVATE).edit();
        for (String key : KEYS) e.putString(key, next.getJSONArray(key).toString());
        if (!e.commit()) throw new IOException("結算保存失敗");
        render(); body.post(this::refreshPanels); return true;
    }

    /**
     * A lease without a settlement gets only the action that opens the settlement form. Otherwise
     * the card shows the stored figures, the source invoice lines and the follow-up actions.
     */
    private void settlementCard(JSONObject lease) throws JSONException {
        JSONObject settlement = Settlements.forLease(data("settlements"), lease.getString("id"));
        if (settlement == null) {
            action("退租／結算費用", () -> settlementForm(lease));
            return;
        }
        long held = Deposits.summary(lease.getString("id"), data("deposits")).getLong("held");
        card("已退租 · " + settlement.getString("date"), "租金與水電原帳單尚欠 $" + settlement.getLong("invoiceDebt") + "\n另收修繕費 $" + settlement.getLong("repairs") + " · 其他費用 $" + settlement.getLong("other") + "\n結算費用合計 $" + settlement.getLong("total") + "\n押金抵付費用 $" + settlement.getLong("depositUsed") + "\n尚需補繳 $" + Settlements.due(settlement) + " · 押金尚待退 $" + held + "\n" + settlement.getString("note"));
        LinearLayout source = card("結算來源", "原帳單欠款明細，點開查看。");
        LinearLayout content = form(); content.setVisibility(View.GONE); source.addView(content);
        // The source invoice lines are built into the hidden content layout and then attached
        // through disclosure. Content starts as GONE, so the lines show only after it is opened.
        LinearLayout previous = body; body = content;
        JSONArray lines = settlement.getJSONArray("lines");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject l = lines.getJSONObject(i);
            card("結算原帳單 · " + l.getString("month") + " " + l.getString("kind"), "租金 $" + l.getLong("rent") + " · 水費 $" + l.getLong("water") + " · 電費 $" + l.getLong("electricity") + "\n原合計 $" + l.getLong("total") + " · 結算前已付 $" + l.getLong("paidBefore") + " · 結算時未付 $" + l.getLong("remaining"));
        }
        body = previous; disclosure(source, "結算原帳單", content);
        // A top-up action appears only while an amount is still due, and a refund action only
        // while deposit is still held.
        if (Settlements.due(settlement) > 0) primaryAction("＋ 收到結算補繳", () -> settlementPaymentForm(lease));
        if (held > 0) action("退還剩餘押金", () -> depositForm(lease, true));
        action("複製退租結算明細", () -> {
            try {
                // The held deposit is read again when the button is clicked, so refunds recorded
                // after the card was built appear in the copied text.
                String text = settlement.getString("unitCodeSnapshot") + " · " + settlement.getString("tenantSnapshot") + "\n退租日 " + settlement.getString("date") + "\n原帳單未付 $" + settlement.getLong("invoiceDebt") + "\n修繕費 $" + settlement.getLong("repairs") + " · 其他 $" + settlement.getLong("other") + "\n結算費用 $" + settlement.getLong("total") + "\n押金抵付 $" + settlement.getLong("depositUsed") + "\n尚需補繳 $" + Settlements.due(settlement) + " · 押金待退 $" + Deposits.summary(lease.getString("id"), data("deposits")).getLong("held") + "\n" + settlement.getString("note");
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("退租結算", display(text))); Toast.makeText(this, "結算明細已複製", Toast.LENGTH_SHORT).show();
            } catch (Exception e) { error(e); }
        });
        // Nothing happens when the lease's unit can no longer be found.
        action("同一單位新增下一位租客", () -> { JSONObject unit = find("units", lease.optString("unitId")); if (unit != null) addLease(unit); });
        JSONArray payments = settlement.getJSONArray("payments");
        for (int i = payments.length() - 1; i >= 0; i--) { JSONObject p = payments.getJSONObject(i); card(p.getString("date") + " · 實收結算補繳 $" + p.getLong("amount"), accountName(p.getString("accountId")) + "\n" + p.getString("note")); }
    }

    /**
     * Collects the last month's charges and the extra fees. Checking is deferred to
     * confirmSettlement, which runs once the dialog is showing.
     */
    private void settlementForm(JSONObject lease) {
        if (settled(lease.optString("id"))) { error(new IllegalArgumentException("此租約已結算")); return; }
        LinearLayout box = form(); Button credit = styledButton("核對未分配收款／退款", false, false); credit.setOnClickListener(v -> creditReview(lease)); box.addView(credit); box.addView(text("請先核對未分配收款；抵付已有帳單或登錄實際退款後再核對結算，返回會保留本頁輸入。", 14, uiColor(Color.DKGRAY)));
        // Defaults to today, or to the lease end date when today is already after it.
        EditText date = dateField(box, "退租日期", false); date.setText(today().isAfter(LocalDate.parse(lease.optString("end"))) ? lease.optString("end") : today().toString());
        box.addView(text("最後一期租金自行填寫，水電沿用原帳單；尚未開立的部分會一起建立。修繕／其他費用是向租客收取，不是付給師傅的支出。", 14, uiColor(Color.DKGRAY)));
        EditText rent = number(box, "最後一期租金"), water = number(box, "最後一期水費"), previous = number(box, "上期電表讀數"), now = number(box, "最後電表讀數"), repairs = number(box, "向租客收修繕費"), other = number(box, "其他結算費用"), note = field(box, "結算說明／費用明細"); repairs.setText("0"); other.setText("0");
        boolean managed = lease.optString("utilities").equals("管理者代收水電");
        Runnable load = new RunnableSettlementLoad(this, date, lease, rent, managed, water, previous, now);
        // Every edit of the date reloads the fields, because the rent month and the utility
        // invoice depend on it.
        date.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) { load.run(); } public void afterTextChanged(Editable s) {} });
        load.run();
        box.addView(text("既有月份金額鎖定並沿用；自行繳水電的租約不代收。確認結算後保留並鎖定原帳務，不自動退款。請先備份並核對，這版尚不提供取消已確認結算。", 14, uiColor(Color.DKGRAY)));
        // The positive button's listener is replaced after show, which keeps the dialog open when
        // checking fails or the preview is dismissed.
        ScrollView sc = new ScrollView(this); sc.addView(box); AlertDialog d = fullForm("退租結算費用", sc, "核對"); d.setOnShowListener(new OnShowListenerSettlement(this, d, lease, date, rent, water, previous, now, repairs, other, note)); d.show();
    }

    // Fills the last month's rent and utility fields; months already invoiced are copied and locked.
    void loadSettlementFields(EditText date, JSONObject lease, EditText rent, boolean managed, EditText water, EditText previous, EditText now) {
        // Parse errors from a partly typed date are ignored, and the fields keep their last
        // values.
        try {
            YearMonth ym = YearMonth.from(LocalDate.parse(dateValue(date)));
            // The rent invoice is looked up by RentTerms.rentMonth, but the utility invoice uses
            // the calendar month of the move-out date.
            JSONObject r = Ledger.forMonth(data("invoices"), lease.optString("id"), RentTerms.rentMonth(lease, ym), "租金");
            JSONObject w = Ledger.forMonth(data("invoices"), lease.optString("id"), ym, "水電");
            rent.setEnabled(r == null);
            // Works on a copy, so setting the end to the move-out date for scheduled leases only
            // affects the suggested rent, never the lease itself.
            JSONObject probe = new JSONObject(lease.toString()); if (RentTerms.scheduled(lease)) probe.put("end", dateValue(date));
            rent.setText(r == null ? String.valueOf(RentTerms.suggested(probe, ym)) : r.optString("rent"));
            // Utility fields are editable only when utilities are collected by the manager and no
            // utility invoice exists for that month. Leases that pay their own utilities get fixed
            // zeros.
            boolean open = managed && w == null; for (EditText e : new EditText[]{water, previous, now}) e.setEnabled(open);
            water.setText(w != null ? w.optString("water") : managed ? lease.isNull("water") ? "" : lease.optString("water") : "0");
            previous.setText(w != null ? w.optString("previous") : managed ? LeaseFiles.initialReading(lease, ym.toString()) : "0");
            now.setText(w != null ? w.optString("current") : managed ? "" : "0");
        } catch (Exception ignored) {}
    }

    void confirmSettlement(AlertDialog d, JSONObject lease, EditText date, EditText rent, EditText water, EditText previous, EditText now, EditText repairs, EditText other, EditText note, DialogInterface x) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                // The same snapshot later goes to saveSettlement, which saves only if stored data
                // has not moved on since this point.
                JSONObject before = fullBackup();
                JSONObject next = Settlements.plan(before, lease.getString("id"), dateValue(date), amount(rent, false), amount(water, false), amount(previous, false), amount(now, false), amount(repairs, false), amount(other, false), note.getText().toString());
                validateBackup(next);
                JSONObject s = Settlements.forLease(next.getJSONArray("settlements"), lease.getString("id"));
                StringBuilder msg = new StringBuilder("退租日 " + s.getString("date") + "\n");
                JSONArray lines = s.getJSONArray("lines");
                for (int i = 0; i < lines.length(); i++) { JSONObject l = lines.getJSONObject(i); msg.append(l.getString("month")).append(" ").append(l.getString("kind")).append("（租金 $").append(l.getLong("rent")).append("、水費 $").append(l.getLong("water")).append("、電費 $").append(l.getLong("electricity")).append("）尚欠 $").append(l.getLong("remaining")).append("\n"); }
                // The deposit to refund is depositBefore minus depositUsed. For example, 10000
                // held with 3000 applied shows 7000.
                msg.append("修繕費 $").append(s.getLong("repairs")).append(" · 其他 $").append(s.getLong("other")).append("\n費用合計 $").append(s.getLong("total")).append("\n持有押金 $").append(s.getLong("depositBefore")).append("\n押金抵付 $").append(s.getLong("depositUsed")).append("\n應退押金 $").append(s.getLong("depositBefore") - s.getLong("depositUsed")).append(" · 需補繳 $").append(Settlements.due(s)).append("\n確認只建立費用、抵付與退租紀錄；實際退款／補繳另外登錄。");
                // The outer dialog is closed only after a successful save. If saving throws, the
                // form stays open with its input.
                new AlertDialog.Builder(this).setMessage(display(msg.toString())).setNegativeButton("返回修改", null).setPositiveButton("確認退租結算", (c, w) -> { try { if (saveSettlement(next, before)) d.dismiss(); } catch (Exception e) { error(e); } }).show();
            } catch (Exception e) { error(e); }
        });
    }

    private void settlementPaymentForm(JSONObject lease) {
        try {
            JSONObject s = Settlements.forLease(data("settlements"), lease.getString("id"));
            // Also refuses when the settlement's due amount has already reached zero or below.
            if (s == null || Settlements.due(s) <= 0) throw new IllegalArgumentException("目前沒有待補繳結算費用");
            // At least one account is required, because the spinner index is used to pick the
            // paying account.
            List<JSONObject> accounts = accountRows(); if (accounts.isEmpty()) throw new IllegalArgumentException("請先建立實際收款帳戶");
            LinearLayout box = form();
            EditText date = dateField(box, "補繳收款日期", false);
            Spinner account = accountChoice(box, accounts, "實際收款帳戶");
            EditText amount = number(box, "實際收到補繳金額"), note = field(box, "備註／交易辨識");
            box.addView(text("尚需補繳 $" + Settlements.due(s) + "；可分次收款。這筆實際金流只計入帳戶一次。", 14, uiColor(Color.DKGRAY)));
            AlertDialog d = fullForm("收到結算補繳", box, "核對"); d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // The account is chosen by the spinner position in the same accounts list. The
                // preview shows the amount still owed after this payment, taken from the planned
                // snapshot.
                try { JSONObject before = fullBackup(); JSONObject next = Settlements.payment(before, lease.getString("id"), dateValue(date), accounts.get(account.getSelectedItemPosition()).getString("id"), amount(amount, false), note.getText().toString()); validateBackup(next); JSONObject after = Settlements.forLease(next.getJSONArray("settlements"), lease.getString("id")); new AlertDialog.Builder(this).setMessage(display("實際收款 $" + amount(amount, false) + "\n帳戶：" + accounts.get(account.getSelectedItemPosition()).getString("name") + "\n收款日期：" + date.getText() + "\n確認後尚欠 $" + Settlements.due(after))).setNegativeButton("修改", null).setPositiveButton("確認收款", (c, w) -> { try { if (saveSettlement(next, before)) d.dismiss(); } catch (Exception e) { error(e); } }).show(); } catch (Exception e) { error(e); }
            }));
            d.show();
        } catch (Exception e) { error(e); }
    }

    /**
     * Each collection is read again from storage on every call. saveSettlement depends on this to
     * detect changes since the preview.
     */
    private JSONObject fullBackup() throws JSONException {
        JSONObject v = new JSONObject().put("format", "rental-catalog").put("version", 15);
        for (String key : KEYS) v.put(key, data(key)); return v;
    }

    /**
     * Validates the whole catalog with this one collection replaced before saving it. Validation
     * errors propagate, and then nothing is saved.
     */
    private boolean saveChecked(String key, JSONArray next) throws JSONException { Bookkeeping.validate(fullBackup().put(key, next)); return save(key, next); }
    private EditText labeledNumber(LinearLayout box, String label) { return number(box, label); }
    private EditText labeledField(LinearLayout box, String label) { return field(box, label); }

/*
 * Builds the bookkeeping screen, which shows one of three views chosen by sections[2]: account
 * cards, the income and expense list, or the transfer list. The filter controls write the shared
 * fields expenseSearch, expenseKind, expenseFilter, expenseMonth and expenseLimit. Every change
 * sets the page size back to 15 and redraws through drawExpenseRecords, which reads those fields.
 * The helper builders always append to the shared body container, so the code swaps body to the
 * container it wants and then restores it. ledgerOverview reuses the same drawing inside a panel,
 * with a scope line and an export button.
 */

    /**
     * Copies the stored accounts array into a list, so list positions match the array order.
     */
    private List<JSONObject> accountRows(){List<JSONObject>rows=new ArrayList<>();JSONArray arr=data("accounts");for(int i=0;i<arr.length();i++)rows.add(arr.optJSONObject(i));return rows;}
    /**
     * Each entry reads "name · type" in the same order as rows, so a selected spinner position
     * indexes straight back into rows.
     */
    private Spinner accountChoice(LinearLayout parent,List<JSONObject>rows,String label){String[]items=new String[rows.size()];for(int i=0;i<items.length;i++)items[i]=rows.get(i).optString("name")+" · "+rows.get(i).optString("type");return choice(parent,fieldLabel(label),items);}

    void resetLedgerFilters(EditText search,Spinner kind,Spinner filter,Spinner scope,EditText month,Runnable refresh){search.setText("");kind.setSelection(0);filter.setSelection(0);scope.setSelection(0);month.setText(YearMonth.from(today()).toString());expenseSearch="";expenseMonth="";expenseFilter=0;expenseKind=0;expenseLimit=15;refresh.run();}

    private void accountingScreen(){
        // The accounts view returns early. Its cards go into a separate host container under the
        // header.
        if(sections[2]==2){listHeader("資金帳戶","新增帳戶",this::accountForm);LinearLayout cardsHost=new LinearLayout(this);cardsHost.setOrientation(LinearLayout.VERTICAL);body.addView(cardsHost);drawAccounts(cardsHost);return;}
        // Without any account, neither the record views nor their filters are built; only a prompt
        // to create one is shown.
        if(data("accounts").length()==0){card("尚未設定帳戶","先建立銀行或現金帳戶，才能記錄支出與轉帳。");primaryAction("＋ 新增帳戶",this::accountForm);return;}
        boolean transfers=sections[2]==1;
        listHeader(transfers?"轉帳紀錄":"收支紀錄",transfers?"新增轉帳":"新增收支",transfers?this::transferForm:this::movementForm);
        // This relies on listHeader having just appended its row as the last child of body. If
        // that child is not a LinearLayout, the voice button is simply not added.
        View header=body.getChildAt(body.getChildCount()-1);
        if(header instanceof LinearLayout){
            View voice=centeredIconAction("語音",R.drawable.action_voice,()->voiceEditor(""));
            LinearLayout.LayoutParams voiceLp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(48));
            voiceLp.leftMargin=dp(8);
            ((LinearLayout)header).addView(voice,voiceLp);
        }
        LinearLayout savedBody=body;
        FilterPanel panel=new FilterPanel(savedBody,"bookkeeping");
        // body points at the filter panel's controls while the fields below are built, and it is
        // restored on the next step.
        body=panel.controls;
        EditText search=field(body,"搜尋項目、帳戶或不動產");search.setText(expenseSearch);
        // On the transfer view, the whole row holding the kind spinner is hidden, not just the
        // spinner.
        String[]kinds={"全部收支","收入","支出","轉帳"};Spinner kind=choice(body,"收支類型",kinds);kind.setSelection(expenseKind);((View)kind.getParent()).setVisibility(transfers?View.GONE:View.VISIBLE);
        Spinner filter=choice(body,"紀錄類型",new String[]{"全部紀錄","有效紀錄","已撤銷"});filter.setSelection(expenseFilter);
        // The month field is always filled, with the current month when no month is set. Choosing
        // "specified month" then has a value to copy into expenseMonth.
        Spinner scope=choice(body,"月份範圍",new String[]{"全部月份","指定月份"});scope.setSelection(expenseMonth.isEmpty()?0:1);EditText month=dateField(body,"紀錄月份",true);month.setText(expenseMonth.isEmpty()?YearMonth.from(today()).toString():expenseMonth);View monthRow=(View)month.getParent();monthRow.setVisibility(expenseMonth.isEmpty()?View.GONE:View.VISIBLE);
        // The export button is only added on the income and expense view, next to the panel's
        // reset button.
        body=savedBody;TextView summary=panel.summary;if(!transfers){LinearLayout recordActions=(LinearLayout)panel.reset.getParent();Button export=styledButton("匯出",false,false);Drawable exportIcon=getDrawable(R.drawable.action_export).mutate();exportIcon.setTint(AppAppearance.color(techStyle,AppAppearance.Role.ACCENT));exportIcon.setBounds(0,0,dp(18),dp(18));export.setCompoundDrawables(exportIcon,null,null,null);export.setCompoundDrawablePadding(dp(4));export.setPadding(dp(8),0,dp(8),0);export.setTextSize(13);export.setOnClickListener(v->ledgerExportOptions());LinearLayout.LayoutParams exportLp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(48));exportLp.leftMargin=dp(8);recordActions.addView(export,exportLp);}
        LinearLayout results=new LinearLayout(this);results.setOrientation(LinearLayout.VERTICAL);body.addView(results,new LinearLayout.LayoutParams(-1,-2));
        // A filter counts as changed only when it differs from the defaults, and a search of only
        // spaces does not count after trim. The reset button and the summary line appear only in
        // that case.
        Runnable refresh=()->{summary.setText("目前："+(transfers?"轉帳":kinds[expenseKind])+" · "+(expenseMonth.isEmpty()?"全部月份":expenseMonth)+" · "+(new String[]{"全部紀錄","有效紀錄","已撤銷"})[expenseFilter]+(expenseSearch.trim().isEmpty()?"":" · 搜尋："+expenseSearch));boolean changed=!expenseSearch.trim().isEmpty()||!expenseMonth.isEmpty()||expenseFilter!=0||expenseKind!=0;panel.reset.setVisibility(changed?View.VISIBLE:View.GONE);summary.setVisibility(changed?View.VISIBLE:View.GONE);drawExpenseRecords(results);};
        search.addTextChangedListener(new TextWatcher(){public void onTextChanged(CharSequence s,int a,int b,int c){expenseSearch=s.toString();expenseLimit=15;refresh.run();}public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void afterTextChanged(android.text.Editable s){}});
        kind.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>p,View v,int pos,long id){expenseKind=pos;expenseLimit=15;refresh.run();}public void onNothingSelected(AdapterView<?>p){}});
        filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>p,View v,int pos,long id){expenseFilter=pos;expenseLimit=15;refresh.run();}public void onNothingSelected(AdapterView<?>p){}});
        scope.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>p,View v,int pos,long id){expenseMonth=pos==0?"":month.getText().toString();monthRow.setVisibility(pos==0?View.GONE:View.VISIBLE);expenseLimit=15;refresh.run();}public void onNothingSelected(AdapterView<?>p){}});
        // Typing in the month field only changes the filter while the scope spinner is on
        // "specified month".
        month.addTextChangedListener(new TextWatcher(){public void onTextChanged(CharSequence s,int a,int b,int c){if(scope.getSelectedItemPosition()==1){expenseMonth=s.toString();expenseLimit=15;refresh.run();}}public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void afterTextChanged(android.text.Editable s){}});
        // resetLedgerFilters changes the widgets, firing the listeners above; its assignments
        // still set the defaults when a spinner was already at 0 and so fired no callback.
        panel.reset.setOnClickListener(new ClickListenerLedgerFilterReset(this,search,kind,filter,scope,month,refresh));
        refresh.run();
    }

    private void drawExpenseRecords(LinearLayout target){drawExpenseRecords(target,false);}

    /**
     * When allKinds is true, a scope line is added and the header button exports instead of
     * opening the overview.
     */
    private void drawExpenseRecords(LinearLayout target,boolean allKinds){
        // body is set to target so helper calls draw there, and finally puts the caller's body
        // back even when drawing fails.
        LinearLayout saved=body;body=target;target.removeAllViews();
        try{
            JSONObject backup=fullBackup();
            List<JSONObject>all=LedgerReport.select(backup,expenseMonth,expenseFilter,expenseSearch,sections[2]==1,expenseKind);
            long total=0,income=0,transfers=0;
            int voidCount=0;
            // Voided records are counted but left out of every total. Excluded records are
            // skipped. A record with fromId counts as a transfer, and the rest split into income
            // and expense by the income flag. Math.addExact throws on overflow, and the catch
            // below reports that through error. For example, one income of 1200 and expenses of
            // 300 and 200 give income 1200 and expense 500.
            for(JSONObject m:all){if(m.optBoolean("void"))voidCount++;else if(MovementStats.excluded(m)){}else if(m.has("fromId"))transfers=Math.addExact(transfers,m.getLong("amount"));else if(m.optBoolean("income"))income=Math.addExact(income,m.getLong("amount"));else total=Math.addExact(total,m.getLong("amount"));}
            LinearLayout header=new LinearLayout(this);header.setGravity(Gravity.CENTER_VERTICAL);
            TextView summary=text(sections[2]==1?"轉帳 $"+fmt(transfers):"收入 $"+fmt(income)+"｜支出 $"+fmt(total),14,uiColor(0xff5a3d25));summary.setPadding(0,dp(4),0,dp(4));header.addView(summary,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
            Button info=iconButton(R.drawable.action_document,"查看合計計算說明");
            info.setOnClickListener(v->new android.app.AlertDialog.Builder(this).setTitle("合計口徑").setMessage("包含所有符合條件的紀錄，不受載入筆數限制。已撤銷不計合計。收入為一般收入，不含租金收款及押金。全部收支包含帳戶及現金互轉紀錄；轉帳及勾選不計收支的收入／支出，不計收入、支出與月份收支小計，但實際款項仍影響帳戶餘額。已撤銷轉帳也不計轉帳合計。").setPositiveButton("知道了",null).show());
            header.addView(info,new LinearLayout.LayoutParams(dp(48),dp(48)));
            if(sections[2]==0){Button overview=styledButton(allKinds?"匯出":"全貌",false,false);overview.setTextSize(13);overview.setPadding(dp(8),0,dp(8),0);overview.setContentDescription(allKinds?"匯出收支":"開啟收支全貌檢視");overview.setOnClickListener(v->{if(allKinds)ledgerExportOptions();else ledgerOverview();});LinearLayout.LayoutParams overviewLp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(48));overviewLp.leftMargin=dp(8);header.addView(overview,overviewLp);} 
            body.addView(header);
            if(allKinds){String scope=(expenseMonth.isEmpty()?"全部月份":expenseMonth)+" · "+(new String[]{"全部收支","收入","支出","轉帳"})[expenseKind]+" · "+(new String[]{"全部紀錄","有效紀錄","已撤銷"})[expenseFilter]+(expenseSearch.trim().isEmpty()?"":" · "+expenseSearch);body.addView(text(scope,12,uiColor(Color.GRAY)));}
            int rendered=0;String currentMonth="";boolean limited=false;
            // Rows stop at expenseLimit. A month heading is added whenever the first seven
            // characters of the date change from the previous row. Each heading's subtotal scans
            // every matching record of that month, not just the rows drawn, so it stays the same
            // as more rows load. A date shorter than seven characters makes substring throw, which
            // ends up in error.
            for(JSONObject m:all){if(m.optBoolean("void"))continue;if(rendered>=expenseLimit){limited=true;break;}String period=m.optString("date").substring(0,7);if(!period.equals(currentMonth)){long expense=0,transferTotal=0,income2=0;for(JSONObject item:all){if(!item.optBoolean("void")&&!MovementStats.excluded(item)&&item.optString("date").startsWith(period)){if(item.has("fromId"))transferTotal=Math.addExact(transferTotal,item.getLong("amount"));else if(item.optBoolean("income"))income2=Math.addExact(income2,item.getLong("amount"));else expense=Math.addExact(expense,item.getLong("amount"));}}String monthSummary=period+" · "+(sections[2]==1?"轉帳 $"+fmt(transferTotal):"收入 $"+fmt(income2)+"／支出 $"+fmt(expense));body.addView(text(monthSummary,12,uiColor(0xff70695c)));currentMonth=period;}compactMovementRow(m);rendered++;}
            List<JSONObject>regular=all;
            int activeCount=regular.size()-voidCount;
            // For example, with 40 active records and a limit of 15, the button reads "15／40", and
            // pressing it redraws the same target with 30.
            if(limited)action("載入更多（"+rendered+"／"+activeCount+"）",()->{expenseLimit+=15;drawExpenseRecords(target,allKinds);});
            // Voided rows are only built the first time the panel is opened, then just shown and
            // hidden after that. The count in the label is the same as voidCount.
            if(voidCount>0){Button voidPanel=styledButton("已撤銷／作廢 · "+voidCount+" 筆  ⌄",false,false);body.addView(voidPanel,new LinearLayout.LayoutParams(-1,dp(48)));LinearLayout voided=new LinearLayout(this);voided.setOrientation(LinearLayout.VERTICAL);voided.setVisibility(View.GONE);body.addView(voided);voidPanel.setOnClickListener(v->{boolean open=voided.getVisibility()!=View.VISIBLE;if(open&&voided.getChildCount()==0){LinearLayout savedVoid=body;body=voided;for(JSONObject m:regular)if(m.optBoolean("void"))compactMovementRow(m);body=savedVoid;}voided.setVisibility(open?View.VISIBLE:View.GONE);voidPanel.setText("已撤銷／作廢 · "+(regular.size()-activeCount)+" 筆"+(open?"  ⌃":"  ⌄"));});}
            // The empty card only appears when nothing matched at all; a list that holds only
            // voided records shows just the voided panel.
            if(regular.isEmpty())card("沒有符合條件的紀錄","請調整月份、紀錄類型或搜尋文字。");
        }catch(Exception e){error(e);}finally{body=saved;}
    }

    /**
     * The overview draws into a new form container with allKinds set, and hands showPanel the same
     * redraw runnable.
     */
    private void ledgerOverview(){LinearLayout content=form();Runnable render=()->drawExpenseRecords(content,true);render.run();showPanel("收支全貌",content,render);}

/*
 * Builds the rental app's ledger screens in code: compact income, expense and transfer rows, a
 * detail panel, an income card with an operations menu, an income form with a review step, the
 * income edit history, and ledger export. Many helpers here write into the shared `body`
 * container; detail and history views point it at their own panel for a while and restore it in
 * `finally`. Export runs in two steps: the options dialog saves a JSON snapshot under
 * "pendingLedger" in the "workflow" preferences and opens a document picker, and
 * `writeLedgerReport` later reads that snapshot for a target Uri. The expense filter fields set
 * what the "current filter" export scope covers.
 */

    /**
     * Appends one tappable summary line for a movement to `body`. Tapping the line opens
     * `movementDetail`; tapping the photo thumbnail opens the gallery instead.
     */
    private void compactMovementRow(JSONObject row) {
        // A row counts as a transfer if it has a "fromId" key, whatever its income flag; the same
        // test picks the table in `movementDetail`.
        boolean income = row.optBoolean("income"), transfer = row.has("fromId"),
                voided = row.optBoolean("void");
        LinearLayout line = new LinearLayout(this);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(dp(12), dp(4), dp(8), dp(4));
        line.setMinimumHeight(dp(56));
        line.setBackground(surface(uiColor(voided ? Color.rgb(239, 237, 233) : Color.rgb(255, 252, 247)), 6));
        LinearLayout textColumn = new LinearLayout(this);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        TextView description = text(row.optString("description"), 14, uiColor(Color.rgb(77, 57, 39)));
        description.setTypeface(null, android.graphics.Typeface.BOLD);
        description.setMaxLines(1);
        description.setEllipsize(TextUtils.TruncateAt.END);
        description.setPadding(0, 0, dp(4), dp(3));
        // Blank descriptions are hidden to keep the row compact. Voided rows always show it,
        // because the block at the end prefixes "已撤銷 · ".
        description.setVisibility(voided
                || !row.optString("description").trim().isEmpty() ? View.VISIBLE : View.GONE);
        textColumn.addView(description);
        // `substring(5)` cuts the first five characters of the date, so "date" must be at least
        // five characters long or this throws.
        TextView meta = text(row.optString("date").substring(5) + " · "
                + (transfer ? "轉帳（不計收支）"
                : income ? ("收入 · " + row.optString("category")) : categoryName(row.optString("category"))) + " · "
                + (transfer ? accountName(row.optString("fromId")) + " → " + accountName(row.optString("toId"))
                : accountName(row.optString("accountId"))),
                12, uiColor(Color.rgb(112, 105, 92)));
        // For voided rows the whole meta line is replaced by the void reason and time. "voidedAt"
        // falls back to "voidDate" when absent.
        if (voided) meta.setText("撤銷：" + row.optString("voidReason") + " · "
                + row.optString("voidedAt", row.optString("voidDate")));
        meta.setMaxLines(1);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        meta.setPadding(0, 0, dp(4), 0);
        // Transfers and rows excluded from totals are drawn muted. Only excluded non-transfers get
        // the "不計收支" prefix, since the transfer label already says it is not counted.
        if (transfer || MovementStats.excluded(row)) {
            description.setTextColor(AppAppearance.color(techStyle, AppAppearance.Role.LEDGER_MUTED));
            meta.setTextColor(AppAppearance.color(techStyle, AppAppearance.Role.LEDGER_MUTED));
            if (!transfer) meta.setText("不計收支 · " + meta.getText());
            description.setTypeface(null, android.graphics.Typeface.NORMAL);
        }
        textColumn.addView(meta);
        line.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1));
        // Only incomes get a "+"; expenses and transfers show an unsigned amount.
        TextView amount = text((income ? "+" : "") + "$" + fmt(row.optLong("amount")),
                14, uiColor(Color.rgb(77, 57, 39)));
        if (transfer || MovementStats.excluded(row))
            amount.setTextColor(AppAppearance.color(techStyle, AppAppearance.Role.LEDGER_MUTED));
        amount.setTypeface(null, transfer || MovementStats.excluded(row)
                ? android.graphics.Typeface.NORMAL : android.graphics.Typeface.BOLD);
        amount.setPadding(dp(4), 0, dp(4), 0);
        line.addView(amount, new LinearLayout.LayoutParams(-2, -2));
        // Only the first photo is loaded as a thumbnail. The content description still reports the
        // full count, e.g. three photos give "共 3 張".
        JSONArray photos = row.optJSONArray("photos");
        if (photos != null && photos.length() > 0) {
            ImageView thumbnail = new ImageView(this);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            loadExpenseThumbnail(thumbnail, photos.optString(0));
            thumbnail.setContentDescription("查看照片，共 " + photos.length() + " 張");
            thumbnail.setOnClickListener(view -> expensePhotoGallery(row));
            line.addView(thumbnail, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        // Voided styling runs last so its gray colour and strike-through override the muted
        // colours set above.
        if (voided) {
            description.setText("已撤銷 · " + row.optString("description"));
            description.setTextColor(uiColor(Color.GRAY));
            description.setPaintFlags(description.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
            amount.setTextColor(uiColor(Color.GRAY));
        }
        line.setOnClickListener(view -> movementDetail(row));
        body.addView(line, recordLayoutParams());
    }

    /**
     * Re-reads the transfer by id before voiding. A stale row object, a row deleted since, or one
     * already voided is skipped rather than voided twice.
     */
    private void transferOperations(JSONObject row, View anchor) {
        RecordMenu menu = new RecordMenu();
        menu.labels.add("撤銷");
        menu.actions.add(() -> {
            JSONObject current = find("transfers", row.optString("id"));
            if (current != null && !current.optBoolean("void")) voidMovement("transfers", current);
        });
        openOperations(anchor, menu);
    }

    /**
     * Shows one movement from stored data, looked up by table and id, so it reflects saves made
     * after the list row was built.
     */
    private void movementDetail(JSONObject row) {
        String table = row.has("fromId") ? "transfers" : row.optBoolean("income") ? "incomes" : "expenses";
        String id = row.optString("id");
        LinearLayout panel = form();
        // `load` clears and rebuilds the panel each time it runs. It runs once now and is also
        // handed to `showPanel` with the panel.
        Runnable load = () -> {
            LinearLayout previous = body;
            // Points `body` at the panel so that `card`, `incomeCard` and `expenseCard` add into
            // it. `finally` restores the list container even when an exception is reported.
            body = panel;
            panel.removeAllViews();
            try {
                JSONObject current = find(table, id);
                // A missing record, for example after deletion, shows a placeholder card rather
                // than failing.
                if (current == null) card("紀錄不存在", "請返回列表重新查看。");
                else if (current.has("fromId")) {
                    LinearLayout line = card(current.optString("date") + " · $"
                            + fmt(current.optLong("amount")), current.optString("description") + "\n"
                            + accountName(current.optString("fromId")) + " → "
                            + accountName(current.optString("toId"))
                            + (current.optBoolean("void") ? "\n已撤銷：" + current.optString("voidReason")
                            + " · " + current.optString("voidedAt") : ""));
                    // Voided transfers get no operations button; the only operation offered is
                    // voiding.
                    if (!current.optBoolean("void")) {
                        Button more = iconButton(R.drawable.action_more, "轉帳更多操作");
                        line.addView(more);
                        more.setOnClickListener(view -> transferOperations(current, more));
                    }
                } else if (current.optBoolean("income")) {
                    incomeCard(current);
                } else expenseCard(current);
            } catch (Exception error) {
                error(error);
            } finally {
                body = previous;
            }
        };
        load.run();
        showPanel("收支明細", panel, load);
    }

    /**
     * Collects the export scope, format and options, saves a snapshot of the matching records,
     * then asks for a save location.
     */
    private void ledgerExportOptions() {
        LinearLayout layout = form();
        Spinner scope = choice(layout, "匯出範圍", new String[]{"目前篩選結果", "全部收支紀錄"});
        Spinner format = choice(layout, "檔案格式", new String[]{"Excel（.xlsx）", "PDF"});
        CheckBox voidedCheck = new CheckBox(this);
        voidedCheck.setText("包含已撤銷紀錄（不計合計）");
        layout.addView(voidedCheck);
        CheckBox includePhotos = new CheckBox(this);
        includePhotos.setText("PDF 附上照片（置於明細後方）");
        includePhotos.setVisibility(View.GONE);
        layout.addView(includePhotos);
        // The photo option is shown only while PDF (position 1) is selected, and it is stored as
        // false for spreadsheets.
        format.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                includePhotos.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        layout.addView(text("匯出包含所有符合條件的紀錄，不受列表載入筆數限制。明細保留轉帳與不計收支紀錄，均不計收入與支出合計。",
                13, uiColor(Color.DKGRAY)));
        AlertDialog confirmation = fullForm("匯出收支", layout, "選擇儲存位置");
        // The positive button is rewired in the show listener so the dialog stays open when
        // building or saving the snapshot fails. It is dismissed only after the picker has been
        // launched.
        confirmation.setOnShowListener(shown -> confirmation.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    try {
                        // Position 1 is "全部收支紀錄". It replaces the month, filter, search and kind
                        // with "", 0, "" and 0, so no list filter applies.
                        boolean allRecords = scope.getSelectedItemPosition() == 1;
                        boolean asPdf = format.getSelectedItemPosition() == 1;
                        JSONObject snapshot = LedgerReport.build(fullBackup(), allRecords ? "" : expenseMonth,
                                allRecords ? 0 : expenseFilter, allRecords ? "" : expenseSearch,
                                voidedCheck.isChecked(), allRecords ? 0 : expenseKind)
                                .put("pdf", asPdf).put("photos", asPdf && includePhotos.isChecked());
                        // `commit()` writes synchronously and returns false on failure, so the
                        // snapshot is stored before the picker starts. A failed write is reported
                        // and the dialog stays open.
                        if (!getSharedPreferences("workflow", MODE_PRIVATE)
                                .edit().putString("pendingLedger", snapshot.toString()).commit()) {
                            throw new IOException("無法保存匯出快照");
                        }
                        // EXPORT_LEDGER identifies this document request. The suggested file
                        // name is "rental-ledger-", today's value and the format's extension.
                        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .setType(asPdf ? "application/pdf"
                                : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                                .putExtra(Intent.EXTRA_TITLE, "rental-ledger-" + today()
                                        + (asPdf ? ".pdf" : ".xlsx")), EXPORT_LEDGER);
                        confirmation.dismiss();
                    } catch (Exception error) {
                        error(error);
                    }
                }));
        confirmation.show();
    }

    /**
     * Writes the pending export snapshot to `target` on a background thread, while a busy dialog
     * shows.
     */
    private void writeLedgerReport(Uri target) {
        String snapshot = getSharedPreferences("workflow", MODE_PRIVATE)
                .getString("pendingLedger", null);
        // With no saved snapshot there is nothing to write, so this reports an error and returns
        // before any file is opened.
        if (snapshot == null) {
            error(new IllegalArgumentException("匯出快照遺失，請重新選擇匯出"));
            return;
        }
        AlertDialog progress = busy("正在匯出收支…");
        new Thread(() -> {
            try {
                JSONObject report = new JSONObject(snapshot);
                boolean asPdf = report.getBoolean("pdf");
                // Mode "wt" opens for writing with truncation, so older content in the target is
                // replaced. Try-with-resources closes the stream before the success dialog
                // appears.
                try (OutputStream output = getContentResolver().openOutputStream(target, "wt")) {
                    if (output == null) throw new IOException("無法開啟檔案");
                    if (asPdf) LedgerPdf.write(output, report, photoDir(),
                            report.getBoolean("photos"));
                    else LedgerReport.workbook(output, report);
                }
                // Dialogs and preferences are updated on the UI thread. The snapshot is removed
                // only after a successful write and stays in place after a failure.
                runOnUiThread(() -> {
                    getSharedPreferences("workflow", MODE_PRIVATE).edit()
                            .remove("pendingLedger").commit();
                    if (isFinishing() || isDestroyed()) return;
                    progress.dismiss();
                    new AlertDialog.Builder(this).setTitle("匯出完成")
                            .setMessage("已儲存 " + report.optJSONArray("items").length() + " 筆紀錄。")
                            .setNegativeButton("完成", null)
                            .setPositiveButton("分享檔案", (dialog, which) -> {
                                try {
                                    Intent share = new Intent(Intent.ACTION_SEND)
                                            .setType(asPdf ? "application/pdf"
                                            : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                                            .putExtra(Intent.EXTRA_STREAM, target)
                                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    // ClipData plus `FLAG_GRANT_READ_URI_PERMISSION` lets the app
                                    // chosen in the chooser read the document Uri.
                                    share.setClipData(ClipData.newRawUri("收支報表", target));
                                    startActivity(Intent.createChooser(share, "分享收支報表"));
                                } catch (Exception error) {
                                    error(error);
                                }
                            }).show();
                });
            } catch (Exception error) {
                // The target was already opened, so a failure can leave a partial file; the
                // message asks the user to delete it before retrying.
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    progress.dismiss();
                    error(new IllegalArgumentException(
                            "匯出失敗，請刪除未完成的檔案後重試："
                                    + error.getMessage()));
                });
            }
        }).start();
    }

    /**
     * Choice 0 opens a new income form (null means not editing); the other choice opens the
     * expense form.
     */
    private void movementForm() {
        new AlertDialog.Builder(this).setTitle("新增收支")
                .setItems(new String[]{"收入", "支出"}, (dialog, which) -> {
                    if (which == 0) incomeForm(null);
                    else expenseForm();
                }).show();
    }

    /**
     * Builds the multiline income text from any income-shaped object. That includes stored rows,
     * unsaved items in the review dialog and the "previous" snapshots in the edit history.
     */
    private String incomeDetail(JSONObject income) {
        return "統計：" + MovementStats.label(income) + "\n分類：" + income.optString("category")
                + "\n收款帳戶：" + accountName(income.optString("accountId"))
                + "\n" + income.optString("description");
    }

    /**
     * Relies on `card` placing its heading as child 0. The heading is moved into a horizontal row
     * with the more button, and that row is put back at index 0.
     */
    private void incomeCard(JSONObject item) {
        LinearLayout card = card(item.optString("date") + " · 收入 $"
                + fmt(item.optLong("amount")), incomeDetail(item));
        View heading = card.getChildAt(0);
        card.removeView(heading);
        LinearLayout headingRow = new LinearLayout(this);
        headingRow.setGravity(Gravity.TOP);
        headingRow.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        Button more = iconButton(R.drawable.action_more, "收入更多操作");
        headingRow.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
        card.addView(headingRow, 0);
        // The menu is built at tap time from the captured item. A voided income offers only its
        // edit history, and with no history the menu is empty.
        more.setOnClickListener(view -> {
            RecordMenu menu = new RecordMenu();
            if (!item.optBoolean("void")) {
                menu.labels.add("修改");
                menu.actions.add(() -> incomeForm(item));
                menu.labels.add("撤銷");
                menu.actions.add(() -> voidMovement("incomes", item));
            }
            if (item.has("history")) {
                menu.labels.add("修改紀錄");
                menu.actions.add(() -> incomeHistory(item.optString("id")));
            }
            openOperations(more, menu);
        });
        // Muting is applied before the void styling, so voided cards end up with the void look.
        styleExcluded(card, item);
        if (item.optBoolean("void")) {
            markExpenseVoided(card);
            card.addView(text("已撤銷 · " + item.optString("voidReason") + " · "
                    + item.optString("voidedAt"), 12, uiColor(Color.GRAY)));
            collapseVoided(card);
        }
    }

    /**
     * Lists the current version first, then each "previous" snapshot from the last history entry
     * back to the first. If the income no longer exists, it returns before `showPanel`, and
     * `finally` still restores `body`.
     */
    private void incomeHistory(String id) {
        LinearLayout panel = form();
        LinearLayout previous = body;
        body = panel;
        try {
            JSONObject current = find("incomes", id);
            if (current == null) return;
            card("目前版本 · $" + fmt(current.optLong("amount")),
                    current.optString("date") + "\n" + incomeDetail(current));
            JSONArray history = current.optJSONArray("history");
            if (history != null) for (int index = history.length() - 1; index >= 0; index--) {
                JSONObject item = history.getJSONObject(index);
                JSONObject snapshot = item.getJSONObject("previous");
                card("修改前 · " + item.getString("changedAt"), snapshot.getString("date") + " · $"
                        + fmt(snapshot.getLong("amount")) + "\n" + incomeDetail(snapshot));
            }
        } catch (Exception error) {
            error(error);
        } finally {
            body = previous;
        }
        showPanel("收入修改紀錄", panel);
    }

    /**
     * Adds the "exclude from totals" checkbox and its hint to `parent` and returns the box, so the
     * caller can read `isChecked()` when saving.
     */
    private CheckBox exclusionChoice(LinearLayout parent, boolean current) {
        CheckBox box = new CheckBox(this);
        box.setText("不列入收支統計");
        box.setTextSize(13);
        box.setMinHeight(dp(48));
        box.setChecked(current);
        parent.addView(box, new LinearLayout.LayoutParams(-1, -2));
        parent.addView(text("例如與清單外帳戶往來；保留紀錄並影響實際帳戶餘額。", 12,
                AppAppearance.color(techStyle, AppAppearance.Role.SECONDARY)));
        return box;
    }

    /**
     * Walks the view tree and mutes every TextView except Buttons (a Button is a TextView), but
     * only when the row is excluded from totals.
     */
    private void styleExcluded(View view, JSONObject row) {
        if (!MovementStats.excluded(row)) return;
        if (view instanceof TextView && !(view instanceof Button)) {
            ((TextView) view).setTextColor(AppAppearance.color(techStyle, AppAppearance.Role.LEDGER_MUTED));
        }
        if (view instanceof ViewGroup) for (int index = 0;
                index < ((ViewGroup) view).getChildCount(); index++) {
            styleExcluded(((ViewGroup) view).getChildAt(index), row);
        }
    }

    /**
     * Opens the new-income form when `editing` is null, otherwise the edit form filled from
     * `editing`. At least one receiving account is required; otherwise the error is shown and no
     * form opens.
     */
    private void incomeForm(JSONObject editing) {
        try {
            List<JSONObject> bankAccounts = accountRows();
            if (bankAccounts.isEmpty()) throw new IllegalArgumentException("請先建立收款帳戶");
            LinearLayout layout = form();
            EditText date = dateField(layout, "入帳日期", false);
            date.setText(editing == null ? today().toString() : editing.getString("date"));
            Spinner account = accountChoice(layout, bankAccounts, "收款帳戶");
            // If the saved account id matches no listed account, the spinner stays on the first
            // account.
            if (editing != null) for (int index = 0; index < bankAccounts.size(); index++) {
                if (bankAccounts.get(index).getString("id").equals(editing.getString("accountId"))) {
                    account.setSelection(index);
                }
            }
            Spinner category = choice(layout, "收入分類", new String[]{"利息收入", "其他收入"});
            // Only "其他收入" selects index 1; any other stored category falls back to index 0,
            // "利息收入".
            if (editing != null && editing.getString("category").equals("其他收入")) {
                category.setSelection(1);
            }
            CheckBox excludeFromTotals = exclusionChoice(layout,
                    editing != null && MovementStats.excluded(editing));
            EditText amount = number(layout, "收入金額");
            EditText description = field(layout, "收入項目／說明");
            description.setText(editing == null ? "銀行利息" : editing.getString("description"));
            if (editing != null) amount.setText(String.valueOf(editing.getLong("amount")));
            layout.addView(text("一般收入不需綁定不動產或租約。起算日前補登保留紀錄，不重複增加期初餘額。",
                    14, uiColor(Color.DKGRAY)));
            ScrollView scroll = new ScrollView(this);
            scroll.addView(layout);
            AlertDialog dialog = fullForm(editing == null ? "新增收入" : "修改收入", scroll, "核對");
            dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(view -> {
                        try {
                            JSONObject item = Income.create(dateValue(date),
                                    bankAccounts.get(account.getSelectedItemPosition()).getString("id"),
                                    category.getSelectedItem().toString(), requiredText(description),
                                    amount(amount, false)).put("excludeFromTotals",
                                    excludeFromTotals.isChecked());
                            new AlertDialog.Builder(this).setTitle("核對收入")
                                    .setMessage(item.getString("date") + " · $"
                                            + fmt(item.getLong("amount")) + "\n" + incomeDetail(item))
                                    .setNegativeButton("返回修改", null)
                                    .setPositiveButton("確認入帳", (confirm, which) -> {
                                        try {
                                            JSONArray rows = data("incomes");
                                            // For a new income, an existing row with the same id
                                            // stops the save. This keeps a second confirmation
                                            // from adding a duplicate, and the form stays open.
                                            // Edits go through `ExpenseEdits.replace` with the
                                            // current time as the change stamp.
                                            if (editing == null) {
                                                for (int index = 0; index < rows.length(); index++) {
                                                    if (rows.getJSONObject(index).getString("id").equals(item.getString("id"))) return;
                                                }
                                                rows.put(item);
                                            } else {
                                                rows = ExpenseEdits.replace(rows, editing, item, Instant.now().toString());
                                            }
                                            // The form is closed and the screens redrawn only if
                                            // `saveChecked` reports success.
                                            if (saveChecked("incomes", rows)) {
                                                dialog.dismiss();
                                                render();
                                                refreshPanels();
                                            }
                                        } catch (Exception error) {
                                            error(error);
                                        }
                                    }).show();
                        } catch (Exception error) {
                            error(error);
                        }
                    }));
            dialog.show();
        } catch (Exception error) {
            error(error);
        }
    }

    /**
     * Returns the unit code snapshot and tenant of the receipt's lease, or "" when the lease is
     * not found.
     */
    private String receiptTenant(JSONObject receipt) {
        JSONObject lease = find("leases", receipt.optString("leaseId"));
        return lease == null ? "" : lease.optString("unitCodeSnapshot") + " · "
                + lease.optString("tenant");
    }

/*
 * Builds the expense screens: each expense becomes a card with its splits, photos and an
 * operations menu, and the same data drives an edit-history panel and a category manager with add,
 * rename, enable/disable and reorder. Records are read as JSON through data(key) and
 * find(collection, id), and changes are written with saveChecked followed by render. Helpers such
 * as card() and action() build into the shared body field, so panel builders point body at their
 * own panel and restore it in a finally block. Each panel's refresh runnable runs once before
 * showPanel receives it, so the panel is filled when first shown and can be rebuilt later.
 */

    /**
     * Reads the category list fresh on every call, so a renamed category shows its new name on old
     * expenses too.
     */
    private String categoryName(String id) {
        return ExpenseCategories.name(data("expenseCategories"), id);
    }

    /**
     * The card is created with empty title and text and then cleared, so every view below is built
     * from scratch in this order: header row, description, details with optional photo preview,
     * split toggle, and split rows.
     */
    private void expenseCard(JSONObject expense) throws JSONException {
        LinearLayout item = card("", "");
        item.removeAllViews();
        TextView title = text(expense.getString("date") + " · $" + fmt(expense.getLong("amount")), 17, uiColor(Color.rgb(77, 57, 39)));
        title.setTypeface(null, Typeface.BOLD);
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.TOP);
        top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // Voided expenses get no menu; their history is reached through the inline button added
        // further down instead.
        if (!expense.optBoolean("void")) {
            Button menu = iconButton(R.drawable.action_more, "此筆支出的更多操作");
            top.addView(menu, new LinearLayout.LayoutParams(dp(48), dp(48)));
            menu.setOnClickListener(v -> {
                RecordMenu actions = new RecordMenu();
                actions.labels.add("修改");
                actions.actions.add(() -> {
                    // The captured expense may be stale by tap time, so it is looked up again by
                    // id; if it was removed or voided meanwhile, the user is told and nothing
                    // opens.
                    JSONObject current = find("expenses", expense.optString("id"));
                    if (current == null || current.optBoolean("void")) {
                        Toast.makeText(this, "紀錄已變更，請重新查看", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    editExpense(current);
                });
                // The history entry is offered only when a history array exists, which keeps the
                // label and action lists the same length.
                if (expense.optJSONArray("history") != null) {
                    actions.labels.add("修改紀錄");
                    actions.actions.add(() -> expenseHistory(expense.optString("id")));
                }
                actions.labels.add("撤銷");
                actions.actions.add(() -> {
                    JSONObject current = find("expenses", expense.optString("id"));
                    // Same stale-record check as for editing, but it fails silently.
                    if (current == null || current.optBoolean("void")) return;
                    voidMovement("expenses", current);
                });
                openOperations(menu, actions);
            });
        }
        item.addView(top, new LinearLayout.LayoutParams(-1, -2));
        TextView raw = text(expense.getString("description"), 17, uiColor(Color.rgb(77, 57, 39)));
        raw.setTypeface(null, Typeface.BOLD);
        item.addView(raw, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout details = new LinearLayout(this);
        details.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout textDetails = new LinearLayout(this);
        textDetails.setOrientation(LinearLayout.VERTICAL);
        textDetails.setPadding(0, dp(6), dp(10), 0);
        details.addView(textDetails, new LinearLayout.LayoutParams(0, -2, 1));
        textDetails.addView(text("統計：" + MovementStats.label(expense) + "\n分類：" + categoryName(expense.getString("category"))
                + "\n付款帳戶：" + accountName(expense.getString("accountId")), 14, uiColor(Color.rgb(112, 105, 92))));
        // Only voided records with history get this inline button, standing in for the menu entry
        // they lack.
        if (expense.optBoolean("void") && expense.has("history")) {
            Button history = styledButton("修改紀錄 · " + expense.getJSONArray("history").length() + " 次", false, false);
            history.setTextSize(12);
            history.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            history.setBackground(new RippleDrawable(ColorStateList.valueOf(uiColor(Color.rgb(235, 221, 202))),
                    new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(Color.WHITE)));
            history.setOnClickListener(v -> expenseHistory(expense.optString("id")));
            textDetails.addView(history, new LinearLayout.LayoutParams(-1, -2));
        }
        // Only the first photo is shown as a thumbnail; the image, the count and the surrounding
        // column all open the full gallery for the expense.
        JSONArray photos = ExpensePhotos.photos(expense);
        if (photos.length() > 0) {
            LinearLayout preview = new LinearLayout(this);
            preview.setOrientation(LinearLayout.VERTICAL);
            preview.setGravity(Gravity.END);
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackground(surface(uiColor(Color.rgb(239, 237, 233)), 8));
            preview.addView(image, new LinearLayout.LayoutParams(dp(80), dp(80)));
            loadExpenseThumbnail(image, photos.getString(0));
            TextView photoCount = text("照片 " + photos.length() + " 張", 12, uiColor(Color.rgb(112, 105, 92)));
            preview.addView(photoCount);
            preview.setContentDescription("查看此筆支出的 " + photos.length() + " 張照片");
            preview.setOnClickListener(v -> expensePhotoGallery(expense));
            image.setOnClickListener(v -> expensePhotoGallery(expense));
            photoCount.setOnClickListener(v -> expensePhotoGallery(expense));
            details.addView(preview, new LinearLayout.LayoutParams(-2, -2));
        }
        item.addView(details, new LinearLayout.LayoutParams(-1, -2));
        // getJSONArray throws if splits is missing, so a record without splits aborts the whole
        // card.
        JSONArray splits = expense.getJSONArray("splits");
        Button toggle = styledButton("分攤明細 · " + splits.length() + " 個不動產  ▾", false, false);
        toggle.setTextSize(13);
        toggle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        toggle.setBackground(new RippleDrawable(ColorStateList.valueOf(uiColor(Color.rgb(235, 221, 202))),
                new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(Color.WHITE)));
        item.addView(toggle, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout splitRows = new LinearLayout(this);
        splitRows.setOrientation(LinearLayout.VERTICAL);
        // Split rows start hidden, matching the collapsed arrow and content description set on the
        // toggle.
        splitRows.setVisibility(View.GONE);
        for (int index = 0; index < splits.length(); index++) {
            JSONObject split = splits.getJSONObject(index);
            splitRows.addView(text(propertyName(split.getString("propertyId")) + "  $" + fmt(split.getLong("amount")), 14,
                    uiColor(Color.rgb(112, 105, 92))));
        }
        item.addView(splitRows);
        toggle.setContentDescription("分攤明細，已收合");
        toggle.setOnClickListener(v -> {
            // The new state comes from current visibility: GONE gives open = true, so the rows
            // become VISIBLE and the arrow turns to ▴; tapping again reverses it.
            boolean open = splitRows.getVisibility() != View.VISIBLE;
            splitRows.setVisibility(open ? View.VISIBLE : View.GONE);
            toggle.setText("分攤明細 · " + splits.length() + " 個不動產" + (open ? "  ▴" : "  ▾"));
            toggle.setContentDescription("分攤明細，" + (open ? "已展開" : "已收合"));
        });
        // Exclusion styling runs before void marking, so for voided records the gray
        // strike-through applied next takes over the text colors.
        styleExcluded(item, expense);
        if (expense.optBoolean("void")) {
            markExpenseVoided(item);
            // The void note is added after markExpenseVoided has run, so it stays without
            // strike-through; voidedAt is used when present, else voidDate.
            item.addView(text("已撤銷 · " + expense.optString("voidReason") + " · "
                    + expense.optString("voidedAt", expense.optString("voidDate")), 12, uiColor(Color.GRAY)));
            collapseVoided(item);
        }
    }

    /**
     * Walks the view tree recursively; Buttons are skipped even though they are TextViews, so the
     * menu, history and split toggle keep their normal look.
     */
    private void markExpenseVoided(View view) {
        if (view instanceof TextView && !(view instanceof Button)) {
            TextView text = (TextView) view;
            text.setTextColor(uiColor(Color.GRAY));
            text.setTypeface(null, Typeface.NORMAL);
            text.setPaintFlags(text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) markExpenseVoided(group.getChildAt(index));
        }
        // Only a LinearLayout sitting directly in body gets the gray rounded background, so nested
        // rows inside the card keep theirs.
        if (view instanceof LinearLayout && view.getParent() == body) {
            GradientDrawable surface = new GradientDrawable();
            surface.setColor(uiColor(Color.rgb(239, 237, 233)));
            surface.setCornerRadius(dp(AppAppearance.radius(techStyle, 16)));
            view.setBackground(surface);
        }
    }

    /**
     * The first object maps description to raw and starts propertyIds empty; the second is an
     * independent copy made by serializing and reparsing, so changes to it do not reach the stored
     * record.
     */
    private void editExpense(JSONObject current) {
        try {
            expenseForm(new JSONObject()
                    .put("date", current.getString("date"))
                    .put("amount", current.getLong("amount"))
                    .put("accountId", current.getString("accountId"))
                    .put("category", current.getString("category"))
                    .put("raw", current.getString("description"))
                    .put("splits", current.getJSONArray("splits"))
                    .put("propertyIds", new JSONArray())
                    .put("excludeFromTotals", MovementStats.excluded(current)),
                    new JSONObject(current.toString()));
        } catch (Exception e) { error(e); }
    }

    /**
     * The refresh runnable rebuilds the whole panel from the stored record each time, so it
     * reflects edits or voiding made while the panel is open.
     */
    private void expenseHistory(String id) {
        LinearLayout panel = form();
        Runnable refresh = () -> {
            panel.removeAllViews();
            // card() adds to body, so point it at the panel while building
            LinearLayout previous = body;
            body = panel;
            try {
                JSONObject current = find("expenses", id);
                // Returning here still runs the finally block, so body is restored even when the
                // record has vanished.
                if (current == null) return;
                expenseVersionPhotos(card("目前版本", expenseVersionDetail(current) + (current.optBoolean("void") ? "\n已撤銷" : "")), current);
                JSONArray history = current.optJSONArray("history");
                // History is walked from the last entry to the first, listing the most recently
                // appended change at the top.
                if (history != null) for (int index = history.length() - 1; index >= 0; index--) {
                    JSONObject item = history.getJSONObject(index);
                    // changedAt must be an ISO instant; it is shown as Taipei local time, and a
                    // malformed value throws to error(e) after earlier cards were already added.
                    String date = Instant.parse(item.getString("changedAt")).atZone(ZoneId.of("Asia/Taipei"))
                            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
                    JSONObject previousVersion = item.getJSONObject("previous");
                    expenseVersionPhotos(card("修改前版本 · " + date, expenseVersionDetail(previousVersion)), previousVersion);
                }
                // The trailing card is added last so it sits below every version.
                card("紀錄用途", "修改前版本只供查閱，不列入餘額與報表。");
            } catch (Exception e) { error(e); } finally { body = previous; }
        };
        refresh.run(); showPanel("支出修改紀錄", panel, refresh);
    }

    /**
     * Adds a photo count line and, when there are photos, one row of equal-width thumbnails; every
     * thumbnail opens the gallery of this version, not of the current record.
     */
    private void expenseVersionPhotos(LinearLayout card, JSONObject expense) throws JSONException {
        JSONArray photos = ExpensePhotos.photos(expense);
        card.addView(text("照片憑證：" + (photos.length() == 0 ? "無" : photos.length() + " 張"), 14, uiColor(Color.rgb(112, 105, 92))));
        if (photos.length() == 0) return;
        LinearLayout row = new LinearLayout(this);
        card.addView(row, new LinearLayout.LayoutParams(-1, -2));
        for (int index = 0; index < photos.length(); index++) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackground(surface(uiColor(Color.rgb(239, 237, 233)), 10));
            image.setClipToOutline(true);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, dp(88), 1);
            // Only thumbnails after the first get a left margin, so the row starts flush.
            if (index > 0) layout.leftMargin = dp(8);
            row.addView(image, layout);
            loadExpenseThumbnail(image, photos.getString(index));
            image.setContentDescription("查看此版本照片，第 " + (index + 1) + " 張");
            image.setOnClickListener(v -> expensePhotoGallery(expense));
        }
    }

    /**
     * Adds a section to the form with a divider and bold title, and returns it so callers append
     * their fields to the section rather than to the form.
     */
    private LinearLayout expenseSection(LinearLayout form, String title) {
        LinearLayout section = new LinearLayout(this);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setPadding(0, dp(4), 0, dp(4));
        form.addView(section, new LinearLayout.LayoutParams(-1, -2));
        View rule = new View(this);
        rule.setBackgroundColor(uiColor(Color.rgb(228, 216, 200)));
        section.addView(rule, new LinearLayout.LayoutParams(-1, dp(1)));
        TextView labelView = text(title, 14, uiColor(Color.rgb(90, 61, 37)));
        labelView.setTypeface(null, Typeface.BOLD);
        section.addView(labelView);
        return section;
    }

    /**
     * Requires the input's parent to be a LinearLayout whose first child is a TextView label;
     * anything else throws a ClassCastException.
     */
    private void polishExpenseInput(View input) {
        LinearLayout row = (LinearLayout) input.getParent();
        TextView label = (TextView) row.getChildAt(0);
        label.setTextSize(13);
        // In stacked mode the label spans the full width above the input; otherwise it is fixed at
        // 100dp and the input takes the remaining weight.
        label.setLayoutParams(new LinearLayout.LayoutParams(stackedInputs() ? -1 : dp(100), -2));
        if (stackedInputs()) row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(2), 0, dp(2));
        input.setBackground(surface(uiColor(Color.rgb(250, 247, 242)), 8));
        input.setPadding(dp(10), dp(6), dp(10), dp(6));
        input.setMinimumHeight(dp(48));
        input.setLayoutParams(stackedInputs() ? new LinearLayout.LayoutParams(-1, -2) : new LinearLayout.LayoutParams(0, -2, 1));
    }

    /**
     * Produces one line per field followed by one line per split, e.g. a split of 1200 on a
     * property adds its name and $ plus fmt(1200); any missing field throws instead of leaving a
     * gap.
     */
    private String expenseVersionDetail(JSONObject expense) throws JSONException {
        StringBuilder detail = new StringBuilder()
                .append("統計：").append(MovementStats.label(expense)).append('\n')
                .append("項目：").append(expense.getString("description")).append('\n')
                .append("金額：$").append(fmt(expense.getLong("amount"))).append('\n')
                .append("付款日期：").append(expense.getString("date")).append('\n')
                .append("分類：").append(categoryName(expense.getString("category"))).append('\n')
                .append("付款帳戶：").append(accountName(expense.getString("accountId")));
        JSONArray splits = expense.getJSONArray("splits");
        for (int index = 0; index < splits.length(); index++) {
            JSONObject split = splits.getJSONObject(index);
            detail.append('\n').append(propertyName(split.getString("propertyId")))
                    .append(" $").append(fmt(split.getLong("amount")));
        }
        return detail.toString();
    }

    /**
     * Uses the same body swap as the history panel so action and card build into this panel.
     */
    private void categoryManager() {
        LinearLayout panel = form();
        Runnable refresh = () -> {
            panel.removeAllViews(); LinearLayout previous = body; body = panel;
            try {
                action("＋ 新增支出類別", () -> categoryEdit(null));
                card("類別用途", "用於支出分類、各類合計與語音辨識。改名會統一顯示歷史紀錄；停用只隱藏新增選項，既有支出保留。排序會同步套用到記帳選單，可將常用類別移到最前。");
                JSONArray categories = data("expenseCategories");
                for (int index = 0; index < categories.length(); index++) {
                    JSONObject category = categories.getJSONObject(index);
                    LinearLayout item = card(category.getString("name"),
                            category.getBoolean("active") ? "使用中" : "已停用 · 歷史紀錄保留");
                    cardAction(item, "排序", () -> categoryOrder(category.optString("id")));
                    cardAction(item, "修改", () -> categoryEdit(category));
                    // The new state inverts the captured category's active flag, i.e. the state
                    // the card displayed, and is applied to the matching id in a freshly read
                    // list.
                    cardAction(item, category.getBoolean("active") ? "停用" : "啟用", () -> {
                        try {
                            JSONArray updated = data("expenseCategories");
                            for (int row = 0; row < updated.length(); row++) if (updated.getJSONObject(row).getString("id").equals(category.getString("id")))
                                updated.getJSONObject(row).put("active", !category.getBoolean("active"));
                            // render runs only when saveChecked reports success.
                            if (saveChecked("expenseCategories", updated)) render();
                        } catch (Exception e) { error(e); }
                    });
                }
            } catch (Exception e) { error(e); } finally { body = previous; }
        };
        refresh.run(); showPanel("支出類別管理", panel, refresh);
    }

    private void categoryOrder(String id) {
        JSONArray categories = data("expenseCategories");
        int current = -1;
        // If ids repeat, the last matching index wins.
        for (int index = 0; index < categories.length(); index++) if (id.equals(categories.optJSONObject(index).optString("id"))) current = index;
        if (current < 0) return;
        List<String> labels = new ArrayList<>(); List<Integer> targets = new ArrayList<>();
        // Labels and targets are parallel lists; with five categories and current = 2 the targets
        // are 0, 1, 3, 4, while the first or last category gets only the two moves that apply.
        if (current > 0) { labels.add("移到最前"); targets.add(0); labels.add("上移一位"); targets.add(current - 1); }
        if (current < categories.length() - 1) { labels.add("下移一位"); targets.add(current + 1); labels.add("移到最後"); targets.add(categories.length() - 1); }
        new AlertDialog.Builder(this).setTitle(categoryName(id) + " · 排序")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    try {
                        JSONArray latest = data("expenseCategories");
                        // The list captured when the dialog opened is compared as text with a
                        // fresh read; any change in between aborts with a message rather than
                        // moving by a stale index.
                        if (!latest.toString().equals(categories.toString())) throw new IllegalArgumentException("類別已變更，請重新排序");
                        if (saveChecked("expenseCategories", ExpenseCategories.move(latest, id, targets.get(which)))) render();
                    } catch (Exception exception) { error(exception); }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * A null category means a new one; otherwise the existing entry with the same id is renamed.
     */
    private void categoryEdit(JSONObject category) {
        LinearLayout form = form();
        EditText name = labeledField(form, "類別名稱");
        if (category != null) name.setText(category.optString("name"));
        AlertDialog dialog = fullForm(category == null ? "新增支出類別" : "修改支出類別", form, "儲存");
        // Replacing the positive button's click listener after the dialog is shown keeps it open
        // on failure; it is dismissed only after a successful save.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                String value = requiredText(name);
                JSONArray updated = data("expenseCategories");
                // New categories get a random UUID and start active.
                if (category == null) updated.put(new JSONObject().put("id", UUID.randomUUID().toString())
                        .put("name", value).put("active", true));
                else for (int row = 0; row < updated.length(); row++) if (updated.getJSONObject(row).getString("id").equals(category.getString("id")))
                    updated.getJSONObject(row).put("name", value);
                // Validation sees the updated list together with all expenses before anything is
                // saved.
                ExpenseCategories.validate(updated, data("expenses"));
                if (saveChecked("expenseCategories", updated)) { dialog.dismiss(); render(); }
            } catch (Exception e) { name.setError(e.getMessage()); name.requestFocus(); }
        }));
        dialog.show();
    }


    /**
     * A missing account shows a placeholder instead of failing the card.
     */
    private String accountName(String id) {
        JSONObject account = find("accounts", id);
        return account == null ? "帳戶未設定" : account.optString("name");
    }

    /**
     * A missing property shows a placeholder, so splits pointing at deleted properties still
     * render.
     */
    private String propertyName(String id) {
        JSONObject property = find("properties", id);
        return property == null ? "不動產不存在" : property.optString("name");
    }

    /**
     * Every movement collection is read fresh on each call and handed to Bookkeeping.balance
     * together with the account and the as-of date.
     */
    private long balance(JSONObject account, String date) throws JSONException {
        return Bookkeeping.balance(account, date, data("receipts"), data("expenses"),
                data("transfers"), data("deposits"), data("settlements"), data("incomes"));
    }

/*
 * Builds the dialogs for setting up a funds account and for turning spoken or typed text into a
 * bookkeeping draft. The account form builds and validates a candidate account, then asks for a
 * second confirmation before saving it. The voice path starts in voiceEditor, which either
 * launches the speech recognizer with VOICE_INPUT or passes the text to VoiceDrafts.parse.
 * voiceResult reopens the editor with the recognized text, and voiceDraftReview confirms the entry
 * kind before handing the draft to the expense, transfer or receipt form. Typed text survives the
 * recognizer round trip in the "workflow" preferences under "voiceText".
 */

    /**
     * The positive button only checks the input and opens a confirmation dialog; the account is
     * stored by the confirmation dialog's button.
     */
    private void accountForm() {
        LinearLayout form = form();
        final EditText name = labeledField(form, "帳戶代稱，例如A帳戶、共用現金");
        final Spinner type = choice(form, new String[] {"銀行", "現金"});
        final EditText start = dateField(form, "帳戶起算日", false);
        start.setText(today().toString());
        final EditText opening = labeledNumber(form, "起算日開始前的餘額，若無填0");
        final JSONArray properties = data("properties");
        // Position 0 is the unbound choice, so spinner position p maps to properties index p - 1;
        // with two properties the array has three labels, and position 2 selects properties[1].
        String[] propertyLabels = new String[properties.length() + 1];
        propertyLabels[0] = "不綁定／共用現金";
        for (int index = 0; index < properties.length(); index++) {
            propertyLabels[index + 1] = properties.optJSONObject(index).optString("name");
        }
        final Spinner property = choice(form, "對應不動產", propertyLabels);
        form.addView(text("請以存摺餘額為準，起算日當天及之後交易會加減。之前的歷史交易只供報表，不再次加減。\n期初設定若填錯，可在帳戶流水修正；請先匯出備份，修正會重算餘額。", 14, uiColor(Color.DKGRAY)));
        final ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        final AlertDialog dialog = fullForm("設定資金帳戶", scroll, "核對");
        // The click listener is replaced after the dialog is shown because builder-set buttons
        // dismiss the dialog automatically, and getButton returns a button only once the dialog is
        // shown; this keeps the form open when input is rejected.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                // Cash accounts and the first "unbound" choice are not tied to a property.
                String propertyId = type.getSelectedItemPosition() != 1 && property.getSelectedItemPosition() != 0
                        ? properties.getJSONObject(property.getSelectedItemPosition() - 1).getString("id") : "";
                // Any exception from building the account, or from validate below, goes to the
                // catch at the end and leaves the form open for correction.
                final JSONObject account = Bookkeeping.account(requiredText(name), type.getSelectedItem().toString(),
                        dateValue(start), amount(opening, false), propertyId);
                // The new account is appended here only so the whole backup can be validated with
                // it included; storing happens in the confirmation handler.
                JSONArray accounts = data("accounts");
                accounts.put(account);
                Bookkeeping.validate(fullBackup().put("accounts", accounts));
                // The confirmation restates the start date and the balance before that date, so
                // the opening figure is checked as a starting balance rather than entered as
                // income.
                new AlertDialog.Builder(this)
                        .setMessage(display(account.getString("name") + "\n起算日 " + account.getString("start")
                                + "\n當日開始前餘額 $" + account.getLong("opening")
                                + "\n請確認日期與餘額，這不是一筆收入。"))
                        .setNegativeButton("修改", null)
                        .setPositiveButton("確認設定", (confirm, which) -> {
                            try {
                                // The list is read again at confirmation time, so the duplicate
                                // check and the save work on the stored accounts, not on the list
                                // used for validation.
                                JSONArray saved = data("accounts");
                                // Skip when this account was already saved.
                                for (int index = 0; index < saved.length(); index++) {
                                    if (saved.getJSONObject(index).getString("id").equals(account.getString("id"))) {
                                        return;
                                    }
                                }
                                saved.put(account);
                                // The setup form closes and the screen redraws only when
                                // saveChecked reports success; otherwise it stays open so the
                                // fields can be corrected.
                                if (saveChecked("accounts", saved)) {
                                    dialog.dismiss();
                                    render();
                                }
                            } catch (Exception error) {
                                error(error);
                            }
                        }).show();
            } catch (Exception error) {
                error(error);
            }
        }));
        dialog.show();
    }

    /**
     * The caller's list is changed in place: with a draft, every real account moves down one
     * position behind a placeholder whose id is empty. Without a draft the list is untouched and
     * the spinner starts on a real account.
     */
    private void addDraftAccountPlaceholder(List<JSONObject> accounts, JSONObject draft) {
        if (draft == null) {
            return;
        }
        accounts.add(0, new JSONObject());
        try {
            // These puts use literal keys and values, so the checked JSONException is rethrown
            // unchecked rather than added to every caller's signature.
            accounts.get(0).put("id", "").put("name", "請選實際帳戶").put("type", "待選");
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Indexes the list by spinner position, so the list must be in the same order as the spinner's
     * items. The empty-id placeholder is rejected, and the spinner's tag names the missing field
     * in the message.
     */
    private JSONObject selectedDraftAccount(List<JSONObject> accounts, Spinner spinner) throws JSONException {
        JSONObject account = accounts.get(spinner.getSelectedItemPosition());
        if (account.getString("id").isEmpty()) {
            throw new IllegalArgumentException("請選擇" + spinner.getTag());
        }
        return account;
    }

    /**
     * Resets to position 0 first, so an empty id or an id with no match leaves the first entry
     * selected. The loop does not stop at a match, so the last matching entry wins.
     */
    private void selectDraftAccount(Spinner spinner, List<JSONObject> accounts, String accountId) {
        spinner.setSelection(0);
        if (!accountId.isEmpty()) {
            for (int index = 0; index < accounts.size(); index++) {
                if (accounts.get(index).optString("id").equals(accountId)) {
                    spinner.setSelection(index);
                }
            }
        }
    }

    private void setDraftAmount(EditText input, JSONObject draft) {
        // A null amount shows as an empty field rather than the text of a JSON null, so the amount
        // has to be typed in.
        input.setText(draft.isNull("amount") ? "" : draft.optString("amount"));
    }

    /**
     * Matches on each item's displayed text. A value that matches nothing leaves the current
     * selection, and the last match wins.
     */
    private void selectDraftChoice(Spinner spinner, String value) {
        for (int index = 0; index < spinner.getCount(); index++) {
            if (value.equals(spinner.getItemAtPosition(index).toString())) {
                spinner.setSelection(index);
            }
        }
    }

    private void voiceEditor(String initial) {
        LinearLayout form = form();
        form.addView(text("說完先核對文字，再整理帳務草稿。所有草稿都需確認後才會入帳；語音服務依手機提供，可能需要網路。", 14, uiColor(Color.DKGRAY)));
        final EditText input = field(form, "語音文字／可手動修改");
        input.setSingleLine(false);
        input.setMinLines(3);
        // An empty argument restores the last saved text; voiceResult passes an empty string after
        // a cancel or a failed recognition.
        input.setText(initial.isEmpty() ? getSharedPreferences("workflow", MODE_PRIVATE).getString("voiceText", "") : initial);
        form.addView(text("例：今天A棟修繕總共三千元，從共用現金付款。\n例：今天收到R1401租金一萬元，匯入A帳戶。\n例：今天從A帳戶提款一萬元到共用現金。\n帳戶與棟名請用App裡的代稱；一次說一筆。", 14, uiColor(Color.DKGRAY)));
        final ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("語音記帳／文字草稿").setView(scroll)
                .setNegativeButton("取消", null).setNeutralButton("🎤 開始說話", null).setPositiveButton("整理草稿", null).create();
        dialog.setOnShowListener(ignored -> {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                // The text is committed before the recognizer starts because this dialog is
                // dismissed and rebuilt when the result comes back.
                getSharedPreferences("workflow", MODE_PRIVATE).edit().putString("voiceText", input.getText().toString()).commit();
                try {
                    // VOICE_INPUT identifies this request; up to three transcripts come back,
                    // and voiceResult lets the user choose among them.
                    startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-TW")
                            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
                            .putExtra(RecognizerIntent.EXTRA_PROMPT, "一次說一筆：日期、類型、金額、棟別／房號與帳戶"), VOICE_INPUT);
                    // The editor closes only after the recognizer was found; when none exists, the
                    // error is shown and the typed text stays on screen.
                    dialog.dismiss();
                } catch (ActivityNotFoundException missing) {
                    error(new IllegalArgumentException("手機未提供語音辨識，可使用鍵盤語音輸入或直接填文字"));
                }
            });
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                try {
                    // The text is saved only after parsing succeeds, so text that fails to parse
                    // is not stored.
                    JSONObject draft = VoiceDrafts.parse(input.getText().toString(), today(), fullBackup());
                    getSharedPreferences("workflow", MODE_PRIVATE).edit().putString("voiceText", input.getText().toString()).commit();
                    // A blocked draft is thrown as an error with guidance; the editor stays open
                    // so the text can be reworded.
                    if (draft.getBoolean("blocked")) {
                        throw new IllegalArgumentException("押金／退款／退租請用專用入口；提款含手續費請拆成轉帳及支出兩筆。"
                                + "請修改文字後重試。");
                    }
                    // The editor is passed as the parent so the review can close both dialogs once
                    // a form takes over.
                    voiceDraftReview(draft, dialog);
                } catch (Exception error) {
                    error(error);
                }
            });
        });
        dialog.show();
    }

    /**
     * Lets the user choose the entry kind and, for rent, an active lease. It shows a summary and a
     * checklist of missing fields before passing the draft on to a form.
     */
    private void voiceDraftReview(final JSONObject draft, final AlertDialog parent) throws JSONException {
        LinearLayout form = form();
        form.addView(text("辨識文字：\n" + draft.getString("raw"), 16, uiColor(Color.DKGRAY)));
        final Spinner kind = choice(form, "這筆帳務類型", new String[] {"請選類型", "支出／房貸扣款", "收到租金", "提款／轉帳"});
        final String inferred = draft.optString("kind");
        final int inferredPosition;
        // Parsed kinds map to spinner positions 1 to 3; anything else stays on the placeholder at
        // 0, so the user must choose a type.
        if (inferred.equals("支出")) inferredPosition = 1;
        else if (inferred.equals("收款")) inferredPosition = 2;
        else if (inferred.equals("轉帳")) inferredPosition = 3;
        else inferredPosition = 0;
        kind.setSelection(inferredPosition);
        final TextView common = text("", 15, uiColor(Color.DKGRAY));
        form.addView(common);
        // Property names and split amounts are listed in sequence; when there are no property ids,
        // a pending line stands in their place.
        StringBuilder split = new StringBuilder("分攤草稿：\n");
        final JSONArray propertyIds = draft.getJSONArray("propertyIds");
        final JSONArray splits = draft.getJSONArray("splits");
        for (int index = 0; index < propertyIds.length(); index++) {
            split.append(propertyName(propertyIds.getString(index))).append("\n");
        }
        for (int index = 0; index < splits.length(); index++) {
            split.append(propertyName(splits.getJSONObject(index).getString("propertyId")))
                    .append(" $").append(splits.getJSONObject(index).getLong("amount")).append("\n");
        }
        if (propertyIds.length() == 0) split.append("待選不動產／逐棟填寫\n");
        final TextView splitSummary = text(split.toString(), 15, uiColor(Color.DKGRAY));
        form.addView(splitSummary);
        // Only leases without a terminatedOn key are offered. As with properties, label i + 1 is
        // active.get(i), so with three active leases positions 1 to 3 map to indexes 0 to 2.
        final List<JSONObject> active = new ArrayList<>();
        JSONArray leases = data("leases");
        for (int index = 0; index < leases.length(); index++) {
            if (!leases.getJSONObject(index).has("terminatedOn")) active.add(leases.getJSONObject(index));
        }
        String[] leaseLabels = new String[active.size() + 1];
        leaseLabels[0] = "請選租約（收到租金才需要）";
        for (int index = 0; index < active.size(); index++) {
            JSONObject lease = active.get(index);
            // A lease whose unit is not found is labelled without the property prefix.
            JSONObject unit = find("units", lease.optString("unitId"));
            leaseLabels[index + 1] = (unit == null ? "" : propertyName(unit.optString("propertyId")) + " · ") + lease.optString("unitCodeSnapshot") + " · " + lease.optString("tenant") + " · " + lease.optString("start");
        }
        final Spinner lease = choice(form, "收租房號／租客", leaseLabels);
        for (int index = 0; index < active.size(); index++) {
            // The draft's lease is preselected only when it is still active; otherwise the spinner
            // stays on the prompt.
            if (active.get(index).optString("id").equals(draft.optString("leaseId"))) lease.setSelection(index + 1);
        }
        // The spinner's parent view is hidden, not just the spinner, so the lease row disappears
        // whenever the type is not rent.
        final View leaseContainer = (View) lease.getParent();
        final TextView preflight = text("", 14, uiColor(Color.rgb(137, 83, 15)));
        form.addView(preflight);
        // Recomputes the summary and the checklist from the draft and both spinners. It reads the
        // draft but never changes it, so it can run on every selection change.
        Runnable update = () -> {
            int selected = kind.getSelectedItemPosition();
            leaseContainer.setVisibility(selected == 2 ? View.VISIBLE : View.GONE);
            splitSummary.setVisibility(selected == 1 ? View.VISIBLE : View.GONE);
            String summary = "草稿日期：" + (draft.optString("date").isEmpty() ? "待補選" : draft.optString("date"))
                    + "\n總金額：" + (draft.isNull("amount") ? "待填" : "$" + draft.optLong("amount"));
            if (selected == 1) {
                String category = draft.optString("category").isEmpty() ? "待選" : categoryName(draft.optString("category"));
                summary += "\n支出分類：" + category;
            }
            if (selected == 1 || selected == 2) {
                String label = selected == 1 ? "付款帳戶：" : "收款帳戶：";
                String account = draft.optString("accountId").isEmpty() ? "待選" : accountName(draft.optString("accountId"));
                summary += "\n" + label + account;
            }
            if (selected == 3) {
                String from = draft.optString("fromId").isEmpty() ? "待選" : accountName(draft.optString("fromId"));
                String to = draft.optString("toId").isEmpty() ? "待選" : accountName(draft.optString("toId"));
                summary += "\n轉出：" + from + "\n轉入：" + to;
            }
            common.setText(summary);
            StringBuilder gate = new StringBuilder("需要核對：\n");
            if (selected == 0) gate.append("• 請選帳務類型\n");
            if (draft.optString("date").isEmpty()) gate.append("• 日期待補選\n");
            if (draft.isNull("amount")) gate.append("• 金額待填\n");
            if ((selected == 1 || selected == 2) && draft.optString("accountId").isEmpty())
                gate.append(selected == 1 ? "• 付款帳戶待選\n" : "• 收款帳戶待選\n");
            if (selected == 2 && lease.getSelectedItemPosition() == 0)
                gate.append("• 收租房號／租客待選\n");
            if (selected == 3 && (draft.optString("fromId").isEmpty() || draft.optString("toId").isEmpty()))
                gate.append("• 轉出／轉入帳戶待選\n");
            String selectedType = selected == 1 ? "支出" : selected == 2 ? "收款" : selected == 3 ? "轉帳" : "";
            // Parser warnings are listed only while the chosen type matches the parsed kind.
            if (selectedType.equals(draft.optString("kind"))) {
                JSONArray warnings = draft.optJSONArray("warnings");
                if (warnings != null) for (int index = 0; index < warnings.length(); index++)
                    gate.append("• ").append(warnings.optString(index)).append("\n");
            }
            gate.append("請核對辨識文字及金額。下一頁仍可修改相關欄位，確認後才會入帳。");
            preflight.setText(gate.toString());
        };
        // One listener serves both spinners, so changing either one refreshes the summary and the
        // checklist.
        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { update.run(); }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        };
        kind.setOnItemSelectedListener(listener);
        lease.setOnItemSelectedListener(listener);
        // Runs once directly so the texts and visibility are correct when the dialog first
        // appears.
        update.run();
        final ScrollView scroll = new ScrollView(this); scroll.addView(form);
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("檢查語音記帳草稿").setView(scroll)
                .setNegativeButton("返回修改", null).setPositiveButton("帶入表單", null).create();
        // Only a missing type, or a missing lease for rent, blocks this step; missing dates,
        // amounts and accounts are left for the next form.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                int selected = kind.getSelectedItemPosition();
                if (selected == 0) throw new IllegalArgumentException("請選擇帳務類型");
                if (selected == 2 && lease.getSelectedItemPosition() == 0) throw new IllegalArgumentException("請選擇收租房號與租客");
                // The chosen type overwrites the parsed kind, so later forms use the user's
                // choice.
                draft.put("kind", selected == 1 ? "支出" : selected == 2 ? "收款" : "轉帳");
                // Both the review and the editor are closed before a form opens. The receipt
                // branch subtracts 1 to skip the prompt entry in the lease spinner.
                dialog.dismiss(); parent.dismiss();
                if (selected == 1) expenseForm(draft);
                else if (selected == 3) transferForm(draft);
                else receiptForm(active.get(lease.getSelectedItemPosition() - 1), draft);
            } catch (Exception error) { error(error); }
        }));
        dialog.show();
    }

    /**
     * A cancel or missing data reopens the editor with the saved text. A single transcript goes
     * straight into the editor; with several, the user picks one, and backing out reopens the
     * editor with the saved text.
     */
    private void voiceResult(int result, Intent data) {
        if (result != RESULT_OK || data == null) { voiceEditor(""); return; }
        ArrayList<String> transcripts = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (transcripts == null || transcripts.isEmpty()) {
            Toast.makeText(this, "未辨識到文字，請重試或手動輸入", Toast.LENGTH_LONG).show();
            voiceEditor("");
        } else if (transcripts.size() == 1) {
            voiceEditor(transcripts.get(0));
        } else {
            new AlertDialog.Builder(this).setTitle("選擇正確的語音文字")
                    .setItems(transcripts.toArray(new String[0]), (dialog, position) -> voiceEditor(transcripts.get(position)))
                    .setNegativeButton("返回草稿", (dialog, ignored) -> voiceEditor("")).show();
        }
    }

    /**
     * Entry points without a draft; each one passes null on to the next overload.
     */
    private void expenseForm() { expenseForm(null); }
    private void expenseForm(final JSONObject draft) { expenseForm(draft, null); }

/*
 * Builds and runs the full-screen editor for adding or changing an expense. It reads accounts,
 * properties and expense categories from stored data, lays out sections for payment, content,
 * photo receipts and per-property split amounts, and pre-fills them from a draft or existing
 * record. A shared text watcher keeps a live split total and difference, and an equal-split button
 * fills every property field from the total. Confirming builds the expense, shows a summary, and
 * only on the second confirmation checks for duplicates and saves. One-element boolean arrays
 * shared by the lambdas decide, on dismissal, which photo files are deleted.
 */

    /**
     * old supplies the values to restore (a draft or stored record) and template is the record
     * being edited; a non-null template switches the title, the confirm label and the save path to
     * replacing a record instead of appending one.
     */
    private void expenseForm(JSONObject old, JSONObject template) {
        List<JSONObject> accounts = accountRows(); JSONArray properties = data("properties");
        // Returns before any dialog is built, so splits always has at least one field, which the
        // remainder check in the equal-split handler divides by.
        if (accounts.isEmpty() || properties.length() == 0) { error(new IllegalArgumentException("請先建立不動產與付款帳戶")); return; }
        // Runs before accountChoice so the placeholder it adds for a draft is already in the list
        // the spinner shows.
        addDraftAccountPlaceholder(accounts, old);
        // attachments is the live list of attached photo names that the photo rows, the summary
        // and the saved record all read.
        List<String> attachments = new ArrayList<>();
        // original holds the files old marks as ownedPhotos; on dismissal they are deleted unless
        // the expense was saved or the exit was deliberate, and after a save only the ones no
        // longer attached are deleted.
        List<String> original = new ArrayList<>();
        try {
            // Photos come from old whenever it has a photos key, even an empty one; the template
            // is consulted only when old lacks the key.
            JSONArray previous = old != null && old.has("photos") ? ExpensePhotos.photos(old)
                    : template != null ? ExpensePhotos.photos(template) : new JSONArray();
            for (int index = 0; index < previous.length(); index++) attachments.add(previous.getString(index));
            JSONArray ownedPreviously = old == null ? null : old.optJSONArray("ownedPhotos");
            if (ownedPreviously != null) for (int index = 0; index < ownedPreviously.length(); index++)
                original.add(ownedPreviously.getString(index));
        } catch (Exception ignore) {
            // Any malformed photo entry aborts the editor before the UI exists.
            error(ignore);
            return;
        }
        // Arrays let the lambdas below change these flags; saved becomes true only after a
        // successful save, and deliberateExit is handed to ClickListenerExpenseSave.
        boolean[] deliberateExit = {false}, saved = {false};
        LinearLayout box = form(); box.setPadding(dp(12), dp(4), dp(12), dp(8));
        LinearLayout payment = expenseSection(box, "付款資訊");
        EditText date = dateField(payment, "實際付款日期", false); date.setText(today().toString());
        Spinner pay = accountChoice(payment, accounts, "付款來源");
        polishExpenseInput(date); polishExpenseInput(pay);
        // The exclusion flag comes from old, otherwise from the template, otherwise false.
        CheckBox excluded = exclusionChoice(payment, old != null ? MovementStats.excluded(old)
                : template != null && MovementStats.excluded(template));
        List<JSONObject> categories = new ArrayList<>();
        JSONArray allCategories = data("expenseCategories");
        // Inactive categories are skipped, except the template's own category, so editing a record
        // whose category was since deactivated can still keep it.
        for (int index = 0; index < allCategories.length(); index++)
            if (allCategories.optJSONObject(index).optBoolean("active") ||
                    (template != null && allCategories.optJSONObject(index).optString("id").equals(
                            template.optString("category")))) categories.add(allCategories.optJSONObject(index));
        if (categories.isEmpty()) { error(new IllegalArgumentException("請先啟用至少一個支出類別")); return; }
        // Slot 0 is the placeholder, so spinner position p maps to categories.get(p - 1); position
        // 3 means categories index 2.
        String[] categoryNames = new String[categories.size() + 1]; categoryNames[0] = "請選支出分類";
        for (int index = 0; index < categories.size(); index++) categoryNames[index + 1] = categories.get(index).optString("name");
        LinearLayout content = expenseSection(box, "支出內容");
        Spinner category = choice(content, "支出類別", categoryNames);
        EditText description = labeledField(content, "項目／備註，例如B、C棟燈具更換");
        polishExpenseInput(category); polishExpenseInput(description);
        // Assumes labeledField wraps the field in a LinearLayout whose first child is its title.
        LinearLayout descriptionLabel = (LinearLayout) description.getParent();
        TextView descriptionTitle = (TextView) descriptionLabel.getChildAt(0);
        // The title is moved out of that row into the section just above it, so the multi-line
        // description gets the full row width.
        descriptionLabel.removeView(descriptionTitle); content.addView(descriptionTitle,
                content.indexOfChild(descriptionLabel));
        descriptionTitle.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        description.setSingleLine(false); description.setMinLines(1); description.setMaxLines(5);
        description.setGravity(Gravity.START | Gravity.TOP);
        LinearLayout photoSection = expenseSection(box, "照片憑證");
        LinearLayout paymentSection = expenseSection(box, "金額與分攤");
        EditText total = labeledNumber(paymentSection, "總付款金額"); polishExpenseInput(total);
        TextView help = text("均分會覆寫各棟金額，仍可手動調整。不分攤的留空；分攤合計須等於付款金額。餘數由上至下各加 1 元。房貸只記總扣款，不拆本金利息。", 13, uiColor(Color.rgb(112,105,92))); help.setVisibility(View.GONE);
        android.widget.Button helpButton = styledButton("ⓘ", false, false); helpButton.setTextSize(18); helpButton.setPadding(0,0,0,0);
        helpButton.setMinWidth(0); helpButton.setMinimumWidth(0); helpButton.setContentDescription("顯示或收合分攤填寫說明");
        // Child 1 of the section is its title TextView; it is re-inserted at the
        // same index inside a row beside the help button.
        TextView amountTitle = (TextView) paymentSection.getChildAt(1);
        paymentSection.removeView(amountTitle); LinearLayout titleRow = new LinearLayout(this); titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.addView(amountTitle, new LinearLayout.LayoutParams(0, -2, 1)); titleRow.addView(helpButton,
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        paymentSection.addView(titleRow, 1); paymentSection.addView(help);
        helpButton.setOnClickListener(ignored -> help.setVisibility(help.getVisibility() == View.VISIBLE
                ? View.GONE : View.VISIBLE));
        List<EditText> splits = new ArrayList<>();
        // One field per property, in properties order; splits index i always belongs to properties
        // index i, which the confirm handler relies on.
        for (int index = 0; index < properties.length(); index++) { EditText split = labeledNumber(paymentSection, properties.optJSONObject(index).optString("name")); polishExpenseInput(split); splits.add(split); }
        if (old != null) {
            date.setText(old.optString("date")); setDraftAmount(total, old);
            description.setText(old.optString("raw"));
            selectDraftAccount(pay, accounts, old.optString("accountId"));
            for (int index = 0; index < categories.size(); index++) if (categories.get(index).optString("id").equals(old.optString("category"))) category.setSelection(1 + index);
            // Each property's field takes the amount of the matching splits entry. When there are
            // no splits, exactly one propertyIds entry equal to this property and a non-null
            // amount, the whole amount goes to that field: splits [], propertyIds ["p2"], amount
            // 5000 fills p2 with 5000. Errors are reported, but the dialog still opens.
            try { JSONArray parts = old.getJSONArray("splits"); JSONArray selected = old.getJSONArray("propertyIds"); for (int propertyIndex = 0; propertyIndex < splits.size(); propertyIndex++) { String propertyId = properties.optJSONObject(propertyIndex).optString("id"); for (int partIndex = 0; partIndex < parts.length(); partIndex++) if (parts.getJSONObject(partIndex).getString("propertyId").equals(propertyId)) splits.get(propertyIndex).setText(parts.getJSONObject(partIndex).optString("amount")); if (parts.length() == 0 && selected.length() == 1 && selected.getString(0).equals(propertyId) && !old.isNull("amount")) splits.get(propertyIndex).setText(old.optString("amount")); } } catch (Exception ignore) { error(ignore); }
        }
        final TextView sum = text("分攤合計：待輸入", 16, uiColor(Color.rgb(90, 61, 37))); paymentSection.addView(sum);
        // Split values that are not positive are left out of the sum, and a negative total preview
        // hides the difference part. With total 1000 and splits 300 and 500 the label reads 分攤合計
        // $800 · 差額 $200; a parse exception shows the format message instead.
        TextWatcher update = new TextWatcher() { public void onTextChanged(CharSequence s, int a, int b, int c) { try { long allotted = 0; for (EditText split : splits) { long value = previewAmount(split, true); if (value > 0) allotted += value; } long totalValue = previewAmount(total, true); sum.setText("分攤合計 $" + allotted + (totalValue < 0 ? "" : " · 差額 $" + (totalValue - allotted))); } catch (Exception ignore) { sum.setText("金額格式不正確"); } } public void afterTextChanged(Editable s) {} public void beforeTextChanged(CharSequence s, int a, int b, int c) {} };
        total.addTextChangedListener(update);
        for (EditText split : splits) split.addTextChangedListener(update);
        // Runs once so the label reflects the prefilled values and not the initial waiting text.
        update.onTextChanged("", 0, 0, 0);
        android.widget.Button equal = styledButton("均分", false, false);
        equal.setTextSize(13); equal.setMinWidth(0); equal.setMinimumWidth(0);
        equal.setPadding(dp(10), dp(8), dp(10), dp(8)); equal.setContentDescription("將總付款金額均分至下方全部不動產");
        LinearLayout totalRow = (LinearLayout) total.getParent();
        LinearLayout.LayoutParams equalParams = new LinearLayout.LayoutParams(-2, -2);
        equalParams.leftMargin = dp(6); totalRow.addView(equal, equalParams);
        equal.setOnClickListener(ignored -> {
            try {
                // Unlike the preview, this strict parse throws on bad input, and the catch shows
                // the message on the total field.
                long value = amount(total, false);
                long[] allotted = Bookkeeping.equalSplit(value, splits.size());
                for (int index = 0; index < splits.size(); index++)
                    splits.get(index).setText(String.valueOf(allotted[index]));
                // The remainder note appears only when the total does not divide evenly, e.g. 1000
                // over 3 properties. Each setText above also fires the watcher, so the sum label
                // updates.
                Toast.makeText(this, "已均分至 " + splits.size() + " 個不動產，可再手動調整"
                        + (value % splits.size() == 0 ? "" : "；餘數由上至下各加1元"),
                        Toast.LENGTH_LONG).show();
            } catch (Exception exception) {
                total.setError(exception.getMessage()); total.requestFocus();
            }
        });
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.addView(box);
        Dialog full = new Dialog(this, editorTheme()); LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(uiColor(Color.rgb(248, 244, 237)));
        TextView title = text(template == null ? "新增支出" : "修改支出", 20, uiColor(Color.rgb(77, 57, 39))); title.setTypeface(null, Typeface.BOLD);
        title.setPadding(dp(16), dp(12), dp(16), dp(10)); root.addView(title, new LinearLayout.LayoutParams(-1, -2));
        // Weight 1 with zero height lets the form scroll between a fixed title and a fixed action
        // bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout actions = new LinearLayout(this); actions.setPadding(dp(12), dp(6), dp(12), dp(6)); actions.setBackgroundColor(uiColor(Color.rgb(255, 252, 247)));
        android.widget.Button cancel = styledButton("取消", false, false), confirm = styledButton("核對", true, false); LinearLayout.LayoutParams rightButton = new LinearLayout.LayoutParams(0, -2, 1); rightButton.rightMargin = dp(8);
        actions.addView(cancel, rightButton); actions.addView(confirm, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(actions, new LinearLayout.LayoutParams(-1, -2)); full.setContentView(root);
        // Touching outside does not dismiss, so dismissal comes only from cancel, back, saving or
        // the photo flow.
        cancel.setOnClickListener(ignored -> full.dismiss()); full.setCanceledOnTouchOutside(false);
        Runnable renderPhotos = () -> {
            photoSection.removeAllViews();
            photoSection.addView(text("照片憑證 · " + attachments.size() + " / 3 張", 14, uiColor(Color.DKGRAY)));
            int number = 0;
            // Iterates a copy because the remove callbacks change attachments.
            for (String photo : new ArrayList<>(attachments)) {
                number++;
                photoAttachmentRow(photoSection, "照片憑證 " + number, photo, () -> {
                    attachments.remove(photo);
                    ((Runnable) photoSection.getTag()).run();
                });
            }
            // The add button appears only while fewer than three photos are attached.
            if (attachments.size() < 3) {
                android.widget.Button add = styledButton("＋ 拍照／選相簿", false, false); add.setTextSize(13);
                photoSection.addView(add, new LinearLayout.LayoutParams(-1, dp(48)));
                // ClickListenerExpenseSave receives the form fields, both photo lists, the dialog and
                // deliberateExit.
                add.setOnClickListener(new ClickListenerExpenseSave(this, date, description, total, accounts, pay, category, categories, attachments, original, excluded, splits, properties, template, full, deliberateExit));
            }
        };
        photoSection.setTag(renderPhotos); renderPhotos.run();
        guardForm(full, box, () -> String.valueOf(attachments), cancel);
        full.setOnDismissListener(ignore -> {
            // When the dialog closes without a save or deliberate exit, owned files whose names
            // pass photoName are deleted from the photo directory.
            if (!deliberateExit[0] && !saved[0])
                for (String name : original) if (ExpensePhotos.photoName(name)) new File(photoDir(), name).delete();
            // commit writes synchronously, so the pending-photo key is gone before anything else
            // reads it.
            if (!deliberateExit[0]) getSharedPreferences("workflow", MODE_PRIVATE).edit().remove("pendingExpensePhoto").commit();
        });
        confirm.setOnClickListener(ignore -> {
            try {
                JSONArray rows = new JSONArray();
                // Only positive split values become rows, each keyed by the property at the same
                // index.
                for (int index = 0; index < splits.size(); index++) { long value = amount(splits.get(index), true); if (value > 0) rows.put(new JSONObject().put("propertyId", properties.getJSONObject(index).getString("id")).put("amount", value)); }
                // The placeholder is recognised by its text, so it must match categoryNames[0].
                if (category.getSelectedItem().toString().equals("請選支出分類")) throw new IllegalArgumentException("請選擇支出類別");
                JSONObject account = selectedDraftAccount(accounts, pay);
                // Runs per split property with the chosen account; an exception stops the
                // confirmation and is shown through error.
                for (int rowIndex = 0; rowIndex < rows.length(); rowIndex++)
                    Owners.paymentAccount(fullBackup(), rows.getJSONObject(rowIndex).getString("propertyId"), account.getString("id"));
                JSONObject expense = Bookkeeping.expense(dateValue(date), account.getString("id"), categories.get(category.getSelectedItemPosition() - 1).getString("id"), requiredText(description), amount(total, false), rows);
                expense.put("excludeFromTotals", excluded.isChecked()).put("photos", new JSONArray(attachments));
                // Loads and frees each photo preview, so an attachment that fails to load stops
                // the confirmation before the summary.
                for (String attachment : attachments) photoPreview(new File(photoDir(), attachment)).recycle();
                // For edits, the backup that the replacement would produce is validated before the
                // summary is shown.
                if (template != null) validateBackup(fullBackup().put("expenses", ExpenseEdits.replace(data("expenses"), template, expense, Instant.now().toString())));
                StringBuilder summary = new StringBuilder(expense.getString("date") + " · " + categoryName(expense.getString("category")) + "\n" + expense.getString("description") + "\n付款：" + account.getString("name") + " $" + expense.getLong("amount"));
                for (int rowIndex = 0; rowIndex < rows.length(); rowIndex++)
                    summary.append("\n").append(propertyName(rows.getJSONObject(rowIndex).getString("propertyId")))
                            .append(" $").append(rows.getJSONObject(rowIndex).getLong("amount"));
                summary.append("\n統計：").append(MovementStats.label(expense));
                summary.append("\n照片憑證：").append(attachments.size()).append(" 張");
                if (template != null) summary.append("\n修改會保留原版本，只計算修改後金額；原對帳快照保留，餘額與報表會重算。");
                // The last line depends on whether the payment date falls before the account's
                // start date.
                summary.append(LocalDate.parse(expense.getString("date")).isBefore(LocalDate.parse(account.getString("start"))) ? "\n起算日前歷史：不再扣期初餘額。" : "\n只扣付款帳戶一次，不因分攤重複扣款。");
                // The negative button only closes the summary, leaving the editor open for
                // changes.
                new AlertDialog.Builder(this).setMessage(display(String.valueOf(summary))).setNegativeButton("修改", null).setPositiveButton(template == null ? "確認支出" : "確認修改", (dialog, which) -> {
                    try {
                        // Expenses are read again at final confirmation, so the duplicate check
                        // sees the current stored list.
                        JSONArray all = data("expenses");
                        for (int i = 0; i < all.length(); i++) {
                            JSONObject item = all.getJSONObject(i);
                            // The record being edited is never compared with itself.
                            if (template != null && item.getString("id").equals(template.getString("id"))) continue;
                            // A record with the same id already stored means this expense is
                            // already saved, so the handler returns without saving it again.
                            if (item.getString("id").equals(expense.getString("id"))) return;
                            // A non-void record with the same date, account, category, description
                            // and amount rejects the save with a message asking the user to check
                            // it.
                            if (!item.optBoolean("void") && item.getString("date").equals(expense.getString("date")) && item.getString("accountId").equals(expense.getString("accountId")) && item.getString("category").equals(expense.getString("category")) && item.getString("description").equals(expense.getString("description")) && item.getLong("amount") == expense.getLong("amount")) throw new IllegalArgumentException("相同日期、帳戶、項目與金額已有紀錄，請核對；若為另一筆請填交易辨識。");
                        }
                        if (template == null) all.put(expense); else all = ExpenseEdits.replace(all, template, expense, Instant.now().toString());
                        // Nothing below runs unless saveChecked reports success. saved is set
                        // before dismiss, so the dismiss listener keeps the owned photos, and only
                        // originals no longer attached are deleted.
                        if (saveChecked("expenses", all)) {
                            saved[0] = true;
                            for (String name : new ArrayList<>(original)) if (!attachments.contains(name)) new File(photoDir(), name).delete();
                            full.dismiss(); render();
                        }
                    } catch (Exception exception) { error(exception); }
                }).show();
            } catch (Exception exception) { error(exception); }
        });
        full.show();
        // The layout is set after show so the dialog window fills the whole screen.
        full.getWindow().setLayout(-1,-1);
        allowFormInput(full);
    }

/*
 * Builds this activity's dialog forms and full-screen panels for money movements: saving an
 * expense, recording a transfer between two accounts, voiding a wrong record and listing account
 * balances. Forms replace the positive button's click handler once the dialog is shown, so a
 * failed check goes to error() and the form stays open. The form closes and the screen is redrawn
 * with render() only after saveChecked reports success. Panels opened with a refresh callback are
 * tracked in livePanels until dismissed, so they can be redrawn in place; drawAccounts briefly
 * points the shared body field at its panel so row helpers draw there.
 */

    /**
     * Collects the expense form into one JSON object, keeping date and amounts as the raw field
     * text, then passes it on for the photo step. Category spinner position 0 means no category
     * and stores an empty string; any other position is shifted down by one, e.g. position 3
     * stores the id of categories.get(2). Any exception while building the object is shown through
     * error().
     */
    void onExpenseSave(
            EditText expenseDateField, EditText rawField, EditText amountField,
            List<JSONObject> accounts, Spinner accountSpinner, Spinner categorySpinner,
            List<JSONObject> categories, List<String> photos, List<String> ownedPhotos,
            CheckBox excludedCheck, List<EditText> splitFields, JSONArray properties,
            JSONObject original, Dialog form, boolean[] deliberateExit, View saveView) {
        try {
            JSONObject expense = new JSONObject()
                    .put("date", expenseDateField.getText().toString())
                    .put("raw", rawField.getText().toString())
                    .put("amount", amountField.getText().toString())
                    .put("accountId", accounts.get(accountSpinner.getSelectedItemPosition()).optString("id"))
                    .put("category", categorySpinner.getSelectedItemPosition() == 0
                            ? ""
                            : categories.get(categorySpinner.getSelectedItemPosition() - 1)
                                    .optString("id"))
                    .put("propertyIds", new JSONArray())
                    .put("photos", new JSONArray(photos))
                    .put("ownedPhotos", new JSONArray(ownedPhotos))
                    .put("excludeFromTotals", excludedCheck.isChecked());
            JSONArray splits = new JSONArray();
            // The i-th split field is paired with the i-th entry of properties, so both lists must
            // be in the same order.
            for (int i = 0; i < splitFields.size(); i++)
                splits.put(new JSONObject()
                        .put("propertyId", properties.optJSONObject(i).optString("id"))
                        .put("amount", splitFields.get(i).getText().toString()));
            expense.put("splits", splits);
            // Nothing is stored here; pickExpensePhoto receives the built expense together with
            // the record being edited, the form and the deliberate-exit flag.
            pickExpensePhoto(expense, original, form, deliberateExit);
        } catch (Exception exception) {
            error(exception);
        }
    }

    private void transferForm() {
        transferForm(null);
    }

    private void transferForm(JSONObject draft) {
        List<JSONObject> accounts = accountRows();
        // Two accounts are required because the source and destination default to the first and
        // second rows.
        if (accounts.size() < 2) {
            error(new IllegalArgumentException("需先建立至少兩個帳戶，例如銀行與共用現金"));
            return;
        }
        // Runs before the spinners are built, so they show whatever this adds to accounts for the
        // draft.
        addDraftAccountPlaceholder(accounts, draft);
        LinearLayout L = form();
        EditText date = dateField(L, "轉帳／提款日期", false);
        date.setText(today().toString());
        Spinner from = accountChoice(L, accounts, "轉出帳戶");
        Spinner to = accountChoice(L, accounts, "轉入帳戶");
        // The destination starts on the second account so the two choices differ by default.
        to.setSelection(1);
        EditText amount = labeledNumber(L, "轉帳金額");
        EditText memo = labeledField(L, "備註，例如A帳戶提領零用金");
        L.addView(text("銀行提款時選銀行→共用現金；不增加收入或支出。提款手續費請另外記支出。", 14, uiColor(Color.DKGRAY)));
        // Draft values override the defaults set above, including today's date.
        if (draft != null) {
            date.setText(draft.optString("date"));
            setDraftAmount(amount, draft);
            memo.setText(draft.optString("raw"));
            selectDraftAccount(from, accounts, draft.optString("fromId"));
            selectDraftAccount(to, accounts, draft.optString("toId"));
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(L);
        AlertDialog d = fullForm("資金轉移", scrollView, "核對");
        // The handler is set after show so that tapping the button opens a confirmation instead of
        // closing the form.
        d.setOnShowListener(v -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                // The selected rows supply the ids for the transfer and the names and start dates
                // shown below.
                JSONObject sourceDraft = selectedDraftAccount(accounts, from);
                JSONObject destinationDraft = selectedDraftAccount(accounts, to);
                JSONObject t = Bookkeeping.transfer(dateValue(date), sourceDraft.getString("id"),
                        destinationDraft.getString("id"), amount(amount, false), memo.getText().toString());
                // Both start dates are checked, so a missing one fails either way.
                boolean beforeStart = LocalDate.parse(t.getString("date"))
                        .isBefore(LocalDate.parse(sourceDraft.getString("start")))
                        | LocalDate.parse(t.getString("date"))
                                .isBefore(LocalDate.parse(destinationDraft.getString("start")));
                // The summary shows the date, source → destination and the amount, plus a warning
                // when either account starts after the transfer date; "修改" closes only the
                // confirmation and leaves the form open.
                new AlertDialog.Builder(this).setMessage(display(t.getString("date") + "\n"
                        + sourceDraft.getString("name") + " → " + destinationDraft.getString("name") + "\n金額 $"
                        + t.getLong("amount") + "\n這是資金移動，不是支出。" + (beforeStart
                                ? "\n早於起算日的帳戶不再加減，請確認各帳戶期初日期。"
                                : "")))
                        .setNegativeButton("修改", null).setPositiveButton("確認轉帳", (ignoredDialog, ignoredWhich) -> {
                            try {
                                // Transfers are read again at confirm time, so the duplicate check
                                // sees anything saved since the form opened.
                                JSONArray rows = data("transfers");
                                for (int i = 0; i < rows.length(); i++) {
                                    JSONObject row = rows.getJSONObject(i);
                                    // A stored row with the same id ends the handler with no save
                                    // and no error, so a second tap on an already saved transfer
                                    // adds nothing.
                                    if (row.getString("id").equals(t.getString("id")))
                                        return;
                                    // A non-void row matching date, both accounts, amount and
                                    // description is refused; e.g. two $500 bank → cash transfers
                                    // on one day with the same memo clash, while a different memo
                                    // passes. Voided rows are skipped, so a corrected entry can be
                                    // typed again.
                                    if (!row.optBoolean("void") && row.getString("date").equals(t.getString("date"))
                                            && row.getString("fromId").equals(t.getString("fromId"))
                                            && row.getString("toId").equals(t.getString("toId"))
                                            && row.getLong("amount") == t.getLong("amount")
                                            && row.getString("description").equals(t.getString("description")))
                                        throw new IllegalArgumentException("已有相同轉帳，請核對避免重複；另一筆請填交易辨識。");
                                }
                                rows.put(t);
                                // The form closes and the screen redraws only when the save
                                // reports success.
                                if (saveChecked("transfers", rows)) {
                                    d.dismiss();
                                    render();
                                }
                            } catch (Exception exception) {
                                error(exception);
                            }
                        }).show();
            } catch (Exception exception) {
                error(exception);
            }
        }));
        d.show();
    }

    /**
     * Voiding marks the record instead of deleting it: every row with the movement's id gets void,
     * the trimmed reason, today's local date and the current instant. An empty or blank reason is
     * refused before anything is read; if no id matches, the table is saved unchanged.
     */
    private void voidMovement(String table, JSONObject movement) {
        LinearLayout L = form();
        EditText reason = labeledField(L, "錯誤原因，實際退款請勿使用撤銷");
        AlertDialog d = fullForm("撤銷錯誤紀錄", L, "確認撤銷");
        d.setOnShowListener(v -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                if (reason.getText().toString().trim().isEmpty())
                    throw new IllegalArgumentException("請填撤銷原因");
                JSONArray rows = data(table);
                for (int i = 0; i < rows.length(); i++)
                    if (rows.getJSONObject(i).getString("id").equals(movement.getString("id")))
                        rows.getJSONObject(i).put("void", true).put("voidReason",
                                reason.getText().toString().trim()).put("voidDate", today().toString())
                                .put("voidedAt", Instant.now().toString());
                if (saveChecked(table, rows)) {
                    d.dismiss();
                    render();
                }
            } catch (Exception exception) {
                error(exception);
            }
        }));
        d.show();
    }

    /**
     * Counts receipts that are cash (a missing flag counts as cash) and have no account id, since
     * these are left out of every account balance.
     */
    private int unlinkedReceipts() {
        JSONArray r = data("receipts");
        int count = 0;
        for (int i = 0; i < r.length(); i++)
            if (r.optJSONObject(i).optBoolean("cash", true) && r.optJSONObject(i).optString("accountId").isEmpty())
                count++;
        return count;
    }

    private void showPanel(String title, LinearLayout content) {
        showPanel(title, content, null);
    }

    private void showPanel(String title, LinearLayout content, Runnable refresh) {
        // With no title supplier given, the title stays fixed on refresh.
        showPanel(title, content, refresh, () -> title);
    }

    /**
     * Opens a full-screen panel with a back button, a bold title and the content in a scroll view.
     * When refresh is given, the stored action notes the scroll offset, reruns refresh, rereads
     * the title and restores the offset in a post so it is applied after the new content is laid
     * out.
     */
    private void showPanel(String title, LinearLayout content, Runnable refresh, Supplier<String> titleSupplier) {
        LinearLayout panel = form();
        panel.setPadding(dp(12), dp(4), dp(12), dp(8));
        panel.setBackgroundColor(uiColor(Color.rgb(248, 244, 237)));
        AlertDialog dialog = new AlertDialog.Builder(this).setView(panel).create();
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button back = iconButton(R.drawable.action_back, "返回上一頁");
        back.setOnClickListener(c -> dialog.dismiss());
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView titleView = text(title, 20, uiColor(Color.rgb(83, 60, 40)));
        titleView.setTypeface(null, android.graphics.Typeface.BOLD);
        header.addView(titleView, headerTitleParams());
        panel.addView(header);
        android.widget.ScrollView scr = new android.widget.ScrollView(this);
        content.setPadding(0, dp(4), 0, dp(8));
        scr.addView(content);
        // Height 0 with weight 1 makes the scroll view take all height left under the header.
        panel.addView(scr, new LinearLayout.LayoutParams(-1, 0, 1));
        if (refresh != null)
            livePanels.put(dialog, () -> {
                int scrollY = scr.getScrollY();
                refresh.run();
                titleView.setText(titleSupplier.get());
                scr.post(() -> scr.scrollTo(0, scrollY));
            });
        // Removing the entry on dismiss keeps closed panels from being redrawn.
        dialog.setOnDismissListener(done -> livePanels.remove(dialog));
        dialog.show();
        // Window background and size are set after show, when the window exists; -1, -1 fills the
        // screen.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(uiColor(Color.rgb(248, 244, 237))));
            dialog.getWindow().setLayout(-1, -1);
            allowFormInput(dialog);
        }
    }

    private void accountsDialog() {
        LinearLayout content = form();
        Runnable refresh = () -> drawAccounts(content);
        // Drawn once before showing so the panel opens with content; the same action is kept for
        // later redraws.
        refresh.run();
        showPanel("資金帳戶", content, refresh);
    }

    private void drawAccounts(LinearLayout content) {
        // Clearing first lets refresh redraw without stacking duplicate rows.
        content.removeAllViews();
        // Row helpers draw into body, so point it at the panel while drawing.
        LinearLayout previous = body;
        body = content;
        try {
            compactInfoHeader(data("accounts").length() + " 個帳戶",
                    unlinkedReceipts() > 0 ? "未對應舊收款 " + unlinkedReceipts() + " 筆" : "點紀錄查看流水與對帳",
            "餘額依已登錄的實際收款、支出及轉帳計算。押金收付另計資金、不列租金；未對應的舊收款 "
                    + unlinkedReceipts() + " 筆不會算入任何帳戶。\n負餘額可能表示資料未補齊，請核對存摺。");
            for (JSONObject account : accountRows()) {
                // An account whose balance throws IllegalArgumentException shows "未起算"; any other
                // exception stops the whole list and goes to error().
                String balance = "未起算";
                try {
                    balance = "$" + fmt(balance(account, today().toString()));
                } catch (IllegalArgumentException ignored) {
                }
                // Tapping a row opens that account's statement.
                compactDataRow(account.getString("name"),
                        "起算 " + account.getString("start") + " · 期初 $" + fmt(account.getLong("opening")),
                        balance, () -> accountStatement(account));
            }
        } catch (Exception exception) {
            error(exception);
        } finally {
            // Restored in finally so body points back at the main screen even when drawing fails.
            body = previous;
        }
    }

/*
 * Builds an account's statement screen and its reconciliation dialog. accountStatement gathers
 * cash movements from receipts, incomes, expenses, transfers, deposits, receipt refunds and
 * settlement payments into uniform rows (date, label, signed delta, note, optional source). It
 * sorts them newest first and shows them up to a chosen end-of-day date, followed by past
 * reconciliation records. A refresh Runnable rebuilds that list on every date edit and is also
 * handed to showPanel. reconciliationForm compares an entered actual balance with the computed
 * book balance and stores a record only if the book balance has not changed before saving.
 */

    private void accountStatement(JSONObject account) {
        LinearLayout l = form();
        Button editName = styledButton("修改帳戶名稱", false, false);
        editName.setOnClickListener(x -> {
            // Looks the account up again by id at click time, so the edit applies to the stored
            // record rather than the object captured when the screen opened.
            JSONObject current = find("accounts", account.optString("id"));
            if (current != null) {
                editName("accounts", current, "name", "帳戶名稱");
            }
        });
        l.addView(editName);
        EditText as = dateField(l, "查看／對帳日期（當日結束餘額）", false);
        as.setText(today().toString());
        Button editOpening = styledButton("修正期初設定（填錯時使用）", false, false);
        editOpening.setOnClickListener(x -> editOpening(find("accounts", account.optString("id"))));
        l.addView(editOpening);
        TextView total = text("", 16, uiColor(Color.rgb(90, 61, 37)));
        l.addView(total);
        LinearLayout stream = new LinearLayout(this);
        stream.setOrientation(LinearLayout.VERTICAL);
        l.addView(stream);
        // Clears the stream and rebuilds it from stored data. Any exception, such as an unparsable
        // date, stops the rebuild and replaces the total with the date hint.
        Runnable refresh = () -> {
            stream.removeAllViews();
            LinearLayout saved = body;
            body = stream;
            try {
                JSONObject current = find("accounts", account.optString("id"));
                String value = dateValue(as);
                long balance = balance(current, value);
                String accountStart = current.getString("start");
                String accountId = current.getString("id");
                total.setText("帳面餘額 $" + balance + "\n未對應帳戶的舊收款 " + unlinkedReceipts()
                        + " 筆；實際餘額以存摺／點算現金核對。\n起算日前紀錄不再影響餘額。");
                String reconciliationDate = value;
                action("輸入存摺／實際現金餘額對帳", () -> reconciliationForm(current, reconciliationDate));
                List<JSONObject> rows = new ArrayList<>();
                JSONArray rs = data("receipts"), es = data("expenses"), tx = data("transfers");
                int shown = 0;
                for (int i = 0; i < rs.length(); i++) {
                    JSONObject r = rs.getJSONObject(i);
                    // Receipts count unless cash is explicitly false. These rows carry no
                    // sourceKey, so they never get an undo action.
                    if (r.optBoolean("cash", true) && accountId.equals(r.optString("accountId")))
                        rows.add(new JSONObject()
                                .put("date", r.getString("date"))
                                .put("label", "收款 " + receiptTenant(r) + " · " + accountName(r.optString("accountId")))
                                .put("delta", r.getLong("amount")).put("note", r.optString("note")));
                }
                // Voided incomes are skipped; excluded ones are still listed, only prefixed,
                // because they still move the account's money.
                for (int i = 0; i < data("incomes").length(); i++) {
                    JSONObject income = data("incomes").getJSONObject(i);
                    if (accountId.equals(income.getString("accountId")) && !income.optBoolean("void"))
                        rows.add(new JSONObject()
                                .put("date", income.getString("date"))
                                .put("label", (MovementStats.excluded(income) ? "不計收支 · " : "") + "收入 · " + income.getString("category"))
                                .put("delta", income.getLong("amount"))
                                .put("note", income.getString("description"))
                                .put("sourceKey", "incomes").put("sourceId", income.getString("id")));
                }
                for (int i = 0; i < es.length(); i++) {
                    JSONObject e = es.getJSONObject(i);
                    // Expenses enter as negative deltas; an expense of 300 shows as -300.
                    if (accountId.equals(e.getString("accountId")) && !e.optBoolean("void"))
                        rows.add(new JSONObject()
                                .put("date", e.getString("date"))
                                .put("label", (MovementStats.excluded(e) ? "不計收支 · " : "") + categoryName(e.getString("category")))
                                .put("delta", -e.getLong("amount")).put("note", e.getString("description"))
                                .put("sourceKey", "expenses").put("sourceId", e.getString("id")));
                }
                for (int i = 0; i < tx.length(); i++) {
                    JSONObject o = tx.getJSONObject(i);
                    if (o.optBoolean("void")) continue;
                    // A transfer is listed once even if it touches this account on both ends. When
                    // fromId and toId are both this account, out wins and the delta is negative.
                    boolean out = accountId.equals(o.getString("fromId")), in = accountId.equals(o.getString("toId"));
                    if (out || in)
                        rows.add(new JSONObject()
                                .put("date", o.getString("date"))
                                .put("label", "轉帳 " + accountName(o.getString("fromId")) + " → " + accountName(o.getString("toId")))
                                .put("delta", out ? -o.getLong("amount") : o.getLong("amount"))
                                .put("note", o.getString("description"))
                                .put("sourceKey", "transfers").put("sourceId", o.getString("id")));
                }
                JSONArray deposits = data("deposits");
                for (int i = 0; i < deposits.length(); i++) {
                    JSONObject d = deposits.getJSONObject(i);
                    // Deposit kind 押金抵付費用 is skipped entirely. 收到押金 adds the amount and every
                    // other kind subtracts it.
                    if (!d.getString("kind").equals("押金抵付費用") && !d.getBoolean("void") && accountId.equals(d.getString("accountId")))
                        rows.add(new JSONObject().put("date", d.getString("date"))
                                .put("label", d.getString("kind") + " · " + receiptTenant(d))
                                .put("delta", d.getString("kind").equals("收到押金") ? d.getLong("amount") : -d.getLong("amount"))
                                .put("note", d.getString("note")).put("sourceKey", "deposits").put("sourceId", d.getString("id")));
                }
                JSONArray receipts = data("receipts");
                for (int i = 0; i < receipts.length(); i++) {
                    // Refunds recorded inside each receipt are subtracted; like receipts, they
                    // have no source and cannot be undone here.
                    JSONArray refunds = RentCredits.refunds(receipts.getJSONObject(i));
                    for (int j = 0; j < refunds.length(); j++) {
                        JSONObject r = refunds.getJSONObject(j);
                        if (!r.optBoolean("void") && accountId.equals(r.getString("accountId")))
                            rows.add(new JSONObject().put("date", r.getString("date"))
                                    .put("label", "預收租金退款").put("delta", -r.getLong("amount")).put("note", r.getString("note")));
                    }
                }
                JSONArray settlements = data("settlements");
                for (int i = 0; i < settlements.length(); i++) {
                    JSONObject settlement = settlements.getJSONObject(i);
                    JSONArray pays = settlement.getJSONArray("payments");
                    for (int p = 0; p < pays.length(); p++) {
                        JSONObject pay = pays.getJSONObject(p);
                        // Every payment on a settlement that names this account is added as
                        // income, labelled with the settlement's unit and tenant snapshots.
                        if (accountId.equals(pay.getString("accountId"))) rows.add(new JSONObject()
                                .put("date", pay.getString("date"))
                                .put("label", "退租結算補繳 · " + settlement.getString("unitCodeSnapshot")
                                        + " · " + settlement.getString("tenantSnapshot"))
                                .put("delta", pay.getLong("amount")).put("note", pay.getString("note")));
                    }
                }
                // Compares date strings as text, which orders ISO yyyy-MM-dd dates correctly. The
                // stable sort keeps same-day rows in the order they were collected.
                rows.sort(Comparator.<JSONObject, String>comparing(o -> o.optString("date")).reversed());
                for (JSONObject row : rows) {
                    // Rows after the chosen date are hidden. Rows before the account start date
                    // are still shown, with a note that they did not change the opening balance.
                    if (LocalDate.parse(row.getString("date")).isAfter(LocalDate.parse(value))) continue;
                    long delta = row.getLong("delta");
                    LinearLayout movement = card(row.getString("date") + " · " + row.getString("label"),
                            (delta >= 0 ? "+" : "") + fmt(delta) + "\n" + row.getString("note")
                                    + (LocalDate.parse(row.getString("date")).isBefore(LocalDate.parse(accountStart)) ? "\n歷史補登，未加減期初餘額" : ""));
                    shown++;
                    if (row.has("sourceKey")) {
                        JSONObject source = find(row.optString("sourceKey"), row.optString("sourceId"));
                        // Undo is offered only when the source record still exists. For deposits
                        // it also requires that the deposit's lease is not settled.
                        if (source != null && (!row.optString("sourceKey").equals("deposits") || !settled(source.optString("leaseId"))))
                            cardAction(movement, "撤銷", () -> voidMovement(row.optString("sourceKey"), source));
                    }
                }
                // shown counts only rows on or before the chosen date, so this also appears when
                // every record is later than that date.
                if (shown == 0)
                    card("尚無此日期前的流水", "請記帳或對應舊收款；未有紀錄不代表存摺沒有交易。");
                JSONArray checks = data("reconciliations");
                // Walks backwards so the most recently appended checks are drawn first. Each one
                // shows both the saved difference and a recomputed one: actual 1000 with saved
                // book 950 gives 50, and if later entries move the book to 980 the second
                // difference is 20.
                for (int i = checks.length() - 1; i >= 0; i--) {
                    JSONObject c = checks.getJSONObject(i);
                    if (!accountId.equals(c.getString("accountId"))) continue;
                    long at = balance(current, c.getString("date"));
                    card("對帳紀錄 " + c.getString("date"),
                            "實際 $" + c.getLong("actual") + " · 當時帳面 $" + c.getLong("book")
                                    + "\n當時差額 $" + (c.getLong("actual") - c.getLong("book")) + "\n依目前登錄重算 $" + at + " · 差額 $"
                                    + (c.getLong("actual") - at) + "\n" + c.optString("note"));
                }
            } catch (Exception ex) {
                total.setText("請輸入有效日期，且不得早於帳戶起算日。");
            } finally {
                // Runs even after a failure, so later screens never keep drawing into this
                // statement's stream.
                body = saved;
            }
        };
        as.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence x, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence x, int a, int b, int c) {
                // Rebuilds on every keystroke; partial dates fail to parse and briefly show the
                // date hint.
                refresh.run();
            }

            public void afterTextChanged(Editable x) {
            }
        });
        // First render. showPanel receives refresh and a title supplier, so a rename is picked up
        // through accountName.
        refresh.run();
        showPanel(account.optString("name") + " 流水與對帳", l, refresh, () -> accountName(account.optString("id")) + " 流水與對帳");
    }

    /**
     * Opens a dialog for one account and date. It saves an actual-versus-book comparison and never
     * changes any balance.
     */
    private void reconciliationForm(JSONObject account, String date) {
        LinearLayout l = form();
        EditText actual = labeledNumber(l, "存摺當日結束餘額／點算現金");
        EditText note = labeledField(l, "核對備註");
        l.addView(text("只記錄比對差額，不修改帳面、不自動補收入或支出。請先補齊未對應的收款與交易。", 14, uiColor(Color.DKGRAY)));
        AlertDialog dialog = fullForm(date + " 對帳", l, "核對");
        // Replacing the positive button's listener after the dialog is shown stops the automatic
        // dismiss, so invalid input keeps the form open.
        dialog.setOnShowListener(x -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                // The book balance is taken when the user presses the button and is fixed into the
                // record that is confirmed next.
                long book = balance(account, date), real = amount(actual, false);
                // The id is created once per confirmation prompt, so a repeated tap on save can be
                // recognised below.
                JSONObject c = new JSONObject()
                        .put("id", UUID.randomUUID().toString()).put("accountId", account.getString("id"))
                        .put("date", date).put("actual", real).put("book", book).put("note", note.getText().toString().trim());
                new AlertDialog.Builder(this)
                        .setMessage(display("帳面 $" + book + "\n實際 $" + real + "\n差額（實際－帳面）$" + (real - book) + "\n保存不會改變任何餘額。"))
                        .setNegativeButton("修改", null)
                        .setPositiveButton("保存核對紀錄", (d, id) -> {
                            try {
                                // Recomputes the balance before saving. If entries changed while
                                // the confirmation was open, the save is refused and the user must
                                // reconcile again.
                                long fresh = balance(account, date);
                                if (fresh != book) throw new IllegalArgumentException("帳務已改變，請重新核對");
                                JSONArray a = data("reconciliations");
                                // Stops without adding anything if this record's id is already
                                // stored, which prevents duplicates from repeated taps.
                                for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("id").equals(c.getString("id"))) return;
                                a.put(c);
                                // The form closes and the toast appears only when saveChecked
                                // reports success. Otherwise the form stays open for another try.
                                if (saveChecked("reconciliations", a)) {
                                    dialog.dismiss();
                                    Toast.makeText(this, "對帳紀錄已保存", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                error(ex);
                            }
                        })
                        .show();
            } catch (Exception ex) {
                error(ex);
            }
        }));
        dialog.show();
    }

/*
 * Screens for landlord bookkeeping: correcting an account's opening balance, managing landlords
 * and which properties and accounts belong to them, and managing the report links shared with
 * landlords and tenants. Most screens are dialogs whose positive button is rewired once the dialog
 * is shown, so a validation error leaves the dialog open. Panel-building methods point the shared
 * body field at their own container, call the card and action helpers, and restore body in a
 * finally block. Every write re-reads the stored array, changes the entry with the matching id,
 * and closes or refreshes the screen only when saveChecked returns true.
 */

    // Changing the opening balance recalculates every book balance from the new start date, but it is
    // not an accounting adjustment: the old baseline and the reason are kept in openingHistory.
    private void editOpening(JSONObject account) {
        LinearLayout box = form();
        EditText start = dateField(box, "修正起算日", false);
        start.setText(account.optString("start"));
        EditText opening = labeledNumber(box, "修正起算日開始前餘額");
        opening.setText(account.optString("opening"));
        EditText reason = labeledField(box, "修正原因，請先匯出備份");
        box.addView(text("僅用於期初設定填錯；不是補帳或對帳調整。修改會依新起算日重算所有帳面餘額，原對帳快照保留。", 14, uiColor(Color.DKGRAY)));
        AlertDialog dialog = fullForm("修正期初設定", box, "核對");
        // Replacing the click listener after show stops the dialog from closing on its own, so a
        // parse error or a missing reason keeps the typed values on screen.
        dialog.setOnShowListener(di -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                String newStart = dateValue(start);
                // The result is discarded; the call only rejects text that is not an ISO date such
                // as 2024-01-31, and the exception goes to error().
                LocalDate.parse(newStart);
                long newOpening = amount(opening, false);
                String why = reason.getText().toString().trim();
                if (why.isEmpty()) throw new IllegalArgumentException("請填修正原因");
                // A second dialog confirms the change by showing the old and new start date and
                // opening balance together before anything is written.
                new AlertDialog.Builder(this)
                        .setMessage(display("原起算 " + account.optString("start") + " · 期初 $" +
                                account.optLong("opening") + "\n改為 " + newStart + " · 期初 $" +
                                newOpening + "\n這會重算帳面，並保留修正原因；不新增交易。"))
                        .setNegativeButton("取消", null)
                        .setPositiveButton("確認修正期初", (d, w) -> {
                            try {
                                // The stored array is re-read instead of editing the passed
                                // account, so other changes to accounts saved since the form
                                // opened are not overwritten.
                                JSONArray accounts = data("accounts");
                                for (int i = 0; i < accounts.length(); i++) {
                                    if (accounts.getJSONObject(i).getString("id").equals(account.getString("id"))) {
                                        JSONObject target = accounts.getJSONObject(i);
                                        JSONArray history = target.optJSONArray("openingHistory");
                                        if (history == null) history = new JSONArray();
                                        // The current start and opening are appended before they
                                        // are overwritten, so each history entry holds the values
                                        // that were replaced, plus the reason and today's date.
                                        history.put(new JSONObject()
                                                .put("start", target.getString("start"))
                                                .put("opening", target.getLong("opening"))
                                                .put("reason", why)
                                                .put("changedOn", today().toString()));
                                        target.put("openingHistory", history).put("start", newStart).put("opening", newOpening);
                                    }
                                }
                                // The form dialog closes only on a successful save; otherwise both
                                // dialogs' state stays as it is.
                                if (saveChecked("accounts", accounts)) {
                                    dialog.dismiss();
                                    render();
                                    Toast.makeText(this, "期初已修正", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception exception) { error(exception); }
                        }).show();
            } catch (Exception exception) { error(exception); }
        }));
        dialog.show();
    }

    /**
     * Linear scan that returns the first share whose audience and subjectId both match, or null
     * when none exists; at most one share per pair is looked at.
     */
    private JSONObject reportShare(String audience, String subjectId) {
        JSONArray shares = data("reportShares");
        for (int i = 0; i < shares.length(); i++) {
            if (audience.equals(shares.optJSONObject(i).optString("audience"))
                    && subjectId.equals(shares.optJSONObject(i).optString("subjectId"))) {
                return shares.optJSONObject(i);
            }
        }
        return null;
    }

    private void requireUnshared(String audience, String subjectId) {
        JSONObject share = reportShare(audience, subjectId);
        // Only a missing record or one marked revoked passes; a share marked shared, or one with
        // any other or empty status, blocks the change.
        if (share != null && !share.optString("status").equals("revoked")) {
            throw new IllegalArgumentException("請先到報表連結管理停止原分享，再變更查看者或歸屬");
        }
    }

    private void ownerManager() {
        LinearLayout box = form();
        // The same Runnable draws the panel now and is handed to showPanel, so the panel can be
        // redrawn from current data later.
        Runnable refresh = () -> drawOwnerManager(box);
        refresh.run();
        showPanel("房東與歸屬管理", box, refresh);
    }

    private void drawOwnerManager(LinearLayout box) {
        // The box is cleared first, so a redraw replaces the earlier cards instead of adding to
        // them.
        box.removeAllViews();
        LinearLayout previous = body;
        body = box;
        try {
            listHeader("房東與歸屬", "新增房東", () -> ownerForm(null));
            compactInfoHeader("歸屬設定", "", "每個不動產與帳戶可指定一位房東；未指定的資料不會出現在任何房東雲端報表。既有帳務不會自動移動或改金額。");
            JSONArray owners = data("owners");
            for (int i = 0; i < owners.length(); i++) {
                JSONObject owner = owners.getJSONObject(i);
                LinearLayout row = catalogCard(owner.getString("name"), owner.getString("email"));
                cardAction(row, "修改房東", () -> ownerForm(owner));
                cardAction(row, "管理報表連結", () -> reportLinks("owner", owner.optString("id")));
            }
            // Properties and accounts get the same card; find returns null for an empty or unknown
            // ownerId, and the card then shows the row as unassigned.
            for (String group : new String[]{"properties", "accounts"}) {
                JSONArray rows = data(group);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    JSONObject owner = find("owners", row.optString("ownerId"));
                    LinearLayout card = catalogCard((group.equals("properties") ? "不動產：" : "帳戶：")
                            + row.getString("name"), owner == null ? "尚未指定房東" : owner.getString("name"));
                    // The row captured here may be out of date by the time it is tapped;
                    // assignOwner uses it only for its id and current ownerId.
                    cardAction(card, "指定房東", () -> assignOwner(group, row));
                }
            }
        } catch (Exception exception) {
            error(exception);
        } finally {
            body = previous;
        }
    }

    private void ownerForm(JSONObject existing) {
        LinearLayout box = form();
        EditText name = field(box, "房東名稱");
        EditText email = field(box, "查看報表用 Gmail");
        if (existing != null) {
            name.setText(existing.optString("name"));
            email.setText(existing.optString("email"));
        }
        AlertDialog dialog = fullForm(existing == null ? "新增房東" : "修改房東", box, "儲存");
        dialog.setOnShowListener(di -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                String label = requiredText(name);
                // Locale.ROOT keeps lowercasing independent of the device language, so the stored
                // address and later comparisons match on every phone.
                String viewer = requiredText(email).toLowerCase(Locale.ROOT);
                if (!Owners.email(viewer)) throw fieldError(email, "請填有效 Gmail");
                // Changing an existing owner's viewing address is refused while that owner's
                // report is still shared; changing only the name is not checked.
                if (existing != null && !viewer.equalsIgnoreCase(existing.optString("email"))) {
                    requireUnshared("owner", existing.getString("id"));
                }
                // An existing owner is copied through its JSON text, so the fields are set on a
                // new object and the edit reaches storage only through the replacement below; a
                // new owner gets a random UUID.
                JSONObject owner = existing == null ? new JSONObject().put("id", UUID.randomUUID().toString()) : new JSONObject(existing.toString());
                owner.put("name", label).put("email", viewer);
                JSONArray owners = data("owners");
                if (existing == null) owners.put(owner);
                else for (int i = 0; i < owners.length(); i++) {
                    // The entry with the same id is replaced in place, which keeps the owners'
                    // order unchanged.
                    if (owner.getString("id").equals(owners.getJSONObject(i).getString("id"))) owners.put(i, owner);
                }
                if (saveChecked("owners", owners)) { dialog.dismiss(); render(); }
            } catch (Exception exception) { error(exception); }
        }));
        dialog.show();
    }

    // Changing the owner is refused while a report share for the old or new owner is still active.
    private void assignOwner(String group, JSONObject row) {
        try {
            JSONArray owners = data("owners");
            // Slot 0 is the unassigned choice, so owner i sits at label i + 1; with owners A and
            // B, choosing 2 stores B's id and choosing 0 stores an empty string.
            String[] labels = new String[owners.length() + 1];
            labels[0] = "尚未指定（不公開）";
            for (int i = 0; i < owners.length(); i++) labels[i + 1] = owners.getJSONObject(i).getString("name");
            new AlertDialog.Builder(this).setTitle(row.optString("name") + "：指定房東")
                    .setItems(labels, (di, choice) -> {
                try {
                    String owner = choice == 0 ? "" : owners.getJSONObject(choice - 1).getString("id");
                    String current = row.optString("ownerId");
                    // Shares are checked only when the owner really changes; both the old and the
                    // new owner must have no active share, because either report would otherwise
                    // gain or lose this row.
                    if (!owner.equals(current)) {
                        if (!current.isEmpty()) requireUnshared("owner", current);
                        if (!owner.isEmpty()) requireUnshared("owner", owner);
                    }
                    JSONArray rows = data(group);
                    for (int i = 0; i < rows.length(); i++) {
                        // Every stored row with a matching id gets the new ownerId, whatever is in
                        // the captured row object.
                        if (row.getString("id").equals(rows.getJSONObject(i).getString("id"))) rows.getJSONObject(i).put("ownerId", owner);
                    }
                    if (saveChecked(group, rows)) render();
                } catch (Exception exception) { error(exception); }
            }).setNegativeButton("取消", null).show();
        } catch (Exception exception) { error(exception); }
    }

    private void reportLinks(String audience, String subjectId) {
        LinearLayout box = form();
        Runnable refresh = () -> {
            box.removeAllViews();
            LinearLayout previous = body;
            body = box;
            try {
                // Owner links read from owners and tenant links from leases, both keyed by
                // subjectId; when the subject is gone the panel stays empty and finally still
                // restores body.
                JSONObject subject = find(audience.equals("owner") ? "owners" : "leases", subjectId);
                if (subject == null) return;
                String viewer = subject.optString("email");
                card(subject.optString(audience.equals("owner") ? "name" : "unitCodeSnapshot"), "查看帳號：" + viewer);
                JSONObject share = reportShare(audience, subjectId);
                // Four status texts: no record, revoked, shared (with last sync time and the
                // address that was shared), and any other status, which asks for a new sync or a
                // stop.
                card("分享狀態", share == null ? "尚未同步或確認分享權限"
                        : share.optString("status").equals("revoked") ? "上次已確認停止分享 · " + syncTime(share.optString("syncedAt"))
                        : share.optString("status").equals("shared") ? "上次確認可查看 · " + syncTime(share.optString("syncedAt"))
                                + "\n帳號：" + share.optString("email") + "\n手機修改後需要重新同步；狀態以 Google 實際權限為準。"
                        : "分享狀態待確認，請重新同步或停止分享");
                action(audience.equals("owner") ? "選月份並更新房東報表" : "預覽並更新租客報表",
                        audience.equals("owner") ? this::ownerReport : () -> tenantReport(subjectId));
                // Open and copy appear only for a share marked shared, so a revoked or unconfirmed
                // link is never offered.
                if (share != null && share.optString("status").equals("shared")) {
                    action("開啟報表連結", () -> {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(SyncProtocol.reportUrl(share.optString("url")))));
                        } catch (Exception exception) { error(exception); }
                    });
                    action("複製報表連結", () -> {
                        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                                .setPrimaryClip(ClipData.newPlainText("報表連結", share.optString("url")));
                        Toast.makeText(this, "已複製；僅指定 Gmail 可查看", Toast.LENGTH_LONG).show();
                    });
                }
                // Offered in every state, even with no share record, and passes no report with the
                // flag set to true.
                action("停止 Google 分享（保留手機資料）", () -> sharedSync(audience, subjectId, null, true));
            } catch (Exception exception) {
                error(exception);
            } finally {
                body = previous;
            }
        };
        refresh.run();
        showPanel("報表連結管理", box, refresh);
    }

    // Tenant-only preview: this lease's terms, deposit and bills, without other tenants,
    // owner accounts or management notes.
    private void tenantReport(String leaseId) {
        try {
            // The preview is built from the full backup, and this same report object is the one
            // passed to sharedSync below, so the cards show exactly what that call receives.
            JSONObject report = SharedReports.tenant(fullBackup(), leaseId);
            JSONObject terms = report.getJSONObject("terms");
            JSONObject deposit = report.getJSONObject("depositSummary");
            LinearLayout box = form();
            LinearLayout previous = body;
            body = box;
            try {
                card("租約：" + terms.getString("code"), terms.getString("start") + " ～ "
                        + terms.getString("end") + "\n約定押金 $" + fmt(terms.getLong("deposit"))
                        + " · 持有押金 $" + fmt(deposit.getLong("held")));
                compactInfoHeader("報表範圍", "點說明查看完整內容", "僅此份租約的押金、租期、租金水電帳單與歷史繳費；附有合約時同步私人 PDF。不含其他租客、房東帳戶或管理備註。");
                JSONArray bills = report.getJSONArray("bills");
                for (int i = 0; i < bills.length(); i++) {
                    JSONObject bill = bills.getJSONObject(i);
                    // Each bill card shows rent, water and electricity, then the paid and
                    // remaining amounts, all passed through fmt.
                    card(bill.getString("month") + " · " + bill.getString("kind"),
                            "租金 $" + fmt(bill.getLong("rent")) + " · 水費 $" + fmt(bill.getLong("water"))
                                    + " · 電費 $" + fmt(bill.getLong("electricity")) + "\n已抵付 $"
                                    + fmt(bill.getLong("paid")) + " · 未繳 $" + fmt(bill.getLong("remaining")));
                }
                action("更新並授權租客查看", () -> sharedSync("tenant", leaseId, report, false));
                action("連結與停止分享", () -> reportLinks("tenant", leaseId));
            } finally {
                // body is restored before showPanel, so the panel is shown with the caller's
                // container back in place.
                body = previous;
            }
            // No refresh Runnable is passed, so this preview keeps the data read when it was
            // opened.
            showPanel("租客專屬報表預覽", box, null);
        } catch (Exception exception) {
            error(exception);
        }
    }

/*
 * Builds the owner and tenant report screens, and pushes a chosen report (plus an optional
 * contract PDF for tenants) to a remote sync endpoint that grants one email read-only access, or
 * revokes that access. Report views are rebuilt by pointing the shared body container at a panel.
 * Sharing runs a confirmation dialog, then a background network call, then a UI-thread step that
 * records the returned status in the reportShares list. Every network path shares the
 * googleSyncRunning flag so only one runs at a time, and a stored connection preference is
 * compared before and after a call so results from changed settings are rejected.
 */


    /**
     * Checks the subject and settings synchronously, then asks for confirmation and does the
     * network work on a background thread. The revoke flag selects the stop-sharing request and
     * leaves out report data and the contract.
     */
    private void sharedSync(String audience, String subjectId, JSONObject report, boolean revoke) {
        // Rejects a second request while any sync or connection test is running. The flag is only
        // set once the user confirms, and every completion path clears it.
        if (googleSyncRunning) {
            error(new IllegalArgumentException("\u540c\u6b65\u6b63\u5728\u57f7\u884c\uff0c\u8acb\u7a0d\u5019"));
            return;
        }
        try {
            // Owner subjects are looked up in owners and every other audience in leases, so tenant
            // shares resolve against lease ids.
            JSONObject matching = find(audience.equals("owner") ? "owners" : "leases", subjectId);
            if (matching == null) {
                throw new IllegalArgumentException("\u5831\u8868\u5c0d\u8c61\u4e0d\u5b58\u5728");
            }
            // Lower-casing with Locale.ROOT keeps the address independent of the device language,
            // so the same email gives the same string on every phone.
            String email = matching.getString("email").toLowerCase(Locale.ROOT);
            if (!Owners.email(email)) {
                throw new IllegalArgumentException("\u8acb\u5148\u586b\u6709\u6548\u7684\u67e5\u770b Gmail");
            }
            JSONObject settings = SyncSettings.load(this);
            // Without saved settings the user is sent to the settings flow and nothing is shared;
            // the action must be started again afterwards.
            if (settings == null) {
                googleSyncSettings();
                return;
            }
            JSONObject existingShare = reportShare(audience, subjectId);
            // Refuses to act while an unrevoked share still points at a different endpoint. A
            // record with no endpoint defaults to the current url and passes. For example, a share
            // stored with endpoint A and any status but revoked, while settings now hold B, stays
            // blocked until settings point at A again.
            if (existingShare != null
                    && !existingShare.optString("endpoint", settings.getString("url")).equals(settings.getString("url"))
                    && !existingShare.optString("status").equals("revoked")) {
                throw new IllegalArgumentException("\u4ecd\u6709\u820a Google \u670d\u52d9\u7684\u5206\u4eab\uff0c\u8acb\u5148\u6539\u56de\u539f\u90e8\u7f72\u7db2\u5740\u505c\u6b62\u5206\u4eab");
            }
            // The contract wording is added to the confirmation only for tenant reports whose data
            // sets hasContract.
            new AlertDialog.Builder(this)
                    .setMessage(revoke
                            ? "\u505c\u6b62\u6b64\u5c0d\u8c61\u7684\u5831\u8868\u8207\u5408\u7d04\u5206\u4eab\uff1f\u4e0d\u6703\u522a\u9664\u624b\u6a5f\u5e33\u52d9\u3002"
                            : "\u5c07\u6b64\u5831\u8868"
                            + (audience.equals("tenant") && report.optBoolean("hasContract") ? "\u8207\u5408\u7d04 PDF" : "")
                            + "\u540c\u6b65\u5230\u4f60\u7684 Google \u96f2\u7aef\uff0c\u4e26\u50c5\u6388\u6b0a " + email
                            + " \u552f\u8b80\u67e5\u770b\uff1f\u4e0d\u6703\u5bc4\u9001\u901a\u77e5\u4fe1\uff0c\u9023\u7d50\u7531\u4f60\u81ea\u884c\u50b3\u9001\u3002")
                    .setNegativeButton("\u53d6\u6d88", null)
                    .setPositiveButton(revoke ? "\u505c\u6b62\u5206\u4eab" : "\u78ba\u8a8d\u66f4\u65b0\u8207\u5206\u4eab", (dialog, which) -> {
                        // Set inside the click handler, so cancelling the dialog leaves the flag
                        // untouched.
                        googleSyncRunning = true;
                        // Snapshot of the connection preference taken before the call. It is
                        // compared afterwards to detect settings that changed while the request
                        // was in flight.
                        String connectionBefore = getSharedPreferences("googleSync", MODE_PRIVATE)
                                .getString("connection", "");
                        AlertDialog progressDialog = busy(revoke ? "\u6b63\u5728\u505c\u6b62\u5206\u4eab\u2026" : "\u6b63\u5728\u66f4\u65b0\u5831\u8868\u8207\u78ba\u8a8d\u6b0a\u9650\u2026");
                        new Thread(() -> {
                            try {
                                JSONObject payload = new JSONObject()
                                        .put("audience", audience)
                                        .put("subjectId", subjectId)
                                        .put("email", email);
                                // Revocation sends only audience, subject and email; report data
                                // and the contract go only with a sync.
                                if (!revoke) {
                                    payload.put("data", report);
                                    if (audience.equals("tenant")) {
                                        String contractFile = matching.optString("contractFile");
                                        // The contract name is resolved inside photoDir(). An
                                        // empty name means no contract, and the field is left out
                                        // of the payload.
                                        if (!contractFile.isEmpty()) {
                                            File contract = new File(photoDir(), contractFile);
                                            // Validation runs before the bytes are read, so an
                                            // invalid file aborts the share through the thread's
                                            // catch block. NO_WRAP below keeps the Base64 text
                                            // free of line breaks inside the JSON string.
                                            validateContractPdf(contract);
                                            byte[] bytes = Files.readAllBytes(contract.toPath());
                                            payload.put("contract", new JSONObject()
                                                    .put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP)));
                                        }
                                    }
                                }
                                // The sharedCheck call with no payload goes first. If it throws,
                                // the real request is never sent and the share is marked
                                // unconfirmed.
                                SyncProtocol.send(settings.getString("url"), settings.getString("token"), "sharedCheck", null);
                                JSONObject status = SyncProtocol.send(settings.getString("url"), settings.getString("token"),
                                        revoke ? "sharedRevoke" : "sharedSync", payload);
                                // The flag and progress dialog are cleared before any check, so a
                                // later exception in this block cannot leave them stuck; a closed
                                // screen only marks the share unconfirmed.
                                runOnUiThread(() -> {
                                    googleSyncRunning = false;
                                    if (isFinishing() || isDestroyed()) { markShareUnconfirmed(audience, subjectId); return; }
                                    progressDialog.dismiss();
                                    try {
                                        String connectionAfter = getSharedPreferences("googleSync", MODE_PRIVATE)
                                                .getString("connection", "");
                                        // A changed connection preference discards the response,
                                        // and nothing is saved.
                                        if (!connectionBefore.equals(connectionAfter)) {
                                            throw new IllegalArgumentException("\u540c\u6b65\u8a2d\u5b9a\u5df2\u6539\u8b8a\uff0c\u8acb\u91cd\u65b0\u78ba\u8a8d Google \u5206\u4eab\u72c0\u614b");
                                        }
                                        // Re-parsing the response through toString gives a
                                        // separate object, so adding endpoint does not alter the
                                        // returned status. The stored endpoint is what the
                                        // mismatch check above compares on later calls.
                                        JSONObject record = new JSONObject(status.toString()).put("endpoint", settings.getString("url"));
                                        JSONArray shares = data("reportShares");
                                        boolean found = false;
                                        // Replaces the first record with the same audience and
                                        // subjectId, or appends one, so each call updates at most
                                        // one record per subject.
                                        for (int i = 0; i < shares.length(); i++) {
                                            if (audience.equals(shares.getJSONObject(i).optString("audience"))
                                                    && subjectId.equals(shares.getJSONObject(i).optString("subjectId"))) {
                                                shares.put(i, record);
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (!found) {
                                            shares.put(record);
                                        }
                                        // The refresh, toast and links screen follow only when
                                        // saveChecked reports success.
                                        if (saveChecked("reportShares", shares)) {
                                            render();
                                            refreshPanels();
                                            Toast.makeText(this, revoke
                                                    ? "\u5df2\u78ba\u8a8d\u505c\u6b62\u5206\u4eab" : "\u5df2\u66f4\u65b0\u4e26\u78ba\u8a8d\u6307\u5b9a\u5e33\u865f\u53ef\u67e5\u770b", Toast.LENGTH_LONG).show();
                                            reportLinks(audience, subjectId);
                                        }
                                    } catch (Exception e) {
                                        error(e);
                                    }
                                });
                            } catch (Exception e) {
                                // Any failure while building the payload or in either request
                                // lands here. The share is marked unconfirmed before the error is
                                // shown, and a null exception message is replaced by a fixed one.
                                runOnUiThread(() -> {
                                    googleSyncRunning = false;
                                    if (isFinishing() || isDestroyed()) { markShareUnconfirmed(audience, subjectId); return; }
                                    progressDialog.dismiss();
                                    markShareUnconfirmed(audience, subjectId);
                                    error(new IllegalArgumentException(e.getMessage() == null
                                            ? "\u5206\u4eab\u672a\u5b8c\u6210\uff0c\u8acb\u66f4\u65b0 Google \u90e8\u7f72\u4e26\u91cd\u8a66" : e.getMessage()));
                                });
                            }
                        }).start();
                    }).show();
        } catch (Exception e) {
            // Errors raised before the dialog, such as a missing subject or invalid email, are
            // shown here without any state having changed.
            error(e);
        }
    }

    /**
     * Records that the remote state of a share is unknown after a failed request. The loop has no
     * break, so with duplicate records the last match is updated; with no match, a minimal record
     * is appended. Every exception is swallowed, so this bookkeeping cannot hide the error the
     * caller shows next.
     */
    private void markShareUnconfirmed(String audience, String subjectId) {
        try {
            JSONArray shares = data("reportShares");
            JSONObject record = null;
            for (int index = 0; index < shares.length(); index++) {
                if (audience.equals(shares.getJSONObject(index).optString("audience"))
                        && subjectId.equals(shares.getJSONObject(index).optString("subjectId"))) {
                    record = shares.getJSONObject(index);
                }
            }
            if (record == null) {
                record = new JSONObject().put("audience", audience).put("subjectId", subjectId);
                shares.put(record);
            }
            record.put("status", "unconfirmed");
            JSONObject settings = SyncSettings.load(this);
            if (settings != null) {
                // Endpoint is filled only when settings exist, so the mismatch check in sharedSync
                // can later compare against it.
                record.put("endpoint", settings.optString("url"));
            }
            // Uses save rather than saveChecked, so the outcome is not inspected here.
            save("reportShares", shares);
            refreshPanels();
        } catch (Exception ignored) {
        }
    }

    /**
     * Lists one entry per lease, labelled with unit code, tenant and start. The chosen index maps
     * straight back to the same lease, whose id goes to tenantReport. With no leases the list is
     * empty and only cancel remains.
     */
    private void tenantReportPicker() {
        JSONArray leases = data("leases");
        String[] labels = new String[leases.length()];
        for (int i = 0; i < leases.length(); i++) {
            labels[i] = leases.optJSONObject(i).optString("unitCodeSnapshot") + " \u00b7 "
                    + leases.optJSONObject(i).optString("tenant") + " \u00b7 "
                    + leases.optJSONObject(i).optString("start");
        }
        new AlertDialog.Builder(this).setTitle("\u9078\u64c7\u79df\u7d04")
                .setItems(labels, (dialog, index) -> tenantReport(leases.optJSONObject(index).optString("id")))
                .setNegativeButton("\u53d6\u6d88", null).show();
    }

    /**
     * Builds the owner report panel: an owner spinner, a month field and a content box that
     * populate refills whenever either input changes.
     */
    private void ownerReport() {
        LinearLayout panel = form();
        JSONArray owners = data("owners");
        // Slot 0 is the all-owners entry, so owner i sits at spinner position i + 1. With two
        // owners the spinner holds three items, and position 2 selects owners[1].
        String[] ownerNames = new String[owners.length() + 1];
        ownerNames[0] = "\u5168\u90e8\uff08\u7ba1\u7406\u8005\u672c\u6a5f\uff0c\u4e0d\u5206\u4eab\uff09";
        for (int i = 0; i < owners.length(); i++) ownerNames[i + 1] = owners.optJSONObject(i).optString("name");
        Spinner ownerSelector = choice(panel, "\u5831\u8868\u623f\u6771", ownerNames);
        EditText monthField = dateField(panel, "\u5831\u8868\u6708\u4efd", true);
        LinearLayout contentBox = new LinearLayout(this);
        contentBox.setOrientation(LinearLayout.VERTICAL);
        panel.addView(contentBox);
        Runnable populate = () -> {
            // Cards are added to body, so point it at the content box while rebuilding.
            LinearLayout previousContainer = body;
            body = contentBox;
            contentBox.removeAllViews();
            try {
                // Position 0 gives an empty id, which picks the full manager report instead of a
                // per-owner shared report.
                String selectedOwnerId = ownerSelector.getSelectedItemPosition() == 0 ? "" :
                        owners.getJSONObject(ownerSelector.getSelectedItemPosition() - 1).getString("id");
                // YearMonth.parse needs the month text in year-month form. A partial or malformed
                // value throws and becomes the error card below.
                JSONObject report = selectedOwnerId.isEmpty()
                        ? OwnerReport.build(fullBackup(), YearMonth.parse(dateValue(monthField)))
                        : SharedReports.owner(fullBackup(), YearMonth.parse(dateValue(monthField)), selectedOwnerId);
                card("\u6bcf\u6708\u7e3d\u89bd", ownerSummary(report.getJSONObject("total")));
                compactInfoHeader("\u5831\u8868\u53e3\u5f91", "\u9ede\u8aaa\u660e\u67e5\u770b\u5b8c\u6574\u5167\u5bb9",
                        "\u5e33\u55ae\u61c9\u6536\u6309\u5e33\u55ae\u6708\u4efd\uff1b\u62b5\u4ed8\u72c0\u614b\u622a\u81f3\u6708\u5e95\uff0c\u5305\u542b\u62bc\u91d1\u62b5\u4ed8\u3002\u5be6\u6536\u6309\u6536\u5230\u65e5\u671f\uff0c\u79df\u91d1\u8207\u6c34\u96fb\u5408\u4f75\u3002\u62bc\u91d1\u4e0d\u5217\u6536\u5165\uff0c\u63d0\u6b3e\u8f49\u5e33\u4e0d\u5217\u652f\u51fa\u3002\u672a\u5efa\u5e33\u55ae\u4e0d\u4ee3\u8868\u5df2\u7e73\u6e05\uff1b\u6b64\u6de8\u6536\u6b3e\u4e0d\u662f\u9280\u884c\u9918\u984d\u6216\u6703\u8a08\u640d\u76ca\u3002");
                // Sharing and link actions are offered only for a specific owner; the all-owners
                // view gets an explanatory card instead.
                if (!selectedOwnerId.isEmpty()) {
                    String ownerId = selectedOwnerId;
                    JSONObject selectedReport = report;
                    action("\u66f4\u65b0\u4e26\u5206\u4eab\u6b64\u623f\u6771\u5831\u8868", () -> sharedSync("owner", ownerId, selectedReport, false));
                    action("\u5831\u8868\u9023\u7d50\u8207\u505c\u6b62\u5206\u4eab", () -> reportLinks("owner", ownerId));
                } else {
                    card("\u5206\u4eab\u524d\u8acb\u5148\u9078\u623f\u6771", "\u7ba1\u7406\u8005\u7e3d\u8868\u542b\u5168\u90e8\u8cc7\u6599\uff0c\u50c5\u4f9b\u672c\u6a5f\u67e5\u770b\u8207\u532f\u51fa\u3002\u8acb\u5148\u5728\u623f\u6771\u8207\u6b78\u5c6c\u7ba1\u7406\u6307\u5b9a\u4e0d\u52d5\u7522\u3001\u5e33\u6236\uff0c\u518d\u9078\u623f\u6771\u7522\u751f\u53bb\u500b\u8cc7\u5831\u8868\u3002");
                }
                // Both exports use the report built in this pass, so they match the owner and
                // month currently selected.
                JSONObject selectedReport = report;
                action("\u532f\u51faExcel\u5831\u8868\uff08\u5343\u4f4d\u9017\u9ede\uff0f\u5206\u5de5\u4f5c\u8868\uff09", () -> exportOwnerWorkbook(selectedReport));
                action("\u532f\u51fa\u6b64\u6708\u4efdCSV\uff08\u539f\u59cb\u8cc7\u6599\uff09", () -> exportOwnerReport(selectedReport));
                action("立即同步", () -> googleSync(selectedReport, false));
                JSONArray properties = report.getJSONArray("properties");
                for (int i = 0; i < properties.length(); i++) {
                    JSONObject item = properties.getJSONObject(i);
                    card(item.getString("name"), ownerSummary(item));
                }
                // Unit and account cards appear only in a per-owner report.
                if (!selectedOwnerId.isEmpty()) {
                    JSONArray units = report.getJSONArray("units");
                    for (int i = 0; i < units.length(); i++) {
                        JSONObject unit = units.getJSONObject(i);
                        card(propertyName(unit.getString("propertyId")) + " \u00b7 " + unit.getString("code"),
                                unit.getString("status") + (unit.has("end") ? " \u00b7 \u79df\u671f\u81f3 " + unit.getString("end") : ""));
                    }
                    JSONArray accounts = report.getJSONArray("accounts");
                    for (int i = 0; i < accounts.length(); i++) {
                        JSONObject account = accounts.getJSONObject(i);
                        // Accounts flagged withheld show a notice instead of a balance; the others
                        // show the month-end balance through fmt.
                        card(account.getString("name"), account.optBoolean("withheld")
                                ? "\u5e33\u6236\u542b\u5c1a\u672a\u6838\u5c0d\u6b78\u5c6c\u7684\u4ea4\u6613\uff0c\u66ab\u4e0d\u516c\u958b\u9918\u984d"
                                : "\u6708\u5e95\u5e33\u9762\u9918\u984d $" + fmt(account.getLong("balance")));
                    }
                }
                JSONArray tenants = report.getJSONArray("tenants");
                for (int i = 0; i < tenants.length(); i++) {
                    JSONObject tenant = tenants.getJSONObject(i);
                    // The tenant name is added to the title only in the all-owners view; per-owner
                    // reports leave it out.
                    card(propertyName(tenant.getString("propertyId")) + " \u00b7 " + tenant.getString("code") +
                            (selectedOwnerId.isEmpty() ? " \u00b7 " + tenant.getString("name") : ""),
                            tenant.getString("status") + "\n" +
                            "\u672c\u6708\u5df2\u5efa\u5e33\u55ae $" + tenant.getLong("billed") + " \u00b7 \u6708\u5e95\u5df2\u62b5\u4ed8 $" + tenant.getLong("paid") + "\n" +
                            "\u672c\u6708\u5e33\u55ae\u672a\u4ed8 $" + tenant.getLong("remaining") + "\n" +
                            "\u672c\u6708\u79df\u91d1\u6c34\u96fb\u5be6\u6536 $" + tenant.getLong("cash") + " \u00b7 \u7d50\u7b97\u88dc\u7e73 $" + tenant.getLong("topups") + "\n" +
                            "\u6708\u5e95\u6301\u6709\u62bc\u91d1 $" + tenant.getLong("held"));
                }
            } catch (Exception exception) {
                // Any failure, including a missing report key or a bad month, replaces the content
                // with this single card.
                card("\u5831\u8868\u7121\u6cd5\u7522\u751f", "\u8acb\u6aa2\u67e5\u5e33\u52d9\u8cc7\u6599\uff1a" + exception.getMessage());
            } finally {
                body = previousContainer;
            }
        };
        // Fires on every text change, so each keystroke rebuilds the report, and incomplete months
        // show the error card until the value parses.
        monthField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                populate.run();
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Initial fill, run before the spinner listener is attached.
        populate.run();
        ownerSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                populate.run();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        showPanel("\u623f\u6771\u7684\u6bcf\u6708\u7e3d\u5831\u8868", panel, populate);
    }

    /**
     * Turns a summary object into multi-line text, used for both the total and each property.
     * Every value is read with getInt or getLong, so a missing key throws JSONException, which
     * populate turns into the error card.
     */
    private String ownerSummary(JSONObject summary) throws JSONException {
        return "\u672c\u6708\u5df2\u5efa\u5e33\u55ae $" + summary.getLong("billed") + " \u00b7 " +
                summary.getInt("invoiceCount") + " \u7b46\n" +
                "\u622a\u81f3\u6708\u5e95\u5df2\u62b5\u4ed8 $" + summary.getLong("paid") + " \u00b7 \u672c\u6708\u5e33\u55ae\u672a\u4ed8 $" +
                summary.getLong("remaining") + "\n" +
                "\u672c\u6708\u79df\u91d1\u6c34\u96fb\u5be6\u6536 $" + summary.getLong("cash") + "\n" +
                "\u672c\u6708\u7d50\u7b97\u88dc\u7e73\u5be6\u6536 $" + summary.getLong("topups") + "\n" +
                "\u672c\u6708\u5206\u6524\u652f\u51fa $" + summary.getLong("expenses") + "\n" +
                "\u672c\u6708\u6de8\u6536\u6b3e $" + summary.getLong("net") + "\uff08\u4e0d\u542b\u62bc\u91d1\u53ca\u8f49\u5e33\uff09\n" +
                "\u6708\u5e95\u6301\u6709\u62bc\u91d1 $" + summary.getLong("held");
    }

    /**
     * Converts an ISO-8601 instant to Taipei local time; an instant at 00:00 UTC prints as 08:00
     * the same day, since that zone is eight hours ahead. Null or unparsable input returns the
     * fallback text.
     */
    private String syncTime(String iso) {
        try {
            return Instant.parse(iso).atZone(ZoneId.of("Asia/Taipei"))
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        } catch (Exception ignored) { return "\u5c1a\u672a\u540c\u6b65"; }
    }

    /**
     * Checks the saved endpoint with a sharedCheck request alone. Unlike sharedSync, it returns
     * silently when settings are missing or a sync is running. The settings check comes before the
     * flag is set, so an early return never leaves the flag stuck.
     */
    private void testSharedConnection() {
        try {
            JSONObject settings = SyncSettings.load(this);
            if (settings == null) return;
            if (googleSyncRunning) return;
            googleSyncRunning = true;
            AlertDialog progress = busy("\u6b63\u5728\u78ba\u8a8d\u65b0\u7248 Google \u5831\u8868\u670d\u52d9\u2026");
            new Thread(() -> {
                try {
                    SyncProtocol.send(settings.getString("url"), settings.getString("token"), "sharedCheck", null);
                    runOnUiThread(() -> {
                        googleSyncRunning = false;
                        // commit writes the status text synchronously before the confirmation
                        // dialog appears.
                        getSharedPreferences("googleSync", MODE_PRIVATE).edit()
                                .putString("status", "\u65b0\u7248\u9023\u7dda\u6210\u529f\uff0c\u5c1a\u672a\u4e0a\u50b3\u5e33\u52d9\u6216\u5206\u4eab").commit();
                        if (isFinishing() || isDestroyed()) return;
                        progress.dismiss();
                        new AlertDialog.Builder(this)
                                .setMessage("\u65b0\u7248\u9023\u7dda\u6210\u529f\u3002\u8acb\u5148\u8a2d\u5b9a\u623f\u6771\u6b78\u5c6c\uff0c\u518d\u5230\u623f\u6771\uff0f\u79df\u5ba2\u5831\u8868\u9810\u89bd\u4e26\u78ba\u8a8d\u5206\u4eab\u3002")
                                .setPositiveButton("\u77e5\u9053\u4e86", null).show();
                    });
                } catch (Exception e) {
                    // Failure clears the flag and, while the screen is open, shows an error
                    // with the exception message appended after a fixed hint.
                    runOnUiThread(() -> {
                        googleSyncRunning = false;
                        if (isFinishing() || isDestroyed()) return;
                        progress.dismiss();
                        error(new IllegalArgumentException("\u65b0\u7248\u670d\u52d9\u5c1a\u672a\u78ba\u8a8d\uff0c\u8acb\u6aa2\u67e5 Code.gs\u3001Shared.gs\u3001\u8cc7\u8a0a\u6e05\u55ae\u8207\u91cd\u65b0\u90e8\u7f72\u8a2d\u5b9a\u3002\n" + e.getMessage()));
                    });
                }
            }).start();
        } catch (Exception e) { error(e); }
    }

/*
 * Lets the user set up and run a manual Google sync of monthly reports, export owner reports as
 * Excel or CSV files through the system document picker, and match recorded cash receipts to
 * accounts. Sync and export work runs on a background thread behind a busy dialog, and results
 * come back through runOnUiThread. Each export has two steps: the report is first committed to
 * "workflow" preferences, then the create-document picker opens as EXPORT_WORKBOOK or EXPORT_REPORT. A
 * write method later reads that snapshot for the chosen Uri and removes it only after a successful
 * write. The googleSyncRunning flag stops syncs from overlapping and blocks settings changes while
 * a sync runs.
 */

    private void googleSyncSettings() {
        LinearLayout f = form();
        EditText url = field(f, "Google部署網址（/exec）");
        EditText token = field(f, "App同步金鑰");
        // The token is masked and kept out of autofill, so the secret is not offered to autofill
        // services.
        token.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        token.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        try {
            JSONObject old = SyncSettings.load(this);
            if (old != null) {
                url.setText(old.getString("url"));
                token.setText(old.getString("token"));
            }
        } catch (Exception ignored) {
            // A failed load still opens the dialog with empty fields and a notice, so the user can
            // re-enter settings instead of being locked out.
            f.addView(text("設定無法解密，請重新填寫連線資訊。", 14, uiColor(Color.DKGRAY)));
        }
        SharedPreferences prefs = getSharedPreferences("googleSync", MODE_PRIVATE);
        f.addView(text("需部署新版 Code.gs、Shared.gs 與資訊清單，重新授權 Sheets／Drive 後更新部署。房東與租客分開手動同步，成功確認權限後才提供連結。金鑰只保存在手機，不放完整備份或GitHub。",
                14, uiColor(Color.DKGRAY)));
        // Shows the "lastMonth", "lastSuccess" and "status" values that googleSync records after
        // each attempt.
        f.addView(text("最後成功月份：" + prefs.getString("lastMonth", "尚未同步")
                + "\n最後成功時間：" + syncTime(prefs.getString("lastSuccess", ""))
                + "\n最近結果：" + prefs.getString("status", "尚未測試連線"),
                14, uiColor(Color.DKGRAY)));

        ScrollView scroll = new ScrollView(this);
        scroll.addView(f);
        AlertDialog dialog = new FullFormDialog("Google 同步設定", scroll, "儲存", "測試連線");
        // Button listeners are attached once the dialog is shown, when getButton can return the
        // buttons. They dismiss the dialog only after a successful save, so a validation error
        // keeps the form open.
        dialog.setOnShowListener(shown -> {
            Runnable save = () -> {
                try {
                    if (googleSyncRunning) throw new IllegalArgumentException("同步正在執行，請完成後再變更設定");
                    String u = requiredText(url), secret = requiredText(token);
                    JSONObject old = null;
                    try { old = SyncSettings.load(this); } catch (Exception ignored) {}
                    // Unchanged settings are not rewritten. A failed or empty load counts as a
                    // change, so the entered values are saved.
                    if (old == null || !u.equals(old.optString("url")) || !secret.equals(old.optString("token")))
                        SyncSettings.save(this, u, secret);
                    dialog.dismiss();
                    render();
                } catch (Exception e) { error(e); }
            };
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> save.run());
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
                save.run();
                // Whether the dialog is still showing tells whether save succeeded. A validation
                // error leaves it open and skips the connection test.
                if (!dialog.isShowing()) testSharedConnection();
            });
        });
        dialog.show();
    }

    private void googleSync(JSONObject request, boolean connectionCheck) {
        if (googleSyncRunning) {
            error(new IllegalArgumentException("同步正在執行，請稍候"));
            return;
        }
        JSONObject settings;
        try {
            settings = SyncSettings.load(this);
            if (settings == null) {
                // With no stored settings, the settings dialog opens and this request is dropped;
                // the user has to start the sync again.
                googleSyncSettings();
                return;
            }
        } catch (Exception e) {
            error(new IllegalArgumentException("同步設定無法讀取，請重新設定"));
            return;
        }
        googleSyncRunning = true;
        SharedPreferences prefs = getSharedPreferences("googleSync", MODE_PRIVATE);
        // Snapshot of the "connection" value at start, compared after the response arrives. If it
        // differs, the response is rejected and its URL and month are not recorded.
        String startedConnection = prefs.getString("connection", "");
        AlertDialog dialog = busy(connectionCheck ? "正在測試Google連線…" : "正在同步選定月份報表…");
        new Thread(() -> {
            try {
                JSONObject response = SyncProtocol.send(settings.getString("url"), settings.getString("token"),
                        connectionCheck ? "check" : "sync", request);
                SharedPreferences current = getSharedPreferences("googleSync", MODE_PRIVATE);
                if (!startedConnection.equals(current.getString("connection", ""))) {
                    throw new IOException("同步設定已變更，請重新測試連線");
                }
                // A connection check stores only reportUrl and status, while a sync also records
                // month and syncedAt. A missing key makes getString throw, so the error path
                // records the failure instead.
                SharedPreferences.Editor edit = current.edit()
                        .putString("reportUrl", response.getString("url"))
                        .putString("status", connectionCheck ? "連線成功，尚未同步本次報表" : "成功同步選定月份（手機後續變動需再同步）");
                if (!connectionCheck) edit.putString("lastMonth", response.getString("month"))
                        .putString("lastSuccess", response.getString("syncedAt"));
                // A synchronous commit is used here because it runs off the UI thread, and the
                // write is done before the result is shown.
                edit.commit();
                runOnUiThread(() -> {
                    googleSyncRunning = false;
                    // The flag is cleared before the finishing check, so later syncs are not
                    // blocked even when no dialog can be shown.
                    if (isFinishing() || isDestroyed()) return;
                    dialog.dismiss();
                    new AlertDialog.Builder(this).setMessage(connectionCheck
                            ? "連線成功，未上傳帳務。回到房東月報選月份後，點立即同步。"
                            : "此月份房東報表已更新；之後修改帳務需再同步。租客雲端報表尚未啟用。")
                            .setNegativeButton("關閉", null)
                            .setPositiveButton("開啟試算表", (ignored, which) -> {
                                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.optString("url")))); }
                                catch (Exception e) { error(new IllegalArgumentException("手機沒有可開啟試算表的App")); }
                            }).show();
                });
            } catch (Exception e) {
                // A timeout gets its own message because the server may already have applied the
                // sync. Any other exception uses its own message, and a null message falls back to
                // the generic text in both the stored status and the shown error.
                String message = e instanceof SocketTimeoutException
                        ? "同步逾時；Google可能已收到，請核對試算表再重試，同月份重試不會追加交易。" : e.getMessage();
                getSharedPreferences("googleSync", MODE_PRIVATE)
                        .edit().putString("status", message == null ? "同步失敗，請檢查網路及部署設定" : message).commit();
                runOnUiThread(() -> { googleSyncRunning = false; if (!isFinishing() && !isDestroyed()) { dialog.dismiss(); error(new IllegalArgumentException(message == null ? "同步失敗，請檢查網路及部署設定" : message)); } });
            }
        }).start();
    }

    private void exportOwnerWorkbook(JSONObject report) {
        try {
            // The snapshot is committed synchronously before the picker opens. If commit returns
            // false, an IOException is thrown and the picker never opens; otherwise the snapshot
            // persists while the picker is in front. For a month value M, the suggested name is
            // "rental-owner-M.xlsx".
            if (!getSharedPreferences("workflow", MODE_PRIVATE).edit()
                    .putString("pendingWorkbook", report.toString()).commit()) throw new IOException("報表快照保存失敗");
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                    .putExtra(Intent.EXTRA_TITLE,
                            "rental-owner-" + report.getString("month") + ".xlsx"), EXPORT_WORKBOOK);
        } catch (Exception e) { error(e); }
    }

    private void writeOwnerWorkbook(Uri uri) {
        String snapshot = getSharedPreferences("workflow", MODE_PRIVATE).getString("pendingWorkbook", null);
        if (snapshot == null) { error(new IllegalArgumentException("報表快照遺失，請重新匯出")); return; }
        AlertDialog dialog = busy("正在匯出Excel報表…");
        new Thread(() -> {
            // Mode "wt" truncates an existing file, so re-exporting to the same document
            // overwrites it rather than appending. Try-with-resources closes the stream on both
            // paths.
            try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                if (out == null) throw new IOException("無法開啟檔案");
                OwnerWorkbook.write(out, new JSONObject(snapshot));
                // The snapshot is removed only after a successful write, so a failed export can be
                // retried from the same snapshot once the partial file is deleted.
                runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) dialog.dismiss(); getSharedPreferences("workflow", MODE_PRIVATE).edit()
                        .remove("pendingWorkbook").commit(); Toast.makeText(this,
                        "Excel報表已匯出，金額含千位逗點格式", Toast.LENGTH_LONG).show(); });
            } catch (Exception e) { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) { dialog.dismiss(); error(new IllegalArgumentException(
                    "Excel匯出失敗，請刪除未完成檔案並重試：" + e.getMessage())); } }); }
        }).start();
    }

    private void exportOwnerReport(JSONObject report) {
        try {
            // The CSV text is built before the picker opens, so the later write only copies the
            // stored string.
            String csv = OwnerReport.csv(report);
            if (!getSharedPreferences("workflow", MODE_PRIVATE).edit()
                    .putString("pendingReport", csv).commit()) throw new IOException("報表快照保存失敗");
            Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("text/csv")
                    .putExtra(Intent.EXTRA_TITLE, "rental-owner-" + report.getString("month") + ".csv");
            startActivityForResult(save, EXPORT_REPORT);
        } catch (Exception e) { error(e); }
    }

    private void writeOwnerReport(Uri uri) {
        String snapshot = getSharedPreferences("workflow", MODE_PRIVATE).getString("pendingReport", null);
        if (snapshot == null) { error(new IllegalArgumentException("報表快照遺失，請重新匯出")); return; }
        AlertDialog dialog = busy("正在匯出報表…");
        new Thread(() -> {
            try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                if (out == null) throw new IOException("無法開啟檔案");
                // Written as UTF-8 bytes with no further conversion.
                out.write(snapshot.getBytes(StandardCharsets.UTF_8));
                runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) dialog.dismiss(); getSharedPreferences("workflow", MODE_PRIVATE)
                        .edit().remove("pendingReport").commit(); Toast.makeText(this,
                        "CSV已匯出；可自行匯入Google試算表", Toast.LENGTH_LONG).show(); });
            } catch (Exception e) { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) {
                dialog.dismiss(); error(new IllegalArgumentException("報表匯出失敗，請刪除未完成檔案並重試：" + e.getMessage())); } }); }
        }).start();
    }

    private void receiptAccountForm(JSONObject item, List<JSONObject> all) {
        LinearLayout f = form();
        Spinner account = accountChoice(f, all, "核對後的實際收款帳戶");
        // Preselects the receipt's current account. If no id matches, the spinner keeps its
        // default, and if ids repeat, the last match wins.
        for (int i = 0; i < all.size(); i++)
            if (all.get(i).optString("id").equals(item.optString("accountId"))) account.setSelection(i);
        f.addView(text("原記錄：" + item.optString("account") + "\n目前對應：" + accountName(item.optString("accountId")) +
                "\n只更正帳戶關聯，不重複收款或改帳單分配。", 14, uiColor(Color.DKGRAY)));
        AlertDialog dialog = fullForm("對應／更正收款帳戶", f, "確認核對後帳戶");
        dialog.setOnShowListener(v -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
            try {
                JSONArray rows = data("receipts");
                // Every row with a matching id gets the new accountId, and no other field changes.
                // The selected position indexes into all, the same list passed to accountChoice.
                for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getString("id").equals(item.getString("id")))
                    rows.getJSONObject(i).put("accountId", all.get(account.getSelectedItemPosition()).getString("id"));
                // The dialog closes only when saveChecked reports success; otherwise it stays open
                // for another try.
                if (saveChecked("receipts", rows)) { dialog.dismiss(); render(); Toast.makeText(this,
                        "帳戶對應已保存", Toast.LENGTH_LONG).show(); }
            } catch (Exception e) { error(e); }
        }));
        dialog.show();
    }

    private void linkReceipts() {
        List<JSONObject> all = accountRows();
        // Without any accounts there is nothing to select, so the form is not built.
        if (all.isEmpty()) { error(new IllegalArgumentException("請先建立帳戶")); return; }
        LinearLayout f = form(); f.addView(text("逐筆核對存摺後選擇實際收款帳戶。不猜帳戶、不新增收款；起算日前不再加減餘額。",
                14, uiColor(Color.DKGRAY)));
        CheckBox showLinked = new CheckBox(this); showLinked.setText("也顯示已對應收款（可更正帳戶）"); f.addView(showLinked);
        EditText q = field(f, "搜尋日期、原帳戶文字或金額");
        LinearLayout rows = new LinearLayout(this); rows.setOrientation(LinearLayout.VERTICAL); f.addView(rows);
        // Cards are added to "body", so it is pointed at the result list while refreshing.
        Runnable refresh = () -> { rows.removeAllViews(); LinearLayout old = body; body = rows;
            try { JSONArray receipts = data("receipts"); boolean any = false;
                // Iterates in reverse stored order, so the last stored receipt is listed first.
                for (int i = receipts.length() - 1; i >= 0; i--) { JSONObject item = receipts.getJSONObject(i);
                    // optBoolean defaults to true, so receipts without a "cash" field are treated
                    // as cash and only an explicit false is skipped.
                    if (!item.optBoolean("cash", true)) continue;
                    // Unless the checkbox is ticked, receipts that already have a non-empty
                    // accountId are hidden.
                    if (!showLinked.isChecked() && !item.optString("accountId").isEmpty()) continue;
                    String line = item.getString("date") + " · " + receiptTenant(item) + " · " +
                            item.getString("account") + " · $" + item.getLong("amount");
                    // A case-sensitive substring match on the composed line, where an empty query
                    // matches every row. For example, "500" matches a line ending "$1500".
                    if (line.contains(q.getText().toString().trim())) { any = true;
                        tapCard(line, "目前對應：" + accountName(item.optString("accountId")),
                                () -> receiptAccountForm(item, all)); }
                } if (!any) card("沒有符合的收款", "已對應收款依實際日期與起算日計入帳面。可勾選顯示已對應紀錄或調整搜尋。"); }
            catch (Exception e) { error(e); } finally { body = old; } };
        // Toggling the checkbox or typing reruns refresh, which rereads "receipts" every time, so
        // edits saved in receiptAccountForm appear on the next change.
        showLinked.setOnCheckedChangeListener((button, checked) -> refresh.run());
        q.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){refresh.run();} public void afterTextChanged(Editable e){}});
        // The list is filled before the panel is shown.
        refresh.run(); showPanel("對應／更正收款帳戶", f, refresh);
    }

/*
 * Builds several screens of a rental bookkeeping activity: a monthly income and expense report,
 * expense photo capture and a photo gallery, and the attachment rows of a lease editor. Report
 * rendering temporarily points the shared body field at the report container so the card helpers
 * draw into it. Expense photos follow a fixed round trip: pickExpensePhoto saves the draft under a
 * workflow preference and launches the camera or document picker, expensePhotoResult copies or
 * checks the image off the UI thread, and reopenExpensePhotoDraft attaches or deletes the file and
 * reopens the form. Thumbnails decode on a two-thread pool and post back to the UI thread.
 */

    private void expenseReport() {
        LinearLayout form = form();
        EditText month = dateField(form, "收支月份", true);
        // Defaults to the current month; YearMonth.toString gives the yyyy-MM form that the date
        // prefix checks below rely on.
        month.setText(YearMonth.from(today()).toString());
        LinearLayout results = new LinearLayout(this);
        results.setOrientation(LinearLayout.VERTICAL);
        form.addView(results);
        // Rebuilds every card from scratch; it runs once right away, again on every edit of the
        // month field, and is handed to showPanel as its refresh action.
        Runnable refresh = () -> {
            results.removeAllViews();
            // Cards are added to body, so point it at the report container while rebuilding.
            LinearLayout old = body;
            body = results;
            try {
                // Any parse or JSON failure in this block jumps to the catch, which draws an
                // invalid-month card into the same results area.
                YearMonth selected = YearMonth.parse(dateValue(month));
                JSONArray expenses = data("expenses");
                JSONArray properties = data("properties");
                // Inclusive bounds as ISO day strings, e.g. a leap-year February gives day 1 to
                // day 29; the totals take these bounds, while the listing loops match the yyyy-MM
                // prefix instead.
                String from = selected.atDay(1).toString();
                String to = selected.atEndOfMonth().toString();
                // A null property argument asks for the overall total; the per-property loop below
                // passes each property's id instead.
                card(selected + " 一般收入", "合計 $" + fmt(Income.total(data("incomes"), from, to, null))
                        + "（銀行利息等，與租金收款分開）");
                for (int i = 0; i < data("incomes").length(); i++) {
                    JSONObject income = data("incomes").getJSONObject(i);
                    // Voided incomes are skipped; a date such as yyyy-MM-15 matches because it
                    // starts with the selected yyyy-MM string.
                    if (!income.optBoolean("void") && income.getString("date").startsWith(selected.toString()))
                        incomeCard(income);
                }
                card(selected + " 已登錄支出", "合計 $"
                        + Bookkeeping.expenseTotal(expenses, from, to, null)
                        + "\n包含房貸整筆扣款；此為現金支出，不是會計損益。轉帳、不計收支紀錄與已撤銷錯誤不列支出。資料仍在補登，未登錄不表示沒有費用。");
                for (int i = 0; i < properties.length(); i++) {
                    JSONObject property = properties.getJSONObject(i);
                    card(property.getString("name"), "分攤支出 $" + Bookkeeping.expenseTotal(expenses, from, to,
                            property.getString("id")));
                }
                // Every category gets a card, even one whose total is $0, in the order stored
                // under expenseCategories.
                for (int i = 0; i < data("expenseCategories").length(); i++) {
                    String categoryId = data("expenseCategories").optJSONObject(i).optString("id");
                    long total = 0;
                    for (int e = 0; e < expenses.length(); e++) {
                        JSONObject expense = expenses.getJSONObject(e);
                        // Same filters as the overall total: not void and not excluded by
                        // MovementStats, plus a matching month prefix and category id.
                        if (!expense.optBoolean("void") && !MovementStats.excluded(expense)
                                && expense.getString("date").startsWith(selected.toString())
                                && categoryId.equals(expense.getString("category")))
                            total += expense.getLong("amount");
                    }
                    card(categoryName(categoryId), "$" + total);
                }
                // Unlike the totals, this listing drops only voided entries, so entries excluded
                // by MovementStats still appear as cards.
                List<JSONObject> monthExpenses = new ArrayList<>();
                for (int i = 0; i < expenses.length(); i++) {
                    JSONObject expense = expenses.getJSONObject(i);
                    if (!expense.optBoolean("void") && expense.getString("date").startsWith(selected.toString()))
                        monthExpenses.add(expense);
                }
                // ISO date strings compare in date order, so reversing puts the newest expense
                // first; a missing date becomes an empty string and sorts last.
                monthExpenses.sort(Comparator.comparing((JSONObject expense) -> expense.optString("date")).reversed());
                for (JSONObject expense : monthExpenses) {
                    StringBuilder body = new StringBuilder(accountName(expense.getString("accountId")) + "\n"
                            + expense.getString("description"));
                    JSONArray splits = expense.getJSONArray("splits");
                    for (int i = 0; i < splits.length(); i++)
                        body.append("\n").append(propertyName(splits.getJSONObject(i).getString("propertyId")))
                                .append(" $").append(splits.getJSONObject(i).getLong("amount"));
                    expenseCard(expense);
                }
            } catch (Exception ex) {
                card("請選擇有效月份", "點選月份欄位選取年與月");
            } finally {
                // Restoring in finally means a failed refresh cannot leave later panels drawing
                // into the report area.
                body = old;
            }
        };
        month.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
                // Refreshes on every keystroke or picker change; partial text simply fails
                // YearMonth.parse and shows the invalid-month card until it is complete.
                refresh.run();
            }

            public void afterTextChanged(Editable s) {
            }
        });
        refresh.run();
        showPanel("收支報表", form, refresh);
    }

    /**
     * Decodes a small preview of a stored photo on the expenseImages pool and posts it to the
     * view; on failure only the content description changes and the image stays empty.
     */
    private void loadExpenseThumbnail(ImageView view, String name) {
        view.setContentDescription("照片縮圖，點擊查看");
        expenseImages.execute(() -> {
            try {
                File file = new File(photoDir(), name);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // The first pass reads only the dimensions, so no pixel memory is allocated; a
                // missing or non-image file yields non-positive sizes and is treated as an error.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
                    throw new java.io.IOException();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Doubles the sample size until the longer side fits within 256 px; a 4000x3000
                // photo goes through 1, 2, 4, 8 and 16, and decodes at about 250x187.
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 256)
                    options.inSampleSize *= 2;
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                if (bitmap == null)
                    throw new java.io.IOException();
                runOnUiThread(() -> {
                    // If the activity was destroyed while decoding, the bitmap is released instead
                    // of being set on a view that is no longer shown.
                    if (isDestroyed()) {
                        bitmap.recycle();
                    } else
                        view.setImageBitmap(bitmap);
                });
            } catch (Exception ex) {
                runOnUiThread(() -> view.setContentDescription("照片無法載入，請查看完整備份"));
            }
        });
    }

    private void expensePhotoGallery(JSONObject draft) {
        try {
            JSONArray names = ExpensePhotos.photos(draft);
            LinearLayout wrapper = form();
            wrapper.addView(text("共 " + names.length() + " 張照片；點縮圖查看原圖", 14,
                    uiColor(Color.DKGRAY)));
            for (int i = 0; i < names.length(); i++)
                photoAttachmentRow(wrapper, "照片憑證 " + (i + 1), names.getString(i), null);
            showPanel("支出照片憑證", wrapper);
        } catch (Exception ex) {
            // Any JSON or photo-list error is reported through error instead of opening the panel.
            error(ex);
        }
    }

    /**
     * Saves the whole draft before leaving the app so the form can be rebuilt when the result
     * returns; launched tells the caller that the form was dismissed because another activity
     * started.
     */
    private void pickExpensePhoto(JSONObject draft, JSONObject original, Dialog parent, boolean[] launched) {
        new AlertDialog.Builder(this).setTitle("照片來源")
                .setItems(new String[] { "開啟相機拍照", "從相簿／檔案選取" }, (dialog, choice) -> {
                    // The name is chosen before either source is launched, so the camera writes to
                    // it directly and the picker path copies into it later.
                    String file = "exp-" + UUID.randomUUID() + ".jpg";
                    try {
                        JSONObject pending = new JSONObject().put("draft", draft)
                                .put("original", original == null ? JSONObject.NULL : original)
                                .put("file", file);
                        // commit writes synchronously and reports failure; launching without a
                        // saved draft would lose the form data, so a failed save aborts here.
                        if (!getSharedPreferences("workflow", MODE_PRIVATE).edit()
                                .putString("pendingExpensePhoto", pending.toString()).commit())
                            throw new java.io.IOException("草稿保存失敗");
                        if (choice == 0) {
                            Uri uri = photoUri(file); photoDir();
                            Intent request = new Intent(
                                    android.provider.MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
                                            android.provider.MediaStore.EXTRA_OUTPUT, uri)
                                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // Attaching the URI as clip data as well lets the grant flags reach
                            // the camera app that receives the EXTRA_OUTPUT URI.
                            request.setClipData(ClipData.newRawUri("expense", uri));
                            // CAMERA_EXPENSE is the camera path and PICK_EXPENSE the picker;
                            // expensePhotoResult branches on these values.
                            startActivityForResult(request, CAMERA_EXPENSE);
                        } else {
                            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(
                                    Intent.CATEGORY_OPENABLE).setType("image/*"), PICK_EXPENSE);
                        }
                        launched[0] = true;
                        parent.dismiss();
                    } catch (Exception ex) {
                        // Rolls back both the saved draft and any file under the chosen name, so a
                        // failed launch leaves no pending state behind.
                        getSharedPreferences("workflow", MODE_PRIVATE).edit().remove("pendingExpensePhoto")
                                .commit();
                        new File(photoDir(), file).delete();
                        error(new IllegalArgumentException("無法啟動相機或相簿，表單資料保留，請重試"));
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Last step of the photo round trip: on success the file is added to both photos and
     * ownedPhotos, otherwise it is deleted. The pending key is cleared before the form reopens, so
     * a repeated result finds nothing and returns.
     */
    private void reopenExpensePhotoDraft(JSONObject pending, boolean addPhoto) {
        try {
            JSONObject draft = pending.getJSONObject("draft");
            String file = pending.getString("file");
            if (addPhoto) {
                draft.getJSONArray("photos").put(file);
                draft.getJSONArray("ownedPhotos").put(file);
                ExpensePhotos.photos(draft);
            } else
                new File(photoDir(), file).delete();
            getSharedPreferences("workflow", MODE_PRIVATE).edit().remove("pendingExpensePhoto").commit();
            // original is stored as JSON null when the draft is a new expense, and is turned back
            // into a Java null here.
            expenseForm(draft, pending.isNull("original") ? null : pending.getJSONObject("original"));
        } catch (Exception ex) {
            error(ex);
        }
    }

    private void expensePhotoResult(int request, int result, Intent data) {
        String saved = getSharedPreferences("workflow", MODE_PRIVATE).getString("pendingExpensePhoto", null);
        // Returns without action when no draft is pending, either because the key was already
        // consumed or because it was never written.
        if (saved == null)
            return;
        try {
            JSONObject pending = new JSONObject(saved);
            String file = pending.getString("file");
            // Refuses to touch any file whose stored name ExpensePhotos.photoName rejects.
            if (!ExpensePhotos.photoName(file))
                throw new java.io.IOException();
            // Drops the temporary read/write grant given for the camera, whatever the outcome.
            revokeUriPermission(photoUri(file),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Cancelled results, and picker results without a URI, delete the file and reopen the
            // draft unchanged.
            if (result != RESULT_OK || (request == PICK_EXPENSE && (data == null || data.getData() == null))) {
                reopenExpensePhotoDraft(pending, false);
                return;
            }
            AlertDialog progress = busy("正在讀取照片…");
            new Thread(() -> {
                try {
                    File target = new File(photoDir(), file);
                    // Only the picker result needs copying; for the camera result the other app
                    // already wrote the image to target.
                    if (request == PICK_EXPENSE) {
                        try (InputStream input = getContentResolver().openInputStream(data.getData());
                                FileOutputStream output = new FileOutputStream(target)) {
                            if (input == null)
                                throw new java.io.IOException();
                            byte[] buffer = new byte[8192];
                            long copied = 0;
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                copied += read;
                                // The count is checked before each write, so at most 25,000,000
                                // bytes reach disk; a larger source throws, and the failure path
                                // deletes the partial file.
                                if (copied > BackupArchive.PHOTO_LIMIT)
                                    throw new java.io.IOException();
                                output.write(buffer, 0, read);
                            }
                        }
                    }
                    // Decoding the saved file confirms it is a usable image; the bitmap is
                    // discarded at once, and any exception takes the failure path.
                    photoPreview(target).recycle();
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()) { target.delete(); getSharedPreferences("workflow", MODE_PRIVATE).edit().remove("pendingExpensePhoto").commit(); return; }
                        progress.dismiss();
                        reopenExpensePhotoDraft(pending, true);
                    });
                } catch (Exception ex) {
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()) { new File(photoDir(), file).delete(); getSharedPreferences("workflow", MODE_PRIVATE).edit().remove("pendingExpensePhoto").commit(); return; }
                        progress.dismiss();
                        reopenExpensePhotoDraft(pending, false);
                        error(new IllegalArgumentException("照片無法讀取，請選25MB以下可開啟的圖片"));
                    });
                }
            }).start();
        } catch (Exception ex) {
            error(ex);
        }
    }

    /**
     * A lease has meter history if hasBilling says so or if any meter reading carries its id as
     * leaseId.
     */
    private boolean hasMeterHistory(String id) {
        if (hasBilling(id))
            return true;
        JSONArray readings = data("meterReadings");
        for (int i = 0; i < readings.length(); i++)
            if (id.equals(readings.optJSONObject(i).optString("leaseId")))
                return true;
        return false;
    }

    /**
     * Removal actions check this first, so an attachment cannot be removed while another is still
     * being processed under pendingLeaseAttachment.
     */
    private boolean leaseAttachmentPending() {
        if (getSharedPreferences("workflow", MODE_PRIVATE).contains("pendingLeaseAttachment")) {
            Toast.makeText(this, "附件正在處理，請稍候", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    /**
     * Compact styled button with zero minimum width, so a short label does not force a wide
     * button.
     */
    private Button leaseAttachmentButton(String text) {
        Button button = styledButton(text, false, false);
        button.setTextSize(13);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(4), 0, dp(4), 0);
        return button;
    }

    /**
     * Redraws one row for the meter photo and one for the PDF contract. A PDF row, or a photo row
     * with no file, is built here with an icon, labels, a status line and an action button; a
     * selected photo instead goes through photoAttachmentRow with remove and replace callbacks.
     */
    private void drawLeaseAttachments(LeaseEditorSession session, LinearLayout parent) {
        parent.removeAllViews();
        // false is the meter photo and true the PDF, read from the photo and pdf keys of the
        // attachments.
        for (boolean pdf : new boolean[] { false, true }) {
            String name = session.attachments.optString(pdf ? "pdf" : "photo");
            if (pdf || name.isEmpty()) {
                LinearLayout row = new LinearLayout(this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, dp(6), 0, dp(6));
                parent.addView(row, new LinearLayout.LayoutParams(-1,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                if (!pdf && !name.isEmpty()) {
                    ImageView preview = new ImageView(this);
                    preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    preview.setBackground(surface(uiColor(Color.rgb(239, 237, 233)), 8));
                    preview.setClipToOutline(true);
                    preview.setContentDescription("查看起始電表照片");
                    row.addView(preview, new LinearLayout.LayoutParams(dp(64), dp(64)));
                    loadExpenseThumbnail(preview, name);
                    preview.setOnClickListener(view -> viewMeterPhoto(name));
                } else {
                    ImageView icon = new ImageView(this);
                    icon.setImageResource(pdf ? R.drawable.action_document : R.drawable.action_photo);
                    icon.setColorFilter(uiColor(Color.rgb(100, 67, 43)));
                    icon.setPadding(dp(16), dp(16), dp(16), dp(16));
                    row.addView(icon, new LinearLayout.LayoutParams(dp(64), dp(64)));
                }
                LinearLayout labels = new LinearLayout(this);
                labels.setOrientation(LinearLayout.VERTICAL);
                labels.setPadding(dp(10), 0, dp(6), 0);
                labels.addView(text(pdf ? "PDF 合約" : "起始電表照片", 14,
                        uiColor(Color.rgb(90, 61, 37))));
                // Shows a not-attached notice when empty; for a PDF, the stored pdfName, with a
                // default file name when it is absent; otherwise a hint that the thumbnail opens
                // the photo.
                TextView status = text(name.isEmpty() ? "尚未附上"
                        : pdf ? session.attachments.optString("pdfName", "租賃合約.pdf")
                                : "已選取 · 點縮圖查看",
                        12, uiColor(Color.GRAY));
                status.setMaxLines(3);
                status.setEllipsize(TextUtils.TruncateAt.END);
                labels.addView(status);
                row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
                // Tapping the labels opens the file only when one is attached.
                if (!name.isEmpty())
                    labels.setOnClickListener(view -> {
                        try {
                            if (pdf)
                                viewContract(new JSONObject().put("contractFile", name));
                            else
                                viewMeterPhoto(name);
                        } catch (Exception ex) {
                            error(ex);
                        }
                    });
                // PICK_LEASE_PDF picks a PDF; for the photo, CAMERA_LEASE_ATTACHMENT is the camera
                // choice and PICK_LEASE_PHOTO the album choice.
                Runnable select = () -> {
                    if (pdf)
                        pickLeaseAttachment(session, PICK_LEASE_PDF);
                    else
                        new AlertDialog.Builder(this).setTitle("起始電表照片")
                                .setItems(new String[] { "拍照", "從相簿選取" }, (dialog, choice) ->
                                        pickLeaseAttachment(session, choice == 0 ? CAMERA_LEASE_ATTACHMENT : PICK_LEASE_PHOTO))
                                .setNegativeButton("取消", null).show();
                };
                Button more = iconButton(name.isEmpty() ? R.drawable.action_add : R.drawable.action_more,
                        (name.isEmpty() ? "新增" : "更多操作") + (pdf ? " PDF 合約" : "起始電表照片"));
                row.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
                more.setOnClickListener(view -> {
                    // With nothing attached the button adds a file directly; otherwise it opens a
                    // menu to replace or remove it.
                    if (name.isEmpty()) {
                        select.run();
                    } else {
                        RecordMenu menu = new RecordMenu();
                        menu.labels.add(pdf ? "更換 PDF" : "更換照片");
                        menu.actions.add(select);
                        menu.labels.add(pdf ? "移除 PDF" : "移除照片");
                        menu.actions.add(() -> {
                            try {
                                if (!leaseAttachmentPending()) {
                                    // After removal, refresh redraws the editor so these rows
                                    // reflect the updated attachments.
                                    LeaseAttachments.remove(session.attachments, pdf);
                                    session.refresh.run();
                                }
                            } catch (Exception ex) {
                                error(ex);
                            }
                        });
                        openOperations(more, menu);
                    }
                });
            } else {
                photoAttachmentRow(parent, "起始電表照片", name, () -> {
                    try {
                        // Same guard and redraw as the menu's remove action, so a photo cannot be
                        // removed while an attachment is pending.
                        if (!leaseAttachmentPending()) {
                            LeaseAttachments.remove(session.attachments, false);
                            session.refresh.run();
                        }
                    } catch (Exception ex) {
                        error(ex);
                    }
                }, () -> new AlertDialog.Builder(this).setTitle("起始電表照片")
                        .setItems(new String[] { "拍照", "從相簿選取" }, (dialog, choice) ->
                                pickLeaseAttachment(session, choice == 0 ? CAMERA_LEASE_ATTACHMENT : PICK_LEASE_PHOTO))
                        .setNegativeButton("取消", null).show());
            }
        }
    }

/*
 * Runs the lease attachment, starting meter photo and contract PDF flows, each of which hands
 * control to another app and must survive the activity being recreated meanwhile. Before launching
 * a camera or picker, a pending JSON record is committed to the "workflow" preferences. For lease
 * attachments this record includes a draft of the open form. The result handler reads the record
 * back, copies the chosen content into the photo directory on a worker thread and updates the
 * record. finishLeaseAttachment and watchLeaseAttachment then apply a finished record to the live
 * editor or rebuild the editor from its draft, using the static import set to tell a running
 * import from a lost one.
 */

	/**
	 * The draft's unitId must still name a stored unit; a JSON null original is passed to
	 * leaseForm as null.
	 */
	private void restoreLeaseEditor(JSONObject draft) throws JSONException {
		JSONObject unit = find("units", draft.getString("unitId"));
		if(unit == null) throw new IllegalArgumentException("出租單位不存在，無法恢復租約草稿");
		leaseForm(unit, draft.isNull("original") ? null : draft.getJSONObject("original"), draft);
	}

	/** Pick a lease attachment, saving the editor's draft so the form survives the external activity. */
	private void pickLeaseAttachment(LeaseEditorSession session, int code) {
		final String PENDING = "pendingLeaseAttachment";
		// Reject a new request while another attachment is still pending.
		if(getSharedPreferences("workflow", MODE_PRIVATE).contains(PENDING)) {
			Toast.makeText(this, "附件正在處理，請稍候", Toast.LENGTH_SHORT).show();
			return;
		}
		// PICK_LEASE_PDF means a PDF; any other code, the camera or the image picker, gets a .jpg name.
		String name=UUID.randomUUID()+(code==PICK_LEASE_PDF?".pdf":".jpg");
		try {
			JSONObject pending=new JSONObject()
				.put("draft",session.snapshot.get())
				.put("file",name)
				.put("token",session.token)
				.put("pdf",code==PICK_LEASE_PDF);
			// commit() writes synchronously, so the draft is on disk before another app takes the
			// foreground and the form can be restored from it.
			if(!getSharedPreferences("workflow",MODE_PRIVATE).edit().putString(PENDING,pending.toString()).commit()) throw new IOException("草稿保存失敗");
			if(code==CAMERA_LEASE_ATTACHMENT){
				// Camera capture writes straight into the target file through photoUri; the clip
				// data carries the URI so the read/write grant reaches the camera app.
				Uri uri=photoUri(name); photoDir(); Intent i=new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				i.setClipData(ClipData.newRawUri("lease-meter",uri)); startActivityForResult(i,code);
			}
			else startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(code==PICK_LEASE_PDF?"application/pdf":"image/*"),code);
		} catch(Exception e){
			// Undo the setup: drop the record so later requests are not blocked, and delete any
			// file the camera may have started.
			getSharedPreferences("workflow",MODE_PRIVATE).edit().remove(PENDING).commit(); new File(photoDir(),name).delete(); error(new IllegalArgumentException("無法開啟附件來源，表單與原附件保留，請重試"));
		}
	}

	private void leaseAttachmentResult(int code,int result,Intent data){
		final String PENDING="pendingLeaseAttachment";
		String raw=getSharedPreferences("workflow",MODE_PRIVATE).getString(PENDING,null); if(raw==null)return;
		try{
			JSONObject pending=new JSONObject(raw); String name=pending.getString("file"); boolean pdf=pending.getBoolean("pdf");
			// The stored name is re-checked before it becomes a path under photoDir.
			if(pdf?!LeaseFiles.pdfName(name):!MeterReadings.photoName(name))throw new IOException("暫存附件無效");
			revokeUriPermission(photoUri(name),Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			File file=new File(photoDir(),name); Uri sourceUri = data == null ? null : data.getData();
			// Cancel, or a picker with no URI, discards the file and finishes with the draft
			// unchanged, so the form reopens with its original attachments and no error.
			if(result!=RESULT_OK||(code!=CAMERA_LEASE_ATTACHMENT&&sourceUri==null)){file.delete();pending.put("ready",true);getSharedPreferences("workflow",MODE_PRIVATE).edit().putString(PENDING,pending.toString()).commit();finishLeaseAttachment();return;}
			String sourceName="租賃合約.pdf";
			if(pdf)try(Cursor c=getContentResolver().query(sourceUri,new String[]{android.provider.OpenableColumns.DISPLAY_NAME},null,null,null)){if(c!=null&&c.moveToFirst()&&c.getString(0)!=null)sourceName=c.getString(0);}catch(Exception ignored){}
			// Both markers are set before the thread starts: the set says a worker runs in this
			// process, the persisted processing flag says an import began, and
			// watchLeaseAttachment compares the two.
			leaseAttachmentImports.add(name);pending.put("processing",true);getSharedPreferences("workflow",MODE_PRIVATE).edit().putString(PENDING,pending.toString()).commit();Toast.makeText(this,"正在讀取附件…",Toast.LENGTH_SHORT).show();
			String selectedName=sourceName;
			new Thread(()->{try{
				// Picked content is copied in 8 KB chunks and aborted once the total passes
				// 25,000,000 bytes; a 30 MB file fails after about 25 MB. Camera captures are
				// already in the file and skip the copy.
				if(code!=CAMERA_LEASE_ATTACHMENT)try(InputStream i=getContentResolver().openInputStream(sourceUri);OutputStream o=new FileOutputStream(file)){if(i==null)throw new IOException();byte[]b=new byte[8192];long total=0;for(int n;(n=i.read(b))!=-1;){if((total+=n)>BackupArchive.PHOTO_LIMIT)throw new IOException("附件超過25MB");o.write(b,0,n);}}
				// An image only has to decode; its preview bitmap is recycled at once because only
				// the check matters.
				if(pdf)validateContractPdf(file);else{photoPreview(file).recycle();}
				// Only a validated file enters the draft's attachments; on failure the draft keeps
				// its previous attachments and an error is stored instead.
				LeaseAttachments.select(pending.getJSONObject("draft").getJSONObject("attachments"),name,selectedName,pdf);
			}catch(Exception failure){ file.delete();try{pending.put("error","附件無法讀取，請選可開啟、未加密且25MB以下的檔案；原附件與表單保留。");}catch(Exception ignored){}}
			// The result is published only if the persisted record still names this file;
			// otherwise the file is orphaned and deleted. If the activity is gone,
			// watchLeaseAttachment picks up the ready record later. The finally block clears the
			// live marker even on the early return.
			try{String current=getSharedPreferences("workflow",MODE_PRIVATE).getString(PENDING,null);if(current==null||!new JSONObject(current).getString("file").equals(name)){file.delete();return;}pending.put("ready",true).put("processing",false);getSharedPreferences("workflow",MODE_PRIVATE).edit().putString(PENDING,pending.toString()).commit();runOnUiThread(()->{if(!isDestroyed())finishLeaseAttachment();});}catch(Exception ignored){file.delete();}finally{leaseAttachmentImports.remove(name);}
			}).start();
		}catch(Exception e){getSharedPreferences("workflow",MODE_PRIVATE).edit().remove(PENDING).commit();error(e);}
	}
	/**
	 * Applies a ready record once and then clears it; a record that is not ready yet is left for
	 * the worker or the watcher.
	 */
	private void finishLeaseAttachment(){
		final String PENDING = "pendingLeaseAttachment";
		String raw=getSharedPreferences("workflow",MODE_PRIVATE).getString(PENDING,null); if(raw==null)return;
		try{
			JSONObject pending=new JSONObject(raw); if(!pending.optBoolean("ready"))return;
			JSONObject draft=pending.getJSONObject("draft");
			// Without an open editor the form is rebuilt from the draft. An editor with the same
			// token takes the new attachments and redraws. An editor with another token belongs to
			// a different form, so the imported file is deleted.
			if(leaseEditor==null)restoreLeaseEditor(draft);
			else if(leaseEditor.token.equals(pending.getString("token"))){leaseEditor.attachments=draft.getJSONObject("attachments");leaseEditor.refresh.run();}
			else new File(photoDir(),pending.getString("file")).delete();
			// The record is removed before the stored error is shown, so the error does not block
			// the next request.
			getSharedPreferences("workflow",MODE_PRIVATE).edit().remove(PENDING).commit();if(pending.has("error"))error(new IllegalArgumentException(pending.getString("error")));
		}catch(Exception e){getSharedPreferences("workflow",MODE_PRIVATE).edit().remove(PENDING).commit();error(e);}
	}
	/**
	 * Waits while no result has arrived and polls every 300 ms while an import thread in this
	 * process still holds the file. In every other case it hands the record to
	 * finishLeaseAttachment.
	 */
	private void watchLeaseAttachment(){
		if(isDestroyed()||isFinishing())return;
		String raw=getSharedPreferences("workflow",MODE_PRIVATE).getString("pendingLeaseAttachment",null);if(raw==null)return;
		// When processing is set but the name is absent from the set, no worker in this process is
		// running that import.
		try{JSONObject p=new JSONObject(raw);if(!p.optBoolean("ready")){if(!p.optBoolean("processing"))return;if(leaseAttachmentImports.contains(p.optString("file"))){getWindow().getDecorView().postDelayed(this::watchLeaseAttachment,300);return;}
			// The import is no longer running; drop its partial file and report the interruption.
			new File(photoDir(),p.optString("file")).delete();p.put("ready",true).put("processing",false).put("error","附件讀取已中斷，表單與原附件已保留，請重新選取。");
			getSharedPreferences("workflow",MODE_PRIVATE).edit().putString("pendingLeaseAttachment",p.toString()).commit();
			}finishLeaseAttachment();
		}catch(Exception ignored){getSharedPreferences("workflow",MODE_PRIVATE).edit().remove("pendingLeaseAttachment").commit();}
	}
	/** Let the user take or choose the starting meter photo for a saved lease. */
	private void pickInitialMeterPhoto(JSONObject l){
		// Item 0 opens the camera (request 51); any other item opens the image picker (request
		// 52).
		new AlertDialog.Builder(this).setTitle("起始電表照片").setItems(new String[]{"拍照","從相簿選取"},(d,w)->{
			try{JSONObject lease=find("leases",l.optString("id"));if(lease==null)throw new IllegalArgumentException("找不到租約");String name=UUID.randomUUID()+".jpg";
			// The lease is re-read from stored data and serialized into snapshot; on save it must
			// match exactly, or the photo is refused as stale.
			JSONObject pending=new JSONObject().put("leaseId",lease.getString("id")).put("snapshot",lease.toString()).put("file",name);
			if(!getSharedPreferences("workflow",MODE_PRIVATE).edit().putString("pendingInitialPhoto",pending.toString()).commit())throw new IOException("無法保存照片作業");
			if(w==0){Uri u=photoUri(name);Intent t=new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,u).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);t.setClipData(ClipData.newRawUri("initial-meter",u));startActivityForResult(t,CAMERA_INITIAL);}
			else startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"),PICK_INITIAL);
			}catch(Exception e){getSharedPreferences("workflow",MODE_PRIVATE).edit().remove("pendingInitialPhoto").commit();error(new IllegalArgumentException("無法啟動相機或相簿，租約已儲存，可重新選取照片"));}
		}).show();
	}
	private void initialMeterPhotoResult(int code,int result,Intent data){
		// Validate the durable pending object before allocating a file or rendering its potentially large preview.
		final String PENDING="pendingInitialPhoto";
		SharedPreferences p=getSharedPreferences("workflow",MODE_PRIVATE);String raw=p.getString(PENDING,null);if(raw==null)return;JSONObject o;
		try{o=new JSONObject(raw);if(!MeterReadings.photoName(o.getString("file")))throw new IOException();}catch(Exception e){getSharedPreferences("workflow",MODE_PRIVATE).edit().remove(PENDING).commit();error(new IllegalArgumentException("照片作業遺失，請重新選取"));return;}File f=new File(photoDir(),o.optString("file"));Uri uri=null;
		// Cancel, or a gallery result without a URI, deletes the file and clears the record
		// without an error.
		if(result!=RESULT_OK||(code==PICK_INITIAL&&(data==null||data.getData()==null))){f.delete();getSharedPreferences("workflow",MODE_PRIVATE).edit().remove(PENDING).commit();return;}
		if(data!=null)uri=data.getData();AlertDialog b=busy("正在讀取起始電表照片…");Uri source=uri;
		new Thread(()->{
			try{
				// Copy a picked image through a fixed buffer, capped at 25 MB.
				if(code==PICK_INITIAL)try(InputStream i=getContentResolver().openInputStream(source);OutputStream out=new FileOutputStream(f)){if(i==null)throw new IOException();byte[]buffer=new byte[8192];long total=0;for(int n;(n=i.read(buffer))!=-1;){if((total+=n)>BackupArchive.PHOTO_LIMIT)throw new IOException("照片超過25MB");out.write(buffer,0,n);}}
				Bitmap bm=photoPreview(f);runOnUiThread(()->{if(isFinishing()||isDestroyed()){f.delete();getSharedPreferences("workflow",MODE_PRIVATE).edit().remove(PENDING).commit();return;}
				// However the dialog closes, the record is cleared; the photo file survives only
				// if saved[0] was set by a successful save.
				b.dismiss();LinearLayout v=form();boolean[]saved={false};v.addView(text("起始電表照片 · "+o.optString("leaseId"),13,uiColor(Color.DKGRAY)));ImageView iv=new ImageView(this);iv.setAdjustViewBounds(true);iv.setImageBitmap(bm);v.addView(iv,new LinearLayout.LayoutParams(-1,dp(240)));AlertDialog d=fullForm("確認起始電表照片",v,"儲存照片");d.setOnDismissListener(x->{if(!saved[0])f.delete();getSharedPreferences("workflow",MODE_PRIVATE).edit().remove(PENDING).commit();});
				// The positive button's listener is set after the dialog is shown, replacing the
				// auto-dismiss, so a failed check or save leaves the dialog open. The save sets
				// initialMeterPhoto on every lease entry with the stored id.
				d.setOnShowListener(di->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(x->{try{JSONObject lease=find("leases",o.getString("leaseId"));if(lease==null||!lease.toString().equals(o.getString("snapshot")))throw new IllegalArgumentException("租約已變更，請重新選取照片");JSONArray original=data("leases");for(int i=0;i<original.length();i++)if(o.getString("leaseId").equals(original.getJSONObject(i).optString("id")))original.getJSONObject(i).put("initialMeterPhoto",f.getName());if(!saveChecked("leases",original))return;saved[0]=true;d.dismiss();render();refreshPanels();Toast.makeText(this,"起始電表照片已保存",Toast.LENGTH_LONG).show();}catch(Exception e){error(e);}}));d.show();
			});
			}catch(Exception e){f.delete();getSharedPreferences("workflow",MODE_PRIVATE).edit().remove(PENDING).commit();runOnUiThread(()->{if(!isFinishing()&&!isDestroyed()){b.dismiss();error(new IllegalArgumentException("照片讀取失敗，請選擇可開啟且25MB以下的圖片；租約仍已儲存"));}});}
		}).start();
	}

	/**
	 * The lease id is committed before the PDF picker (request 48) opens, so it persists while the
	 * picker is in front; a failed launch removes it again.
	 */
	private void pickContract(String leaseId){
		if(!getSharedPreferences("workflow",MODE_PRIVATE).edit().putString("pendingContractLease",leaseId).commit()){error(new IllegalArgumentException("無法準備合約上傳"));return;}
		try{startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("application/pdf").addCategory(Intent.CATEGORY_OPENABLE),PICK_CONTRACT);}
		catch(Exception error){getSharedPreferences("workflow",MODE_PRIVATE).edit().remove("pendingContractLease").commit();error(new IllegalArgumentException("無法開啟PDF檔案選擇器"));}
	}
	/**
	 * PdfRenderer throws for files it cannot open, and a document with zero pages is rejected too.
	 */
	private void validateContractPdf(File file) throws Exception{
		LeaseFiles.validatePdf(file);
		try(ParcelFileDescriptor descriptor=ParcelFileDescriptor.open(file,ParcelFileDescriptor.MODE_READ_ONLY);PdfRenderer renderer=new PdfRenderer(descriptor)){if(renderer.getPageCount()<1)throw new IOException("PDF合約沒有頁面");}
	}
	private void viewContract(JSONObject lease){
		// The name and content are re-checked before the external viewer gets a read grant on
		// photoUri; any failure, including no viewer app, gives the same message.
		try{String name=lease.getString("contractFile");if(!LeaseFiles.pdfName(name))throw new IOException();LeaseFiles.validatePdf(new File(photoDir(),name));startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(photoUri(name),"application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));}
		catch(Exception error){error(new IllegalArgumentException("無法開啟合約，請確認PDF檔案及手機PDF閱讀程式"));}
	}

/*
 * Manages electricity meter readings and contract PDFs for a lease. A panel lists the lease's
 * readings newest first and lets the user void one. A form prefills the previous reading, then
 * either saves without a photo or writes a pending draft to the "workflow" preferences before
 * starting the camera or document picker. A confirmation dialog shows the photo, saves the
 * reading, and deletes an unsaved photo whenever it closes. Contract import copies a picked PDF on
 * a background thread and attaches it to the lease only if the lease is unchanged. Photos and PDFs
 * share one private directory under random UUID names.
 */

    /**
     * Returns the private directory holding both meter photos and contract PDFs, creating it on
     * demand so callers can write into it straight away.
     */
    private File photoDir() {File d=new File(getFilesDir(),"meter-photos");if(!d.isDirectory())d.mkdirs();return d;}
    private Uri photoUri(String name) {return new Uri.Builder().scheme("content").authority(getPackageName()+".photos").appendPath(name).build();}

    private void meterPanel(JSONObject lease) {
        // refresh clears and rebuilds the whole panel, so it can be run again to redraw after a
        // change.
        LinearLayout panel=form();Runnable refresh=()->{
            panel.removeAllViews();LinearLayout old=body;body=panel;
            try{card("抄電表與照片",lease.optString("unitCodeSnapshot")+" · "+
                    lease.optString("tenant")+
                    "\n紀錄不會自動開單；建立帳單時帶入同租約、同月份最新有效讀數。照片可點開檢查。已開帳單不會被改動。");
                action("＋ 新增抄表紀錄",()->meterForm(lease));
                JSONArray readings=data("meterReadings");
                // Walks the array backwards so the most recently appended reading is shown first.
                for(int i=readings.length()-1;i>=0;i--){JSONObject r=readings.getJSONObject(i);
                    // Keeps only readings whose leaseId matches this lease; readings of other
                    // leases are skipped.
                    if(!lease.optString("id").equals(r.optString("leaseId")))continue;
                    // Usage is current minus previous, e.g. previous 1200 and current 1350 display
                    // as 150 度.
                    LinearLayout card=card(r.getString("month")+" · 抄表日 "+
                            r.getString("date"),"電表 "+fmt(r.getLong("previous"))+
                            " → "+fmt(r.getLong("current"))+" · 用量 "+fmt(r.getLong("current")-
                            r.getLong("previous"))+" 度\n"+r.getString("note")+
                            (r.getBoolean("void")?"\n已撤銷錯誤紀錄":""));
                    // Voided readings stay listed but are marked, and get no void action below.
                    if(r.getBoolean("void"))markVoided(card,r);
                    if(!r.getString("file").isEmpty())photoAttachmentRow(card,"電表照片",
                            r.getString("file"),null);
                    if(!r.getBoolean("void"))recordAction(card,"撤銷",()->new AlertDialog.Builder(this)
                            .setTitle("撤銷抄表紀錄？")
                            .setMessage("已開帳單不會改動；撤銷後不再帶入新帳單。")
                            .setNegativeButton("取消",null)
                            .setPositiveButton("確認撤銷",(d,w)->{try{JSONArray all=data("meterReadings");
                                for(int j=0;j<all.length();j++)if(all.getJSONObject(j).getString("id")
                                    .equals(r.getString("id")))all.getJSONObject(j).put("void",true);
                                // The view is redrawn only when the save reports success.
                                if(saveChecked("meterReadings",all))render();
                            }catch(Exception e){error(e);}}).show());
                }}catch(Exception e){error(e);}
            finally{body=old;}};
        // Builds the content once before showing it, and passes refresh so the panel can be
        // rebuilt later.
        refresh.run();showPanel("抄電表／照片",panel,refresh);
    }

    private void viewMeterPhoto(String file) {
        try {
            java.io.File photo=new java.io.File(photoDir(),file);
            // A missing photo file becomes an IOException, so the user sees the restore message
            // through error instead of an empty viewer.
            if(!photo.isFile())throw new java.io.IOException(
                    "照片缺少，請從完整 ZIP 備份還原");
            PhotoViewerView viewer=new PhotoViewerView(this,photo);
            Dialog dialog=new Dialog(this);dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout page=form();page.setPadding(dp(12),dp(4),dp(12),dp(8));
            page.setBackgroundColor(uiColor(Color.rgb(248,244,237)));
            LinearLayout header=new LinearLayout(this);
            header.setGravity(Gravity.CENTER_VERTICAL);
            Button back=iconButton(R.drawable.action_back,"返回照片列表");
            back.setOnClickListener(v->dialog.dismiss());
            header.addView(back,new LinearLayout.LayoutParams(dp(48),dp(48)));
            TextView title=text("查看照片",20,uiColor(Color.rgb(83,60,40)));
            title.setTypeface(null,Typeface.BOLD);
            header.addView(title,headerTitleParams());page.addView(header);
            page.addView(text("雙指縮放・放大後拖曳・雙點還原或放大",13,uiColor(Color.DKGRAY)));
            // Zero height with weight 1 lets the viewer take all space left under the header and
            // hint.
            page.addView(viewer,new LinearLayout.LayoutParams(-1,0,1));
            // The viewer is released on every dismiss path, including back and the header button.
            dialog.setContentView(page);dialog.setOnDismissListener(v->viewer.release());dialog.show();
            if(dialog.getWindow()!=null){
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                        uiColor(Color.rgb(248,244,237))));
                // Size and background are set after show, once the dialog window exists, so the
                // viewer fills the screen.
                dialog.getWindow().setLayout(-1,-1);
            }
        } catch(Exception e){error(e);}
    }

    private void meterForm(JSONObject lease) {
        LinearLayout p=form();EditText month=dateField(p,"用電帳單月份",true),date=dateField(p,"實際抄表日期",false),prev=number(p,"上期／起始電表讀數"),cur=number(p,"本期電表讀數"),note=field(p,"抄表備註");
        // Defaults the billing month to the current month, which also triggers the first load
        // through the watcher.
        month.setText(YearMonth.from(today()).toString());
        TextView hint=text("",14,uiColor(Color.rgb(137,83,15)));p.addView(hint);
        // Prefills the previous reading from the prior period's current value. If there is none,
        // it uses the lease's initial reading, which may be empty. The current reading is always
        // cleared. Any failure, such as an unparsable month, only changes the hint.
        Runnable load=()->{try{JSONObject prior=MeterReadings.previousPeriod(data("meterReadings"),
                    data("invoices"),lease.optString("id"),dateValue(month));
                prev.setText(prior==null?LeaseFiles.initialReading(lease,dateValue(month)):
                        prior.optString("current"));cur.setText("");
                hint.setText(prior==null?(LeaseFiles.initialReading(lease,dateValue(month))
                        .isEmpty()?"上一個月份沒有紀錄，請自行填上期讀數。":"已帶入租約起始電度；請核對。"):
                        "已帶入 "+prior.optString("month")+" "+prior.optString("source")+
                        " 的本期讀數；可自行修正。");
            }catch(Exception e){hint.setText("請先選擇用電帳單月份。");}};
        // Every edit of the month reruns load, so the prefill follows the chosen month.
        month.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            public void onTextChanged(CharSequence s,int a,int b,int c){load.run();}
            public void afterTextChanged(Editable s){}});
        load.run();p.addView(text("照片是讀數依據。同一租約只帶入上一個月份，不沿用其他租客；缺月份或換表請自行確認起始讀數。",14,uiColor(Color.DKGRAY)));
        ScrollView scroll=new ScrollView(this);scroll.addView(p);
        AlertDialog dialog=new FullFormDialog("新增抄表紀錄",scroll,"附上照片","只存讀數");
        // Setting listeners after show replaces the default dismiss, so a bad value reports an
        // error and keeps the form open. This button builds the reading with an empty file name,
        // meaning no photo.
        dialog.setOnShowListener(s-> {dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v-> {try{confirmMeterPhoto(MeterReadings.reading(lease,dateValue(month),dateValue(date),amount(prev,false),amount(cur,false),"",note.getText().toString()),dialog);}catch(Exception e){error(e);}});
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v-> {try {
                // The photo's file name is fixed before any photo exists, so the camera output and
                // the saved reading agree.
                JSONObject draft=MeterReadings.reading(lease,dateValue(month),dateValue(date),amount(prev,false),amount(cur,false),UUID.randomUUID()+".jpg",note.getText().toString());
                new AlertDialog.Builder(this).setTitle("電表照片來源").setItems(new String[]{"開啟相機拍照","從相簿／檔案選照片"},(d,w)-> {try{
                    // commit writes the draft synchronously before the other app starts, so it is
                    // already stored when the activity is left.
                    getSharedPreferences("workflow",MODE_PRIVATE).edit().putString("pendingMeter",draft.toString()).commit();
                    // The grant flags and ClipData let the camera app write to the content URI;
                    // photoDir() makes sure the target directory exists first.
                    if(w==0){Uri uri=photoUri(draft.getString("file"));Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);intent.setClipData(ClipData.newRawUri("meter",uri));photoDir();startActivityForResult(intent,CAMERA_PHOTO);}
                    else startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"),PICK_PHOTO);
                    // The entry form is closed only after a launch succeeds. On failure the
                    // pending draft is removed so no stale draft remains.
                    dialog.dismiss();}catch(Exception e){getSharedPreferences("workflow",MODE_PRIVATE).edit().remove("pendingMeter").commit();error(new IllegalArgumentException("無法啟動相機或相簿，請改選另一個來源"));}
                        }).show();}catch(Exception e){error(e);}});});
        dialog.show();
    }

    private void confirmMeterPhoto(JSONObject reading, AlertDialog entry) {
        try{LinearLayout p=form();p.addView(text(reading.getString("month")+" · "+
                reading.getString("date")+"\n電表 "+fmt(reading.getLong("previous"))+
                " → "+fmt(reading.getLong("current"))+"\n"+reading.getString("note")+
                "\n確認只保存抄表紀錄；不直接開帳單。",16,uiColor(Color.DKGRAY)));
            // An empty file name means the reading has no photo, so no preview is built.
            String file=reading.getString("file");
            if(!file.isEmpty()) {
                ImageView preview=new ImageView(this);preview.setAdjustViewBounds(true);
                preview.setImageBitmap(photoPreview(new java.io.File(photoDir(),file)));
                p.addView(preview,new LinearLayout.LayoutParams(-1,dp(220)));
                preview.setOnClickListener(v->viewMeterPhoto(file));
                p.addView(text("點照片可在 App 內放大查看；請核對讀數清楚。",14,uiColor(Color.DKGRAY)));
            }
            ScrollView scroll=new ScrollView(this);scroll.addView(p);
            // Held in an array so the dismiss and click lambdas can share one mutable flag.
            final boolean[] saved=new boolean[]{false};
            AlertDialog dialog=fullForm("確認抄表與照片",scroll,"儲存");
            // Any dismiss without a successful save deletes the photo and clears the pending
            // draft, so a cancelled confirm leaves no orphan file.
            dialog.setOnDismissListener(v->{
                if(!saved[0]&&!file.isEmpty())new java.io.File(photoDir(),file).delete();
                getSharedPreferences("workflow",MODE_PRIVATE).edit()
                        .remove("pendingMeter").commit();
            });
            dialog.setOnShowListener(s->dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(v->{try{JSONArray readings=data("meterReadings");
                        // If a reading with the same id is already stored, the click does nothing,
                        // so a repeated tap cannot add a duplicate.
                        for(int i=0;i<readings.length();i++)if(readings.getJSONObject(i)
                                .getString("id").equals(reading.getString("id")))return;
                        readings.put(reading);
                        // The flag is set before dismiss so the dismiss listener keeps the photo;
                        // the entry form, if passed, is closed too.
                        if(saveChecked("meterReadings",readings)){saved[0]=true;dialog.dismiss();
                            if(entry!=null)entry.dismiss();render();
                            Toast.makeText(this,"抄表紀錄已保存，可開帳單帶入讀數",Toast.LENGTH_LONG).show();}
                    }catch(Exception e){error(e);}}));dialog.show();
        }catch(Exception e){
            // If building the dialog fails, the same cleanup as an unsaved dismiss runs here.
            getSharedPreferences("workflow",MODE_PRIVATE).edit()
                    .remove("pendingMeter").commit();
            try{if(!reading.getString("file").isEmpty())
                new java.io.File(photoDir(),reading.getString("file")).delete();
            }catch(Exception ignored){}
            error(e);
        }
    }

    private void contractResult(int resultCode, Intent data) {
        String leaseId=getSharedPreferences("workflow",MODE_PRIVATE)
                .getString("pendingContractLease","");
        // The pending lease id is cleared before the result is checked, so a cancelled pick never
        // leaves it behind.
        getSharedPreferences("workflow",MODE_PRIVATE).edit()
                .remove("pendingContractLease").commit();
        if(resultCode!=RESULT_OK||data==null||data.getData()==null) return;
        JSONObject selectedLease=find("leases",leaseId);
        if(selectedLease==null)
        {error(new IllegalArgumentException("找不到合約所屬租約，請重新選取"));return;}
        // A string snapshot of the lease is taken now and compared after the copy, to reject the
        // PDF if the lease changed meanwhile.
        String selectedSnapshot=selectedLease.toString();
        Uri uri=data.getData();String name="租賃合約.pdf";
        // Tries to read the display name; any failure or null keeps the default contract name.
        try(android.database.Cursor c=getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME},null,null,null))
            {if(c!=null&&c.moveToFirst())name=c.getString(0);}
        catch(Exception ignored){}
        String contractName=name==null?"租賃合約.pdf":name;
        // Stored under a random name in the photo directory; the display name is kept separately
        // in contractName.
        java.io.File file=new java.io.File(photoDir(),UUID.randomUUID()+".pdf");
        AlertDialog wait=busy("正在保存PDF合約…");
        new Thread(()->{try{
                try(java.io.InputStream in=getContentResolver().openInputStream(uri);
                    java.io.OutputStream out=new java.io.FileOutputStream(file)){
                    if(in==null)throw new java.io.IOException();byte[] buffer=new byte[8192];
                    // The running total includes the current chunk before it is written, so the
                    // copied file never exceeds 25,000,000 bytes.
                    int n;long total=0;while((n=in.read(buffer))!=-1){total+=n;
                        if(total>BackupArchive.PHOTO_LIMIT)throw new java.io.IOException("PDF超過25MB");
                        out.write(buffer,0,n);}}
                validateContractPdf(file);
                // Lease lookup and saving run back on the UI thread after the copy and validation
                // finish.
                runOnUiThread(()->{if(isFinishing()||isDestroyed()){file.delete();return;}wait.dismiss();try{JSONObject currentLease=
                        find("leases",leaseId);
                        if(currentLease==null||!currentLease.toString()
                                .equals(selectedSnapshot))
                            throw new IllegalArgumentException(
                                    "租約已變更，請重新上傳合約");
                        // Writes the stored file name and display name onto the first lease with
                        // this id.
                        JSONArray leases=data("leases");for(int i=0;i<leases.length();i++)if(
                        leaseId.equals(leases.getJSONObject(i).getString("id")))
                        {leases.getJSONObject(i).put("contractFile",file.getName()).put("contractName",contractName);break;}
                    // A failed save deletes the copied PDF, so no unattached file remains.
                    if(!saveChecked("leases",leases)){file.delete();return;}render();
                        refreshPanels();
                        Toast.makeText(this,"PDF合約已保存到手機",Toast.LENGTH_LONG).show();
                    }catch(Exception e){file.delete();error(e);}});
            }catch(Exception e){file.delete();runOnUiThread(()->{if(isFinishing()||isDestroyed())return;wait.dismiss();
                error(new IllegalArgumentException("合約保存失敗：請選取可開啟、未加密且25MB以下的PDF"));});
            }}).start();
    }

    private Bitmap photoPreview(java.io.File photo) throws java.io.IOException {
        // The first decode reads only the dimensions, so the size checks run without loading
        // pixels.
        BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;
        BitmapFactory.decodeFile(photo.getPath(),bounds);
        // Rejects undecodable images, empty files, and files over 25,000,000 bytes before the full
        // decode.
        if(bounds.outWidth<=0||bounds.outHeight<=0||photo.length()==0||
                photo.length()>BackupArchive.PHOTO_LIMIT)
            throw new java.io.IOException("照片無效或超過25MB");
        // For a 4000x3000 photo: 4000/1 and 4000/2 exceed 1000, while 4000/4 equals 1000, so
        // inSampleSize ends at 4 and the bitmap is about 1000x750.
        BitmapFactory.Options opts=new BitmapFactory.Options();opts.inSampleSize=1;
        // Halve the resolution until the longer side fits within 1000 pixels.
        while(Math.max(bounds.outWidth,bounds.outHeight)/opts.inSampleSize>
                1000)opts.inSampleSize*=2;
        Bitmap bitmap=BitmapFactory.decodeFile(photo.getPath(),opts);
        // The sized decode can still return null, and that case becomes an IOException.
        if(bitmap==null)throw new java.io.IOException("無法讀取照片");
        return bitmap;
    }

/*
 * Runs the backup, restore and meter-photo result flows of the rental bookkeeping screen, each
 * doing its file work on a background thread behind a non-cancelable busy dialog. Export snapshots
 * the JSON, keeps it in memory and in the "workflow" preferences, and asks for a zip destination
 * under request 41. Import picks a document under request 42, unpacks and checks it in a cache
 * staging folder, and replaces data only after the user confirms. Moved files get fresh UUID
 * names, and all KEYS are written to "catalog" preferences in one commit.
 */
  private void photoResult(int requestCode, int resultCode, Intent data) {
    android.content.SharedPreferences p = getSharedPreferences("workflow", MODE_PRIVATE);
    String pendingRaw = p.getString("pendingMeter", null);
    // No pending record means no photo request is in flight, so the result is ignored.
    if (pendingRaw == null) return;
    try {
    org.json.JSONObject pending = new org.json.JSONObject(pendingRaw);
    String fileName = pending.getString("file");
    // Revoked before branching so the grant is dropped whatever the outcome.
    revokeUriPermission(photoUri(fileName), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    // A canceled result, or request 44 without a returned URI, deletes the reserved file and the
    // pending record so a later result cannot match it.
    if (resultCode != RESULT_OK || (requestCode == PICK_PHOTO && (data == null || data.getData() == null))) {
      new File(photoDir(), fileName).delete();
      getSharedPreferences("workflow", MODE_PRIVATE).edit().remove("pendingMeter").commit();
      return;
    }
    // With request 43 the file is not copied here; the pending record goes straight to
    // confirmation.
    if (requestCode == CAMERA_PHOTO) {
      confirmMeterPhoto(pending, null);
      return;
    }
    Uri uri = data.getData();
    Toast.makeText(this, "正在讀取照片…", Toast.LENGTH_SHORT).show();
    new Thread(() -> {
      try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(new File(photoDir(), fileName))) {
        // openInputStream may return null; treating that as an IOException routes it to the
        // cleanup in the catch block.
        if (in == null) throw new IOException();
        long total = 0;
        byte[] buffer = new byte[8192];
        // The limit is checked before each write, so with 8192-byte chunks a source of 25,000,001
        // bytes throws on the chunk that crosses the limit, and the catch deletes the partial
        // file.
        for (int read; (read = in.read(buffer)) != -1; ) { total += read; if (total > BackupArchive.PHOTO_LIMIT) throw new IOException("照片超過25MB"); out.write(buffer, 0, read); }
        // UI work must return to the main thread because this runs on the copy thread.
        runOnUiThread(() -> { if (isFinishing() || isDestroyed()) { new File(photoDir(), fileName).delete(); getSharedPreferences("workflow", MODE_PRIVATE).edit().remove("pendingMeter").commit(); return; } confirmMeterPhoto(pending, null); });
      } catch (Exception e) {
        new File(photoDir(), fileName).delete();
        getSharedPreferences("workflow", MODE_PRIVATE).edit().remove("pendingMeter").commit();
        runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) error(new IllegalArgumentException("照片讀取失敗，請選擇25MB以下圖片")); });
      }
    }).start();
    } catch (Exception e) { error(e); }
  }
  private void exportBackup() {
    try {
      // Serialized now, so later edits made while the user picks a destination do not reach the
      // archive.
      pendingBackup = fullBackup().toString(2);
      getSharedPreferences("workflow", MODE_PRIVATE).edit().putString("pendingBackup", pendingBackup).commit();
      Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip");
      intent.putExtra(Intent.EXTRA_TITLE, "rental-full-" + today() + ".zip");
      startActivityForResult(intent, EXPORT);
    } catch (Exception e) { error(e); }
  }
  private void importBackup() {
    new AlertDialog.Builder(this).setMessage("還原會替換全部資料及照片參照，請先匯出完整ZIP備份。舊JSON備份仍可讀取，但不含新版抄表照片；舊版本也可能不含押金或結算。")
      .setNegativeButton("取消", null)
      .setPositiveButton("選擇備份檔案", (dialog, which) -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), IMPORT)).show();
  }
  private void clearStaging(File dir) { File[] files = dir.listFiles(); if (files != null) for (File f : files) f.delete(); dir.delete(); }
  private AlertDialog busy(String message) { AlertDialog d = new AlertDialog.Builder(this).setMessage(message).setCancelable(false).create(); d.show(); return d; }
  private void exportArchive(Uri uri) {
    String json = pendingBackup != null ? pendingBackup : getSharedPreferences("workflow", MODE_PRIVATE).getString("pendingBackup", null);
    if (json == null) { error(new IllegalArgumentException("備份快照遺失，請重新匯出")); return; }
    AlertDialog d = busy("正在匯出帳務、合約與照片，請稍候…");
    // Mode "wt" truncates an existing document, so a shorter archive leaves no stale trailing
    // bytes.
    new Thread(() -> { try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
      if (out == null) throw new IOException();
      BackupArchive.write(out, new org.json.JSONObject(json), photoDir());
      // The snapshot is discarded only after a successful write; on failure both copies remain.
      runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) d.dismiss(); pendingBackup = null; getSharedPreferences("workflow", MODE_PRIVATE).edit().remove("pendingBackup").commit(); Toast.makeText(this, "完整ZIP備份已匯出，包含照片、PDF合約與帳務", Toast.LENGTH_LONG).show(); });
    } catch (Exception e) { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) { d.dismiss(); error(new IllegalArgumentException("備份匯出失敗：" + e.getMessage() + "；請刪除未完成檔案並重新匯出")); } }); } }).start();
  }
  // Unpacks the archive into a cache staging folder and checks every referenced file before asking to restore.
  private void readArchive(Uri uri) {
    // A random folder name keeps this unpack apart from any other staging folder left in the
    // cache.
    File staging = new File(getCacheDir(), "restore-" + UUID.randomUUID());
    AlertDialog d = busy("正在檢查備份與照片…");
    new Thread(() -> {
      try (InputStream in = getContentResolver().openInputStream(uri)) {
        if (in == null) throw new IOException();
        JSONObject backup = BackupArchive.read(in, staging);
        validateBackup(backup);
        // Each contract PDF and photo referenced by the backup is opened from staging; a missing
        // or invalid file throws, so nothing is restored.
        for (String name : LeaseFiles.files(backup)) validateContractPdf(new File(staging, name));
        // Decoding a preview proves the image is readable; the bitmap is recycled at once to free
        // memory.
        for (String name : MeterReadings.files(backup.getJSONArray("meterReadings"))) photoPreview(new File(staging, name)).recycle();
        for (String name : InitialMeterPhotos.files(backup)) photoPreview(new File(staging, name)).recycle();
        for (String name : ExpensePhotos.files(backup)) photoPreview(new File(staging, name)).recycle();
        runOnUiThread(() -> {
          if (isFinishing() || isDestroyed()) { clearStaging(staging); return; }
          d.dismiss();
          new AlertDialog.Builder(this)
            .setMessage("已驗證備份、合約與照片。確定替換全部資料？舊v1–v5沒有抄表紀錄／照片；v1–v3沒有押金收付；v1–v4沒有退租結算。請保留目前的完整備份。")
            .setNegativeButton("取消", (dialog, which) -> clearStaging(staging))
            .setOnCancelListener(dialog -> clearStaging(staging))
            .setPositiveButton("確認還原", (dialog, which) -> restoreArchive(backup, staging))
            .show();
        });
      } catch (Exception e) {
        // Staging is removed on any failure, and the catalog has not been written at this point.
        clearStaging(staging);
        runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; d.dismiss(); error(new IllegalArgumentException("備份無效或照片缺少：" + e.getMessage() + "；原資料未替換")); });
      }
    }).start();
  }
  private void restoreArchive(org.json.JSONObject b, File staging) {
    AlertDialog d = busy("正在還原帳務與照片…");
    new Thread(() -> {
      // files collects every file moved into photoDir, so an uncommitted restore can delete them
      // and leave no orphans.
      java.util.List<File> files = new java.util.ArrayList<>(); boolean committed = false;
      try {
        org.json.JSONArray readings = b.getJSONArray("meterReadings");
        for (int i = 0; i < readings.length(); i++) {
          org.json.JSONObject r = readings.getJSONObject(i); String name = r.getString("file");
          // An empty name marks a reading without a photo.
          if (name.isEmpty()) continue;
          String stored = UUID.randomUUID() + ".jpg"; File out = new File(photoDir(), stored);
          // Each staged photo is moved under a new UUID name and the record is rewritten to that
          // name, so restored files never overwrite existing ones.
          if (!new File(staging, name).renameTo(out)) throw new IOException("照片還原失敗");
          files.add(out); r.put("file", stored);
        }
        for (int i = 0; i < VoidRecords.allLeases(b).length(); i++) {
          org.json.JSONObject l = VoidRecords.allLeases(b).getJSONObject(i); String name = l.optString("initialMeterPhoto");
          if (name.isEmpty()) continue; String stored = UUID.randomUUID() + ".jpg"; File out = new File(photoDir(), stored);
          if (!new File(staging, name).renameTo(out)) throw new IOException("起始電表照片還原失敗");
          files.add(out); l.put("initialMeterPhoto", stored);
        }
        // Expense photos are mapped old name to new name, then ExpensePhotos.remap applies the map
        // to the records.
        java.util.Map<String, String> expenseFiles = new java.util.HashMap<>();
        for (String name : ExpensePhotos.files(b)) {
          String stored = "exp-" + UUID.randomUUID() + ".jpg"; File out = new File(photoDir(), stored);
          if (!new File(staging, name).renameTo(out)) throw new IOException("支出照片還原失敗");
          files.add(out); expenseFiles.put(name, stored);
        }
        ExpensePhotos.remap(b, expenseFiles);
        org.json.JSONArray allLeases = VoidRecords.allLeases(b);
        for (int i = 0; i < allLeases.length(); i++) {
          JSONObject lease = allLeases.getJSONObject(i); String name = lease.optString("contractFile"); if (name.isEmpty()) continue;
          String stored = UUID.randomUUID() + ".pdf"; File out = new File(photoDir(), stored); if (!new File(staging, name).renameTo(out)) throw new IOException("PDF合約還原失敗");
          files.add(out); lease.put("contractFile", stored);
        }
        org.json.JSONArray sharedReports = b.getJSONArray("reportShares");
        // Every shared report is reset to unconfirmed after a restore.
        for (int i = 0; i < sharedReports.length(); i++) sharedReports.getJSONObject(i).put("status", "unconfirmed");
        // Validated again because the file names in the backup were just rewritten.
        validateBackup(b);
        android.content.SharedPreferences.Editor e = getSharedPreferences("catalog", MODE_PRIVATE).edit();
        for (String k : KEYS) e.putString(k, b.getJSONArray(k).toString());
        // All keys go in one editor commit; a false result aborts before committed is set.
        if (!e.commit()) throw new IOException("帳務保存失敗");
        committed = true; clearStaging(staging);
        runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; d.dismiss(); propertyId = ""; unitId = ""; render(); body.post(MainActivity.this::refreshPanels); Toast.makeText(this, "資料與照片已還原", Toast.LENGTH_LONG).show(); });
      } catch (Exception e) {
        // Moved files are deleted only when the catalog was not committed; after commit the saved
        // data refers to them.
        if (!committed) for (File f : files) f.delete();
        clearStaging(staging);
        runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; d.dismiss(); error(new IllegalArgumentException("還原失敗：" + e.getMessage())); });
      }
    }).start();
  }

/*
 * Checks and upgrades imported backup JSON, routes the results of launched activities by request
 * code, and builds UI helpers for filter panels and full-screen form dialogs. validateBackup first
 * adds the empty collections that older backup versions lack, then checks properties, units,
 * leases, invoices and share records in that order, because each
 * step needs the id sets built by the step before it. Filter panels share the expandedFilters map,
 * so a panel's open state survives being rebuilt. Form dialogs compare an input fingerprint taken
 * when they are built with the current one before they allow a cancel.
 */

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
        // Each set collects the ids seen so far; unitCodes makes unit codes unique within one
        // property.
        Set<String> propertyIds = new HashSet<>(), unitIds = new HashSet<>(), leaseIds = new HashSet<>(), unitCodes = new HashSet<>();
        JSONArray propertyRows = backup.getJSONArray("properties"), unitRows = backup.getJSONArray("units"), leaseRows = backup.getJSONArray("leases");
        // Set.add returns false for an id already seen, so a duplicate id fails here just like an
        // empty id or a blank name.
        for (int i = 0; i < propertyRows.length(); i++) { JSONObject p = propertyRows.getJSONObject(i); if (p.getString("id").isEmpty()||!propertyIds.add(p.getString("id"))||p.getString("name").trim().isEmpty()||(!p.getString("type").equals("土地")&&!p.getString("type").equals("建築物"))) throw new IllegalArgumentException(); }
        // Codes are trimmed and lowercased before the uniqueness check, so "A1" and " a1" under
        // the same property collide, while the same code under two properties is allowed. A present
        // "enabled" field must be a boolean, or getBoolean throws.
        for (int i = 0; i < unitRows.length(); i++) { JSONObject u = unitRows.getJSONObject(i); String code = u.getString("code").trim(); if (u.has("enabled")) u.getBoolean("enabled"); if (u.getString("id").isEmpty()||!unitIds.add(u.getString("id"))||!propertyIds.contains(u.getString("propertyId"))||code.isEmpty()||!unitCodes.add(u.getString("propertyId")+"|"+code.toLowerCase(Locale.ROOT))||!Arrays.asList("房間","整棟","車格","土地出租範圍","其他空間").contains(u.getString("type"))) throw new IllegalArgumentException(); }
        // The end date may equal the start date. Rent must fall in (0, 1,000,000,000], the due day
        // in 1 to 31, and a null water field skips its check.
        for (int i = 0; i < leaseRows.length(); i++) { JSONObject c = leaseRows.getJSONObject(i); if (c.getString("id").isEmpty()||!leaseIds.add(c.getString("id"))||!unitIds.contains(c.getString("unitId"))||c.getString("tenant").trim().isEmpty()||!Patterns.EMAIL_ADDRESS.matcher(c.getString("email")).matches()||LocalDate.parse(c.getString("end")).isBefore(LocalDate.parse(c.getString("start")))||c.getLong("rent")<=0||c.getLong("rent")>MAX_AMOUNT||c.getLong("deposit")<0||c.getInt("dueDay")<1||c.getInt("dueDay")>31||(!c.isNull("water")&&c.getLong("water")<0)) throw new IllegalArgumentException(); }
        // Every pair of leases is compared once (j starts at i+1), and two leases on the same unit
        // whose terms overlap reject the whole backup.
        for (int i = 0; i < leaseRows.length(); i++) { JSONObject c = leaseRows.getJSONObject(i); Ledger.money(c,"rent"); Ledger.money(c,"deposit"); Ledger.money(c,"electricRate"); if (!c.isNull("water")) Ledger.money(c,"water"); RentTerms.validate(c); if (!Arrays.asList("租客自行繳水電","管理者代收水電").contains(c.getString("utilities"))) throw new IllegalArgumentException(); for (int u=0;u<unitRows.length();u++) { if (unitRows.getJSONObject(u).getString("id").equals(c.getString("unitId"))) unitRows.getJSONObject(u); } for(int j=i+1;j<leaseRows.length();j++){JSONObject next=leaseRows.getJSONObject(j);for(int u=0;u<unitRows.length();u++){if(unitRows.getJSONObject(u).getString("id").equals(next.getString("unitId"))) unitRows.getJSONObject(u);}if(c.getString("unitId").equals(next.getString("unitId"))&&Settlements.overlaps(c,next)) throw new IllegalArgumentException("備份租約重疊"); } }
        JSONArray invoices = backup.getJSONArray("invoices");
        // Only invoices whose leaseId matches a lease are range-checked here. A month is accepted
        // if any day of it falls inside the term: a lease starting mid-month still covers that
        // month, while the month before, which ends before the start, is rejected.
        for (int i = 0; i < invoices.length(); i++) { JSONObject inv = invoices.getJSONObject(i); for(int c=0;c<leaseRows.length();c++){ JSONObject lease=leaseRows.getJSONObject(c); if(lease.getString("id").equals(inv.getString("leaseId"))){ YearMonth m=YearMonth.parse(inv.getString("month")); if(m.atEndOfMonth().isBefore(LocalDate.parse(lease.getString("start")))||m.atDay(1).isAfter(LocalDate.parse(lease.getString("end")))) throw new IllegalArgumentException("帳單月份超出租期"); } } }
        Set<String> shareSubjects=new HashSet<>(); JSONArray records=backup.getJSONArray("reportShares");
        // The key audience_subjectId allows one share record per owner or tenant, and the subject
        // must be found in owners or leases depending on the audience. A url and a valid email are
        // required only when the status is "shared"; an endpoint is checked whenever it is
        // present.
        for(int i=0;i<records.length();i++){JSONObject d=records.getJSONObject(i); String role=d.getString("audience"), id=d.getString("subjectId"); if(!Arrays.asList("owner","tenant").contains(role)||!shareSubjects.add(role+"_"+id)||Owners.find(backup.getJSONArray(role.equals("owner")?"owners":"leases"),id)==null||!Arrays.asList("shared","revoked","unconfirmed").contains(d.getString("status"))) throw new IllegalArgumentException("分享紀錄無效"); if(d.optString("status").equals("shared")){SyncProtocol.reportUrl(d.getString("url"));if(!Owners.email(d.getString("email"))) throw new IllegalArgumentException("分享 Gmail 無效");}if(d.has("endpoint")) SyncProtocol.endpoint(d.getString("endpoint")); }
        // The ledger and bookkeeping checks run last, after the upgrade steps have added any
        // collections they read.
        Ledger.validate(invoices, backup.getJSONArray("receipts"), leaseIds); Bookkeeping.validate(backup);
    }

    /**
     * Each request code goes to its own handler. The three report or workbook writers need an OK
     * result with a URI; without one, they synchronously clear their pending flag in the
     * "workflow" preferences.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == EXPORT_LEDGER) {
            if (result == RESULT_OK && data != null && data.getData() != null) writeLedgerReport(data.getData());
            else getSharedPreferences("workflow", MODE_PRIVATE).edit().remove("pendingLedger").commit();
            return;
        }
        if (request == EXPORT_WORKBOOK) {
            if (result == RESULT_OK && data != null && data.getData() != null) writeOwnerWorkbook(data.getData());
            else getSharedPreferences("workflow", MODE_PRIVATE).edit().remove("pendingWorkbook").commit();
            return;
        }
        if (request == EXPORT_REPORT) {
            if (result == RESULT_OK && data != null && data.getData() != null) writeOwnerReport(data.getData());
            else getSharedPreferences("workflow", MODE_PRIVATE).edit().remove("pendingReport").commit();
            return;
        }
        // These delegated handlers receive every result, including cancellations, and decide for
        // themselves what to do with it.
        if (request == VOICE_INPUT) { voiceResult(result, data); return; }
        if (request == CAMERA_LEASE_ATTACHMENT || request == PICK_LEASE_PHOTO || request == PICK_LEASE_PDF) { leaseAttachmentResult(request, result, data); return; }
        if (request == CAMERA_INITIAL || request == PICK_INITIAL) { initialMeterPhotoResult(request, result, data); return; }
        if (request == CAMERA_EXPENSE || request == PICK_EXPENSE) { expensePhotoResult(request, result, data); return; }
        if (request == PICK_CONTRACT) { contractResult(result, data); return; }
        if (request == CAMERA_PHOTO || request == PICK_PHOTO) { photoResult(request, result, data); return; }
        // Only the two archive requests that remain need an OK result with a URI; anything else is
        // ignored here.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        if (request == EXPORT) exportArchive(data.getData());
        else if (request == IMPORT) readArchive(data.getData());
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
        FullFormDialog(String title, View form, String saveText, String neutralText) { super(MainActivity.this, editorTheme()); requestWindowFeature(Window.FEATURE_NO_TITLE); setCanceledOnTouchOutside(false); inputs=form; compactInputs(inputs); boolean scroll=form instanceof ScrollView; if(scroll){View first=((ScrollView)form).getChildAt(0); if(first!=null)first.setPadding(0,dp(4),0,dp(8));}else form.setPadding(0,dp(4),0,dp(8)); page=form(); page.setBackgroundColor(uiColor(Color.rgb(248,244,237))); page.setPadding(0,0,0,0);
            LinearLayout bar=new LinearLayout(MainActivity.this); bar.setPadding(dp(8),dp(4),dp(12),dp(4)); bar.setGravity(Gravity.CENTER_VERTICAL); Button back=iconButton(R.drawable.action_back,"取消並返回"); back.setOnClickListener(v->cancel()); bar.addView(back,new LinearLayout.LayoutParams(dp(48),dp(48))); TextView heading=text(title,20,uiColor(Color.rgb(77,57,39))); heading.setTypeface(null, Typeface.BOLD); bar.addView(heading,headerTitleParams()); page.addView(bar);
            ScrollView scroller=scroll?(ScrollView)form:new ScrollView(MainActivity.this); if(!scroll)scroller.addView(form); scroller.setFillViewport(true); scroller.setPadding(dp(12),0,dp(12),dp(8)); page.addView(scroller,new LinearLayout.LayoutParams(-1,0,1));
            // Footer order is cancel, optional neutral button, then save, with a right margin on all but
            // save. The baseline fingerprint is taken last, after compactInputs, so changes made
            // while building the form do not count as edits.
            LinearLayout footer=new LinearLayout(MainActivity.this); footer.setPadding(dp(12),dp(6),dp(12),dp(6)); footer.setBackgroundColor(uiColor(Color.rgb(255,252,247))); cancel=styledButton("取消",false,false); positive=styledButton(saveText,true,false); neutral=neutralText==null?null:styledButton(neutralText,false,false); for(Button option:new Button[]{cancel,neutral,positive}) if(option!=null){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1); if(option!=positive)p.rightMargin=dp(8); footer.addView(option,p);} cancel.setOnClickListener(v->cancel()); positive.setOnClickListener(v->dismiss()); page.addView(footer); baseline=inputFingerprint(inputs); }
        @Override protected void onCreate(Bundle state) { super.onCreate(state); setContentView(page); getWindow().setBackgroundDrawable(new ColorDrawable(uiColor(Color.rgb(248,244,237)))); getWindow().setLayout(-1,-1); allowFormInput(this); }
        @Override protected void onStart() { super.onStart(); allowFormInput(this); }
        /**
         * Returns the footer buttons, so code calling getButton on this dialog gets them;
         * BUTTON_NEUTRAL gives null when no neutral text was passed.
         */
        @Override public Button getButton(int which) { if(which==BUTTON_POSITIVE) return positive; if(which==BUTTON_NEGATIVE) return cancel; if(which==BUTTON_NEUTRAL) return neutral; return super.getButton(which); }
        /**
         * The back arrow, the cancel button and other cancel paths all come here; the discard
         * prompt gets true only when the current fingerprint differs from the baseline.
         */
        @Override public void cancel() { confirmDiscard(!baseline.equals(inputFingerprint(inputs)), () -> FullFormDialog.super.cancel()); }
    }
}
