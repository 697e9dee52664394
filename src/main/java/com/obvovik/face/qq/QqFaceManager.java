/*
 * Maps face text labels to image file names under the qqface assets folder and turns labels into
 * sized drawables or spannable text, from a lazily created single instance. loadFaces must run
 * before the other methods. It reads the label list, parses it into the ordered map, and splits
 * the entries into pages of twenty face items plus a delete item for a paging picker.
 * createFaceString and loadFaceDrawable then look labels up in that map and decode the matching
 * asset. The asset is sized to 20 times BASE_DENSITY times scaleAverage pixels, truncated to int.
 */
package com.obvovik.face.qq;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;

import com.obvovik.tt.Base.CenteredImageSpan;
import com.obvovik.tt.Base.ChatItemInfo;
import com.obvovik.tt.R;
import com.obvovik.tt.Utils.FaceUtils;
import com.obvovik.tt.ttapplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QqFaceManager {

    private static QqFaceManager instance;

    private QqFaceManager()
    {
        faceFiles = new LinkedHashMap<>();
        faceItems = new ArrayList();
        pages = new ArrayList();
    }

    /**
     * Created on the first call and kept afterwards; its map and pages stay empty until loadFaces
     * fills them.
     */
    public static QqFaceManager getInstance(){
        if(instance == null){
            instance = new QqFaceManager();
        }
        return instance;
    }

    /**
     * Returns null for null or empty text. Otherwise the whole text carries one centered image
     * span. If opening or decoding the asset throws, the exception is printed and the plain text
     * is returned without a span.
     */
    public SpannableString createFaceString(Context context,int type,String face)
    {
        if(TextUtils.isEmpty(face)){
            return null;
        }

        SpannableString ss=null;
        AssetManager assetManager = context.getAssets();
        String wStrValues = faceFiles.get(face);
        try
        {
            Drawable drawable=Drawable.createFromStream(assetManager.open("qqface/" + wStrValues), "qqfacesrc");
            // With BASE_DENSITY 2 and scaleAverage 1.5 the image is 20 * 2 * 1.5 = 60 pixels
            // square; the cast drops any fraction.
            int size =(int)(20* ttapplication.BASE_DENSITY * ttapplication.scaleAverage);
            drawable.setBounds( 0, 0, size, size);
            ss = new SpannableString(face);
            CenteredImageSpan span = new CenteredImageSpan(drawable);
            ss.setSpan(span, 0, face.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return ss;
        }
        catch (Exception e) {
            e.printStackTrace();
            ss = new SpannableString(face);
            return ss;
        }

    }


    private void applyFaceSpans(Context context,SpannableString s,Pattern p,int startIdx) throws Exception{
        String wStrValues="";
        Matcher m=p.matcher(s);
        while(m.find()){
            String face = m.group();
            int idx = m.start();
            if(idx<startIdx){continue;}
            wStrValues=faceFiles.get(face);
            if(TextUtils.isEmpty(wStrValues)){continue;}
            AssetManager assetManager = context.getAssets();
            Drawable drawable=Drawable.createFromStream(assetManager.open("qqface/" + wStrValues), "qqfacesrc");
            int size =(int)(20*ttapplication.BASE_DENSITY*ttapplication.scaleAverage );
            drawable.setBounds( 0, 0, size, size);
            idx = m.start();
            int faceLength = face.length();
            int endIdx = idx+faceLength;
            CenteredImageSpan span=new CenteredImageSpan(drawable);
            s.setSpan(span, m.start(), endIdx,Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // continue with the remaining text after this face
            if(endIdx < s.length()){
                applyFaceSpans(context,s,p,endIdx);
            }
            break;
        }

    }

    /**
     * Keyed by face label and valued by asset file name; LinkedHashMap keeps the parsed order,
     * which sets the order faces appear on pages.
     */
    private LinkedHashMap<String,String> faceFiles;
    /**
     * Holds one ChatItemInfo per map entry, in map order, with name holding the label and text the
     * file name; buildPage slices it into pages.
     */
    private List<ChatItemInfo> faceItems;

    /**
     * Clears faceFiles, faceItems and pages, so a second call builds the same pages again. The
     * map is replaced by the parsed one, not filled in place.
     */
    public void loadFaces(Context context){
        faceFiles.clear();
        faceItems.clear();
        pages.clear();
        List<String> faces = FaceUtils.getQQFaceStringList(context);
        // A null list leaves everything cleared, so pages stays empty.
        if(faces == null){
            return;
        }
        this.faceFiles = FaceUtils.parseQQFaceMap(faces);
        if(faceFiles == null){
            return;
        }
        // Each entry becomes an item with id 0, unlike the delete item, which carries a drawable
        // resource id.
        Iterator it = faceFiles.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry entry = (Map.Entry)it.next();
            Object label = entry.getKey();
            Object name = entry.getValue();
            ChatItemInfo item = new ChatItemInfo();
            item.setId(0);
            item.setName(label.toString());
            item.setText(name.toString());
            faceItems.add(item);
        }

        // 45 items give 2.25, ceil is 3 pages; 40 items give exactly 2 pages.
        double wPageDouble = (double) faceItems.size() / pageSize;
        int wPageSize = (int) Math.ceil(wPageDouble);

        for(int i=0;i<wPageSize;i++){
            List<ChatItemInfo> page = buildPage(i);
            pages.add(page);
        }

    }

    /**
     * Face slots per page; each built page holds one more entry for the delete item.
     */
    private int pageSize=20;
    /**
     * Read directly by callers; each loadFaces call clears and rebuilds it rather than appending.
     */
    public List<List<ChatItemInfo>> pages;


    /**
     * Builds one page from a slice of faceItems. For page 2 with 45 faces the range is 40 to 60,
     * clipped to 45. That gives 5 faces, then 15 blank ChatItemInfo fillers, then the delete item:
     * 21 entries. loadFaces only asks for indexes below its ceiling count, so the start never
     * passes the end of the list.
     */
    private List<ChatItemInfo> buildPage(int page){
        int wStartIdx = page * pageSize;
        int wEndIdx = wStartIdx + pageSize;
        wEndIdx = wEndIdx>faceItems.size()?faceItems.size():wEndIdx;
        List<ChatItemInfo> items = new ArrayList<>();
        items.addAll(this.faceItems.subList(wStartIdx,wEndIdx));

        // pad the page with empty slots, then append the delete button
        if(items.size()<pageSize){
            for(int i=items.size();i<pageSize;i++){
                ChatItemInfo item = new ChatItemInfo();
                items.add(item);
            }
        }

        // Padding always brings the list to this size, so every page, full or partial, ends with
        // the delete item at index 20.
        if(items.size() == pageSize){
            ChatItemInfo delItem = new ChatItemInfo();
            delItem.setId(R.drawable.face_del_icon);
            items.add(delItem);
        }

        return items;
    }


    /**
     * Returns null, after printing the error, when opening or decoding fails, so callers must
     * check for null. Otherwise the bounds are set to the same square size as in createFaceString.
     */
    public Drawable loadFaceDrawable(Context context,String label) {
        AssetManager assetManager = context.getAssets();
        String fileName = faceFiles.get(label);
        Drawable drawable = null;
        try {
            drawable = Drawable.createFromStream(assetManager.open("qqface/" + fileName),
                    "qqfacesrc");
            int size = (int) (20 * ttapplication.BASE_DENSITY * ttapplication.scaleAverage);
            drawable.setBounds(0, 0, size, size);
        }catch(Exception e){
            e.printStackTrace();
        }
        return drawable;
    }

}
