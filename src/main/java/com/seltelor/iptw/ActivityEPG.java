/*
 * Lists the TV-program channels of one program source, passed as the "id_source" extra, with a
 * search box that narrows the list by name. The filter text and source id are kept in static
 * fields so that the static nested loader can read them when it builds its query. Every change to
 * the filter goes through setFilterStr, which forces loader 0 to run the query again, and the
 * resulting cursor is swapped into the list adapter. Tapping a channel opens ActivityEPGChannel
 * with that row's id.
 */
package com.seltelor.iptw;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.appbrain.AppBrain;

public class ActivityEPG extends AppCompatActivity
					implements LoaderManager.LoaderCallbacks<Cursor> {

    ListView list;
    EPGListCursorAdapter adapter;
    /**
     * Static, so one value is shared by every instance of this screen and read by
     * TVProgramListCursorLoader; an empty string means no filter.
     */
    static String mFilterStr;
    static Long idSource;
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	LazyIPTVApplication.getInstance().GetSettings().SetCurrentTheme(this);
        super.onCreate(savedInstanceState);
        AppBrain.init(this);
        setContentView(R.layout.activity_simplelist);

        // Requires extras on the launching intent; getLong yields 0 when the key is absent.
        idSource = getIntent().getExtras().getLong("id_source");
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
        	setSupportActionBar(toolbar);
        	FontsHelper.setAllStylesFont(toolbar.getRootView(), 'r');
       	}       
     	ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.tvprogram);
        actionBar.setSubtitle(LazyIPTVApplication.getInstance().GetDBHelperTVProgram().GetTVProgramSourceName(idSource.longValue()));        
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        list = (ListView) findViewById(R.id.list);

        // Starts with no cursor; rows appear only after onLoadFinished swaps in the loader's
        // result.
        adapter = new EPGListCursorAdapter(this, R.layout.item_tvprogram_list, null,
                new String[] {  },
                new int[] {  });
        ListAdapter adapterToUse = (ListAdapter) Utils.getAppbrainAdapter(this, adapter);
        list.setAdapter(adapterToUse);
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	Intent intent=new Intent(getApplicationContext(), ActivityEPGChannel.class);
            	// The list's row id is sent as "id", which ActivityEPGChannel looks up as _id in
            	// tvprogram_channels.
            	intent.putExtra("id", id);
        		startActivity(intent);
            }
        });
               
        // Must be set before initLoader, because the first query reads mFilterStr and calls equals
        // on it, so it may not be null.
        if(savedInstanceState!=null)
        	mFilterStr = savedInstanceState.getString("filter");
        else
        	mFilterStr = "";
        		
        // Loader id 0 must match the id that refrestList looks up.
        getSupportLoaderManager().initLoader(0, null, this);

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_tvprogram, menu);
        
    	final MenuItem searchItem = menu.findItem(R.id.im_search);
    	final SearchView searchView = (SearchView) searchItem.getActionView();
    	searchView.setQueryHint(getResources().getString(R.string.search));
  
    	searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

        	@Override
        	public boolean onQueryTextSubmit(String query) {
        		setFilterStr(query);
        		return true;
        	}
        	@Override
        	public boolean onQueryTextChange(String newText) {
        		setFilterStr(newText);
        		return true;
        	}

    	});
    	MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
    		@Override
    		public boolean onMenuItemActionExpand(MenuItem item) {
    			return true;
    		}
    		@Override
 			public boolean onMenuItemActionCollapse(MenuItem item) {
    			// Collapsing the search box clears the filter and reloads the full channel list.
    			setFilterStr("");
    			return true;
    		}
    	});
    	// Copies the restored filter into a local before expanding, because expanding the view can
    	// fire the text-change listener and overwrite mFilterStr; setQuery with false then shows
    	// the text without submitting it.
    	if(!mFilterStr.equals("")){
    		String qry = new String(mFilterStr);
    		searchItem.expandActionView();
        	searchView.setQuery(qry.toString(), false);
        	searchView.clearFocus();
    	}
     	return true;
    }    
    
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new TVProgramListCursorLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}
	
	static class TVProgramListCursorLoader extends CursorLoader {
		
		public TVProgramListCursorLoader(Context context) {
			super(context);
		}

		@Override
		public Cursor loadInBackground() {
			// The source id is appended to the SQL text and the filter is bound as an argument; a
			// filter of "News" becomes "%news%" and matches the lower-cased name_low column
			// anywhere in the name.
			StringBuffer sqlSelect = new StringBuffer("SELECT * FROM tvprogram_channels WHERE id_source=")
							.append(idSource);  
			String[] selectionArgs = null;
			if(!mFilterStr.equals("")){
				sqlSelect.append(" AND name_low like ?");
				selectionArgs = new String[] { "%" + mFilterStr.toLowerCase() + "%" };
			}
			sqlSelect.append(" ORDER BY name");

			Cursor cursor = LazyIPTVApplication.getInstance().GetDBHelperTVProgram()
								  .database.rawQuery(sqlSelect.toString(), selectionArgs);
			return cursor;
		}
	}
	
	
    public void refrestList(){
    	// Re-runs loadInBackground, which reads the current static filter and source.
    	getSupportLoaderManager().getLoader(0).forceLoad(); 
    }
  
    @Override
     public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result;
         switch (item.getItemId()) {
             case android.R.id.home:
                 this.finish();
                 result = true;
                 break;
             default:
                 result= super.onOptionsItemSelected(item);
         }
         return result;
     }
    
    /**
     * Called on every keystroke and on submit, so each character typed triggers a new query.
     */
    public void setFilterStr(String fltStr){
    	mFilterStr = fltStr;
    	refrestList();
    }
    
    @Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// Read back in onCreate to restore the filter after recreation.
		out.putString("filter",mFilterStr);
	} 
        
}
