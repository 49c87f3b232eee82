package com.seltelor.iptw;

import android.database.sqlite.SQLiteOpenHelper;

import com.squareup.picasso.Picasso;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Runs the main looper until the condition holds; background tasks post their results there. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }
}
