package com.quararex.recommend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;

import com.quararex.inote.lenovo.StandIn;
import com.quararex.lib.http.TaskManager;
import com.quararex.recommend.api.RecommendAPI;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Base of the recommend SDK's tests: the stand-in server with the catalogue in stubs/ as the JVM's
 * HTTP proxy, the SDK's singletons and card folder fresh for each test, and a host activity.
 */
public abstract class StandInTest {
    protected StandInServer server;
    protected Activity host;

    @Before
    public void startStandIn() throws Exception {
        server = StandIn.start();
        // The SDK keeps its state in singletons, which outlive a test in Robolectric's class loader.
        RecommendAPI.bInit = false;
        setStatic(DataCenter.class, "dataCenter", null);
        setStatic(TaskManager.class, "manager", newInstance(TaskManager.class));
        deleteAll(new File(Const.Files.SD_FILE_PATH));
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopStandIn() throws Exception {
        // Tasks still queued (image loads) finish against this server, not against hosts without it.
        drainTasks();
        DataCenter.getInstance().uninit();
        StandIn.stop(server);
    }

    /** Waits (at most 10 s) until the tasks queued so far on AsyncTask's serial executor have run. */
    protected void drainTasks() throws InterruptedException {
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(10, TimeUnit.SECONDS);
    }

    protected boolean init() {
        return RecommendAPI.init(host, "rmd_inote", "ch01");
    }

    /** Init, then the app list from the stand-in into memory and the database. */
    protected void initWithList() throws Exception {
        assertTrue(init());
        AppManager.updateAppListCache(host.getApplicationContext(), null);
        waitFor(() -> DataCenter.getInstance().listAppInfo.getSize() == 3);
    }

    /** The program as it starts again: memory empty, database and card kept. */
    protected void restart() throws Exception {
        setStatic(DataCenter.class, "dataCenter", null);
        RecommendAPI.bInit = false;
        assertTrue(init());
    }

    protected static AppInfo app(String appId) {
        return DataCenter.getInstance().listAppInfo.getAppInfo(appId);
    }

    /** A package on the phone, as the package manager reports it. */
    protected void installPackage(String pkg, int versionCode) {
        StandIn.installPackage(host, pkg, versionCode);
    }

    /** Requests the stand-in got for a path. */
    protected List<StandInServer.Request> requests(String path) {
        List<StandInServer.Request> list = new ArrayList<StandInServer.Request>();
        for (StandInServer.Request r : server.requests()) {
            if (r.path.equals(path)) {
                list.add(r);
            }
        }
        return list;
    }

    /** Runs the main looper (and the clock) until the condition holds; fails after 30 s. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 30_000_000_000L;
        while (!condition.call()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(10);
        }
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected static <T> T newInstance(Class<T> type) throws Exception {
        Constructor<T> c = type.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    protected static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteAll(c);
            }
        }
        f.delete();
    }
}
