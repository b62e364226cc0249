/*
 * Runs the lease attachment, starting meter photo and contract PDF flows, each of which hands
 * control to another app and must survive the activity being recreated meanwhile. Before launching
 * a camera or picker, a pending JSON record is committed to the "workflow" preferences. For lease
 * attachments this record includes a draft of the open form. The result handler reads the record
 * back, copies the chosen content into the photo directory on a worker thread and updates the
 * record. finishLeaseAttachment and watchLeaseAttachment then apply a finished record to the live
 * editor or rebuild the editor from its draft, using the static import set to tell a running
 * import from a lost one.
 */
package com.lorletor.rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	/**
	 * State of the open lease form: token ties a returning attachment to the form it was picked
	 * from, snapshot yields the draft to persist, and refresh redraws after attachments is
	 * replaced.
	 */
	static final class LeaseEditorSession {
		Dialog dialog;
		JSONObject attachments;
		String token;
		Supplier<JSONObject> snapshot;
		Runnable refresh;
		boolean saved;

		private LeaseEditorSession() {}
	}
	/**
	 * File names whose imports are still running on a worker thread; synchronized because workers
	 * add and remove while the UI thread polls, and static so it outlives a recreated activity in
	 * the same process.
	 */
	private static final Set<String> leaseAttachmentImports = Collections.synchronizedSet(new HashSet<>());
	/**
	 * Null when no lease form is open, in which case finishLeaseAttachment rebuilds the form from
	 * the saved draft.
	 */
	private LeaseEditorSession leaseEditor;

	/**
	 * The draft's unitId must still name a stored unit; a JSON null original is passed to
	 * leaseForm as null.
	 */
	private void restoreLeaseEditor(JSONObject draft) throws JSONException {
		JSONObject unit = find("units", draft.getString("unitId"));
		if(unit == null) throw new IllegalArgumentException("出租單位不存在，無法恢復租約草稿");
		leaseForm(unit, draft.isNull("original") ? null : draft.getJSONObject("original"), draft);
	}

	/** Pick a lease attachment, saving the editor's draft so the form survives the external activity. */
	private void pickLeaseAttachment(LeaseEditorSession session, int code) {
		final String PENDING = "pendingLeaseAttachment";
		// Reject a new request while another attachment is still pending.
		if(getSharedPreferences("workflow", MODE_PRIVATE).contains(PENDING)) {
			Toast.makeText(this, "附件正在處理，請稍候", Toast.LENGTH_SHORT).show();
			return;
		}
		// Code 55 means a PDF; any other code, camera 53 or the image picker, gets a .jpg name.
		String name=UUID.randomUUID()+(code==55?".pdf":".jpg");
		try {
			JSONObject pending=new JSONObject()
				.put("draft",session.snapshot.get())
				.put("file",name)
				.put("token",session.token)
				.put("pdf",code==55);
			// commit() writes synchronously, so the draft is on disk before another app takes the
			// foreground and the form can be restored from it.
			if(!getSharedPreferences("workflow",MODE_PRIVATE).edit().putString(PENDING,pending.toString()).commit()) throw new IOException("草稿保存失敗");
			if(code==53){
				// Camera capture writes straight into the target file through photoUri; the clip
				// data carries the URI so the read/write grant reaches the camera app.
				Uri uri=photoUri(name); Intent i=new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				i.setClipData(ClipData.newRawUri("lease-meter",uri)); startActivityForResult(i,code);
			}
			else startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(code==55?"application/pdf":"image/*"),code);
		} catch(Exception e){
			// Undo the setup: drop the record so later requests are not blocked, and delete any
			// file the camera may have started.
			getSharedPreferences("workflow",MODE_PRIVATE).edit().remove(PENDING).commit(); new File(photoDir(),name).delete(); error(new IllegalArgumentException("無法開啟附件來源，表單與原附件保留，請重試"));
		}
	}

	private void leaseAttachmentResult(int code,int result,Intent data){
		final String PENDING="pendingLeaseAttachment";
		String raw=getSharedPreferences("workflow",MODE_PRIVATE).getString(PENDING,null); if(raw==null)return;
		try{
			JSONObject pending=new JSONObject(raw); String name=pending.getString("file"); boolean pdf=pending.getBoolean("pdf");
			// The stored name is re-checked before it becomes a path under photoDir.
			if(pdf?!LeaseFiles.pdfName(name):!MeterReadings.photoName(name))throw new IOException("暫存附件無效");
			revokeUriPermission(photoUri(name),Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			File file=new File(photoDir(),name); Uri sourceUri = data == null ? null : data.getData();
			// Cancel, or a picker with no URI, discards the file and finishes with the draft
			// unchanged, so the form reopens with its original attachments and no error.
			if(result!=RESULT_OK||(code!=53&&sourceUri==null)){file.delete();pending.put("ready",true);getSharedPreferences("workflow",MODE_PRIVATE).edit().putString(PENDING,pending.toString()).commit();finishLeaseAttachment();return;}
			String sourceName="租賃合約.pdf";
			if(pdf)try(Cursor c=getContentResolver().query(sourceUri,new String[]{android.provider.OpenableColumns.DISPLAY_NAME},null,null,null)){if(c!=null&&c.moveToFirst()&&c.getString(0)!=null)sourceName=c.getString(0);}catch(Exception ignored){}
			// Both markers are set before the thread starts: the set says a worker runs in this
			// process, the persisted processing flag says an import began, and
			// watchLeaseAttachment compares the two.
			leaseAttachmentImports.add(name);pending.put("processing",true);getSharedPreferences("workflow",MODE_PRIVATE).edit().putString(PENDING,pending.toString()).commit();Toast.makeText(this,"正在讀取附件…",Toast.LENGTH_SHORT).show();
			String selectedName=sourceName;
			new Thread(()->{try{
				// Picked content is copied in 8 KB chunks and aborted once the total passes
				// 25,000,000 bytes; a 30 MB file fails after about 25 MB. Camera captures are
				// already in the file and skip the copy.
				if(code!=53)try(InputStream i=getContentResolver().openInputStream(sourceUri);OutputStream o=new FileOutputStream(file)){if(i==null)throw new IOException();byte[]b=new byte[8192];long total=0;for(int n;(n=i.read(b))!=-1;){if((total+=n)>25_000_000)throw new IOException("附件超過25MB");o.write(b,0,n);}}
				// An image only has to decode; its preview bitmap is recycled at once because only
				// the check matters.
				if(pdf)validateContractPdf(file);else{photoPreview(file).recycle();}
				// Only a validated file enters the draft's attachments; on failure the draft keeps
				// its previous attachments and an error is stored instead.
				LeaseAttachments.select(pending.getJSONObject("draft").getJSONObject("attachments"),name,selectedName,pdf);
			}catch(Exception failure){ file.delete();try{pending.put("error","附件無法讀取，請選可開啟、未加密且25MB以下的檔案；原附件與表單保留。");}catch(Exception ignored){}}
			// The result is published only if the persisted record still names this file;
			// otherwise the file is orphaned and deleted. If the activity is gone,
			// watchLeaseAttachment picks up the ready record later. The finally block clears the
			// live marker even on the early return.
			try{String current=getSharedPreferences("workflow",MODE_PRIVATE).getString(PENDING,null);if(current==null||!new JSONObject(current).getString("file").equals(name)){file.delete();return;}pending.put("ready",true).put("processing",false);getSharedPreferences("workflow",MODE_PRIVATE).edit().putString(PENDING,pending.toString()).commit();runOnUiThread(()->{if(!isDestroyed())finishLeaseAttachment();});}catch(Exception ignored){file.delete();}finally{leaseAttachmentImports.remove(name);}
			}).start();
		}catch(Exception e){getSharedPreferences("workflow",MODE_PRIVATE).edit().remove(PENDING).commit();error(e);}
	}
	/**
	 * Applies a ready record once and then clears it; a record that is not ready yet is left for
	 * the worker or the watcher.
	 */
	private void finishLeaseAttachment(){
		final String PENDING = "pendingLeaseAttachment";
		String raw=getSharedPreferences("workflow",MODE_PRIVATE).getString(PENDING,null); if(raw==null)return;
		try{
			JSONObject pending=new JSONObject(raw); if(!pending.optBoolean("ready"))return;
			JSONObject draft=pending.getJSONObject("draft");
			// Without an open editor the form is rebuilt from the draft. An editor with the same
			// token takes the new attachments and redraws. An editor with another token belongs to
			// a different form, so the imported file is deleted.
			if(leaseEditor==null)restoreLeaseEditor(draft);
			else if(leaseEditor.token.equals(pending.getString("token"))){leaseEditor.attachments=draft.getJSONObject("attachments");leaseEditor.refresh.run();}
			else new File(photoDir(),pending.getString("file")).delete();
			// The record is removed before the stored error is shown, so the error does not block
			// the next request.
			getSharedPreferences("workflow",MODE_PRIVATE).edit().remove(PENDING).commit();if(pending.has("error"))error(new IllegalArgumentException(pending.getString("error")));
		}catch(Exception e){getSharedPreferences("workflow",MODE_PRIVATE).edit().remove(PENDING).commit();error(e);}
	}
	/**
	 * Waits while no result has arrived and polls every 300 ms while an import thread in this
	 * process still holds the file. In every other case it hands the record to
	 * finishLeaseAttachment.
	 */
	private void watchLeaseAttachment(){
		if(isDestroyed()||isFinishing())return;
		String raw=getSharedPreferences("workflow",MODE_PRIVATE).getString("pendingLeaseAttachment",null);if(raw==null)return;
		// When processing is set but the name is absent from the set, no worker in this process is
		// running that import.
		try{JSONObject p=new JSONObject(raw);if(!p.optBoolean("ready")){if(!p.optBoolean("processing"))return;if(leaseAttachmentImports.contains(p.optString("file"))){getWindow().getDecorView().postDelayed(this::watchLeaseAttachment,300);return;}
			// The import is no longer running; drop its partial file and report the interruption.
			new File(photoDir(),p.optString("file")).delete();p.put("ready",true).put("processing",false).put("error","附件讀取已中斷，表單與原附件已保留，請重新選取。");
			getSharedPreferences("workflow",MODE_PRIVATE).edit().putString("pendingLeaseAttachment",p.toString()).commit();
			}finishLeaseAttachment();
		}catch(Exception ignored){getSharedPreferences("workflow",MODE_PRIVATE).edit().remove("pendingLeaseAttachment").commit();}
	}
	/** Let the user take or choose the starting meter photo for a saved lease. */
	private void pickInitialMeterPhoto(JSONObject l){
		// Item 0 opens the camera (request 51); any other item opens the image picker (request
		// 52).
		new AlertDialog.Builder(this).setTitle("起始電表照片").setItems(new String[]{"拍照","從相簿選取"},(d,w)->{
			try{JSONObject lease=find("leases",l.optString("id"));if(lease==null)throw new IllegalArgumentException("找不到租約");String name=UUID.randomUUID()+".jpg";
			// The lease is re-read from stored data and serialized into snapshot; on save it must
			// match exactly, or the photo is refused as stale.
			JSONObject pending=new JSONObject().put("leaseId",lease.getString("id")).put("snapshot",lease.toString()).put("file",name);
			if(!getSharedPreferences("workflow",MODE_PRIVATE).edit().putString("pendingInitialPhoto",pending.toString()).commit())throw new IOException("無法保存照片作業");
			if(w==0){Uri u=photoUri(name);Intent t=new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,u).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);t.setClipData(ClipData.newRawUri("initial-meter",u));startActivityForResult(t,51);}
			else startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"),52);
			}catch(Exception e){getSharedPreferences("workflow",MODE_PRIVATE).edit().remove("pendingInitialPhoto").commit();error(new IllegalArgumentException("無法啟動相機或相簿，租約已儲存，可重新選取照片"));}
		}).show();
	}
	private void initialMeterPhotoResult(int code,int result,Intent data){
		// Validate the durable pending object before allocating a file or rendering its potentially large preview.
		final String PENDING="pendingInitialPhoto";
		SharedPreferences p=getSharedPreferences("workflow",MODE_PRIVATE);String raw=p.getString(PENDING,null);if(raw==null)return;JSONObject o;
		try{o=new JSONObject(raw);if(!MeterReadings.photoName(o.getString("file")))throw new IOException();}catch(Exception e){getSharedPreferences("workflow",MODE_PRIVATE).edit().remove(PENDING).commit();error(new IllegalArgumentException("照片作業遺失，請重新選取"));return;}File f=new File(photoDir(),o.optString("file"));Uri uri=null;
		// Cancel, or a gallery result without a URI, deletes the file and clears the record
		// without an error.
		if(result!=RESULT_OK||(code==52&&(data==null||data.getData()==null))){f.delete();getSharedPreferences("workflow",MODE_PRIVATE).edit().remove(PENDING).commit();return;}
		if(data!=null)uri=data.getData();AlertDialog b=busy("正在讀取起始電表照片…");Uri source=uri;
		new Thread(()->{
			try{
				// Copy a picked image through a fixed buffer, capped at 25 MB.
				if(code==52)try(InputStream i=getContentResolver().openInputStream(source);OutputStream out=new FileOutputStream(f)){if(i==null)throw new IOException();byte[]buffer=new byte[8192];long total=0;for(int n;(n=i.read(buffer))!=-1;){if((total+=n)>25_000_000)throw new IOException("照片超過25MB");out.write(buffer,0,n);}}
				Bitmap bm=photoPreview(f);runOnUiThread(()->{
				// However the dialog closes, the record is cleared; the photo file survives only
				// if saved[0] was set by a successful save.
				b.dismiss();LinearLayout v=form();boolean[]saved={false};v.addView(text("起始電表照片 · "+o.optString("leaseId"),13,uiColor(Color.DKGRAY)));ImageView iv=new ImageView(this);iv.setAdjustViewBounds(true);iv.setImageBitmap(bm);v.addView(iv,new LinearLayout.LayoutParams(-1,dp(240)));AlertDialog d=fullForm("確認起始電表照片",v,"儲存照片");d.setOnDismissListener(x->{if(!saved[0])f.delete();getSharedPreferences("workflow",MODE_PRIVATE).edit().remove(PENDING).commit();});
				// The positive button's listener is set after the dialog is shown, replacing the
				// auto-dismiss, so a failed check or save leaves the dialog open. The save sets
				// initialMeterPhoto on every lease entry with the stored id.
				d.setOnShowListener(di->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(x->{try{JSONObject lease=find("leases",o.getString("leaseId"));if(lease==null||!lease.toString().equals(o.getString("snapshot")))throw new IllegalArgumentException("租約已變更，請重新選取照片");JSONArray original=data("leases");for(int i=0;i<original.length();i++)if(o.getString("leaseId").equals(original.getJSONObject(i).optString("id")))original.getJSONObject(i).put("initialMeterPhoto",f.getName());if(!saveChecked("leases",original))return;saved[0]=true;d.dismiss();render();refreshPanels();Toast.makeText(this,"起始電表照片已保存",Toast.LENGTH_LONG).show();}catch(Exception e){error(e);}}));d.show();
			});
			}catch(Exception e){f.delete();getSharedPreferences("workflow",MODE_PRIVATE).edit().remove(PENDING).commit();runOnUiThread(()->{b.dismiss();error(new IllegalArgumentException("照片讀取失敗，請選擇可開啟且25MB以下的圖片；租約仍已儲存"));});}
		}).start();
	}

	/**
	 * The lease id is committed before the PDF picker (request 48) opens, so it persists while the
	 * picker is in front; a failed launch removes it again.
	 */
	private void pickContract(String leaseId){
		if(!getSharedPreferences("workflow",MODE_PRIVATE).edit().putString("pendingContractLease",leaseId).commit()){error(new IllegalArgumentException("無法準備合約上傳"));return;}
		try{startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("application/pdf").addCategory(Intent.CATEGORY_OPENABLE),48);}
		catch(Exception error){getSharedPreferences("workflow",MODE_PRIVATE).edit().remove("pendingContractLease").commit();error(new IllegalArgumentException("無法開啟PDF檔案選擇器"));}
	}
	/**
	 * PdfRenderer throws for files it cannot open, and a document with zero pages is rejected too.
	 */
	private void validateContractPdf(File file) throws Exception{
		LeaseFiles.validatePdf(file);
		try(ParcelFileDescriptor descriptor=ParcelFileDescriptor.open(file,ParcelFileDescriptor.MODE_READ_ONLY);PdfRenderer renderer=new PdfRenderer(descriptor)){if(renderer.getPageCount()<1)throw new IOException("PDF合約沒有頁面");}
	}
	private void viewContract(JSONObject lease){
		// The name and content are re-checked before the external viewer gets a read grant on
		// photoUri; any failure, including no viewer app, gives the same message.
		try{String name=lease.getString("contractFile");if(!LeaseFiles.pdfName(name))throw new IOException();LeaseFiles.validatePdf(new File(photoDir(),name));startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(photoUri(name),"application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));}
		catch(Exception error){error(new IllegalArgumentException("無法開啟合約，請確認PDF檔案及手機PDF閱讀程式"));}
	}

}
