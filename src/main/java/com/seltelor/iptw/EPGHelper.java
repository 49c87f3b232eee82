/*
 * Manages a built-in list of programme-guide sources and writes chosen entries into the
 * tvprogram_source table. Each preset row is a String array read through the INDEX_ constants.
 * presetEPG inserts every preset whose language list matches the device language and then marks
 * the lowest _id as default, while SelectEPGPreset shows the presets in a dialog and inserts the
 * tapped one. Both paths go through addEPGtoDB, which parses the shift and active fields and calls
 * InsertEPGSource.
 */
package com.seltelor.iptw;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EPGHelper {
    /**
     * Column positions inside each EPGPresets row.
     */
    static final int INDEX_NAME=0,INDEX_URL=1,INDEX_COMMENT=2,INDEX_SHIFT=3,INDEX_LANG=4,INDEX_ACTIVE=5;
    /**
     * Language lists are wrapped in commas so presetEPG can match whole codes with contains; e.g.
     * ",uk," matches LANG_EXUSSR, while ",k," matches nothing there.
     */
    static final String LANG_ISRAEL=",iw,",LANG_GERMANY=",de,lb,da,fr,li,",
            LANG_ITALIAN=",it,",LANG_SPANISH=",es,",LANG_EXUSSR=",ru,uk,uz,tk,lv,lt,kk,ka,et,be,az,hy,ce,",LANG_ENGLISH=",en,";
    /**
     * The last entry has no URL and no language codes, so presetEPG never adds it and the dialog
     * hides its URL line.
     */
    static String[][] EPGPresets = {
            {"[RU,UA] TeleGuide.info","http://www.teleguide.info/download/new3/xmltv.xml.gz","Country: ExUSSR, Lang: RU, Size: ~28Mb, 7 days\nСодержит описания передач.","0",LANG_EXUSSR,"1"},
            {"[RU,UA] Torrent-tv.ru","http://api.torrent-tv.ru/ttv.xmltv.xml.gz","Country: ExUSSR, Lang: RU, Size: ~25Mb, 5 days\nСодержит описания передач.","0",LANG_EXUSSR,"1"},
            {"[RU,UA] Epg.in.ua","http://epg.in.ua/epg/tvprogram_ua_ru.gz","Country: ExUSSR, Lang: RU, Size: ~30Mb, 5 days\nСодержит описания передач.","0",LANG_EXUSSR,"1"},
            {"[RU] Programtv.ru","http://programtv.ru/xmltv.xml.gz","Country: ExUSSR, Lang: RU, Size: ~30Mb, 3 days\nСодержит описания передач.","0",LANG_EXUSSR,"1"},
            {"[RU,UA] Iptvx.one","http://iptvx.one/epg/epg.xml.gz","Country: ExUSSR, Lang: RU, Size: ~110Mb!, 9 days\nСодержит описания передач.","0",LANG_EXUSSR,"1"},
            {"[Israel] Base","http://www.vuplus-community.net/rytec/rytecxmltvosn.gz","Country: Israel, Lang: IW/Eng, Size: ~10Mb, 7 days\nContains description of shows.","0",LANG_ISRAEL,"1"},
            {"[Denmark] Base","http://www.vuplus-community.net/rytec/rytecxmltvnordic.gz","Country: Denmark, Lang: DK, Size: ~25Mb, 7 days\nContains description of shows.","0",LANG_GERMANY,"1"},
            {"[Italy] Cutandpasta.it","http://www.cutandpasta.it/xmltvita/epg.xml","Country: Italy, Lang: IT, Size: ~3Mb, 2 days","0",LANG_ITALIAN,"1"},
            {"[Spain] Programaciondelplus.com","http://programaciondelplus.com/dplus.xml.gz","Country: Spain, Lang: ESP/Eng, Size: ~20Mb, 4 days\nContains description of shows","0",LANG_SPANISH,"1"},
            {"Users","","For upload from device","0","","1"}
    };

    /**
     * Writes one row into tvprogram_source; callers pass 0 or 1 for use_default and is_active, and
     * the shift as a whole number.
     */
    public static void InsertEPGSource(SQLiteDatabase db,String strName,String strUrl,String strComments,int useDefault,int isActive,int shift){
        ContentValues values = new ContentValues();
        values.put("name", strName);
        values.put("url", strUrl);
        values.put("comments", strComments);
        values.put("use_default", useDefault);
        values.put("is_active", isActive);
        values.put("shift", shift);
        db.insert("tvprogram_source", null, values);
    }

    public static void SelectEPGPreset(Context ctx, final UtilsDialogs.OnSelectListener onSelectListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, LazyIPTVConstants.popup_theme[LazyIPTVApplication.getInstance().GetSettings().Theme]);
        builder.setTitle(ctx.getResources().getString(R.string.add_epg_preset));
        ListView lv = new ListView(ctx);
        lv.setPadding(10,10,10,10);
        lv.setFadingEdgeLength(0);
        // Each map holds name, URL and comment under the keys bound to the title, url and comments
        // views below.
        ArrayList<Map<String, String>> values = new ArrayList<Map<String, String>>(EPGPresets.length);
        for (int i = 0; i < EPGPresets.length; i++) {
            Map<String, String> item = new HashMap<String, String>();
            item.put("t", EPGPresets[i][INDEX_NAME]);
            item.put("u", EPGPresets[i][INDEX_URL]);
            item.put("i", EPGPresets[i][INDEX_COMMENT]);
            values.add(item);
        }
        SimpleAdapter simpleAdapter = new SimpleAdapter (ctx, values, R.layout.item_epg_preset,
                new String[] {"t","u","i"},new int[] {R.id.title,R.id.url,R.id.comments});
        lv.setAdapter(simpleAdapter);
        simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object o, String s) {
                // Hides the URL view when the preset has no URL; returning false lets
                // SimpleAdapter still set the text itself.
                if (view.getId() == R.id.url && ((String)o).equals(""))view.setVisibility(View.GONE);
                else view.setVisibility(View.VISIBLE);
                FontsHelper.setStylesFont(view);
                return false;
            }
        });
        builder.setView(lv);
        final Dialog dialog = builder.create();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked position is used as the preset index, which lines up because the
                // adapter lists EPGPresets in array order.
                addEPGtoDB(LazyIPTVApplication.getInstance().GetDBHelperTVProgram().database,i);
                // The listener receives the preset index, not the id of the inserted database row.
                onSelectListener.onSelect((long) i);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public static void addEPGtoDB(SQLiteDatabase db,int id_preset){
        int shift=0;
        try {
            // A value that fails to parse leaves the default 0, so a bad active field makes the
            // source inactive instead of aborting the insert.
            shift = Integer.parseInt(EPGPresets[id_preset][INDEX_SHIFT]);
        }catch (Exception e){}
        int active=0;
        try {
            active = Integer.parseInt(EPGPresets[id_preset][INDEX_ACTIVE]);
        }catch (Exception e){}
        InsertEPGSource(db,EPGPresets[id_preset][INDEX_NAME],EPGPresets[id_preset][INDEX_URL],EPGPresets[id_preset][INDEX_COMMENT], 0, active, shift);
    }
    public static void presetEPG(SQLiteDatabase db){
        String lang=","+ Locale.getDefault().getLanguage().toLowerCase()+",";

        for (int i=0;i<EPGPresets.length;i++)
            if (EPGPresets[i][INDEX_LANG].contains(lang))
                addEPGtoDB(db,i);
        // After the inserts, the row with the smallest _id becomes the default source; if the
        // table is empty nothing is updated.
        Cursor cursor = db.rawQuery("SELECT _id FROM tvprogram_source ORDER BY _id LIMIT 1",null);
        if(cursor.moveToFirst()){
            db.execSQL("UPDATE tvprogram_source SET use_default=1 WHERE _id="+cursor.getLong(0));
        }cursor.close();
    }
}
