/*
 * Validates and gathers the photo file names attached to expenses and to the earlier versions kept
 * in their history, and renames them through a mapping. files yields each name once, in first-seen
 * order; remap rewrites the names in place.
 */
package com.lorletor.rental;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ExpensePhotos {
    /**
     * The whole name must match: exp-, then 36 hex digits or hyphens, then a lowercase .jpg.
     */
    public static boolean photoName(String n){return n.matches("exp-[0-9a-fA-F-]{36}\\.jpg");}
    /**
     * A row without photos gives an empty array. More than 3 entries, a bad name, or a repeat
     * within the row throws.
     */
    public static JSONArray photos(JSONObject e)throws JSONException{if(!e.has("photos"))return new JSONArray(); JSONArray a=e.getJSONArray("photos");if(a.length()>3)throw new IllegalArgumentException("每筆支出最多3張照片");Set<String>s=new HashSet<>();for(int i=0;i<a.length();i++){String n=a.getString(i);if(!photoName(n)||!s.add(n))throw new IllegalArgumentException("支出照片參照無效");}return a;}
    public static Set<String> files(JSONObject r)throws JSONException{LinkedHashSet<String>s=new LinkedHashSet<>();JSONArray a=r.optJSONArray("expenses");if(a==null)return s;for(int i=0;i<a.length();i++){JSONObject e=a.getJSONObject(i);collect(e,s);JSONArray h=e.optJSONArray("history");if(h!=null)for(int j=0;j<h.length();j++)collect(h.getJSONObject(j).getJSONObject("previous"),s);}return s;}
    private static void collect(JSONObject e,Set<String>s)throws JSONException{JSONArray a=photos(e);for(int i=0;i<a.length();i++)s.add(a.getString(i));}
    public static void remap(JSONObject r,Map<String,String>m)throws JSONException{JSONArray a=r.optJSONArray("expenses");if(a==null)return;for(int i=0;i<a.length();i++){JSONObject e=a.getJSONObject(i);remapRow(e,m);JSONArray h=e.optJSONArray("history");if(h!=null)for(int j=0;j<h.length();j++)remapRow(h.getJSONObject(j).getJSONObject("previous"),m);}}
    /**
     * Every existing name needs a mapped target that is itself a valid photo name, or the call
     * throws.
     */
    private static void remapRow(JSONObject e,Map<String,String>m)throws JSONException{if(!e.has("photos"))return;JSONArray a=photos(e),n=new JSONArray();for(int i=0;i<a.length();i++){String v=m.get(a.getString(i));if(v==null||!photoName(v))throw new IllegalArgumentException("缺少支出照片對照");n.put(v);}e.put("photos",n);}
}
