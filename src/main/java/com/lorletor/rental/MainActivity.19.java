/*
 * Builds and runs the full-screen editor for adding or changing an expense. It reads accounts,
 * properties and expense categories from stored data, lays out sections for payment, content,
 * photo receipts and per-property split amounts, and pre-fills them from a draft or existing
 * record. A shared text watcher keeps a live split total and difference, and an equal-split button
 * fills every property field from the total. Confirming builds the expense, shows a summary, and
 * only on the second confirmation checks for duplicates and saves. One-element boolean arrays
 * shared by the lambdas decide, on dismissal, which photo files are deleted.
 */
package com.lorletor.rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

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
        // Runs before accountChoice so anything it adds for old's account is already in the list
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
        // successful save, and deliberateExit is handed to PhotoAddClick.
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
        // Child 1 of the section is the title TextView for the total; it is re-inserted at the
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
                // PhotoAddClick receives the form fields, both photo lists, the dialog and
                // deliberateExit.
                add.setOnClickListener(new PhotoAddClick(this, date, description, total, accounts, pay, category, categories, attachments, original, excluded, splits, properties, template, full, deliberateExit));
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
            if (!deliberateExit[0]) getSharedPreferences("workflow", 0).edit().remove("pendingExpensePhoto").commit();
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
                for (String attachment : attachments) { Bitmap thumb = photoPreview(new File(photoDir(), attachment)); thumb.recycle(); }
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

}
