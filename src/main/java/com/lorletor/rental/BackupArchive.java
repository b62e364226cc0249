/*
 * Packs a JSON catalog and the photo and PDF files it references into a ZIP, and restores them,
 * with size and count limits in both directions. write gathers file names from MeterReadings,
 * InitialMeterPhotos, LeaseFiles and ExpensePhotos and checks every file before any ZIP output. It
 * then stores catalog.json first and each file under a folder chosen by its name type. read
 * accepts that ZIP or plain JSON with no attachments and extracts files flat into photoDir. It
 * then requires the entries to match exactly the files the catalog references.
 */
package com.lorletor.rental;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackupArchive {
    /**
     * Sizes in bytes: PHOTO_LIMIT applies to each file, and TOTAL_LIMIT to the catalog plus all
     * files together.
     */
    public static final long PHOTO_LIMIT=25_000_000L,TOTAL_LIMIT=300_000_000L;
    /**
     * Adds each chunk to the count before writing it, so a chunk that would pass limit is never
     * written. Returns the bytes copied, which read adds to its running total.
     */
    private static long copy(InputStream i,OutputStream o,long limit)throws IOException{byte[] b=new byte[8192];long t=0;int n;while((n=i.read(b))!=-1){t+=n;if(t>limit)throw new IOException("備份或照片超出大小限制");o.write(b,0,n);}return t;}
    public static void write(OutputStream out,JSONObject catalog,File photoDir)throws Exception{
        // The Set merges names shared across sources, so a file referenced twice is stored once.
        // getJSONArray requires a meterReadings array here, while read treats a missing one as
        // empty.
        byte[] bytes=catalog.toString(2).getBytes(StandardCharsets.UTF_8); if(bytes.length>10_000_000)throw new IOException("帳務備份過大");Set<String>files=MeterReadings.files(catalog.getJSONArray("meterReadings"));files.addAll(InitialMeterPhotos.files(catalog));files.addAll(LeaseFiles.files(catalog));files.addAll(ExpensePhotos.files(catalog));
        // All existence, size and PDF checks finish before the ZipOutputStream opens. A missing,
        // empty or oversized file therefore fails before any archive bytes are written. At most
        // 2999 files are allowed, so that with catalog.json the archive stays within read's
        // 3000-entry cap.
        if(files.size()>2999)throw new IOException("照片數量超出本版上限");long total=bytes.length;for(String f:files){File p=new File(photoDir,f);if(!p.isFile()||p.length()==0||p.length()>PHOTO_LIMIT)throw new IOException("照片缺少或過大："+f);if(LeaseFiles.pdfName(f))LeaseFiles.validatePdf(p);total+=p.length();}
        if(total>TOTAL_LIMIT)throw new IOException("照片總量超出本版備份上限");
        // A PDF name goes under contracts/, an ExpensePhotos name under expenses/, and anything
        // else under photos/. read strips these same prefixes. Closing the ZipOutputStream also
        // closes out.
        try(ZipOutputStream zip=new ZipOutputStream(out)){zip.putNextEntry(new ZipEntry("catalog.json"));zip.write(bytes);zip.closeEntry();for(String f:files){zip.putNextEntry(new ZipEntry((LeaseFiles.pdfName(f)?"contracts/":ExpensePhotos.photoName(f)?"expenses/":"photos/")+f));try(InputStream in=new FileInputStream(new File(photoDir,f))){copy(in,zip,PHOTO_LIMIT);}zip.closeEntry();}}
    }
    public static JSONObject read(InputStream raw,File photoDir)throws Exception{
        // Peeks at up to 4 bytes and pushes them back. Input not starting with "PK" is read as
        // UTF-8 JSON of at most 10,000,000 bytes, and it is rejected if it references any
        // attachment. Meter-reading files count only when version is at least 6.
        PushbackInputStream source=new PushbackInputStream(raw,4);byte[] sig=new byte[4];int got=0,n;while(got<4&&(n=source.read(sig,got,4-got))>0)got+=n;if(got>0)source.unread(sig,0,got);if(got<2||sig[0]!='P'||sig[1]!='K'){ByteArrayOutputStream o=new ByteArrayOutputStream();copy(source,o,10_000_000);JSONObject json=new JSONObject(o.toString("UTF-8"));if(!InitialMeterPhotos.files(json).isEmpty()||!ExpensePhotos.files(json).isEmpty()||!LeaseFiles.files(json).isEmpty()||json.optInt("version")>=6&&!MeterReadings.files(json.getJSONArray("meterReadings")).isEmpty())throw new IOException("含照片備份請使用完整ZIP");return json;}
        // entries records names so duplicates are caught. total adds the catalog and all extracted
        // files and is checked against TOTAL_LIMIT after each entry.
        if(!photoDir.isDirectory()&&!photoDir.mkdirs())throw new IOException("無法準備還原");JSONObject catalog=null;long total=0;Set<String>entries=new HashSet<>();
        try(ZipInputStream zip=new ZipInputStream(source)){ZipEntry e;while((e=zip.getNextEntry())!=null){String name=e.getName();if(e.isDirectory()||!entries.add(name)||entries.size()>3000)throw new IOException("備份項目重複或無效");
            // Other entries must carry a known prefix (7, 10 or 9 characters are stripped) and a
            // name that the matching name check accepts. Otherwise the whole restore fails.
            if(name.equals("catalog.json")){ByteArrayOutputStream o=new ByteArrayOutputStream();total+=copy(zip,o,10_000_000);catalog=new JSONObject(o.toString("UTF-8"));}
            else if(name.startsWith("photos/")&&MeterReadings.photoName(name.substring(7))){try(OutputStream out=new FileOutputStream(new File(photoDir,name.substring(7)))){total+=copy(zip,out,PHOTO_LIMIT);}}
            else if(name.startsWith("contracts/")&&LeaseFiles.pdfName(name.substring(10))){try(OutputStream out=new FileOutputStream(new File(photoDir,name.substring(10)))){total+=copy(zip,out,PHOTO_LIMIT);}}
            else if(name.startsWith("expenses/")&&ExpensePhotos.photoName(name.substring(9))){try(OutputStream out=new FileOutputStream(new File(photoDir,name.substring(9)))){total+=copy(zip,out,PHOTO_LIMIT);}}
            else throw new IOException("備份含不支援項目");if(total>TOTAL_LIMIT)throw new IOException("備份過大");zip.closeEntry();}}
        // Every referenced file must exist and be non-empty, and PDFs are validated. The entry
        // count must equal the referenced files plus catalog.json, so a catalog naming 3 files
        // needs exactly 4 entries, and any extra file fails the restore.
        if(catalog==null)throw new IOException("缺少帳務資料");JSONArray rows=catalog.optJSONArray("meterReadings");Set<String>needed=MeterReadings.files(rows==null?new JSONArray():rows);needed.addAll(InitialMeterPhotos.files(catalog));needed.addAll(LeaseFiles.files(catalog));needed.addAll(ExpensePhotos.files(catalog));for(String f:needed)if(!new File(photoDir,f).isFile()||new File(photoDir,f).length()==0)throw new IOException("備份缺少照片");for(String f:LeaseFiles.files(catalog))LeaseFiles.validatePdf(new File(photoDir,f));if(entries.size()!=needed.size()+1)throw new IOException("備份有未關聯照片");return catalog;
    }
}
