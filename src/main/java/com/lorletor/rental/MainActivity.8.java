/*
 * Builds several screens of the rental app from stored JSON records: a payment detail, receivables
 * per lease, a task overview and lease expiry alerts. Each screen makes a container and a
 * Runnable. The Runnable clears the container, points the shared body field at it, renders cards
 * and rows, and restores body in finally. That Runnable runs once immediately and is then handed
 * to showPanel or to filter listeners, so a filter change re-renders only the list area. Tapping a
 * row opens the lease ledger, the meter panel or the billing form.
 */
package com.lorletor.rental;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Render target; each refresh points it at its own container and restores the previous one in
   * finally, even when rendering throws.
   */
  private LinearLayout body;
  /**
   * Last receivables search text, kept on the activity so that screen reopens with it.
   */
  private String rentSearch = "";
  /**
   * Last receivables status index into the four-entry status list; 0 means all leases.
   */
  private int rentFilter = 0;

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
    String[] choices = {"全部", "逾期待收", "未完成開單", "待抄電表", "結算待收", "押金待退"};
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
}
