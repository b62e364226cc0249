/*
 * Builds the rental screens for properties, their rental units and each unit's leases, all kept as
 * JSON arrays that are read through data() and written through save() or saveChecked(). The two id
 * fields choose which screen render() draws: an empty or unknown property id gives the property
 * list, a property id alone gives its unit list, and a unit id of that property gives the unit
 * ledger. Each add or edit dialog validates its input, saves the whole array and then calls
 * render(). The input helpers mark the offending field and throw IllegalArgumentException so form
 * code can stop at the first bad value.
 */
package com.lorletor.rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Inclusive upper bound shared by amount() and previewAmount(); accepted amounts run from 0 to
     * 1,000,000,000.
     */
    private static final long MAX_AMOUNT = 1_000_000_000L;
    /**
     * An empty id means nothing is selected. The three maps are keyed by property id and hold the
     * unit list's search text, status position and sort position, so going back to a property
     * brings its filters back; status falls back to position 1 (all units) and sort to position 0.
     */
    private LinearLayout body; private String propertyId = "", unitId = ""; private final Map<String, Integer> propertyFilters = new HashMap<>(), propertySorts = new HashMap<>(); private final Map<String, String> propertySearches = new HashMap<>();

    /**
     * A missing property, including an empty id, clears both ids and shows the list of properties.
     * Each card counts the units whose propertyId matches, disabled ones included, by scanning
     * every unit for every property. Tapping a card stores its id and redraws.
     */
    private void propertyScreen() { JSONObject p=find("properties", propertyId), u=find("units", unitId); if(p==null) { propertyId=""; unitId=""; listHeader("不動產","新增物件", this::addProperty); JSONArray ps=data("properties"), us=data("units"); compactInfoHeader("出租概況", "", "依今天有效租約、已啟用出租單位計數；待起租與到期單位歸入未出租。"); occupancySummary(body,null); if(ps.length()==0) card("尚未建檔","先新增建築物或土地，再建立房間、車格或土地出租範圍。"); for(int i=0;i<ps.length();i++){ JSONObject item=ps.optJSONObject(i); int c=0; for(int j=0;j<us.length();j++) if(item.optString("id").equals(us.optJSONObject(j).optString("propertyId"))) c++; LinearLayout catalog=catalogCard(item.optString("name")+"  ›", item.optString("type")+" · "+fmt(c)+" 個單位（含停用）"); occupancySummary(catalog,item.optString("id")); catalog.setClickable(true); catalog.setFocusable(true); catalog.setForeground(new RippleDrawable(ColorStateList.valueOf(uiColor(Color.rgb(235,221,202))), null, new ColorDrawable(Color.WHITE))); catalog.setOnClickListener(v->{propertyId=item.optString("id"); render();}); } return; }
        // A unit id that doesn't belong to this property is cleared, so the unit list shows
        // instead of a stale ledger. load saves the filter state and then rebuilds the rows. The
        // search is a case-insensitive substring test on code plus current tenant, so an empty
        // search matches every unit. For status, position 0 keeps enabled units, 1 keeps all and 2
        // keeps disabled ones. From position 3 on a unit must be enabled and its status must start
        // with the chosen label. The exception is 未出租, which keeps anything not starting with 出租中;
        // pending and expired units therefore count as vacant. body is swapped to rows so the card
        // helpers add into rows, then put back. Every keystroke or selection runs load again, and
        // the final call fills the list once.
        if(u!=null && u.optString("propertyId").equals(propertyId)) { unitScreen(p,u); return; } unitId=""; LinearLayout header=catalogHeader(p.optString("name"), p.optString("type")+" · 全部出租單位"); occupancySummary(header,propertyId); recordAction(header,"修改不動產名稱",()->editName("properties",p,"name","不動產名稱")); listHeader("出租單位","新增單位",()->addUnit(p.optString("id"),p.optString("name"))); String propertyId=this.propertyId; FilterPanel panel=new FilterPanel(body,"units:"+propertyId); final EditText search=field(panel.controls,"搜尋代號或租客姓名"); search.setText(propertySearches.getOrDefault(propertyId,"")); Spinner status=choice(panel.controls,"出租狀態",new String[]{"啟用出租","全部（含停用）","停用出租","出租中","未出租","待起租","租約已到期","未建租約"}); Spinner sort=choice(panel.controls,new String[]{"代號由小到大","代號由大到小"}); status.setSelection(propertyFilters.getOrDefault(propertyId,1)); sort.setSelection(propertySorts.getOrDefault(propertyId,0)); LinearLayout rows=new LinearLayout(this); rows.setOrientation(LinearLayout.VERTICAL); body.addView(rows); Runnable load=()->{propertySearches.put(propertyId,search.getText().toString()); propertyFilters.put(propertyId,status.getSelectedItemPosition()); propertySorts.put(propertyId,sort.getSelectedItemPosition()); rows.removeAllViews(); List<JSONObject> list=new ArrayList<>(); JSONArray array=data("units"); for(int i=0;i<array.length();i++){JSONObject item=array.optJSONObject(i); String current=status(item); if(!this.propertyId.equals(item.optString("propertyId"))) continue; if(!(item.optString("code")+" "+currentTenant(item)).toLowerCase(Locale.ROOT).contains(search.getText().toString().trim().toLowerCase(Locale.ROOT))) continue; String f=status.getSelectedItem().toString(); if(f.equals("啟用出租") && !RentalUnits.enabled(item)) continue; if(f.equals("停用出租") && RentalUnits.enabled(item)) continue; if(status.getSelectedItemPosition()>=3 && (!RentalUnits.enabled(item) || (f.equals("未出租")?current.startsWith("出租中"):!current.startsWith(f)))) continue; list.add(item);} list.sort((a,b)->natural(a.optString("code"),b.optString("code"))*(sort.getSelectedItemPosition()==0?1:-1)); panel.summary.setText("目前："+status.getSelectedItem()+" · "+sort.getSelectedItem()+" · "+list.size()+" 個單位"+(search.getText().toString().isEmpty()?"":" · 搜尋："+search.getText())); LinearLayout old=body; body=rows; for(JSONObject item:list) unitOccupancyCard(item); if(list.isEmpty()) card("沒有符合的單位","可調整搜尋或篩選條件。"); body=old;}; search.addTextChangedListener(new TextWatcher(){public void onTextChanged(CharSequence t,int a,int b,int c){load.run();}public void beforeTextChanged(CharSequence a,int b,int c,int d){}public void afterTextChanged(Editable e){}}); AdapterView.OnItemSelectedListener selected=new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> a,View v,int p,long i){load.run();}public void onNothingSelected(AdapterView<?> a){}}; status.setOnItemSelectedListener(selected); sort.setOnItemSelectedListener(selected); panel.reset.setOnClickListener(v->{search.setText(""); status.setSelection(1); sort.setSelection(0); load.run();}); load.run(); }

    private void unitScreen(JSONObject property, JSONObject unit) {
        // The add-lease button appears only while the unit is enabled. A disabled unit still shows
        // its past leases.
        LinearLayout ledger=catalogHeader(unit.optString("code"),unit.optString("type")+" · "+status(unit)+"\n"+tenantLabel(unit)); recordAction(ledger,"修改代號",()->editName("units",unit,"code","出租代號")); recordAction(ledger,RentalUnits.enabled(unit)?"停用出租（保留歷史）":"啟用出租",()->toggleRentalUnit(unit)); if(RentalUnits.enabled(unit)) listHeader("租約","新增租約",()->addLease(unit));
        // Leases are matched by unitId and sorted by their start strings, newest first. For ISO
        // dates such as 2024-03-01, string order is the same as date order. A lease with
        // terminatedOn gets an extra line.
        JSONArray leases=data("leases"); List<JSONObject> mine=new ArrayList<>(); for(int i=0;i<leases.length();i++) if(unit.optString("id").equals(leases.optJSONObject(i).optString("unitId"))) mine.add(leases.optJSONObject(i)); mine.sort((a,b)->b.optString("start").compareTo(a.optString("start"))); for(JSONObject lease:mine) compactDataRow(lease.optString("tenant"),lease.optString("start")+" ～ "+lease.optString("end")+"\n"+RentTerms.label(lease)+" $"+fmt(lease.optLong("rent"))+" · "+lease.optString("cycle")+(lease.has("terminatedOn")?"\n已退租："+lease.optString("terminatedOn"):""),"›",()->leaseLedger(lease)); archivedRecords(null,unit.optString("id"));
    }

    /**
     * Nothing changes until the user confirms. RentalUnits.setEnabled receives both the units and
     * the leases along with today's date, and the screen redraws only when saveChecked returns
     * true. Any exception goes to error().
     */
    private void toggleRentalUnit(JSONObject unit){boolean on=RentalUnits.enabled(unit), next=!on; new AlertDialog.Builder(this).setMessage((!on?"啟用":"停用")+unit.optString("code")+"？停用不列入出租／空房統計，歷史帳務保留。").setNegativeButton("取消",null).setPositiveButton("確認",(dialog,which)->{try{if(saveChecked("units",RentalUnits.setEnabled(data("units"),data("leases"),unit.optString("id"),next,today()))) render();}catch(Exception e){error(e);}}).show();}
    /**
     * The positive button is rewired in the show listener, so a failed check leaves the dialog
     * open with the error on the field. Names must be unique across all properties, ignoring case.
     * Each new property gets a random UUID as its id.
     */
    private void addProperty(){LinearLayout form=form(); EditText name=field(form,"不動產名稱，例如 A 棟、停車場土地"); Spinner type=choice(form,new String[]{"建築物","土地"}); AlertDialog dialog=fullForm("新增不動產",form,"儲存"); dialog.setOnShowListener(x->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String text=name.getText().toString().trim(); if(text.isEmpty()){name.setError("請填名稱");return;} JSONArray array=data("properties"); for(int i=0;i<array.length();i++) if(array.optJSONObject(i).optString("name").equalsIgnoreCase(text)){name.setError("此名稱已存在");return;} try{JSONObject item=new JSONObject(); item.put("id",UUID.randomUUID().toString()); item.put("name",text); item.put("type",type.getSelectedItem().toString()); array.put(item); if(save("properties",array)){dialog.dismiss();render();}}catch(JSONException ex){Toast.makeText(this,"資料格式錯誤",Toast.LENGTH_LONG).show();}})); dialog.show();}
    /**
     * Codes only need to be unique within one property, ignoring case, so two buildings can both
     * have C1. New units start enabled.
     */
    private void addUnit(String id,String propertyName){LinearLayout form=form(); EditText code=field(form,"代號，例如 C1、R1401"); Spinner type=choice(form,new String[]{"房間","整棟","車格","土地出租範圍","其他空間"}); AlertDialog dialog=fullForm(propertyName+"：出租單位",form,"儲存"); dialog.setOnShowListener(x->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String text=code.getText().toString().trim(); if(text.isEmpty()){code.setError("請填代號");return;} JSONArray array=data("units"); for(int i=0;i<array.length();i++){JSONObject item=array.optJSONObject(i); if(item.optString("propertyId").equals(id)&&item.optString("code").equalsIgnoreCase(text)){code.setError("同一不動產內代號不能重複");return;}} try{JSONObject item=new JSONObject(); item.put("id",UUID.randomUUID().toString()); item.put("propertyId",id); item.put("code",text); item.put("type",type.getSelectedItem().toString()); item.put("enabled",true); array.put(item); if(save("units",array)){dialog.dismiss();render();}}catch(JSONException ex){Toast.makeText(this,"資料格式錯誤",Toast.LENGTH_LONG).show();}})); dialog.show();}
    /**
     * Properties and accounts check for duplicates across the whole list. Other lists check only
     * items with the same propertyId, and the item being edited is skipped by its id. The new
     * value is written into the matching element of a freshly loaded array. Only accounts are
     * saved through saveChecked.
     */
    private void editName(String list,JSONObject item,String key,String label){LinearLayout form=form(); EditText name=field(form,label); name.setText(item.optString(key)); AlertDialog dialog=fullForm("修改"+label,form,"儲存"); dialog.setOnShowListener(x->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String text=name.getText().toString().trim(); if(text.isEmpty()){name.setError("不可空白");return;} JSONArray array=data(list); for(int i=0;i<array.length();i++){JSONObject o=array.optJSONObject(i); boolean same=list.equals("properties")||list.equals("accounts")||o.optString("propertyId").equals(item.optString("propertyId")); if(!o.optString("id").equals(item.optString("id"))&&same&&o.optString(key).equalsIgnoreCase(text)){name.setError(list.equals("accounts")?"帳戶名稱已存在，請使用不同名稱":"名稱或代號已存在");return;}} try{for(int i=0;i<array.length();i++) if(array.optJSONObject(i).optString("id").equals(item.optString("id"))) array.optJSONObject(i).put(key,text); if(list.equals("accounts")?saveChecked(list,array):save(list,array)){dialog.dismiss();render();}}catch(JSONException ex){name.setError("保存格式錯誤");}})); dialog.show();}
    /**
     * Re-formats the digits with fmt while the user types. The updating flag stops the setText
     * call from starting this watcher again. The cursor is placed after the same number of digits
     * it followed before. For example, with the cursor after the 4 in 12345, digitsBefore is 4; in
     * 12,345 the walk passes 1, 2, the comma, 3 and 4 and stops at index 5. Digits too long for a
     * long throw NumberFormatException and are left as typed.
     */
    private EditText number(LinearLayout parent,String hint){EditText edit=field(parent,hint); edit.setKeyListener(DigitsKeyListener.getInstance("0123456789,")); edit.setRawInputType(InputType.TYPE_CLASS_NUMBER); boolean[] updating={false}; edit.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int s1,int n){} public void afterTextChanged(Editable e){if(updating[0])return; String digits=e.toString().replace(",",""); if(digits.isEmpty())return; try{String formatted=fmt(Long.parseLong(digits)); if(formatted.equals(e.toString()))return; int cursor=Math.max(0,edit.getSelectionStart()); int digitsBefore=0; for(int i=0;i<Math.min(cursor,e.length());i++) if(Character.isDigit(e.charAt(i)))digitsBefore++; updating[0]=true; edit.setText(formatted); int nextCursor=0,seen=0; while(nextCursor<formatted.length()&&seen<digitsBefore){if(Character.isDigit(formatted.charAt(nextCursor)))seen++;nextCursor++;} edit.setSelection(nextCursor);}catch(NumberFormatException ignored){}finally{updating[0]=false;}}}); return edit;}
    /**
     * Returns the exception rather than throwing it, so callers write throw fieldError(...) and
     * the compiler sees the branch ends.
     */
    private IllegalArgumentException fieldError(EditText edit,String message){edit.setError(message);edit.requestFocus();return new IllegalArgumentException(message);}
    /**
     * The field's label is the hint up to the first comma, parenthesis or colon of either width.
     * For example, 代號，例如 C1 gives 代號.
     */
    private String inputName(EditText edit){return String.valueOf(edit.getHint()).split("[，,（(：:]")[0];}
    private String requiredText(EditText edit){String value=edit.getText().toString().trim();if(value.isEmpty())throw fieldError(edit,"請填寫"+inputName(edit));edit.setError(null);return value;}
    /**
     * A label containing 月份 must parse as a YearMonth such as 2024-03; any other label must parse
     * as a full ISO LocalDate. A valid value has its error cleared.
     */
    private String dateValue(EditText edit){String value=edit.getText().toString().trim(),name=inputName(edit);if(value.isEmpty())throw fieldError(edit,"請選擇"+name);try{if(name.contains("月份"))YearMonth.parse(value);else LocalDate.parse(value);}catch(DateTimeParseException ignored){throw fieldError(edit,name+"格式不正確，請點選日曆重新選擇");}edit.setError(null);return value;}
    /**
     * A blank field gives -1 when allowBlank is true. This variant never touches the field's error
     * state. Non-numeric text throws NumberFormatException, which is itself an
     * IllegalArgumentException.
     */
    private long previewAmount(EditText edit,boolean allowBlank){String raw=edit.getText().toString().trim().replace(",",""); if(raw.isEmpty()){if(!allowBlank)throw new IllegalArgumentException("尚未填完");return -1;} long value=Long.parseLong(raw); if(value<0||value>MAX_AMOUNT)throw new IllegalArgumentException("金額超出範圍"); return value;}
    /**
     * Same range and blank rules as previewAmount, but each failure marks the field and names it
     * in the message. -1 is returned only for an allowed blank.
     */
    private long amount(EditText edit,boolean allowBlank){String raw=edit.getText().toString().trim().replace(",",""),name=inputName(edit); if(raw.isEmpty()){if(!allowBlank)throw fieldError(edit,"請填寫"+name);edit.setError(null);return -1;} long value;try{value=Long.parseLong(raw);}catch(NumberFormatException ignored){throw fieldError(edit,name+"請填寫整數，不可包含文字或小數");} if(value<0||value>MAX_AMOUNT)throw fieldError(edit,name+"須介於0至1,000,000,000之間");edit.setError(null);return value;}
    /**
     * A null old lease sends leaseForm down its new-lease path.
     */
    private void addLease(JSONObject unit){leaseForm(unit,null);}
    /**
     * Passes null as the third argument of the full leaseForm overload.
     */
    private void leaseForm(JSONObject unit,JSONObject old){leaseForm(unit,old,null);}
}
