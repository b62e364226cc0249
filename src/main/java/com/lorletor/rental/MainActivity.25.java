/*
 * Builds several screens of a rental bookkeeping activity: a monthly income and expense report,
 * expense photo capture and a photo gallery, and the attachment rows of a lease editor. Report
 * rendering temporarily points the shared body field at the report container so the card helpers
 * draw into it. Expense photos follow a fixed round trip: pickExpensePhoto saves the draft under a
 * workflow preference and launches the camera or document picker, expensePhotoResult copies or
 * checks the image off the UI thread, and reopenExpensePhotoDraft attaches or deletes the file and
 * reopens the form. Thumbnails decode on a two-thread pool and post back to the UI thread.
 */
package com.lorletor.rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Current target for the view-building helpers; expenseReport points it elsewhere during a
     * refresh and always restores it in finally.
     */
    private LinearLayout body;
    /**
     * Two background threads shared by all thumbnail loads, so a screen with many rows decodes at
     * most two images at once and never on the UI thread.
     */
    private final ExecutorService expenseImages = Executors.newFixedThreadPool(2);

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
            LinearLayout little = body;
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
                body = little;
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
                            Uri uri = photoUri(file);
                            Intent request = new Intent(
                                    android.provider.MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
                                            android.provider.MediaStore.EXTRA_OUTPUT, uri)
                                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // Attaching the URI as clip data as well lets the grant flags reach
                            // the camera app that receives the EXTRA_OUTPUT URI.
                            request.setClipData(ClipData.newRawUri("expense", uri));
                            // Request code 49 is the camera path and 50 the document picker;
                            // expensePhotoResult branches on these values.
                            startActivityForResult(request, 49);
                        } else {
                            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(
                                    Intent.CATEGORY_OPENABLE).setType("image/*"), 50);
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
            if (result != RESULT_OK || (request == 50 && (data == null || data.getData() == null))) {
                reopenExpensePhotoDraft(pending, false);
                return;
            }
            AlertDialog progress = busy("正在讀取照片…");
            new Thread(() -> {
                try {
                    File target = new File(photoDir(), file);
                    // Only the picker result needs copying; for the camera result the other app
                    // already wrote the image to target.
                    if (request == 50) {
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
                                if (copied > 25_000_000)
                                    throw new java.io.IOException();
                                output.write(buffer, 0, read);
                            }
                        }
                    }
                    // Decoding the saved file confirms it is a usable image; the bitmap is
                    // discarded at once, and any exception takes the failure path.
                    photoPreview(target).recycle();
                    runOnUiThread(() -> {
                        progress.dismiss();
                        reopenExpensePhotoDraft(pending, true);
                    });
                } catch (Exception ex) {
                    runOnUiThread(() -> {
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
                // Request code 55 picks a PDF; for the photo, 53 is the camera choice and 54 the
                // album choice.
                Runnable select = () -> {
                    if (pdf)
                        pickLeaseAttachment(session, 55);
                    else
                        new AlertDialog.Builder(this).setTitle("起始電表照片")
                                .setItems(new String[] { "拍照", "從相簿選取" }, (dialog, choice) ->
                                        pickLeaseAttachment(session, choice == 0 ? 53 : 54))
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
                                pickLeaseAttachment(session, choice == 0 ? 53 : 54))
                        .setNegativeButton("取消", null).show());
            }
        }
    }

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

    /**
     * labels and actions are parallel lists: the label at each index belongs to the action at the
     * same index, so both must be appended together.
     */
    private static final class RecordMenu {
        final List<String> labels = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();
    }
}
