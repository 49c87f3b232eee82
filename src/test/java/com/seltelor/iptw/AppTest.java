package com.seltelor.iptw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.squareup.picasso.Picasso;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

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

    /** Serves each path's body on 127.0.0.1; other paths get 404. Stopped after the test. */
    protected String serve(final String path, final byte[] body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals(path);
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    protected HttpServer server;
    protected java.net.ServerSocket stalled;

    /** A server that takes the connection and never answers. */
    protected String stalled() throws Exception {
        stalled = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        return "http://127.0.0.1:" + stalled.getLocalPort() + "/stalled";
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) server.stop(0);
        if (stalled != null) stalled.close();
    }

    /** Runs the main looper until the condition holds; background tasks post their results there. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }

    protected static ActivityMain startMain() {
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    protected static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the row at position in the list of the dialog shown last. */
    protected static void pickInLatestDialog(int position) {
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    /** Clicks a button (DialogInterface.BUTTON_*) of the alert dialog shown last. */
    protected static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.support.v7.app.AlertDialog)
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        else
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the popup menu of a row's button and clicks one of its items. */
    protected static PopupMenu clickPopup(View button, int itemId) {
        button.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        org.junit.Assert.assertTrue(item.isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        ShadowLooper.idleMainLooper();
        return popup;
    }

    /** Reads a field that the class keeps private. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** The options menu of an activity, once its toolbar has built it. */
    protected static android.view.Menu menu(Activity activity) {
        ShadowLooper.idleMainLooper();
        return ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Opens a playlist in ActivityMain and gives its list of channels, laid out. */
    protected static ListView openPlaylist(ActivityMain main, long id) {
        main.modeSwitcherListener.OpenPlaylist(id);
        ShadowLooper.idleMainLooper();
        layout(main);
        return find(main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView(), ListView.class);
    }
}
