package com.seltelor.iptw;

import android.support.v7.app.AppCompatActivity;

public class ActivitySelectBookmarkFolder extends AppCompatActivity {
}
