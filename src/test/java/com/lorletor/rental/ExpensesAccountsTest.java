/*
 * Robolectric tests that drive MainActivity's bookkeeping screens by tapping views found by their
 * text or accessibility label, then check both the rendered screen text and the JSON arrays the
 * app keeps in the "catalog" SharedPreferences. Most tests start from seeded(), which writes two
 * properties and two accounts before launch so the activity loads them at start. The helpers
 * press, pick and cardMenu each search the top window's view tree, tap the first match, let posted
 * work run through Ui.idle, and fail with a dump of the screen when nothing matches.
 */
package com.lorletor.rental;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** Jobs 11-14 and 24 (expenses, incomes, transfers, accounts, linking old receipts), each through MainActivity's own buttons. */
@RunWith(RobolectricTestRunner.class)
public class ExpensesAccountsTest {
  /** Taps the view whose text or accessibility label is exactly the given one (tabs, menu rows). */
  private static void press(MainActivity a, String label) {
    // A view matches when its text equals the label exactly, or when its content description
    // equals the label or begins with the label followed by a full-width comma, so a tab whose
    // description adds state after its name still matches.
    for (View v : Ui.all(Ui.top(a))) {
      CharSequence d = v.getContentDescription();
      boolean hit = (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) || (d != null && (d.toString().equals(label) || d.toString().startsWith(label + "，")));
      // Hidden matches are skipped so a same-named view on a screen further back in the stack is
      // never tapped.
      if (!hit || !v.isShown()) continue;
      while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
      // Only the first hit is clicked, and Ui.idle runs the resulting work before the next lookup
      // reads the screen.
      v.performClick(); Ui.idle(); return;
    }
    throw new AssertionError("no " + label + " in:\n" + Ui.screen(a));
  }
  /** Picks an entry of the list dialog or the popup menu on top. */
  private static void pick(MainActivity a, String label) {
    // The popup menu is tried first, but only while it is still showing; otherwise lookup falls
    // through to any ListView in the top window, which covers list dialogs.
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    if (popup != null && shadowOf(popup).isShowing()) {
      // The item's action runs by its id, and the popup is then dismissed so a later pick does not
      // find it still showing.
      for (int i = 0; i < popup.getMenu().size(); i++) if (popup.getMenu().getItem(i).getTitle().toString().equals(label)) { popup.getMenu().performIdentifierAction(popup.getMenu().getItem(i).getItemId(), 0); popup.dismiss(); Ui.idle(); return; }
    }
    // Rows are compared by their adapter item's toString(), and the click passes the position as
    // both the position and the id, with no row view.
    for (View v : Ui.all(Ui.top(a))) if (v instanceof ListView) { ListView list = (ListView) v; for (int i = 0; i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItem(i).toString().equals(label)) { list.performItemClick(null, i, i); Ui.idle(); return; } }
    throw new AssertionError("no entry " + label);
  }
  /** Opens the operations menu of the card whose title is the given text and picks an entry. */
  private static void cardMenu(MainActivity a, String title, String entry) {
    // The title must be a visible TextView, and the "更多操作" button is searched only under that
    // title's own parent, so it must share the title's container to be found.
    for (View v : Ui.all(Ui.top(a))) if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(title)) {
      for (View b : Ui.all((View) v.getParent())) if (b.getContentDescription() != null && b.getContentDescription().toString().contains("更多操作")) { b.performClick(); Ui.idle(); pick(a, entry); return; }
    }
    throw new AssertionError("no card " + title + " in:\n" + Ui.screen(a));
  }
  /**
   * A key that was never written reads as "[]", so on a fresh install the length is 0 and no
   * exception is thrown.
   */
  private static JSONArray stored(MainActivity a, String key) throws Exception { return new JSONArray(a.getSharedPreferences("catalog", Context.MODE_PRIVATE).getString(key, "[]")); }

  /**
   * Fields are found by their hint, the account type by its spinner position (0 bank, 1 cash in
   * the later test), and saving takes two steps: review with 核對, then confirm.
   */
  private static void account(MainActivity a, String name, int type, String start, String opening) {
    Ui.tap(a, "新增帳戶");
    Ui.type(a, "帳戶代稱", name); Ui.choose(a, "帳戶類型", type); Ui.type(a, "帳戶起算日", start); Ui.type(a, "起算日開始前的餘額", opening);
    press(a, "核對"); press(a, "確認設定");
  }
  /** Two properties and a bank and a cash account, in the shape their forms write; opens 記帳. */
  private static MainActivity seeded() throws Exception {
    // The data is written with commit() before launch so MainActivity reads it at start; the
    // openings 10000 and 2000 drive later sums, for example 10000 + 8000 = $18,000 after a receipt
    // is linked to the bank.
    org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("catalog", Context.MODE_PRIVATE).edit()
        .putString("properties", "[{\"id\":\"p1\",\"name\":\"A棟\",\"type\":\"建築物\"},{\"id\":\"p2\",\"name\":\"B棟\",\"type\":\"建築物\"}]")
        .putString("accounts", "[{\"id\":\"bank\",\"name\":\"A銀行\",\"type\":\"銀行\",\"start\":\"2024-01-01\",\"opening\":10000,\"propertyId\":\"\"},{\"id\":\"cash\",\"name\":\"零用金\",\"type\":\"現金\",\"start\":\"2024-01-01\",\"opening\":2000,\"propertyId\":\"\"}]").commit();
    MainActivity a = Ui.launch().get();
    press(a, "記帳");
    return a;
  }
  private static void assertShows(MainActivity a, String... texts) { String screen = Ui.screen(a); for (String t : texts) assertTrue(t + " missing in:\n" + screen, screen.contains(t)); }
  private static void expenseFields(MainActivity a, String description, String total, String first, String second) {
    // The date is fixed at 2024-03-05 and the category at spinner position 1; the description goes
    // into the field hinted "燈具更換", and the A棟 and B棟 fields take each property's share of the
    // total.
    Ui.type(a, "實際付款日期", "2024-03-05"); Ui.choose(a, "支出類別", 1); Ui.type(a, "燈具更換", description); Ui.type(a, "總付款金額", total); Ui.type(a, "A棟", first); Ui.type(a, "B棟", second);
  }

  @Test
  public void expenseSplitOverTwoPropertiesWithPhotoEditedVoidedAndCategories() throws Exception {
    MainActivity a = seeded();
    Ui.tap(a, "新增收支"); pick(a, "支出");
    expenseFields(a, "燈具更換", "1000", "600", "400");
    // The camera option starts an activity for a result, with EXTRA_OUTPUT pointing into the app's
    // own provider authority.
    Ui.tap(a, "拍照／選相簿"); pick(a, "開啟相機拍照");
    android.content.Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
    android.net.Uri out = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
    assertEquals("com.lorletor.rental.photos", out.getAuthority());
    java.io.ByteArrayOutputStream image = new java.io.ByteArrayOutputStream();
    // A small valid 40×30 JPEG is built in memory and written through the provider, as a camera
    // would write it.
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", image);
    // The camera writes through the provider's descriptor (closing it as a ParcelFileDescriptor needs java.io opened to Robolectric).
    try (java.io.FileOutputStream o = new java.io.FileOutputStream(a.getContentResolver().openFileDescriptor(out, "w").getFileDescriptor())) { o.write(image.toByteArray()); }
    shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new android.content.Intent());
    // receiveResult hands RESULT_OK back to the activity; waitFor then polls until the photo
    // counter reads 1 of 3.
    Ui.waitFor(() -> Ui.screen(a).contains("照片憑證 · 1 / 3 張"));
    // The splits 600 + 400 = 1,000 equal the total, so the difference shown is $0.
    assertShows(a, "燈具更換", "分攤合計 $1,000 · 差額 $0");
    press(a, "核對"); press(a, "確認支出");
    JSONObject saved = stored(a, "expenses").getJSONObject(0);
    assertEquals("[{\"propertyId\":\"p1\",\"amount\":600},{\"propertyId\":\"p2\",\"amount\":400}]", saved.getJSONArray("splits").toString());
    assertTrue(new java.io.File(a.getFilesDir(), "meter-photos/" + saved.getJSONArray("photos").getString(0)).length() > 0);
    Ui.tap(a, "新增收支"); pick(a, "支出");
    // The same date, description and total as the saved expense brings up the 已有紀錄 notice instead
    // of saving a second record.
    expenseFields(a, "燈具更換", "1000", "1000", "");
    press(a, "核對"); press(a, "確認支出");
    assertShows(a, "已有紀錄"); press(a, "知道了");
    Ui.type(a, "燈具更換", "另一筆"); Ui.type(a, "A棟", "900"); press(a, "核對");
    // With A棟 at 900 and B棟 left empty, the splits sum to 900, not 1,000, so review refuses the
    // form.
    assertShows(a, "分攤合計 $900，必須等於支出 $1,000"); press(a, "知道了");
    // Cancelling and discarding the changes leaves only the first expense stored.
    press(a, "取消"); press(a, "放棄變更");
    assertEquals(1, stored(a, "expenses").length());
    Ui.tap(a, "燈具更換"); cardMenu(a, "2024-03-05 · $1,000", "修改");
    // The new total 1200 is split as 800 + 400, matching the total.
    Ui.type(a, "總付款金額", "1200"); Ui.type(a, "A棟", "800"); press(a, "核對"); press(a, "確認修改");
    cardMenu(a, "2024-03-05 · $1,200", "修改紀錄");
    assertShows(a, "修改前版本", "金額：$1,000", "照片憑證：1 張"); press(a, "返回上一頁");
    cardMenu(a, "2024-03-05 · $1,200", "撤銷"); Ui.type(a, "錯誤原因", "重複登錄"); press(a, "確認撤銷");
    saved = stored(a, "expenses").getJSONObject(0);
    // Voiding keeps the record with its void flag and the edited amount 1200, while
    // history[0].previous still holds the earlier 1000.
    assertEquals(1000, saved.getJSONArray("history").getJSONObject(0).getJSONObject("previous").getLong("amount"));
    assertTrue(saved.getBoolean("void") && saved.getLong("amount") == 1200);
    press(a, "返回上一頁"); press(a, "設定"); Ui.tap(a, "支出類別管理");
    Ui.tap(a, "新增支出類別"); Ui.type(a, "類別名稱", "消防安檢"); press(a, "儲存");
    cardMenu(a, "消防安檢", "修改"); Ui.type(a, "類別名稱", "消防檢修"); press(a, "儲存");
    // After 消防檢修 moves to the top it becomes element 0 of the stored array, and the test expects
    // the disabled 電梯保養 at index 2.
    cardMenu(a, "消防檢修", "排序"); pick(a, "移到最前");
    cardMenu(a, "電梯保養", "停用");
    assertShows(a, "已停用 · 歷史紀錄保留");
    JSONArray categories = stored(a, "expenseCategories");
    assertEquals("消防檢修", categories.getJSONObject(0).getString("name"));
    assertFalse(categories.getJSONObject(2).getBoolean("active"));
    // A picked photo that fails to read after the screen has closed shows nothing on it.
    press(a, "返回上一頁"); press(a, "返回上一頁"); Ui.tap(a, "新增收支"); pick(a, "支出");
    Ui.tap(a, "拍照／選相簿"); pick(a, "從相簿／檔案選取");
    Ui.failAfterClosing(a);
  }

  @Test
  public void incomeReviewedEditedWithHistoryAndVoided() throws Exception {
    MainActivity a = seeded();
    Ui.tap(a, "新增收支"); pick(a, "收入");
    Ui.type(a, "入帳日期", "2024-04-01"); Ui.type(a, "收入金額", "150");
    press(a, "核對");
    // With no account chosen, the review shows the first seeded account, A銀行, as the receiving
    // account.
    assertShows(a, "核對收入", "2024-04-01 · $150", "收款帳戶：A銀行");
    press(a, "確認入帳");
    assertShows(a, "+$150");
    Ui.tap(a, "銀行利息");
    press(a, "收入更多操作"); pick(a, "修改"); Ui.type(a, "收入金額", "180"); press(a, "核對"); press(a, "確認入帳");
    press(a, "收入更多操作"); pick(a, "修改紀錄");
    // The history shows the current version at $180 and the earlier version at $150.
    assertShows(a, "目前版本 · $180", "2024-04-01 · $150"); press(a, "返回上一頁");
    press(a, "收入更多操作"); pick(a, "撤銷"); Ui.type(a, "錯誤原因", "記錯"); press(a, "確認撤銷");
    JSONObject income = stored(a, "incomes").getJSONObject(0);
    assertEquals(150, income.getJSONArray("history").getJSONObject(0).getJSONObject("previous").getLong("amount"));
    assertTrue(income.getBoolean("void") && income.getLong("amount") == 180);
  }

  @Test
  public void transferBetweenAccountsVoidedAndSameAccountRefused() throws Exception {
    MainActivity a = seeded();
    press(a, "轉帳"); Ui.tap(a, "新增轉帳");
    // Destination position 0 is the bank, which is also the source, so review refuses the
    // transfer; position 1 picks the cash account.
    Ui.type(a, "轉帳金額", "500"); Ui.choose(a, "轉入帳戶", 0); press(a, "核對");
    assertShows(a, "轉出與轉入帳戶需不同"); press(a, "知道了");
    Ui.choose(a, "轉入帳戶", 1); press(a, "核對"); press(a, "確認轉帳");
    JSONObject transfer = stored(a, "transfers").getJSONObject(0);
    // The three stored fields are joined into one string so a single assert checks source,
    // destination and amount.
    assertEquals("bank>cash 500", transfer.getString("fromId") + ">" + transfer.getString("toId") + " " + transfer.getLong("amount"));
    Ui.tap(a, "A銀行 → 零用金");
    press(a, "轉帳更多操作"); pick(a, "撤銷"); Ui.type(a, "錯誤原因", "記錯"); press(a, "確認撤銷");
    assertShows(a, "已撤銷：記錯");
    assertTrue(stored(a, "transfers").getJSONObject(0).getBoolean("void"));
    // Voiding flags the transfer but keeps it, so exactly one transfer remains stored.
    assertEquals(1, stored(a, "transfers").length());
  }

  @Test
  public void accountsBalancesStatementReconciliationAndOpeningFix() throws Exception {
    // This test starts with no seed and builds both accounts through the account form.
    MainActivity a = Ui.launch().get();
    press(a, "記帳");
    account(a, "A銀行", 0, "2024-01-01", "10000");
    press(a, "帳戶");
    account(a, "零用金", 1, "2024-01-01", "2000");
    assertEquals("現金", stored(a, "accounts").getJSONObject(1).getString("type"));
    press(a, "轉帳"); Ui.tap(a, "新增轉帳");
    // No accounts are chosen, so the transfer runs from the first account to the second: 10000 −
    // 3000 = $7,000 and 2000 + 3000 = $5,000.
    Ui.type(a, "轉帳／提款日期", "2024-02-01"); Ui.type(a, "轉帳金額", "3000"); press(a, "核對"); press(a, "確認轉帳");
    press(a, "帳戶");
    assertShows(a, "$7,000", "$5,000");
    Ui.tap(a, "A銀行");
    Ui.type(a, "查看／對帳日期", "2024-01-31");
    // On 2024-01-31 the transfer has not happened yet, so the book balance is still the opening
    // $10,000 and there are no entries.
    assertShows(a, "帳面餘額 $10,000", "尚無此日期前的流水");
    Ui.type(a, "查看／對帳日期", "2024-02-01");
    assertShows(a, "帳面餘額 $7,000", "2024-02-01 · 轉帳 A銀行 → 零用金");
    Ui.tap(a, "輸入存摺"); Ui.type(a, "存摺當日結束餘額", "6900"); press(a, "核對"); press(a, "保存核對紀錄");
    JSONObject check = stored(a, "reconciliations").getJSONObject(0);
    // The reconciliation stores the passbook figure (6900) beside the book balance (7000) without
    // changing either.
    assertEquals("2024-02-01 6900 7000", check.getString("date") + " " + check.getLong("actual") + " " + check.getLong("book"));
    Ui.tap(a, "修正期初設定"); Ui.type(a, "修正起算日開始前餘額", "12000"); Ui.type(a, "修正原因", "存摺看錯"); press(a, "核對"); press(a, "確認修正期初");
    // Raising the opening to 12000 moves the book balance to 12000 − 3000 = $9,000.
    assertShows(a, "帳面餘額 $9,000");
    JSONObject bank = stored(a, "accounts").getJSONObject(0);
    assertEquals(12000, bank.getLong("opening"));
    // The replaced opening of 10000 is kept in openingHistory.
    assertEquals(10000, bank.getJSONArray("openingHistory").getJSONObject(0).getLong("opening"));
  }

  @Test
  public void oldReceiptsLinkedToAnAccount() throws Exception {
    // The receipt has only a free-text account name and no accountId; seeded() later edits other
    // keys of the same preferences, so this entry stays in place.
    org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("catalog", Context.MODE_PRIVATE).edit().putString("receipts", "[{\"id\":\"r1\",\"leaseId\":\"l1\",\"date\":\"2024-01-10\",\"account\":\"台銀轉帳\",\"amount\":8000,\"note\":\"\",\"allocations\":[]}]").commit();
    MainActivity a = seeded();
    press(a, "設定"); Ui.tap(a, "對應／更正舊收款帳戶");
    Ui.tap(a, "台銀轉帳");
    assertShows(a, "目前對應：帳戶未設定");
    // No account is picked, so confirming maps the receipt to the first account, and the list then
    // has no unmatched receipts left.
    press(a, "確認核對後帳戶");
    assertShows(a, "沒有符合的收款");
    assertEquals("bank", stored(a, "receipts").getJSONObject(0).getString("accountId"));
    press(a, "返回上一頁"); press(a, "返回上一頁"); press(a, "帳戶");
    assertShows(a, "$18,000", "點紀錄查看流水與對帳");
  }
}
