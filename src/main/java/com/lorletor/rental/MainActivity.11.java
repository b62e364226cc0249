/*
 * Builds parts of the lease screen and its dialogs: a card for each lease attachment, a form that
 * creates one month's rent and utility invoices, and a text summary of how one payment is split
 * across invoices. Records are JSON objects read through data(...) and find(...), and the only
 * write shown is save("invoices", ...) followed by render(). The billing form never caches
 * invoices: the preview, the check step and the final confirm each re-read them. Creating invoices
 * takes two steps, where "核對" builds a plan and shows it, and confirming adds only the missing
 * items if the invoices are unchanged since that check.
 */
package com.lorletor.rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Container that leaseAttachmentDetails appends its cards and note to.
     */
    private LinearLayout body;

    /**
     * Parallel lists in which labels.get(i) names actions.get(i), so every label added must be
     * matched by an action added in the same order.
     */
    private static final class RecordMenu {
        final List<String> labels = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();
    }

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
        // One-element array so the lambdas can change it. While it is true, updatePreview returns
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
        final Runnable updatePreview = () -> {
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
        };
        // Runs whenever the month changes. Each field for an item already invoiced is disabled and
        // filled from that invoice; otherwise it gets the suggested rent and the lease defaults.
        final Runnable applyMonth = () -> {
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
            updatePreview.run(); };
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
}
