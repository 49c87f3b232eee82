/*
 * Shows the playlists and EPG sources of one wizard source as two tabs. The source comes either
 * from a VIEW intent, whose URI path is passed to WizardDownloadService, or from the "id_source"
 * extra. In the second case a download starts first when needupdate is 1; otherwise the tabs are
 * built at once. A receiver registered between onResume and onPause follows the download state:
 * failure shows the alert and hides the pager, start shows the progress box, and success stores
 * the source id and calls buildDetal. buildDetal creates the pager the first time and later only
 * refreshes the two fragments.
 */
package com.seltelor.iptw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ActivityWizardDetal extends AppCompatActivity
{
	TextView mAlertBox;
	View mProgressBox;
	Toolbar mToolbar;
	ViewPager mPager;
	PagerAdapter mPagerAdapter;
	TabLayout mTabLayout;
	/**
	 * The _id of the wizard_source row. It is set from the extra, or from the id that arrives in a
	 * success broadcast.
	 */
	long mIDSource;
	/**
	 * Static so that the pager adapter can resolve tab titles. It is reassigned each time onCreate
	 * runs.
	 */
	static Context ctx;
	/**
	 * Both fragment fields are filled by the pager adapter and used by buildDetal to refresh the
	 * tabs after a repeated download.
	 */
	FragmentWizardPlaylists fragmentWizardPlaylists;
	FragmentWizardEpgs fragmentWizardEpgs;

	BroadcastReceiver broadcastWizard = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			// Any state other than these three is ignored.
			switch (b.getInt("state")) {
				case LazyIPTVConstants.STATE_WIZARD_FAILURE:
					mAlertBox.setVisibility(View.VISIBLE);
					mProgressBox.setVisibility(View.GONE);
					mPager.setVisibility(View.GONE);
					break;

				case LazyIPTVConstants.STATE_WIZARD_START:
					mAlertBox.setVisibility(View.GONE);
					mProgressBox.setVisibility(View.VISIBLE);
					break;

				case LazyIPTVConstants.STATE_WIZARD_SUCCESS:
					mAlertBox.setVisibility(View.GONE);
					mProgressBox.setVisibility(View.GONE);
					// The success broadcast carries the source id. For the VIEW-intent path, this
					// is where mIDSource first gets a value.
					mIDSource = b.getLong("id");
					buildDetal();

					break;
			}
		}
	};

	public void buildDetal()
	{
		// The pager's visibility serves as the "built" flag. It is GONE after onCreate and after a
		// failure, so either case leads to a full build.
		if (mPager.getVisibility() == View.GONE) {
			// Shows the source name as the subtitle, falling back to "unknow" when no row matches.
			getSupportActionBar().setSubtitle(Utils.GetSQLResultString(
							LazyIPTVApplication.getInstance().GetDBHelperWizard().database,
							"SELECT name FROM wizard_source WHERE _id="+ mIDSource,
							"unknow"));

			// getItem reads mIDSource when it creates each fragment, so mIDSource must be set
			// before the adapter is attached.
			mPagerAdapter = new WizardPagerAdapter(getSupportFragmentManager());
			mPager.setAdapter(mPagerAdapter);
			mTabLayout.setupWithViewPager(mPager);

			mPager.setVisibility(View.VISIBLE);
			FontsHelper.setAllStylesFont(mToolbar.getRootView(), 'r');
		}
		else {
			// Both fragments were assigned when the pager adapter instantiated them.
			fragmentWizardPlaylists.refreshList();
			fragmentWizardEpgs.refreshList();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		LazyIPTVApplication.getInstance().GetSettings().SetCurrentTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_detal);
		ctx = this;

		mAlertBox = (TextView) findViewById(R.id.alertMessage);
		mProgressBox = findViewById(R.id.messagebox);

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		if (mToolbar != null) {
			setSupportActionBar(mToolbar);

			FontsHelper.setAllStylesFont(mToolbar.getRootView(), 'r');
		}

		final ActionBar ab = getSupportActionBar();
		ab.setTitle("Wizard");

		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);

		mTabLayout = (TabLayout) findViewById(R.id.tabs);
		mPager = (ViewPager) findViewById(R.id.viewpager);

		// The pager starts hidden so that the first buildDetal call takes the full build branch.
		mPager.setVisibility(View.GONE);

		Intent intent = getIntent();
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			// Only the URI path is passed to the service; the source id arrives later through the
			// success broadcast.
			WizardDownloadService.startWizard(this, uri.getPath());
		}
		else {
			mIDSource = getIntent().getExtras().getLong("id_source");

			// Defaults to 0 when the query returns nothing, and in that case the tabs are built
			// without a download.
			int needupdate = Utils.GetSQLResultInt(
							LazyIPTVApplication.getInstance().GetDBHelperWizard().database,
							"SELECT needupdate FROM wizard_source WHERE _id="+ mIDSource,
							0);
			if (needupdate == 1) {
				WizardDownloadService.startWizard(getApplicationContext(), mIDSource);
			}
			else {
				buildDetal();
			}
		}

		FontsHelper.setAllStylesFont(mToolbar.getRootView(), 'r');
		FontsHelper.setStylesFont(findViewById(R.id.root));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_wizarddetal, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.im_update:
				// Downloads the current source again. The result comes back through the broadcast,
				// which refreshes the fragments because the pager is already visible.
				WizardDownloadService.startWizard(this, mIDSource);
				break;

			case android.R.id.home:
				finish();
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Broadcasts sent while the activity is paused are not received, so a state change during
		// that time is not shown.
		getApplicationContext().getApplicationContext().unregisterReceiver(broadcastWizard);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered on the application context, matching the context used to
		// unregister it in onPause.
		getApplicationContext().registerReceiver(broadcastWizard, new IntentFilter(LazyIPTVConstants.BROADCAST_WIZARD_DOWNLOAD));
	}

	private class WizardPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Two titles give two tabs: position 0 is playlists and every other position is EPG
		 * sources.
		 */
		int mTitles[] =
				{
						R.string.playlists,
						R.string.epg_sources
				};

		public WizardPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public int getCount() {
			return mTitles.length;
		}

		@Override
		public Fragment getItem(int position) {

			if (position == 0)
			{
				fragmentWizardPlaylists = new FragmentWizardPlaylists();
				Bundle args = new Bundle();
				// Both fragments get the same id_source argument, read at the moment the fragment
				// is created.
				args.putLong("id_source", mIDSource);
				fragmentWizardPlaylists.setArguments(args);
				return fragmentWizardPlaylists;
			}
			else {
				fragmentWizardEpgs = new FragmentWizardEpgs();
				Bundle args = new Bundle();
				args.putLong("id_source", mIDSource);
				fragmentWizardEpgs.setArguments(args);
				return fragmentWizardEpgs;
			}
		}

		// Fragments restored after a recreation skip getItem, so the fields are set here.
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object fragment = super.instantiateItem(container, position);
			if (position == 0)
				fragmentWizardPlaylists = (FragmentWizardPlaylists) fragment;
			else
				fragmentWizardEpgs = (FragmentWizardEpgs) fragment;
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Uses the static ctx, because the adapter does not keep a Context of its own.
			return ctx.getResources().getString(mTitles[position]);
		}
	}

}
