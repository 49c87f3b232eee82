package com.seltelor.iptw;

import android.database.sqlite.SQLiteOpenHelper;

import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric makes a new application for each test, but static state lives on in the
 * classes: this drops what LazyIPTVApplication, Picasso and ActivityMain keep for a process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @After
    public void resetProcessState() throws Exception {
        for (Field f : LazyIPTVApplication.class.getDeclaredFields())
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                if (f.get(null) instanceof SQLiteOpenHelper) ((SQLiteOpenHelper) f.get(null)).close();
                f.set(null, null);
            }
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        Field started = ActivityMain.class.getDeclaredField("sStarted");
        started.setAccessible(true);
        started.set(null, false);
    }
}
