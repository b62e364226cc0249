/*
 * Renders a report object (items, totals, conditions, createdAt) as a multi-page A4-size PDF
 * written to a stream, optionally followed by one page per attached photo. The field y is a
 * vertical cursor on the current page. paragraph wraps text with StaticLayout and calls next to
 * start a new page whenever the space down to BOTTOM runs out, and finish stamps the footer before
 * closing a page. write must call next before any drawing, because canvas stays null until the
 * first page starts.
 */
package com.lorletor.rental;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class LedgerPdf implements AutoCloseable{
    /**
     * A4 in PDF points. Text spans x 30..565, a wrap width of 535. BOTTOM 800 is the lowest
     * content y, which leaves room for the footer baseline at 824.
     */
    private static final int WIDTH=595,HEIGHT=842,LEFT=30,RIGHT=565,BOTTOM=800;
    private final JSONObject report;
    private final PdfDocument document=new PdfDocument();
    private final TextPaint paint=new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private PdfDocument.Page page;
    private Canvas canvas;
    private float y;
    /**
     * Page counter that next increments before creating each page. It serves as both the PageInfo
     * page number and the footer number.
     */
    private int number;
    private LedgerPdf(JSONObject report){this.report=report;paint.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));paint.setTextSize(10);paint.setColor(Color.rgb(77,57,39));}

    /**
     * A page is still open here only if write stopped before its final finish, for example on an
     * exception, because finish sets page to null.
     */
    @Override public void close(){if(page!=null)document.finishPage(page);document.close();}
    /**
     * The footer uses whatever paint colour is current. Nulling page stops close from finishing
     * the same page twice.
     */
    private void finish(){if(page!=null){paint.setTextSize(9);canvas.drawText("第 "+number+" 頁 · "+report.optString("createdAt"),LEFT,HEIGHT-18,paint);document.finishPage(page);page=null;}}
    /**
     * The header ends with a rule at y=62, so body text starts at y=78. This leaves the paint at
     * size 9, which paragraph corrects.
     */
    private void next(){finish();page=document.startPage(new PdfDocument.PageInfo.Builder(WIDTH,HEIGHT,++number).create());canvas=page.getCanvas();paint.setTextSize(17);canvas.drawText("收支明細",LEFT,34,paint);paint.setTextSize(9);canvas.drawText("日期／類型／金額　｜　項目、分類、帳戶及分攤",LEFT,55,paint);canvas.drawLine(LEFT,62,RIGHT,62,paint);y=78;}
    private void paragraph(String text,int size,boolean bold){
        paint.setTextSize(size);paint.setTypeface(Typeface.create("sans-serif",bold?Typeface.BOLD:Typeface.NORMAL));
        StaticLayout layout=StaticLayout.Builder.obtain(text,0,text.length(),paint,RIGHT-LEFT).setIncludePad(false).setLineSpacing(3,1).build();
        int line=0;
        while(line<layout.getLineCount()){
            // Ensures at least one line plus 8 points of slack fits. For example, y=790 and size
            // 11 gives 809 > 800, so a new page starts.
            if(y+size+8>BOTTOM)next();
            // The layout draws with this same paint object, so the size and typeface that next
            // changed for the header must be restored before drawing.
            paint.setTextSize(size);paint.setTypeface(Typeface.create("sans-serif",bold?Typeface.BOLD:Typeface.NORMAL));
            // end grows greedily while lines start..end fit in the remaining height. With limit 40
            // and 15-point lines, the heights are 15, 30 and 45, so two lines fit.
            int start=line,end=line;float limit=BOTTOM-y;
            while(end<layout.getLineCount()&&layout.getLineBottom(end)-layout.getLineTop(line)<=limit)end++;
            // Not even one line fits, so the loop moves to a fresh page and retries the same line.
            if(end==start){next();continue;}
            // The clip hides neighbouring lines of the layout, and the translate aligns this
            // chunk's top with y. A 5-point gap follows each chunk.
            float top=layout.getLineTop(start),height=layout.getLineBottom(end-1)-top;canvas.save();canvas.clipRect(LEFT,y,RIGHT,y+height);canvas.translate(LEFT,y-top);layout.draw(canvas);canvas.restore();y+=height+5;line=end;
        }
    }
    /**
     * photos is the directory that holds the photo file names stored in each record. attached adds
     * the photo pages after the item list.
     */
    static void write(OutputStream out,JSONObject report,File photos,boolean attached)throws Exception{
        try(LedgerPdf pdf=new LedgerPdf(report)){
            // Starts the first page so canvas exists for every later paragraph.
            pdf.next();
            pdf.paragraph(report.getString("conditions"),10,false);
            pdf.paragraph("一般收入 $"+money(report.getLong("income"))+"　支出 $"+money(report.getLong("expense")),12,true);
            pdf.paragraph("明細含轉帳；轉帳、不計收支紀錄與已撤銷不計收入、支出合計。收入僅一般收入，不含租金收款及押金。",9,false);
            pdf.paragraph("轉帳（不計收支） $"+money(report.optLong("transfer")),10,false);
            JSONArray items=report.getJSONArray("items");
            if(items.length()==0)pdf.paragraph("沒有符合匯出條件的紀錄。",11,false);
            for(int i=0;i<items.length();i++){
                JSONObject it=items.getJSONObject(i);
                // The colour persists for every paragraph of this item, so excluded items print
                // entirely in grey.
                pdf.paint.setColor(it.optBoolean("excluded")?Color.rgb(105,105,105):Color.rgb(77,57,39));
                // Requires 65 points free so an item's heading does not sit alone at a page
                // bottom.
                if(pdf.y+65>BOTTOM)pdf.next();
                // The voided label takes precedence over the excluded label.
                pdf.paragraph((i+1)+". "+it.getString("date")+" · "+it.getString("kind")+" $"+money(it.getLong("amount"))+(it.getBoolean("void")?" 【已撤銷】":it.optBoolean("excluded")?" 【不計收支】":""),11,true);
                pdf.paragraph(it.getString("description"),11,false);
                pdf.paragraph(it.getString("category")+" · "+it.getString("account"),10,false);
                // An empty splits string means the record has no allocation, so no line is
                // printed.
                if(!it.getString("splits").isEmpty())pdf.paragraph("分攤："+it.getString("splits"),10,false);
                if(it.getBoolean("void"))pdf.paragraph("撤銷："+it.getString("voidReason")+" · "+it.getString("voidedAt"),9,false);
                pdf.y+=6;
            }
            // Each photo of each item gets its own page. File names come from the copied record
            // stored under "record".
            if(attached)for(int i=0;i<items.length();i++){JSONObject it=items.getJSONObject(i);JSONArray files=ExpensePhotos.photos(it.getJSONObject("record"));for(int f=0;f<files.length();f++){
                pdf.next();pdf.paragraph("照片附件 · 第 "+(i+1)+" 筆 · 第 "+(f+1)+" 張",12,true);
                // Long descriptions are cut to 120 characters here, because the full text already
                // appears in the item list.
                pdf.paragraph(it.getString("date")+" · $"+money(it.getLong("amount"))+" · "+(it.getString("description").length()>120?it.getString("description").substring(0,120)+"…（全文見明細）":it.getString("description")),10,false);
                // The name is validated before being joined to the directory, and an invalid name
                // aborts the whole export. A bounds-only decode drives a power-of-two sample size
                // until the longest side is at most 1400: 4000 px gives 4000, then 2000, then
                // 1000, so inSampleSize is 4. The image is scaled to fit both the width and the
                // remaining height with its aspect ratio kept, and it is recycled even if drawing
                // fails.
                String file=files.getString(f);if(!ExpensePhotos.photoName(file))throw new IOException("照片檔名無效");File source=new File(photos,file);BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeFile(source.getPath(),bounds);BitmapFactory.Options decode=new BitmapFactory.Options();decode.inSampleSize=1;while(Math.max(bounds.outWidth,bounds.outHeight)/decode.inSampleSize>1400)decode.inSampleSize*=2;Bitmap bitmap=BitmapFactory.decodeFile(source.getPath(),decode);if(bitmap==null)pdf.paragraph("照片無法讀取："+file,10,false);else try{float width=RIGHT-LEFT,height=BOTTOM-pdf.y,scale=Math.min(width/bitmap.getWidth(),height/bitmap.getHeight());pdf.canvas.drawBitmap(bitmap,null,new RectF(LEFT,pdf.y,LEFT+bitmap.getWidth()*scale,pdf.y+bitmap.getHeight()*scale),pdf.paint);}finally{bitmap.recycle();}
            }}pdf.finish();pdf.document.writeTo(out);
        }
    }
    /**
     * Groups digits with commas, so 1234567 becomes "1,234,567".
     */
    private static String money(long n){return String.format(Locale.US,"%,d",n);}
}
