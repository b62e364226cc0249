/*
 * Manages electricity meter readings and contract PDFs for a lease. A panel lists the lease's
 * readings newest first and lets the user void one. A form prefills the previous reading, then
 * either saves without a photo or writes a pending draft to the "workflow" preferences before
 * starting the camera or document picker. A confirmation dialog shows the photo, saves the
 * reading, and deletes an unsaved photo whenever it closes. Contract import copies a picked PDF on
 * a background thread and attaches it to the lease only if the lease is unchanged. Photos and PDFs
 * share one private directory under random UUID names.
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
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.time.YearMonth;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * meterPanel points this at its own panel while building and restores the previous value in a
     * finally block, so the swap never outlives one refresh.
     */
    private LinearLayout body;

    /**
     * Returns the private directory holding both meter photos and contract PDFs, creating it on
     * demand so callers can write into it straight away.
     */
    private File photoDir() {File d=new File(getFilesDir(),"meter-photos");if(!d.isDirectory())d.mkdirs();return d;}
    private Uri photoUri(String name) {return new Uri.Builder().scheme("content").authority(getPackageName()+".photos").appendPath(name).build();}

    private void meterPanel(JSONObject lease) {
        // refresh clears and rebuilds the whole panel, so it can be run again to redraw after a
        // change.
        LinearLayout panel=form();Runnable refresh=()->{
            panel.removeAllViews();LinearLayout old=body;body=panel;
            try{card("抄電表與照片",lease.optString("unitCodeSnapshot")+" · "+
                    lease.optString("tenant")+
                    "\n紀錄不會自動開單；建立帳單時帶入同租約、同月份最新有效讀數。照片可點開檢查。已開帳單不會被改動。");
                action("＋ 新增抄表紀錄",()->meterForm(lease));
                JSONArray readings=data("meterReadings");
                // Walks the array backwards so the most recently appended reading is shown first.
                for(int i=readings.length()-1;i>=0;i--){JSONObject r=readings.getJSONObject(i);
                    // Keeps only readings whose leaseId matches this lease; readings of other
                    // leases are skipped.
                    if(!lease.optString("id").equals(r.optString("leaseId")))continue;
                    // Usage is current minus previous, e.g. previous 1200 and current 1350 display
                    // as 150 度.
                    LinearLayout card=card(r.getString("month")+" · 抄表日 "+
                            r.getString("date"),"電表 "+fmt(r.getLong("previous"))+
                            " → "+fmt(r.getLong("current"))+" · 用量 "+fmt(r.getLong("current")-
                            r.getLong("previous"))+" 度\n"+r.getString("note")+
                            (r.getBoolean("void")?"\n已撤銷錯誤紀錄":""));
                    // Voided readings stay listed but are marked, and get no void action below.
                    if(r.getBoolean("void"))markVoided(card,r);
                    if(!r.getString("file").isEmpty())photoAttachmentRow(card,"電表照片",
                            r.getString("file"),null);
                    if(!r.getBoolean("void"))recordAction(card,"撤銷",()->new AlertDialog.Builder(this)
                            .setTitle("撤銷抄表紀錄？")
                            .setMessage("已開帳單不會改動；撤銷後不再帶入新帳單。")
                            .setNegativeButton("取消",null)
                            .setPositiveButton("確認撤銷",(d,w)->{try{JSONArray all=data("meterReadings");
                                for(int j=0;j<all.length();j++)if(all.getJSONObject(j).getString("id")
                                    .equals(r.getString("id")))all.getJSONObject(j).put("void",true);
                                // The view is redrawn only when the save reports success.
                                if(saveChecked("meterReadings",all))render();
                            }catch(Exception e){error(e);}}).show());
                }}catch(Exception e){error(e);}
            finally{body=old;}};
        // Builds the content once before showing it, and passes refresh so the panel can be
        // rebuilt later.
        refresh.run();showPanel("抄電表／照片",panel,refresh);
    }

    private void viewMeterPhoto(String file) {
        try {
            java.io.File photo=new java.io.File(photoDir(),file);
            // A missing photo file becomes an IOException, so the user sees the restore message
            // through error instead of an empty viewer.
            if(!photo.isFile())throw new java.io.IOException(
                    "照片缺少，請從完整 ZIP 備份還原");
            PhotoViewerView viewer=new PhotoViewerView(this,photo);
            Dialog dialog=new Dialog(this);dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout page=form();page.setPadding(dp(12),dp(4),dp(12),dp(8));
            page.setBackgroundColor(uiColor(Color.rgb(248,244,237)));
            LinearLayout header=new LinearLayout(this);
            header.setGravity(Gravity.CENTER_VERTICAL);
            Button back=iconButton(R.drawable.action_back,"返回照片列表");
            back.setOnClickListener(v->dialog.dismiss());
            header.addView(back,new LinearLayout.LayoutParams(dp(48),dp(48)));
            TextView title=text("查看照片",20,uiColor(Color.rgb(83,60,40)));
            title.setTypeface(null,Typeface.BOLD);
            header.addView(title,headerTitleParams());page.addView(header);
            page.addView(text("雙指縮放・放大後拖曳・雙點還原或放大",13,uiColor(Color.DKGRAY)));
            // Zero height with weight 1 lets the viewer take all space left under the header and
            // hint.
            page.addView(viewer,new LinearLayout.LayoutParams(-1,0,1));
            // The viewer is released on every dismiss path, including back and the header button.
            dialog.setContentView(page);dialog.setOnDismissListener(v->viewer.release());dialog.show();
            if(dialog.getWindow()!=null){
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                        uiColor(Color.rgb(248,244,237))));
                // Size and background are set after show, once the dialog window exists, so the
                // viewer fills the screen.
                dialog.getWindow().setLayout(-1,-1);
            }
        } catch(Exception e){error(e);}
    }

    private void meterForm(JSONObject lease) {
        LinearLayout p=form();EditText month=dateField(p,"用電帳單月份",true),date=dateField(p,"實際抄表日期",false),prev=number(p,"上期／起始電表讀數"),cur=number(p,"本期電表讀數"),note=field(p,"抄表備註");
        // Defaults the billing month to the current month, which also triggers the first load
        // through the watcher.
        month.setText(YearMonth.from(today()).toString());
        TextView hint=text("",14,uiColor(Color.rgb(137,83,15)));p.addView(hint);
        // Prefills the previous reading from the prior period's current value. If there is none,
        // it uses the lease's initial reading, which may be empty. The current reading is always
        // cleared. Any failure, such as an unparsable month, only changes the hint.
        Runnable load=()->{try{JSONObject prior=MeterReadings.previousPeriod(data("meterReadings"),
                    data("invoices"),lease.optString("id"),dateValue(month));
                prev.setText(prior==null?LeaseFiles.initialReading(lease,dateValue(month)):
                        prior.optString("current"));cur.setText("");
                hint.setText(prior==null?(LeaseFiles.initialReading(lease,dateValue(month))
                        .isEmpty()?"上一個月份沒有紀錄，請自行填上期讀數。":"已帶入租約起始電度；請核對。"):
                        "已帶入 "+prior.optString("month")+" "+prior.optString("source")+
                        " 的本期讀數；可自行修正。");
            }catch(Exception e){hint.setText("請先選擇用電帳單月份。");}};
        // Every edit of the month reruns load, so the prefill follows the chosen month.
        month.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            public void onTextChanged(CharSequence s,int a,int b,int c){load.run();}
            public void afterTextChanged(Editable s){}});
        load.run();p.addView(text("照片是讀數依據。同一租約只帶入上一個月份，不沿用其他租客；缺月份或換表請自行確認起始讀數。",14,uiColor(Color.DKGRAY)));
        ScrollView scroll=new ScrollView(this);scroll.addView(p);
        AlertDialog dialog=new FullFormDialog("新增抄表紀錄",scroll,"附上照片","只存讀數");
        // Setting listeners after show replaces the default dismiss, so a bad value reports an
        // error and keeps the form open. This button builds the reading with an empty file name,
        // meaning no photo.
        dialog.setOnShowListener(s-> {dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v-> {try{confirmMeterPhoto(MeterReadings.reading(lease,dateValue(month),dateValue(date),amount(prev,false),amount(cur,false),"",note.getText().toString()),dialog);}catch(Exception e){error(e);}});
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v-> {try {
                // The photo's file name is fixed before any photo exists, so the camera output and
                // the saved reading agree.
                JSONObject draft=MeterReadings.reading(lease,dateValue(month),dateValue(date),amount(prev,false),amount(cur,false),UUID.randomUUID()+".jpg",note.getText().toString());
                new AlertDialog.Builder(this).setTitle("電表照片來源").setItems(new String[]{"開啟相機拍照","從相簿／檔案選照片"},(d,w)-> {try{
                    // commit writes the draft synchronously before the other app starts, so it is
                    // already stored when the activity is left.
                    getSharedPreferences("workflow",MODE_PRIVATE).edit().putString("pendingMeter",draft.toString()).commit();
                    // The grant flags and ClipData let the camera app write to the content URI;
                    // photoDir() makes sure the target directory exists first.
                    if(w==0){Uri uri=photoUri(draft.getString("file"));Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);intent.setClipData(ClipData.newRawUri("meter",uri));photoDir();startActivityForResult(intent,43);}
                    else startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"),44);
                    // The entry form is closed only after a launch succeeds. On failure the
                    // pending draft is removed so no stale draft remains.
                    dialog.dismiss();}catch(Exception e){getSharedPreferences("workflow",MODE_PRIVATE).edit().remove("pendingMeter").commit();error(new IllegalArgumentException("無法啟動相機或相簿，請改選另一個來源"));}
                        }).show();}catch(Exception e){error(e);}});});
        dialog.show();
    }

    private void confirmMeterPhoto(JSONObject reading, AlertDialog entry) {
        try{LinearLayout p=form();p.addView(text(reading.getString("month")+" · "+
                reading.getString("date")+"\n電表 "+fmt(reading.getLong("previous"))+
                " → "+fmt(reading.getLong("current"))+"\n"+reading.getString("note")+
                "\n確認只保存抄表紀錄；不直接開帳單。",16,uiColor(Color.DKGRAY)));
            // An empty file name means the reading has no photo, so no preview is built.
            String file=reading.getString("file");
            if(!file.isEmpty()) {
                ImageView preview=new ImageView(this);preview.setAdjustViewBounds(true);
                preview.setImageBitmap(photoPreview(new java.io.File(photoDir(),file)));
                p.addView(preview,new LinearLayout.LayoutParams(-1,dp(220)));
                preview.setOnClickListener(v->viewMeterPhoto(file));
                p.addView(text("點照片可在 App 內放大查看；請核對讀數清楚。",14,uiColor(Color.DKGRAY)));
            }
            ScrollView scroll=new ScrollView(this);scroll.addView(p);
            // Held in an array so the dismiss and click lambdas can share one mutable flag.
            final boolean[] saved=new boolean[]{false};
            AlertDialog dialog=fullForm("確認抄表與照片",scroll,"儲存");
            // Any dismiss without a successful save deletes the photo and clears the pending
            // draft, so a cancelled confirm leaves no orphan file.
            dialog.setOnDismissListener(v->{
                if(!saved[0]&&!file.isEmpty())new java.io.File(photoDir(),file).delete();
                getSharedPreferences("workflow",MODE_PRIVATE).edit()
                        .remove("pendingMeter").commit();
            });
            dialog.setOnShowListener(s->dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(v->{try{JSONArray readings=data("meterReadings");
                        // If a reading with the same id is already stored, the click does nothing,
                        // so a repeated tap cannot add a duplicate.
                        for(int i=0;i<readings.length();i++)if(readings.getJSONObject(i)
                                .getString("id").equals(reading.getString("id")))return;
                        readings.put(reading);
                        // The flag is set before dismiss so the dismiss listener keeps the photo;
                        // the entry form, if passed, is closed too.
                        if(saveChecked("meterReadings",readings)){saved[0]=true;dialog.dismiss();
                            if(entry!=null)entry.dismiss();render();
                            Toast.makeText(this,"抄表紀錄已保存，可開帳單帶入讀數",Toast.LENGTH_LONG).show();}
                    }catch(Exception e){error(e);}}));dialog.show();
        }catch(Exception e){
            // If building the dialog fails, the same cleanup as an unsaved dismiss runs here.
            getSharedPreferences("workflow",MODE_PRIVATE).edit()
                    .remove("pendingMeter").commit();
            try{if(!reading.getString("file").isEmpty())
                new java.io.File(photoDir(),reading.getString("file")).delete();
            }catch(Exception ignored){}
            error(e);
        }
    }

    private void contractResult(int code, Intent result) {
        String lease=getSharedPreferences("workflow",MODE_PRIVATE)
                .getString("pendingContractLease","");
        // The pending lease id is cleared before the result is checked, so a cancelled pick never
        // leaves it behind.
        getSharedPreferences("workflow",MODE_PRIVATE).edit()
                .remove("pendingContractLease").commit();
        if(code!=RESULT_OK||result==null||result.getData()==null) return;
        JSONObject selectedLease=find("leases",lease);
        if(selectedLease==null)
        {error(new IllegalArgumentException("找不到合約所屬租約，請重新選取"));return;}
        // A string snapshot of the lease is taken now and compared after the copy, to reject the
        // PDF if the lease changed meanwhile.
        String selectedSnapshot=selectedLease.toString();
        Uri uri=result.getData();String name="租賃合約.pdf";
        // Tries to read the display name; any failure or null keeps the default contract name.
        try(android.database.Cursor c=getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME},null,null,null))
            {if(c!=null&&c.moveToFirst())name=c.getString(0);}
        catch(Exception ignored){}
        String contractName=name==null?"租賃合約.pdf":name;
        // Stored under a random name in the photo directory; the display name is kept separately
        // in contractName.
        java.io.File file=new java.io.File(photoDir(),UUID.randomUUID()+".pdf");
        AlertDialog wait=busy("正在保存PDF合約…");
        new Thread(()->{try{
                try(java.io.InputStream in=getContentResolver().openInputStream(uri);
                    java.io.OutputStream out=new java.io.FileOutputStream(file)){
                    if(in==null)throw new java.io.IOException();byte[] buffer=new byte[8192];
                    // The running total includes the current chunk before it is written, so the
                    // copied file never exceeds 25,000,000 bytes.
                    int n;long total=0;while((n=in.read(buffer))!=-1){total+=n;
                        if(total>25000000L)throw new java.io.IOException("PDF超過25MB");
                        out.write(buffer,0,n);}}
                validateContractPdf(file);
                // Lease lookup and saving run back on the UI thread after the copy and validation
                // finish.
                runOnUiThread(()->{wait.dismiss();try{JSONObject currentLease=
                        find("leases",lease);
                        if(currentLease==null||!currentLease.toString()
                                .equals(selectedSnapshot))
                            throw new IllegalArgumentException(
                                    "租約已變更，請重新上傳合約");
                        // Writes the stored file name and display name onto the first lease with
                        // this id.
                        JSONArray leases=data("leases");for(int i=0;i<leases.length();i++)if(
                        lease.equals(leases.getJSONObject(i).getString("id")))
                        {leases.getJSONObject(i).put("contractFile",file.getName()).put("contractName",contractName);break;}
                    // A failed save deletes the copied PDF, so no unattached file remains.
                    if(!saveChecked("leases",leases)){file.delete();return;}render();
                        refreshPanels();
                        Toast.makeText(this,"PDF合約已保存到手機",Toast.LENGTH_LONG).show();
                    }catch(Exception e){file.delete();error(e);}});
            }catch(Exception e){file.delete();runOnUiThread(()->{wait.dismiss();
                error(new IllegalArgumentException("合約保存失敗：請選取可開啟、未加密且25MB以下的PDF"));});
            }}).start();
    }

    private Bitmap photoPreview(java.io.File photo) throws java.io.IOException {
        // The first decode reads only the dimensions, so the size checks run without loading
        // pixels.
        BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;
        BitmapFactory.decodeFile(photo.getPath(),bounds);
        // Rejects undecodable images, empty files, and files over 25,000,000 bytes before the full
        // decode.
        if(bounds.outWidth<=0||bounds.outHeight<=0||photo.length()==0||
                photo.length()>25000000L)
            throw new java.io.IOException("照片無效或超過25MB");
        // For a 4000x3000 photo: 4000/1 and 4000/2 exceed 1000, while 4000/4 equals 1000, so
        // inSampleSize ends at 4 and the bitmap is about 1000x750.
        BitmapFactory.Options opts=new BitmapFactory.Options();opts.inSampleSize=1;
        // Halve the resolution until the longer side fits within 1000 pixels.
        while(Math.max(bounds.outWidth,bounds.outHeight)/opts.inSampleSize>
                1000)opts.inSampleSize*=2;
        Bitmap bitmap=BitmapFactory.decodeFile(photo.getPath(),opts);
        // The sized decode can still return null, and that case becomes an IOException.
        if(bitmap==null)throw new java.io.IOException("無法讀取照片");
        return bitmap;
    }
}
