/*
 * Builds and runs the full-screen lease editor for one rental unit, used both to create a lease
 * and to edit one. leaseForm fills the form from the old lease or from a saved snapshot, then
 * wires listeners that keep end date, cycle, first due date and the rent label in step with start
 * date and pricing. The open editor is tracked through leaseEditor and a LeaseEditorSession, which
 * owns the attachment draft, the token and the saved flag. Saving rebuilds the lease, checks it
 * and writes it into the activity list through writeSnapshot; dismissing the dialog then discards
 * attachment files according to whether the save succeeded.
 */
package com.lorletor.rental;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Supplier;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Points to the session whose dialog is open; it is set only after the attachment draft loads,
     * and the dismiss listener clears it only if it still points to that same session, so a newer
     * editor is never unlinked.
     */
    private LeaseEditorSession leaseEditor;

    /**
     * While true, dismissing the editor skips attachment file deletion and keeps the
     * pending-attachment preference, so the files a snapshot refers to stay on disk.
     */
    private boolean destroyingLeaseEditor = false;

    /**
     * Holds the state one open editor shares between its dialog, its listeners and the snapshot
     * supplier.
     */
    static final class LeaseEditorSession {
        /**
         * Matches a new lease in the activity list by its "token" before any id is used; a
         * restored editor reuses the token from its snapshot.
         */
        String token;
        JSONObject attachments;
        Runnable refresh;
        Dialog dialog;
        Supplier<JSONObject> snapshot;
        /**
         * Set only after writeSnapshot succeeds; LeaseAttachments.discard receives it to decide
         * which files to delete on dismiss.
         */
        boolean saved;

        private LeaseEditorSession() {}
    }

    /**
     * Terminated leases are rejected outright, and a new lease needs an enabled unit; both cases
     * report through error and build no dialog.
     */
    private void leaseForm(JSONObject u, JSONObject old, JSONObject restored){if(old!=null&&old.has("terminatedOn")){error(new IllegalArgumentException("已退租租約保留歷史，請新增下一位租客的租約"));return;}
        if(old==null&&!RentalUnits.enabled(u)){error(new IllegalArgumentException("請先啟用出租單位"));return;}
        // locked means the lease already has billing; it later disables the rent terms and the
        // cycle spinner.
        final boolean locked=old!=null&&hasBilling(old.optString("id"));LinearLayout f=form();
        f.setPadding(dp(12),dp(4),dp(12),dp(8));
        LinearLayout tenant=expenseSection(f,"租客資訊"),leaseSection=expenseSection(f,"租期與租金"),utility=expenseSection(f,"水電設定"),attach=expenseSection(f,"租約附件");
        // The date fields are cleared right away, so an empty start date is what lets the later
        // watcher fill the first due date.
        final EditText t=field(tenant,"租客姓名"),email=field(tenant,"查看報表用 Gmail");final EditText s=dateField(leaseSection,"起租日",false),e=dateField(leaseSection,"到期日",false);s.setText("");e.setText("");final EditText r=number(leaseSection,"月租金（年繳也填每月金額）"),day=number(leaseSection,"每月應繳日 1–31");final Spinner pricing=choice(leaseSection,"租金計價",RentTerms.PRICING),cycle=choice(leaseSection,"繳款週期",RentTerms.CYCLES);final EditText firstDue=dateField(leaseSection,"首次應繳日",false);firstDue.setText("");
        final TextView scheduleNote=text("按月：每期從起租月份計算；季繳 3 個月、半年繳 6 個月、年繳 12 個月。首末不足月按該月天數比例，整期四捨五入。按日包含起租日與到期日；短租水電請於開單時填實收費用。提醒顯示在首頁待辦，不會推播。",12,uiColor(0xFF444444));leaseSection.addView(scheduleNote);final EditText deposit=number(leaseSection,"約定押金，無押金填0");
        final Spinner utilities=choice(utility,new String[]{"租客自行繳水電","管理者代收水電"});final EditText water=number(utility,"代收固定月水費，可留空待設定");final EditText electric=number(utility,"每度電費（只套用新開水電帳單）");electric.setText("5");final EditText initialMeter=number(utility,"起始電度（起租時電表讀數，可稍後補登）");
        final View[] views={t,email,s,e,r,day,pricing,cycle,firstDue,deposit,utilities,water,electric,initialMeter};for(View v:views)polishExpenseInput(v);t.setHint("租客姓名");email.setHint("查看報表用 Gmail");r.setHint("每月金額");day.setHint("1–31");deposit.setHint("無押金填 0");water.setHint("可稍後設定");electric.setHint("每度電價");initialMeter.setHint("起租時電表讀數");email.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);LinearLayout emailRow=(LinearLayout)email.getParent();TextView emailLabel=(TextView)emailRow.getChildAt(0);emailRow.removeView(emailLabel);tenant.addView(emailLabel,tenant.indexOfChild(emailRow));emailLabel.setLayoutParams(new LinearLayout.LayoutParams(-1,-2));
        // If the attachment draft or the snapshot's attachments cannot be read, the method returns
        // before leaseEditor is set, so no half-built session is tracked.
        final LeaseEditorSession session=new LeaseEditorSession();session.token=restored==null?UUID.randomUUID().toString():restored.optString("token");try{session.attachments=restored==null?LeaseAttachments.draft(old):restored.getJSONObject("attachments");}catch(Exception cause){error(cause);return;}leaseEditor=session;LinearLayout attachmentList=new LinearLayout(this);attachmentList.setOrientation(LinearLayout.VERTICAL);attach.addView(attachmentList,new LinearLayout.LayoutParams(-1,-2));session.refresh=()->drawLeaseAttachments(session,attachmentList);session.refresh.run();attach.addView(text("附件與租約一起儲存；取消不會變更原附件。",12,uiColor(0xFF444444)));
        // Only a new lease gets these defaults: manager-collected utilities, water 200, and an end
        // date derived from the start (one year later when pricing is position 0, otherwise the
        // same day; an unparsable start clears the end).
        if(old==null){utilities.setSelection(1);water.setText("200");s.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence v,int a,int b,int c){}public void onTextChanged(CharSequence v,int a,int b,int c){try{e.setText(pricing.getSelectedItemPosition()==0?LeaseDates.oneYearAfter(v.toString()):v.toString());}catch(Exception ignored){e.setText("");}}public void afterTextChanged(Editable v){}});}
        // The starting meter reading is frozen only when meter or billing history exists and a
        // reading is already stored; a missing reading stays editable.
        if(old!=null){if(old.has("initialMeter")&&!old.isNull("initialMeter"))initialMeter.setText(old.optString("initialMeter"));if(hasMeterHistory(old.optString("id"))&&old.has("initialMeter")&&!old.isNull("initialMeter")){initialMeter.setEnabled(false);utility.addView(text("已有抄表或帳單，起始電度保留原紀錄；讀數修正請使用抄表流程。",14,uiColor(0xFF444444)));}t.setText(old.optString("tenant"));email.setText(old.optString("email"));s.setText(old.optString("start"));e.setText(old.optString("end"));r.setText(old.optString("rent"));day.setText(old.optString("dueDay"));deposit.setText(old.optString("deposit"));
        // With billing, start, rent, due day, deposit, cycle, pricing and first due date are
        // disabled, but the end date stays editable.
        cycle.setSelection(Arrays.asList(RentTerms.CYCLES).indexOf(old.optString("cycle")));pricing.setSelection(Arrays.asList(RentTerms.PRICING).indexOf(RentTerms.pricing(old)));firstDue.setText(old.optString("firstDue",old.optString("start")));utilities.setSelection(old.optString("utilities").equals("管理者代收水電")?1:0);if(!old.isNull("water"))water.setText(old.optString("water"));electric.setText(old.optString("electricRate","5"));if(hasBilling(old.optString("id"))){leaseSection.addView(text("已有帳務：租金條件鎖定，水電設定只套用新帳單。新版週期如需延長請另建續租租約，避免已開立期程與金額不一致；舊版月帳務仍可延長到期日。",14,uiColor(0xFF89530F)));for(EditText v:new EditText[]{s,r,day,deposit})v.setEnabled(false);cycle.setEnabled(false);pricing.setEnabled(false);firstDue.setEnabled(false);}}
        // texts and keys are parallel arrays that also shape the snapshot's "values", so their
        // order must match. Restoring sets start before end, so the end-date watcher fires first
        // and the restored end then overwrites it. The due-day row is shown only for a billed
        // lease without a schedule; every other lease shows the first due date instead.
        final EditText[] texts={t,email,s,e,r,day,firstDue,deposit,water,electric,initialMeter};final String[] keys={"tenant","email","start","end","rent","day","firstDue","deposit","water","rate","initialMeter"};if(restored!=null)try{JSONObject values=restored.getJSONObject("values");for(int i=0;i<keys.length;i++)texts[i].setText(values.optString(keys[i]));pricing.setSelection(values.optInt("pricing"));cycle.setSelection(values.optInt("cycle"));utilities.setSelection(values.optInt("utilities"));}catch(Exception cause){error(cause);return;}if(locked&&!RentTerms.scheduled(old)){((View)firstDue.getParent()).setVisibility(View.GONE);scheduleNote.setText("舊租約已有帳務，保留原按月開單方式；新租約才套用新的繳款期程。");}else((View)day.getParent()).setVisibility(View.GONE);
        // Non-monthly pricing forces cycle position 4, and going back to monthly resets position 4
        // to 0. For a new lease, an end date still equal to the one-year default snaps back to the
        // start date. Positions 1 and 2 relabel rent as daily or whole-term.
        pricing.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int i,long id){boolean monthly=pricing.getSelectedItemPosition()==0;if(old==null&&!monthly)try{if(e.getText().toString().equals(LeaseDates.oneYearAfter(s.getText().toString())))e.setText(s.getText());}catch(Exception ignored){}if(!monthly&&cycle.getSelectedItemPosition()!=4)cycle.setSelection(4);if(monthly&&cycle.getSelectedItemPosition()==4)cycle.setSelection(0);cycle.setEnabled(!locked&&monthly);((TextView)((LinearLayout)r.getParent()).getChildAt(0)).setText(monthly?"月租金":(pricing.getSelectedItemPosition()==1?"每日租金":"整段總價"));r.setHint(monthly?"每月金額":(pricing.getSelectedItemPosition()==1?"每日金額":"整段租期總額"));}public void onNothingSelected(AdapterView<?> x){}});
        // The start date copies into the first due date only while that field is empty, so a first
        // due date entered by hand is kept. Touching outside the dialog does not close it; only
        // cancel, save or a back action dismisses it.
        s.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence v,int a,int b,int c){}public void onTextChanged(CharSequence v,int a,int b,int c){if(firstDue.getText().toString().isEmpty())firstDue.setText(v);}public void afterTextChanged(Editable v){}});ScrollView outerScroll=new ScrollView(this);outerScroll.setFillViewport(true);outerScroll.addView(f);Dialog dialog=new Dialog(this,editorTheme());LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(uiColor(0xFFF8F4ED));TextView title=text(u.optString("code")+" · "+(old==null?"新增租約":"修改租約"),20,uiColor(0xFF4D3927));title.setTypeface(null,android.graphics.Typeface.BOLD);title.setPadding(dp(16),dp(12),dp(16),dp(10));root.addView(title,new LinearLayout.LayoutParams(-1,-2));root.addView(outerScroll,new LinearLayout.LayoutParams(-1,0,1));LinearLayout actions=new LinearLayout(this);actions.setPadding(dp(12),dp(6),dp(12),dp(6));actions.setBackgroundColor(uiColor(0xFFFFFCF7));Button cancel=styledButton("取消",false,false),save=styledButton("儲存",true,false);LinearLayout.LayoutParams cancelParams=new LinearLayout.LayoutParams(0,-2,1);cancelParams.rightMargin=dp(8);actions.addView(cancel,cancelParams);actions.addView(save,new LinearLayout.LayoutParams(0,-2,1));root.addView(actions,new LinearLayout.LayoutParams(-1,-2));dialog.setContentView(root);dialog.setCanceledOnTouchOutside(false);cancel.setOnClickListener(view->dialog.dismiss());session.dialog=dialog;
        // Captures the unsaved form so the editor can be restored later
        session.snapshot=()->{JSONObject snapshot=new JSONObject();try{JSONObject values=new JSONObject();for(int i=0;i<texts.length;i++)values.put(keys[i],texts[i].getText().toString());values.put("pricing",pricing.getSelectedItemPosition()).put("cycle",cycle.getSelectedItemPosition()).put("utilities",utilities.getSelectedItemPosition());snapshot.put("token",session.token).put("unitId",u.optString("id")).put("original",old==null?JSONObject.NULL:old).put("attachments",session.attachments).put("values",values).put("scroll",outerScroll.getScrollY());return snapshot;}catch(Exception cause){throw new IllegalStateException(cause);}};
        // After any dismiss, including after a save, files that LeaseAttachments.discard returns
        // are deleted from photoDir, and the pending-attachment preference is removed with a
        // synchronous commit.
        guardForm(dialog,f,()->session.attachments.toString(),cancel);dialog.setOnDismissListener(canceled->{if(!destroyingLeaseEditor){try{for(String file:LeaseAttachments.discard(session.attachments,session.saved))new File(photoDir(),file).delete();}catch(Exception cause){error(cause);}getSharedPreferences("workflow",MODE_PRIVATE).edit().remove("pendingLeaseAttachment").commit();}if(leaseEditor==session)leaseEditor=null;});
        // A billed lease without a schedule is refused when both the start and first due texts are
        // 11 characters long; an empty message means no pre-check failed.
        save.setOnClickListener(v->{String message=!RentalUnits.enabled(u)?"出租單位已停用":old!=null&&hasBilling(old.optString("id"))&&(!RentTerms.scheduled(old)&&s.getText().toString().length()==11&&firstDue.getText().toString().length()==11)?"舊版租約不可改起租日；如需週期備註，請新增下一位租客的租約或由管理者校正歷史帳單":"";
        // Due day comes from the old lease for unscheduled billed leases (falling back to the
        // field, then 1). If the first due date differs from the one computed from start and
        // cycle, onetimeDue is used; otherwise the day is derived from the start date. Empty
        // deposit becomes 0, empty electric rate "5", and empty water or meter null; an unparsable
        // rent throws and shows as a toast. An edit copies the old lease and overwrites only the
        // listed keys, so other fields stay. Inside writeSnapshot, exactly one entry may match by
        // id or token; a new lease is refused if the unit already has an active lease. After every
        // branch the unit must still have one. On success, saved is set before dismiss so the
        // dismiss listener gets true.
        try{if(!message.isEmpty())throw new IllegalArgumentException(message);LocalDate startDate=LeaseDates.dateText(s.getText().toString()),end=LeaseDates.dateText(e.getText().toString());int due=old!=null&&!RentTerms.scheduled(old)?old.optInt("dueDay",day.getText().toString().isEmpty()?1:Integer.parseInt(day.getText().toString())):!firstDue.getText().toString().equals(LeaseDates.firstDue(startDate,RentTerms.CYCLES[cycle.getSelectedItemPosition()],0))?RentTerms.onetimeDue:LeaseDates.dueDay(startDate);JSONObject lease=LeaseTerms.lease(u,t.getText().toString(),email.getText().toString(),s.getText().toString(),e.getText().toString(),Double.parseDouble(r.getText().toString()),due,RentTerms.PRICING[pricing.getSelectedItemPosition()],RentTerms.CYCLES[cycle.getSelectedItemPosition()],firstDue.getText().toString(),Double.parseDouble(deposit.getText().toString().isEmpty()?"0":deposit.getText().toString()),utilities.getSelectedItemPosition()==0?"租客自行繳水電":"管理者代收水電",water.getText().toString().isEmpty()?null:water.getText().toString(),electric.getText().toString().isEmpty()?"5":electric.getText().toString(),initialMeter.getText().toString().isEmpty()?null:initialMeter.getText().toString());if(old!=null){JSONObject merged=new JSONObject(old.toString());for(String key:new String[]{"tenant","email","start","end","rent","deposit","utilities","water","electricRate","initialMeter","pricing","cycle","firstDue","dueDay"})merged.put(key,lease.get(key));lease=merged;}LeaseTerms.requireCreatable(lease);lease=LeaseAttachments.applyTo(lease,session.attachments,old);JSONObject saving=lease;if(writeSnapshot(LeaseAttachments.snapshots(session.attachments),activities->{JSONArray replace=new JSONArray();boolean replaced=false;for(int i=0;i<activities.length();i++){JSONObject item=activities.getJSONObject(i);boolean active=old!=null&&item.optString("id").equals(old.optString("id"))||old==null&&item.has("token")&&item.getString("token").equals(session.token);if(active){if(replaced)throw new IllegalArgumentException("重複租約資料");item=saving;replaced=true;}replace.put(item);}if(old!=null&&!replaced)throw new IllegalArgumentException("原租約不存在");if(old==null){if(RentalUnits.activeLease(StationStore.state(replace),u.optString("id"))!=null)throw new IllegalArgumentException("目前已有租客，不能新增第二名租客");replace.put(saving);}if(RentalUnits.activeLease(StationStore.state(replace),u.optString("id"))==null)throw new IllegalArgumentException("單位已無有效租約");return replace;})){session.saved=true;session.dialog=null;dialog.dismiss();confirmation(old==null?"租約已建立":"租約已更新",old==null&&!firstDue.getText().toString().equals(LeaseDates.firstDue(startDate,RentTerms.CYCLES[cycle.getSelectedItemPosition()],0))?"首次應繳日已保留。\n本機不設推播；到期前會在首頁待辦顯示，所有裝置仍以後台帳務為準。":old==null?"本機不設推播；到期前會在首頁待辦顯示。\n所有裝置仍以後台帳務為準。":"帳務仍以後台優先，裝置離線不阻擋登入。");}}catch(Exception cause){Toast.makeText(this,cause.getMessage(),Toast.LENGTH_LONG).show();}});dialog.show();dialog.getWindow().setLayout(-1,-1);allowFormInput(dialog);if(restored!=null)outerScroll.post(()->outerScroll.scrollTo(0,restored.optInt("scroll")));}

}
