package com.seltelor.upnp;

import android.app.Activity;

public class UPNPPlayer {

    public UPNPPlayer(Activity activity, String id, String title, String iconUrl, String url) {
    }
}
