package com.appbrain;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;
import android.widget.ListAdapter;

/**
 * Stand-in for the AppBrain ad SDK, which is not served: it shows no ads. The list adapter is
 * given back unwrapped, and the offer-wall menu item gets no listener.
 */
public class AppBrain {

    private static final Ads ADS = new Ads();

    public static void init(Context context) {
    }

    public static Ads getAds() {
        return ADS;
    }

    public static class Ads {

        public ListAdapter wrapListAdapter(Context context, ListAdapter adapter, int layout, int iconId,
                                           int titleId, int descriptionId) {
            return adapter;
        }

        public void setOfferWallMenuItemClickListener(Activity activity, MenuItem item) {
        }
    }
}
