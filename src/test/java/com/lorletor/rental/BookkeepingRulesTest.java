/*
 * Exercises the pure bookkeeping helpers on plain org.json objects: splitting amounts, building
 * and checking expense, transfer, income and account records, computing balances and period
 * totals, validating a whole catalog, editing records with a flat history, ordering categories,
 * tracking photo names and summing movements. Every test builds its own JSON through the helpers
 * splits, bank and root, so no test depends on another. root yields a catalog that validate
 * accepts, and each broken case mutates a fresh copy of it, so only one thing is wrong per case.
 * Assertions check both returned values and the IllegalArgumentException or ArithmeticException
 * raised for bad input.
 */
package com.lorletor.rental;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules behind expenses, incomes, transfers and accounts (Bookkeeping, Income, ExpenseEdits, ExpenseCategories, ExpensePhotos, MovementStats, MovementTotals). */
public class BookkeepingRulesTest {
  /**
   * A file name that ExpensePhotos.photoName accepts; the other photo names in the tests are made
   * from it by replacing characters, so they keep the same shape and length.
   */
  private static final String PHOTO = "exp-00000000-0000-0000-0000-000000000001.jpg";

  /**
   * Reads the arguments as alternating property id and amount, so callers must pass an even count;
   * amounts go through Long.parseLong, giving the split array shape that Bookkeeping.expense
   * takes.
   */
  private static JSONArray splits(String... pairs) throws Exception {
    JSONArray out = new JSONArray();
    for (int i = 0; i < pairs.length; i += 2) out.put(new JSONObject().put("propertyId", pairs[i]).put("amount", Long.parseLong(pairs[i + 1])));
    return out;
  }

  /**
   * A new object on each call, so a test may change it freely; every balance below starts from its
   * opening of 5000 and its start date.
   */
  private static JSONObject bank() throws Exception {
    return new JSONObject().put("id", "bank").put("name", "A銀行").put("type", "銀行").put("start", "2024-01-01").put("opening", 5000).put("propertyId", "");
  }

  /** A catalog that passes validate: two properties, a bank and a cash account, one expense, one transfer, one check. */
  private static JSONObject root() throws Exception {
    // The check's actual and book of 3700 equal the bank's 5000 opening less the 1000 expense and
    // the 300 moved to cash.
    JSONObject cash = new JSONObject().put("id", "cash").put("name", "零用金").put("type", "現金").put("start", "2024-01-01").put("opening", 0).put("propertyId", "");
    // The splits 600 + 400 add up to the expense amount of 1000, which expense requires.
    JSONObject expense = Bookkeeping.expense("2024-02-01", "bank", "修繕", "燈具", 1000, splits("p1", "600", "p2", "400"));
    // The expense's category must exist in ExpenseCategories.defaults(), since validate refuses an
    // unknown category.
    return new JSONObject().put("properties", new JSONArray().put(new JSONObject().put("id", "p1")).put(new JSONObject().put("id", "p2")))
        .put("accounts", new JSONArray().put(bank()).put(cash)).put("expenses", new JSONArray().put(expense))
        .put("transfers", new JSONArray().put(Bookkeeping.transfer("2024-02-02", "bank", "cash", 300, "提領")))
        .put("receipts", new JSONArray()).put("reconciliations", new JSONArray().put(new JSONObject().put("id", "c1").put("accountId", "bank").put("date", "2024-02-05").put("actual", 3700).put("book", 3700)))
        .put("expenseCategories", ExpenseCategories.defaults());
  }

  @Test
  public void splitsAndRecordChecks() throws Exception {
    // 100 over 3 parts leaves 1 over; it lands on the first share, giving 34, 33, 33, which still
    // add up to 100.
    assertArrayEquals(new long[] {34, 33, 33}, Bookkeeping.equalSplit(100, 3));
    // A zero amount and zero parts are both refused.
    assertThrows(IllegalArgumentException.class, () -> Bookkeeping.equalSplit(0, 2));
    assertThrows(IllegalArgumentException.class, () -> Bookkeeping.equalSplit(100, 0));
    // 600 + 300 = 900 against an amount of 1000 is refused, and the message states both figures.
    IllegalArgumentException short_ = assertThrows(IllegalArgumentException.class, () -> Bookkeeping.expense("2024-02-01", "bank", "修繕", "燈具", 1000, splits("p1", "600", "p2", "300")));
    assertEquals("分攤合計 $900，必須等於支出 $1000", short_.getMessage());
    // Also refused: no splits at all, the same property twice even when the sum is right, and a
    // negative share even though 1100 − 100 makes 1000.
    assertThrows(IllegalArgumentException.class, () -> Bookkeeping.expense("2024-02-01", "bank", "修繕", "燈具", 1000, new JSONArray()));
    assertThrows(IllegalArgumentException.class, () -> Bookkeeping.expense("2024-02-01", "bank", "修繕", "燈具", 1000, splits("p1", "500", "p1", "500")));
    assertThrows(IllegalArgumentException.class, () -> Bookkeeping.expense("2024-02-01", "bank", "修繕", "燈具", 1000, splits("p1", "1100", "p2", "-100")));
    // An empty account id is refused.
    assertThrows(IllegalArgumentException.class, () -> Bookkeeping.expense("2024-02-01", "", "修繕", "燈具", 1000, splits("p1", "1000")));
    // Changing the input split after the call leaves the stored split at 1000, so expense keeps
    // its own copy; the description comes back trimmed.
    JSONArray input = splits("p1", "1000");
    JSONObject expense = Bookkeeping.expense("2024-02-01", "bank", "修繕", " 燈具 ", 1000, input);
    input.getJSONObject(0).put("amount", 1);
    assertEquals(1000, expense.getJSONArray("splits").getJSONObject(0).getLong("amount"));
    assertEquals("燈具", expense.getString("description"));
    // A transfer needs two different accounts.
    assertThrows(IllegalArgumentException.class, () -> Bookkeeping.transfer("2024-02-01", "bank", "bank", 100, ""));
    // account refuses these two argument sets; the second differs from a valid account only in its
    // opening of −1.
    assertThrows(IllegalArgumentException.class, () -> Bookkeeping.account("現金", "信用卡", "2024-01-01", 0, ""));
    assertThrows(IllegalArgumentException.class, () -> Bookkeeping.account("A", "銀行", "2024-01-01", -1, ""));
    // With no accountId on the first record, the match falls back to the account name; when both
    // carry ids, different ids fail even though the names agree.
    assertTrue(Bookkeeping.sameReceiptAccount(new JSONObject().put("account", "台銀"), new JSONObject().put("accountId", "bank").put("account", "台銀")));
    assertFalse(Bookkeeping.sameReceiptAccount(new JSONObject().put("accountId", "cash").put("account", "台銀"), new JSONObject().put("accountId", "bank").put("account", "台銀")));
  }

  @Test
  public void balanceFollowsEveryMovementFromTheStartDate() throws Exception {
    // Four expenses: 1200 that counts, 999 voided, 50 dated before the account starts, and 100
    // flagged excludeFromTotals.
    JSONArray expenses = new JSONArray().put(Bookkeeping.expense("2024-02-01", "bank", "修繕", "a", 1200, splits("p1", "1200")))
        .put(Bookkeeping.expense("2024-02-01", "bank", "修繕", "b", 999, splits("p1", "999")).put("void", true))
        .put(Bookkeeping.expense("2023-12-31", "bank", "修繕", "before start", 50, splits("p1", "50")))
        .put(Bookkeeping.expense("2024-02-03", "bank", "修繕", "excluded", 100, splits("p1", "100")).put("excludeFromTotals", true));
    // 800 leaves the bank and 70 comes back.
    JSONArray transfers = new JSONArray().put(Bookkeeping.transfer("2024-02-02", "bank", "cash", 800, "")).put(Bookkeeping.transfer("2024-02-02", "cash", "bank", 70, ""));
    // Of these receipts only the 2000 appears in the expected balance; the one with cash false (9)
    // and the one with an empty accountId (7) do not.
    JSONArray receipts = new JSONArray().put(new JSONObject().put("date", "2024-02-04").put("accountId", "bank").put("amount", 2000))
        .put(new JSONObject().put("date", "2024-02-04").put("accountId", "bank").put("amount", 9).put("cash", false))
        .put(new JSONObject().put("date", "2024-02-04").put("accountId", "").put("amount", 7));
    // 5000 − 1200 − 800 + 70 − 100 + 2000 = 4970: the excluded 100 still moves the balance, while
    // the void 999, the pre-start 50 and the 9 and 7 receipts do not.
    assertEquals(5000 - 1200 - 800 + 70 - 100 + 2000, Bookkeeping.balance(bank(), "2024-02-04", receipts, expenses, transfers));
    // On the expense date only the 1200 counts: the cut-off date is included, and transfers and
    // receipts dated later are left out.
    assertEquals(5000 - 1200, Bookkeeping.balance(bank(), "2024-02-01", receipts, expenses, transfers));
    // A balance asked for before the account's start date throws.
    assertThrows(IllegalArgumentException.class, () -> Bookkeeping.balance(bank(), "2023-12-31", receipts, expenses, transfers));
    // The excluded 30 still counts toward the balance; the void 40 does not.
    JSONArray incomes = new JSONArray().put(Income.create("2024-02-04", "bank", "利息收入", "利息", 30).put("excludeFromTotals", true)).put(Income.create("2024-02-04", "bank", "利息收入", "作廢", 40).put("void", true));
    // The longer overload takes three more arrays; the two empty ones add nothing and the incomes
    // add 30, giving 5000.
    assertEquals(5000 - 1200 - 800 + 70 - 100 + 2000 + 30, Bookkeeping.balance(bank(), "2024-02-04", receipts, expenses, transfers, new JSONArray(), new JSONArray(), incomes));
    // The total keeps only the 1200: unlike balance, expenseTotal drops the excluded 100 as well
    // as the void and the out-of-range expense.
    assertEquals(1200, Bookkeeping.expenseTotal(expenses, "2024-01-01", "2024-02-28", null));
    JSONArray split = new JSONArray().put(Bookkeeping.expense("2024-02-01", "bank", "修繕", "c", 1000, splits("p1", "600", "p2", "400")));
    // With a property filter the total is that property's share, 400, not the expense's 1000; a
    // range after the expense date gives 0.
    assertEquals(400, Bookkeeping.expenseTotal(split, "2024-02-01", "2024-02-01", "p2"));
    assertEquals(0, Bookkeeping.expenseTotal(split, "2024-02-02", "2024-02-28", "p2"));
  }

  @Test
  public void validateRefusesBrokenCatalogs() throws Exception {
    // The catalog from root passes as it is.
    Bookkeeping.validate(root());
    // Each copy breaks one thing: a second account named like the bank apart from spaces and case,
    // a second 現金 account, a receipt or transfer to an unknown account, a split to an unknown
    // property, an unknown category, a fractional book amount, and a check dated before the
    // account starts.
    JSONObject twin = root(); twin.getJSONArray("accounts").getJSONObject(1).put("name", " a銀行 ").put("type", "銀行");
    JSONObject twoCash = root(); twoCash.getJSONArray("accounts").put(new JSONObject().put("id", "c2").put("name", "抽屜").put("type", "現金").put("start", "2024-01-01").put("opening", 0));
    JSONObject receipt = root(); receipt.getJSONArray("receipts").put(new JSONObject().put("id", "r").put("amount", 100).put("allocations", new JSONArray()).put("accountId", "gone"));
    JSONObject transfer = root(); transfer.getJSONArray("transfers").getJSONObject(0).put("toId", "gone");
    JSONObject split = root(); split.getJSONArray("expenses").getJSONObject(0).getJSONArray("splits").getJSONObject(1).put("propertyId", "p9");
    JSONObject category = root(); category.getJSONArray("expenses").getJSONObject(0).put("category", "未知");
    JSONObject decimalBook = root(); decimalBook.getJSONArray("reconciliations").getJSONObject(0).put("book", 3700.5);
    JSONObject earlyCheck = root(); earlyCheck.getJSONArray("reconciliations").getJSONObject(0).put("date", "2023-12-31");
    // The catalog's text is the assertion message, so a failure shows which case got through.
    for (JSONObject broken : new JSONObject[] {twin, twoCash, receipt, transfer, split, category, decimalBook, earlyCheck})
      assertThrows(broken.toString(), IllegalArgumentException.class, () -> Bookkeeping.validate(broken));
    JSONObject edited = root(); JSONArray expenses = edited.getJSONArray("expenses");
    JSONObject original = expenses.getJSONObject(0);
    // An edit that lowers the amount to 600 with a matching split keeps the catalog valid.
    JSONArray replaced = ExpenseEdits.replace(expenses, original, new JSONObject(original.toString()).put("amount", 600).put("splits", splits("p1", "600")), "2024-03-01T00:00:00Z");
    edited.put("expenses", replaced);
    Bookkeeping.validate(edited);
    // validate also checks the versions kept in history: a previous version that points at an
    // unknown account makes the whole catalog invalid.
    edited.getJSONArray("expenses").getJSONObject(0).getJSONArray("history").getJSONObject(0).getJSONObject("previous").put("accountId", "gone");
    assertThrows(IllegalArgumentException.class, () -> Bookkeeping.validate(edited));
  }

  @Test
  public void expenseEditsKeepFlatHistoryAndRefuseStaleOrVoided() throws Exception {
    JSONObject original = Bookkeeping.expense("2024-02-01", "bank", "修繕", "燈具", 1000, splits("p1", "1000"));
    JSONArray rows = new JSONArray().put(original);
    // The input tries to change the id and to void the record as well as changing the amount.
    JSONObject input = new JSONObject(original.toString()).put("id", "other").put("amount", 900).put("splits", splits("p1", "900")).put("void", true);
    // replace returns a new array; the row passed in still holds 1000.
    JSONArray once = ExpenseEdits.replace(rows, original, input, "2024-03-01T00:00:00Z");
    assertEquals(1000, rows.getJSONObject(0).getLong("amount"));
    JSONObject edited = once.getJSONObject(0);
    // The edited record keeps the original id and stays not void, so neither is taken from the
    // input.
    assertEquals(original.getString("id"), edited.getString("id"));
    assertFalse(edited.getBoolean("void"));
    // A second edit adds a second history entry; its previous version holds the 900 and has no
    // history of its own, so history stays one level deep.
    JSONArray twice = ExpenseEdits.replace(once, edited, new JSONObject(edited.toString()).put("amount", 800).put("splits", splits("p1", "800")), "2024-03-02T00:00:00Z");
    JSONArray history = twice.getJSONObject(0).getJSONArray("history");
    assertEquals(2, history.length());
    assertEquals(900, history.getJSONObject(1).getJSONObject("previous").getLong("amount"));
    assertFalse(history.getJSONObject(1).getJSONObject("previous").has("history"));
    ExpenseEdits.validate(twice.getJSONObject(0));
    // Replacing the record already superseded by the second edit is refused.
    assertThrows(IllegalArgumentException.class, () -> ExpenseEdits.replace(twice, edited, input, "2024-03-03T00:00:00Z"));
    JSONObject voided = new JSONObject(original.toString()).put("void", true);
    // A void record cannot be edited.
    assertThrows(IllegalArgumentException.class, () -> ExpenseEdits.replace(new JSONArray().put(voided), voided, input, "2024-03-03T00:00:00Z"));
    // editedAt on a record with no history is refused, and so is setting a twice-edited record's
    // editedAt to its first edit's time.
    assertThrows(IllegalArgumentException.class, () -> ExpenseEdits.validate(new JSONObject(original.toString()).put("editedAt", "2024-03-01T00:00:00Z")));
    assertThrows(IllegalArgumentException.class, () -> ExpenseEdits.validate(new JSONObject(twice.getJSONObject(0).toString()).put("editedAt", "2024-03-01T00:00:00Z")));
  }

  @Test
  public void incomeTotalsAndStoredHistory() throws Exception {
    // A zero amount is refused, and so is a blank third argument.
    assertThrows(IllegalArgumentException.class, () -> Income.create("2024-02-01", "bank", "利息收入", "利息", 0));
    assertThrows(IllegalArgumentException.class, () -> Income.create("2024-02-01", "bank", " ", "利息", 10));
    // Incomes: 500 and 300 in the bank within range, 200 void, 50 excluded, 70 after the range,
    // and 9 in the cash account.
    JSONArray incomes = new JSONArray().put(Income.create("2024-02-01", "bank", "利息收入", "a", 500)).put(Income.create("2024-02-28", "bank", "其他收入", "b", 300))
        .put(Income.create("2024-02-10", "bank", "其他收入", "void", 200).put("void", true)).put(Income.create("2024-02-10", "bank", "其他收入", "out", 50).put("excludeFromTotals", true))
        .put(Income.create("2024-03-01", "bank", "其他收入", "later", 70)).put(Income.create("2024-02-10", "cash", "其他收入", "cash", 9));
    // 500 + 300 = 800: void, excluded and out-of-range incomes are left out.
    assertEquals(800, Income.total(incomes, "2024-02-01", "2024-02-28", "bank"));
    // cashTotal keeps the excluded 50, giving 850, but still drops the void 200.
    assertEquals(850, Income.cashTotal(incomes, "2024-02-01", "2024-02-28", "bank"));
    // With a null account the cash income joins: 800 + 9 = 809.
    assertEquals(809, Income.total(incomes, "2024-02-01", "2024-02-28", null));
    JSONObject income = Income.create("2024-02-01", "bank", "利息收入", "利息", 150);
    // ExpenseEdits.replace is used on an income as well; the result has its amount changed to 180.
    JSONObject edited = ExpenseEdits.replace(new JSONArray().put(income), income, new JSONObject(income.toString()).put("amount", 180), "2024-03-01T00:00:00Z").getJSONObject(0);
    JSONObject root = new JSONObject().put("accounts", new JSONArray().put(bank())).put("incomes", new JSONArray().put(edited));
    Income.validate(root);
    // An editedAt that no longer matches the edit makes the record invalid.
    edited.put("editedAt", "2024-03-02T00:00:00Z");
    assertThrows(IllegalArgumentException.class, () -> Income.validate(root));
    // editedAt is put back first, so the blank voidReason is the only fault left.
    edited.put("editedAt", "2024-03-01T00:00:00Z").put("void", true).put("voidReason", " ").put("voidedAt", "2024-03-03T00:00:00Z");
    assertThrows(IllegalArgumentException.class, () -> Income.validate(root));
    // Un-voiding leaves the unknown account as the only fault.
    edited.put("void", false).put("accountId", "gone");
    assertThrows(IllegalArgumentException.class, () -> Income.validate(root));
    // The same income twice in the list is refused.
    JSONObject twice = new JSONObject().put("accounts", new JSONArray().put(bank())).put("incomes", new JSONArray().put(income).put(income));
    assertThrows(IllegalArgumentException.class, () -> Income.validate(twice));
  }

  @Test
  public void categoriesMoveLookUpAndValidate() throws Exception {
    JSONArray abc = new JSONArray();
    for (String id : new String[] {"a", "b", "c"}) abc.put(new JSONObject().put("id", id).put("name", id.toUpperCase()).put("active", true));
    // Moving b to index 0 gives bac in a new array; the array passed in still starts with a.
    JSONArray moved = ExpenseCategories.move(abc, "b", 0);
    assertEquals("bac", moved.getJSONObject(0).getString("id") + moved.getJSONObject(1).getString("id") + moved.getJSONObject(2).getString("id"));
    assertEquals("a", abc.getJSONObject(0).getString("id"));
    // The last index, 2, is allowed; 3 is past the end of three entries, and an unknown id is
    // refused.
    JSONArray last = ExpenseCategories.move(abc, "a", 2);
    assertEquals("a", last.getJSONObject(2).getString("id"));
    assertThrows(IllegalArgumentException.class, () -> ExpenseCategories.move(abc, "a", 3));
    assertThrows(IllegalArgumentException.class, () -> ExpenseCategories.move(abc, "x", 0));
    // name returns the display name for a known id and the id itself when none matches.
    assertEquals("修繕費用", ExpenseCategories.name(ExpenseCategories.defaults(), "修繕"));
    assertEquals("舊類別", ExpenseCategories.name(ExpenseCategories.defaults(), "舊類別"));
    // A root with no expenseCategories still yields a catalog of five entries.
    assertEquals(5, ExpenseCategories.catalog(new JSONObject()).length());
    JSONArray expenses = new JSONArray().put(new JSONObject().put("category", "b"));
    // An inactive category still used by an expense passes validate; dropping that category from
    // the list is refused.
    abc.getJSONObject(1).put("active", false);
    ExpenseCategories.validate(abc, expenses);
    assertThrows(IllegalArgumentException.class, () -> ExpenseCategories.validate(new JSONArray().put(abc.getJSONObject(0)).put(abc.getJSONObject(2)), expenses));
    // Renaming c to " a " makes it equal to A apart from spaces and case, and the list is refused;
    // an empty list is refused too.
    JSONArray clash = new JSONArray(abc.toString()); clash.getJSONObject(2).put("name", " a ");
    assertThrows(IllegalArgumentException.class, () -> ExpenseCategories.validate(clash, expenses));
    assertThrows(IllegalArgumentException.class, () -> ExpenseCategories.validate(new JSONArray(), new JSONArray()));
  }

  @Test
  public void expensePhotoNamesListsAndRemapping() throws Exception {
    String second = "exp-00000000-0000-0000-0000-000000000002.jpg";
    // Accepted names do not carry a path prefix, and the extension's case matters.
    assertTrue(ExpensePhotos.photoName(PHOTO));
    assertFalse(ExpensePhotos.photoName("../" + PHOTO));
    assertFalse(ExpensePhotos.photoName(PHOTO.replace(".jpg", ".JPG")));
    // A record without a photos key gives an empty list; duplicates and a list of four distinct
    // names are refused.
    assertEquals(0, ExpensePhotos.photos(new JSONObject()).length());
    assertThrows(IllegalArgumentException.class, () -> ExpensePhotos.photos(new JSONObject().put("photos", new JSONArray().put(PHOTO).put(PHOTO))));
    assertThrows(IllegalArgumentException.class, () -> ExpensePhotos.photos(new JSONObject().put("photos", new JSONArray().put(PHOTO).put(second).put(PHOTO.replace('1', '3')).put(PHOTO.replace('1', '4')))));
    // The second photo is both current and in the history, and the first photo is only in the
    // history.
    JSONObject expense = new JSONObject().put("photos", new JSONArray().put(second))
        .put("history", new JSONArray().put(new JSONObject().put("previous", new JSONObject().put("photos", new JSONArray().put(PHOTO).put(second)))));
    JSONObject root = new JSONObject().put("expenses", new JSONArray().put(expense));
    // Names are gathered from the current list and the history, each once, in the order first met:
    // the current one, then the history-only one.
    assertEquals("[" + second + ", " + PHOTO + "]", ExpensePhotos.files(root).toString());
    String renamed = PHOTO.replace('1', '9'), renamed2 = second.replace('2', '8');
    // remap rewrites the names inside the stored objects, both the current list and the previous
    // versions.
    ExpensePhotos.remap(root, Map.of(PHOTO, renamed, second, renamed2));
    assertEquals(renamed2, expense.getJSONArray("photos").getString(0));
    assertEquals(renamed, expense.getJSONArray("history").getJSONObject(0).getJSONObject("previous").getJSONArray("photos").getString(0));
    // A map naming only one of the two files now stored is refused.
    assertThrows(IllegalArgumentException.class, () -> ExpensePhotos.remap(root, Map.of(renamed, PHOTO)));
  }

  @Test
  public void exclusionFlagAndMovementTotals() throws Exception {
    // The flag must be a real boolean; the string "true" is refused.
    MovementStats.validate(new JSONObject().put("excludeFromTotals", false));
    assertThrows(IllegalArgumentException.class, () -> MovementStats.validate(new JSONObject().put("excludeFromTotals", "true")));
    assertEquals("計入收支", MovementStats.label(new JSONObject()));
    assertEquals("不計收支", MovementStats.label(new JSONObject().put("excludeFromTotals", true)));
    // A record with fromId counts as a transfer, any other as an expense; void and excluded
    // records are skipped, leaving 100 and 40.
    MovementTotals totals = new MovementTotals();
    totals.add(new JSONObject().put("amount", 100));
    totals.add(new JSONObject().put("amount", 40).put("fromId", "bank"));
    totals.add(new JSONObject().put("amount", 7).put("void", true));
    totals.add(new JSONObject().put("amount", 9).put("excludeFromTotals", true));
    assertEquals(100, totals.expenses);
    assertEquals(40, totals.transfers);
    // 100 + (Long.MAX_VALUE − 100) reaches Long.MAX_VALUE exactly; adding 1 more overflows and
    // throws rather than wrapping.
    totals.add(new JSONObject().put("amount", Long.MAX_VALUE - 100));
    assertThrows(ArithmeticException.class, () -> totals.add(new JSONObject().put("amount", 1)));
  }
}
