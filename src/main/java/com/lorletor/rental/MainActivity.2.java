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
package com.lorletor.rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Container that helpers such as listHeader, card and action append to; a screen may swap it
     * temporarily to build into another layout.
     */
    private LinearLayout body;
    private ScrollView mainScroll;
    /**
     * Key under which the current scroll offset is stored in pageScrolls when state is saved; it
     * starts empty.
     */
    private String renderedPageKey = "";
    /**
     * Per-page and per-key UI state. These maps are copied into nested Bundles on save and merged
     * back on restore, so keys must be strings that fit Bundle keys.
     */
    private final Map<String, Integer> pageScrolls = new HashMap<>();
    private final Map<String, Integer> propertyFilters = new HashMap<>();
    private final Map<String, Integer> propertySorts = new HashMap<>();
    private final Map<String, String> propertySearches = new HashMap<>();
    /**
     * Index of the top-level section; secondaryTabs uses it as a row index into SECTION_NAMES and
     * the icon table.
     */
    private int selected = 0;
    /**
     * Chosen sub-tab for each of the five sections. reportsScreen reads slot 4 to pick owner
     * reports (0), tenant reports (1) or the overview (anything else).
     */
    private final int[] sections = {0, 0, 0, 0, 0};
    private String paymentSearch = "", paymentMonth = "";
    private int paymentScope = 0, paymentKind = 0;
    private String rentSearch = "";
    private int rentFilter = 0;
    private String expenseSearch = "", expenseMonth = "";
    /**
     * Expense list options; expenseLimit starts at 15 and is carried across recreation with the
     * other options.
     */
    private int expenseFilter = 0, expenseKind = 0, expenseLimit = 15;
    private final Map<String, Boolean> expandedFilters = new HashMap<>();
    /**
     * Set to true just before recreate() and written to the saved state as "appearanceSettings".
     */
    private boolean returnToSettings;
    /**
     * True when the dark tech style is active. It decides the selected-tab colour and the
     * preselected choice in the style picker.
     */
    private boolean techStyle;

    /**
     * Menu passed to openOperations as two parallel lists: label i belongs to action i, so entries
     * must always be added to both lists together.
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

}
