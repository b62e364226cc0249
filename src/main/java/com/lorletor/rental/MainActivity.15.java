/*
 * Builds the bookkeeping screen, which shows one of three views chosen by sections[2]: account
 * cards, the income and expense list, or the transfer list. The filter controls write the shared
 * fields expenseSearch, expenseKind, expenseFilter, expenseMonth and expenseLimit. Every change
 * sets the page size back to 15 and redraws through drawExpenseRecords, which reads those fields.
 * The helper builders always append to the shared body container, so the code swaps body to the
 * container it wants and then restores it. ledgerOverview reuses the same drawing inside a panel,
 * with a scope line and an export button.
 */
package com.lorletor.rental;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private boolean techStyle;
    private LinearLayout body;
    /**
     * Only index 2 is read in this code: 0 shows income and expense records, 1 shows transfers and
     * 2 shows accounts.
     */
    private final int[] sections={0,0,0,0,0};
    /**
     * An empty expenseMonth means all months; otherwise it holds the month text typed in the month
     * field.
     */
    private String expenseSearch="", expenseMonth="";
    /**
     * expenseLimit is how many non-voided rows are drawn; each load-more step adds 15.
     */
    private int expenseFilter=0, expenseKind=0, expenseLimit=15;

    /**
     * Copies the stored accounts array into a list, so list positions match the array order.
     */
    private List<JSONObject> accountRows(){List<JSONObject>rows=new ArrayList<>();JSONArray arr=data("accounts");for(int i=0;i<arr.length();i++)rows.add(arr.optJSONObject(i));return rows;}
    /**
     * Each entry reads "name · type" in the same order as rows, so a selected spinner position
     * indexes straight back into rows.
     */
    private Spinner accountChoice(LinearLayout parent,List<JSONObject>rows,String label){String[]items=new String[rows.size()];for(int i=0;i<items.length;i++)items[i]=rows.get(i).optString("name")+" · "+rows.get(i).optString("type");return choice(parent,fieldLabel(label),items);}

    private void accountingScreen(){
        // The accounts view returns early. Its cards go into a separate host container under the
        // header.
        if(sections[2]==2){listHeader("資金帳戶","新增帳戶",this::accountForm);LinearLayout cardsHost=new LinearLayout(this);cardsHost.setOrientation(LinearLayout.VERTICAL);body.addView(cardsHost);drawAccounts(cardsHost);return;}
        // Without any account, neither the record views nor their filters are built; only a prompt
        // to create one is shown.
        if(data("accounts").length()==0){card("尚未設定帳戶","先建立銀行或現金帳戶，才能記錄支出與轉帳。");primaryAction("＋ 新增帳戶",this::accountForm);return;}
        boolean transfers=sections[2]==1;
        listHeader(transfers?"轉帳紀錄":"收支紀錄",transfers?"新增轉帳":"新增收支",transfers?this::transferForm:this::movementForm);
        // This relies on listHeader having just appended its row as the last child of body. If
        // that child is not a LinearLayout, the voice button is simply not added.
        View header=body.getChildAt(body.getChildCount()-1);
        if(header instanceof LinearLayout){
            View voice=centeredIconAction("語音",R.drawable.action_voice,()->voiceEditor(""));
            LinearLayout.LayoutParams voiceLp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(48));
            voiceLp.leftMargin=dp(8);
            ((LinearLayout)header).addView(voice,voiceLp);
        }
        LinearLayout savedBody=body;
        FilterPanel panel=new FilterPanel(savedBody,"bookkeeping");
        // body points at the filter panel's controls while the fields below are built, and it is
        // restored on the next step.
        body=panel.controls;
        EditText search=field(body,"搜尋項目、帳戶或不動產");search.setText(expenseSearch);
        // On the transfer view, the whole row holding the kind spinner is hidden, not just the
        // spinner.
        String[]kinds={"全部收支","收入","支出","轉帳"};Spinner kind=choice(body,"收支類型",kinds);kind.setSelection(expenseKind);((View)kind.getParent()).setVisibility(transfers?View.GONE:View.VISIBLE);
        Spinner filter=choice(body,"紀錄類型",new String[]{"全部紀錄","有效紀錄","已撤銷"});filter.setSelection(expenseFilter);
        // The month field is always filled, with the current month when no month is set. Choosing
        // "specified month" then has a value to copy into expenseMonth.
        Spinner scope=choice(body,"月份範圍",new String[]{"全部月份","指定月份"});scope.setSelection(expenseMonth.isEmpty()?0:1);EditText month=dateField(body,"紀錄月份",true);month.setText(expenseMonth.isEmpty()?YearMonth.from(today()).toString():expenseMonth);View monthRow=(View)month.getParent();monthRow.setVisibility(expenseMonth.isEmpty()?View.GONE:View.VISIBLE);
        // The export button is only added on the income and expense view, next to the panel's
        // reset button.
        body=savedBody;TextView summary=panel.summary;if(!transfers){LinearLayout recordActions=(LinearLayout)panel.reset.getParent();Button export=styledButton("匯出",false,false);Drawable exportIcon=getDrawable(R.drawable.action_export).mutate();exportIcon.setTint(AppAppearance.color(techStyle,AppAppearance.Role.ACCENT));exportIcon.setBounds(0,0,dp(18),dp(18));export.setCompoundDrawables(exportIcon,null,null,null);export.setCompoundDrawablePadding(dp(4));export.setPadding(dp(8),0,dp(8),0);export.setTextSize(13);export.setOnClickListener(v->ledgerExportOptions());LinearLayout.LayoutParams exportLp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(48));exportLp.leftMargin=dp(8);recordActions.addView(export,exportLp);}
        LinearLayout results=new LinearLayout(this);results.setOrientation(LinearLayout.VERTICAL);body.addView(results,new LinearLayout.LayoutParams(-1,-2));
        // A filter counts as changed only when it differs from the defaults, and a search of only
        // spaces does not count after trim. The reset button and the summary line appear only in
        // that case.
        Runnable refresh=()->{String text="目前："+(transfers?"轉帳":kinds[expenseKind])+" · "+(expenseMonth.isEmpty()?"全部月份":expenseMonth)+" · "+(new String[]{"全部紀錄","有效紀錄","已撤銷"})[expenseFilter]+(expenseSearch.trim().isEmpty()?"":" · 搜尋："+expenseSearch);summary.setText(text);boolean changed=!expenseSearch.trim().isEmpty()||!expenseMonth.isEmpty()||expenseFilter!=0||expenseKind!=0;panel.reset.setVisibility(changed?View.VISIBLE:View.GONE);summary.setVisibility(changed?View.VISIBLE:View.GONE);drawExpenseRecords(results);};
        search.addTextChangedListener(new TextWatcher(){public void onTextChanged(CharSequence s,int a,int b,int c){expenseSearch=s.toString();expenseLimit=15;refresh.run();}public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void afterTextChanged(android.text.Editable s){}});
        kind.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>p,View v,int pos,long id){expenseKind=pos;expenseLimit=15;refresh.run();}public void onNothingSelected(AdapterView<?>p){}});
        filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>p,View v,int pos,long id){expenseFilter=pos;expenseLimit=15;refresh.run();}public void onNothingSelected(AdapterView<?>p){}});
        scope.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>p,View v,int pos,long id){expenseMonth=pos==0?"":month.getText().toString();monthRow.setVisibility(pos==0?View.GONE:View.VISIBLE);expenseLimit=15;refresh.run();}public void onNothingSelected(AdapterView<?>p){}});
        // Typing in the month field only changes the filter while the scope spinner is on
        // "specified month".
        month.addTextChangedListener(new TextWatcher(){public void onTextChanged(CharSequence s,int a,int b,int c){if(scope.getSelectedItemPosition()==1){expenseMonth=s.toString();expenseLimit=15;refresh.run();}}public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void afterTextChanged(android.text.Editable s){}});
        // Changing the widgets fires the listeners above. The assignments that follow still set
        // the defaults when a spinner was already at 0 and so fired no callback.
        panel.reset.setOnClickListener(v->{search.setText("");kind.setSelection(0);filter.setSelection(0);scope.setSelection(0);month.setText(YearMonth.from(today()).toString());expenseSearch="";expenseMonth="";expenseFilter=0;expenseKind=0;expenseLimit=15;refresh.run();});
        refresh.run();
    }

    private void drawExpenseRecords(LinearLayout target){drawExpenseRecords(target,false);}

    /**
     * When allKinds is true, a scope line is added and the header button exports instead of
     * opening the overview.
     */
    private void drawExpenseRecords(LinearLayout target,boolean allKinds){
        // body is set to target so helper calls draw there, and finally puts the caller's body
        // back even when drawing fails.
        LinearLayout saved=body;body=target;target.removeAllViews();
        try{
            JSONObject backup=fullBackup();
            List<JSONObject>all=LedgerReport.select(backup,expenseMonth,expenseFilter,expenseSearch,sections[2]==1,expenseKind);
            long total=0,income=0,transfers=0;
            int voidCount=0;
            // Voided records are counted but left out of every total. Excluded records are
            // skipped. A record with fromId counts as a transfer, and the rest split into income
            // and expense by the income flag. Math.addExact throws on overflow, and the catch
            // below reports that through error. For example, one income of 1200 and expenses of
            // 300 and 200 give income 1200 and expense 500.
            for(JSONObject m:all){if(m.optBoolean("void"))voidCount++;else if(MovementStats.excluded(m)){}else if(m.has("fromId"))transfers=Math.addExact(transfers,m.getLong("amount"));else if(m.optBoolean("income"))income=Math.addExact(income,m.getLong("amount"));else total=Math.addExact(total,m.getLong("amount"));}
            LinearLayout header=new LinearLayout(this);header.setGravity(Gravity.CENTER_VERTICAL);
            TextView summary=text(sections[2]==1?"轉帳 $"+fmt(transfers):"收入 $"+fmt(income)+"｜支出 $"+fmt(total),14,uiColor(0xff5a3d25));summary.setPadding(0,dp(4),0,dp(4));header.addView(summary,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
            Button info=iconButton(R.drawable.action_document,"查看合計計算說明");
            info.setOnClickListener(v->new android.app.AlertDialog.Builder(this).setTitle("合計口徑").setMessage("包含所有符合條件的紀錄，不受載入筆數限制。已撤銷不計合計。收入為一般收入，不含租金收款及押金。全部收支包含帳戶及現金互轉紀錄；轉帳及勾選不計收支的收入／支出，不計收入、支出與月份收支小計，但實際款項仍影響帳戶餘額。已撤銷轉帳也不計轉帳合計。").setPositiveButton("知道了",null).show());
            header.addView(info,new LinearLayout.LayoutParams(dp(48),dp(48)));
            if(sections[2]==0){Button overview=styledButton(allKinds?"匯出":"全貌",false,false);overview.setTextSize(13);overview.setPadding(dp(8),0,dp(8),0);overview.setContentDescription(allKinds?"匯出收支":"開啟收支全貌檢視");overview.setOnClickListener(v->{if(allKinds)ledgerExportOptions();else ledgerOverview();});LinearLayout.LayoutParams overviewLp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(48));overviewLp.leftMargin=dp(8);header.addView(overview,overviewLp);} 
            body.addView(header);
            if(allKinds){String scope=(expenseMonth.isEmpty()?"全部月份":expenseMonth)+" · "+(new String[]{"全部收支","收入","支出","轉帳"})[expenseKind]+" · "+(new String[]{"全部紀錄","有效紀錄","已撤銷"})[expenseFilter]+(expenseSearch.trim().isEmpty()?"":" · "+expenseSearch);body.addView(text(scope,12,uiColor(0xff888888)));}
            int rendered=0;String currentMonth="";boolean limited=false;
            // Rows stop at expenseLimit. A month heading is added whenever the first seven
            // characters of the date change from the previous row. Each heading's subtotal scans
            // every matching record of that month, not just the rows drawn, so it stays the same
            // as more rows load. A date shorter than seven characters makes substring throw, which
            // ends up in error.
            for(JSONObject m:all){if(m.optBoolean("void"))continue;if(rendered>=expenseLimit){limited=true;break;}String period=m.optString("date").substring(0,7);if(!period.equals(currentMonth)){long expense=0,transferTotal=0,income2=0;for(JSONObject item:all){if(!item.optBoolean("void")&&!MovementStats.excluded(item)&&item.optString("date").startsWith(period)){if(item.has("fromId"))transferTotal=Math.addExact(transferTotal,item.getLong("amount"));else if(item.optBoolean("income"))income2=Math.addExact(income2,item.getLong("amount"));else expense=Math.addExact(expense,item.getLong("amount"));}}String monthSummary=period+" · "+(sections[2]==1?"轉帳 $"+fmt(transferTotal):"收入 $"+fmt(income2)+"／支出 $"+fmt(expense));TextView divider=text(monthSummary,12,uiColor(0xff70695c));body.addView(divider);currentMonth=period;}compactMovementRow(m);rendered++;}
            List<JSONObject>regular=all;
            int activeCount=regular.size()-voidCount;
            // For example, with 40 active records and a limit of 15, the button reads "15／40", and
            // pressing it redraws the same target with 30.
            if(limited)action("載入更多（"+rendered+"／"+activeCount+"）",()->{expenseLimit+=15;drawExpenseRecords(target,allKinds);});
            // Voided rows are only built the first time the panel is opened, then just shown and
            // hidden after that. The count in the label is the same as voidCount.
            if(voidCount>0){Button voidPanel=styledButton("已撤銷／作廢 · "+voidCount+" 筆  ⌄",false,false);body.addView(voidPanel,new LinearLayout.LayoutParams(-1,dp(48)));LinearLayout voided=new LinearLayout(this);voided.setOrientation(LinearLayout.VERTICAL);voided.setVisibility(View.GONE);body.addView(voided);voidPanel.setOnClickListener(v->{boolean open=voided.getVisibility()!=View.VISIBLE;if(open&&voided.getChildCount()==0){LinearLayout savedVoid=body;body=voided;for(JSONObject m:regular)if(m.optBoolean("void"))compactMovementRow(m);body=savedVoid;}voided.setVisibility(open?View.VISIBLE:View.GONE);voidPanel.setText("已撤銷／作廢 · "+(regular.size()-activeCount)+" 筆"+(open?"  ⌃":"  ⌄"));});}
            // The empty card only appears when nothing matched at all; a list that holds only
            // voided records shows just the voided panel.
            if(regular.isEmpty())card("沒有符合條件的紀錄","請調整月份、紀錄類型或搜尋文字。");
        }catch(Exception e){error(e);}finally{body=saved;}
    }

    /**
     * The overview draws into a new form container with allKinds set, and hands showPanel the same
     * redraw runnable.
     */
    private void ledgerOverview(){LinearLayout content=form();Runnable render=()->drawExpenseRecords(content,true);render.run();showPanel("收支全貌",content,render);}
}
