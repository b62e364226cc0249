/*
 * Builds the dialogs for setting up a funds account and for turning spoken or typed text into a
 * bookkeeping draft. The account form builds and validates a candidate account, then asks for a
 * second confirmation before saving it. The voice path starts in voiceEditor, which either
 * launches the speech recognizer with request code 45 or passes the text to VoiceDrafts.parse.
 * voiceResult reopens the editor with the recognized text, and voiceDraftReview confirms the entry
 * kind before handing the draft to the expense, transfer or receipt form. Typed text survives the
 * recognizer round trip in the "workflow" preferences under "voiceText".
 */
package com.lorletor.rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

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
                    // Request code 45 identifies this request; up to three transcripts come back,
                    // and voiceResult lets the user choose among them.
                    startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-TW")
                            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
                            .putExtra(RecognizerIntent.EXTRA_PROMPT, "一次說一筆：日期、類型、金額、棟別／房號與帳戶"), 45);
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
}
