/*
 * Shows one channel's TV program as swipeable tabs, one tab per day that has broadcasts. The
 * source and channel come either from a tvprogram_channels row id (the "id" extra) or directly
 * from "id_source" and "id_channel" extras. One query groups program start times by local date and
 * fills two parallel lists, a date string and a weekday number per page. The pager adapter builds
 * a FragmentEPGPage for each date, and the pager opens on today's page when today is among the
 * dates.
 */
package com.seltelor.iptw;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ActivityEPGChannel extends AppCompatActivity {

	Long idSource;
	String idChannel;
	/**
	 * Read from the optional "shift" extra and handed unchanged to every day page.
	 */
	int shiftPlaylist;
	Context ctx;
		
	PagerAdapter mPagerAdapter;
	ViewPager mPager;
	int curPage, countPages;
    /**
     * Parallel lists indexed by page position: the date as dd.MM.yyyy and SQLite's weekday number,
     * where 0 is Sunday.
     */
    ArrayList<String> pagesTitle;
    ArrayList<Integer> pagesDays;
    /**
     * The pattern must produce the same text as SQLite's '%d.%m.%Y' below, or today's date would
     * never match a page title.
     */
    static SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy");

        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	LazyIPTVApplication.getInstance().GetSettings().SetCurrentTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_channel);
        
        Bundle bParam = getIntent().getExtras();
        // A row id from the channel list takes precedence; if no row matches, the source becomes 0
        // and the channel an empty string.
        if(bParam.containsKey("id")){
        	Cursor cursor = LazyIPTVApplication.getInstance().GetDBHelperTVProgram()
		  	  						.database.rawQuery("SELECT id_source, id_channel FROM tvprogram_channels" +
		  	  							" WHERE _id=" + bParam.getLong("id"), null);
        	if(cursor.moveToFirst()){
        		idSource = cursor.getLong(0);
        		idChannel = cursor.getString(1);
        	}else{
        		idSource = Long.valueOf(0);
        		idChannel = "";
        	}
        	cursor.close();
        }else{
        	idSource = bParam.getLong("id_source");
        	idChannel = bParam.getString("id_channel");
        }
        // Without a "shift" extra the offset defaults to 0.
        if(bParam.containsKey("shift"))
        	shiftPlaylist = bParam.getInt("shift");
        else
        	shiftPlaylist = 0;
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
        	setSupportActionBar(toolbar);
        	FontsHelper.setAllStylesFont(toolbar.getRootView(), 'r');
       	}
         	    
     	ActionBar actionBar = getSupportActionBar();
     	actionBar.setTitle(LazyIPTVApplication.getInstance().GetDBHelperTVProgram()
     								.GetChannelName(idSource.longValue(), idChannel));
     	String sSource = getResources().getString(R.string.source) + 
     								LazyIPTVApplication.getInstance().GetDBHelperTVProgram().GetTVProgramSourceName(idSource.longValue()); 
     	actionBar.setSubtitle(sSource);
     	actionBar.setHomeButtonEnabled(true);
     	actionBar.setDisplayHomeAsUpEnabled(true);
    
    	curPage = 0;
    	if(savedInstanceState!=null)
    		curPage = savedInstanceState.getInt("cur_page");
            
     	pagesTitle = new ArrayList<String>();
     	pagesDays = new ArrayList<Integer>();
     	
     	// time_start is in milliseconds, so it is divided by 1000 for 'unixepoch' and shown in
     	// local time; grouping by the date and ordering by the earliest start keeps the pages
     	// chronological.
     	StringBuffer sqlSelect = new StringBuffer("SELECT strftime('%d.%m.%Y', datetime(time_start/1000, 'unixepoch', 'localtime')),")
										.append("strftime('%w', datetime(time_start/1000, 'unixepoch', 'localtime')),min(time_start) FROM tvprogram_program")
										.append(" WHERE id_source=").append(idSource).append(" AND id_channel=?")
										.append(" GROUP BY 1 ORDER BY 3");
		Cursor cursor = LazyIPTVApplication.getInstance().GetDBHelperTVProgram()
				  	  						.database.rawQuery(sqlSelect.toString(), new String[] { String.valueOf(idChannel) });
		// posCur stays 0 when no date equals today, and k counts rows to give each date's page
		// index.
		int posCur = 0, k = 0;
		String dateCur = dateFormatter.format(new Date(System.currentTimeMillis()));
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext(),k++){
			String sDay = cursor.getString(0);
			pagesTitle.add(sDay);
			pagesDays.add(cursor.getInt(1));
			if(sDay.equals(dateCur))
				posCur = k;
		}
		cursor.close();
     	
     	TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        mPager = (ViewPager) findViewById(R.id.viewpager);
        mPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter); 
        tabLayout.setupWithViewPager(mPager);
                
        FontsHelper.setAllStylesFont(toolbar.getRootView(), 'r');
        
        // Page 0 is already shown by default, so the pager only moves for a later index.
        if(posCur>0 && posCur<pagesTitle.size())
         mPager.setCurrentItem(posCur);
        
    }


    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

    	public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}
    	
    	@Override
		public int getCount() {
			return pagesTitle.size();
		}

    	@Override 
		public Fragment getItem(int position) {
    		// Each page receives its date string so it can show that day's broadcasts for this
    		// channel.
    		return FragmentEPGPage.newInstance(idSource, idChannel, pagesTitle.get(position),shiftPlaylist);
    	}
    	
    	@Override
		public CharSequence getPageTitle(int position) {
			// Combines the short weekday name, indexed by SQLite's 0–6 value, with the first five
			// characters of the date, which are "dd.MM".
			String pageTitle = getApplicationContext().getResources().getStringArray(R.array.days_short)[pagesDays.get(position)] + ", " 
					+  pagesTitle.get(position).substring(0, 5);
			return pageTitle;
		}
    }
	
       
    @Override
     public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_epgchannel, menu);
        return true;
    }    
    
    @Override
     public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result;
         switch (item.getItemId()) {
             case android.R.id.home:
                 this.finish();
                   result = true;
                 break;
             case R.id.im_findshow:
            	 // Opens the show search for the same program source.
            	 ActivityFindTVShow.show(this, idSource);
            	 result = true;
                 break;
            default:
                result = super.onOptionsItemSelected(item);
         }
         return result;
     }
    
    @Override
   	public void onSaveInstanceState(Bundle out) {
   		super.onSaveInstanceState(out);
   		out.putInt("cur_page", curPage);
   	}

   	
        
}
