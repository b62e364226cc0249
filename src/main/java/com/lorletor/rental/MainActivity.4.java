/*
 * Builds a rental-management screen entirely in code: helpers create labelled text fields, date
 * and year-month pickers, spinners and tappable record cards, adding them to a given parent or to
 * the shared body container. Navigation state is kept in selected, propertyId, unitId and
 * sections, and every change made here is followed by render(). Records are JSON objects read from
 * data(collection), while occupancy status and the current tenant come from Occupancy, evaluated
 * against today(). Card backgrounds all go through surface(), so techStyle changes their corners
 * and stroke in one place.
 */
package com.lorletor.rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.YearMonth;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Container that compactInfoHeader, compactDataRow and catalogCard append to without taking a
     * parent, so it must be set before any of them runs.
     */
    private LinearLayout body;
    /**
     * An empty string means nothing is chosen; openUnit sets both ids and onBackPressed clears
     * them one at a time.
     */
    private String propertyId = "", unitId = "";
    /**
     * Index of the current section; 0 is the only one from which Back leaves the activity.
     */
    private int selected = 0;
    /**
     * Only sections[3] is read here: Back steps out of a unit or property only while section 3 has
     * sub-index 0.
     */
    private final int[] sections = {0, 0, 0, 0, 0};
    private boolean techStyle;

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

    private void occupancySummary(LinearLayout parent, String tenantQuery) {
        // count[0] is shown as the rented total and count[1] as the unrented total.
        int[] count=Occupancy.counts(data("units"),data("leases"),tenantQuery,today());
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

}
