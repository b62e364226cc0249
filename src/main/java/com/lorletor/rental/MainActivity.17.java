/*
 * Builds the expense screens: each expense becomes a card with its splits, photos and an
 * operations menu, and the same data drives an edit-history panel and a category manager with add,
 * rename, enable/disable and reorder. Records are read as JSON through data(key) and
 * find(collection, id), and changes are written with saveChecked followed by render. Helpers such
 * as card() and action() build into the shared body field, so panel builders point body at their
 * own panel and restore it in a finally block. Each panel's refresh runnable runs once before
 * showPanel receives it, so the panel is filled when first shown and can be rebuilt later.
 */
package com.lorletor.rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Container that card-building helpers append to; panel builders swap it temporarily, so
     * anything reading it mid-build sees the panel, not the screen.
     */
    private LinearLayout body;
    /**
     * Passed to AppAppearance.radius to pick the corner radius of voided cards.
     */
    private boolean techStyle;

    /**
     * Parallel lists: the label at index i pairs with the action at index i, so both must always
     * be added together.
     */
    private static final class RecordMenu {
        final List<String> labels = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();
    }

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
     * together with the account and its id.
     */
    private long balance(JSONObject account, String accountId) throws JSONException {
        return Bookkeeping.balance(account, accountId, data("receipts"), data("expenses"),
                data("transfers"), data("deposits"), data("settlements"), data("incomes"));
    }

}
