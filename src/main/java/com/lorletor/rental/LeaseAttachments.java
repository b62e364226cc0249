/*
 * Tracks a lease's attachment edits in a draft object before they reach the lease. draft starts
 * from the lease's current meter photo and contract PDF, and select records each newly chosen file
 * in owned and points the slot at it. remove only blanks the slot, apply writes the slots onto the
 * lease, and discard lists the owned files to delete.
 */
package com.lorletor.rental;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LeaseAttachments {
    public static JSONObject draft(JSONObject old)throws JSONException{return new JSONObject().put("photo",old==null?"":old.optString("initialMeterPhoto")).put("pdf",old==null?"":old.optString("contractFile")).put("pdfName",old==null?"":old.optString("contractName")).put("owned",new JSONArray());}
    /**
     * A file already in owned cannot be chosen again, even after remove.
     */
    public static void select(JSONObject draft,String fileName,String title,boolean pdf)throws JSONException{if(pdf?!LeaseFiles.pdfName(fileName):!MeterReadings.photoName(fileName))throw new IllegalArgumentException("附件檔名無效");JSONArray owned=draft.getJSONArray("owned");for(int i=0;i<owned.length();i++)if(fileName.equals(owned.getString(i)))throw new IllegalArgumentException("附件已選取");owned.put(fileName);draft.put(pdf?"pdf":"photo",fileName);if(pdf)draft.put("pdfName",title);}
    public static void remove(JSONObject draft,boolean pdf)throws JSONException{draft.put(pdf?"pdf":"photo","");if(pdf)draft.put("pdfName","");}
    /**
     * An empty slot removes its lease keys. The fallback contract name applies only when the draft
     * has no pdfName key.
     */
    public static void apply(JSONObject draft,JSONObject lease)throws JSONException{String photo=draft.getString("photo"),pdf=draft.getString("pdf");if((!photo.isEmpty()&&!MeterReadings.photoName(photo))||(!pdf.isEmpty()&&!LeaseFiles.pdfName(pdf)))throw new IllegalArgumentException("附件檔名無效");if(photo.isEmpty())lease.remove("initialMeterPhoto");else lease.put("initialMeterPhoto",photo);if(pdf.isEmpty()){lease.remove("contractFile");lease.remove("contractName");}else lease.put("contractFile",pdf).put("contractName",draft.optString("pdfName","租賃合約.pdf"));}
    /**
     * With skipSaved, files currently held in a slot are left off the list, so the ones applied to
     * the lease are kept.
     */
    public static Set<String> discard(JSONObject draft,boolean skipSaved)throws JSONException{Set<String>files=new LinkedHashSet<>();JSONArray owned=draft.getJSONArray("owned");for(int i=0;i<owned.length();i++){String f=owned.getString(i);if(!MeterReadings.photoName(f)&&!LeaseFiles.pdfName(f))throw new IllegalArgumentException("暫存附件檔名無效");if(!skipSaved||(!f.equals(draft.optString("photo"))&&!f.equals(draft.optString("pdf"))))files.add(f);}return files;}
}
