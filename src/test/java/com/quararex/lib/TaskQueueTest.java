/*
 * Drives the library's HTTP task queue against a local server. Tasks are added through
 * TaskManager, and SNBaseLib.init starts the pump. Each task's callback appends its result map to
 * a shared list that the tests wait on. The server echoes method, path, query and body. It answers
 * /e500 with 500, holds /slow until release is counted down, and answers /cache paths with the
 * request count so far. The tests cover three tasks per pass, refusal of a duplicate URL,
 * cancelling running and waiting tasks, the response cache with its expiry, and the error codes
 * for server and network failures.
 */
package com.quararex.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.quararex.lib.http.ICallBack;
import com.quararex.lib.http.TaskData;
import com.quararex.lib.http.TaskManager;
import com.quararex.lib.task.BaseAsyncTask;
import com.quararex.lib.task.HttpAnsycTask;
import com.quararex.lib.task.HttpGetTask;
import com.quararex.lib.task.HttpPostTask;
import com.quararex.lib.task.HttpUploadFileTask;
import com.quararex.lib.task.HttpUploadStreamTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import static com.quararex.lib.LocalHttpServer.await;
import static com.quararex.lib.LocalHttpServer.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Queued HTTP tasks and the response cache, through TaskManager and SNBaseLib. */
@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<Map<String, Object>> results = new CopyOnWriteArrayList<>();
    /**
     * Starts true and is ANDed with each callback's thread check, so a single callback off the
     * main looper leaves it false.
     */
    private boolean onMain = true;
    private final ICallBack callback = map -> {
        onMain &= Looper.myLooper() == Looper.getMainLooper();
        results.add(map);
    };
    /**
     * arrived opens once a /slow request reaches the server, and release lets that request finish.
     * Each latch counts once, so later /slow requests pass straight through.
     */
    private final CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);
    private LocalHttpServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer((ex, req) -> {
            if (req.path.equals("/e500")) {
                send(ex, 500, new byte[0]);
                return;
            }
            if (req.path.equals("/slow")) {
                arrived.countDown();
                release.await(10, TimeUnit.SECONDS);
            }
            // Requests are recorded before the handler runs, so for /cache the body is {"n":k},
            // where k counts this request. A fresh answer therefore shows a new k and a cached one
            // repeats the old k. Other paths echo, for example, "GET /get q=a+b " with an empty
            // body after the last space.
            String echo = req.path.startsWith("/cache") ? "{\"n\":" + server.requests.size() + "}"
                    : req.method + " " + req.path + " " + req.query + " " + new String(req.body, StandardCharsets.UTF_8);
            send(ex, 200, echo.getBytes(StandardCharsets.UTF_8));
        });
    }

    @After
    public void tearDown() {
        // Frees any handler thread still waiting on release before the server stops.
        release.countDown();
        server.close();
    }

    /** As the program's tasks do, parseResponse turns the content into the result map. */
    static Map<String, Object> parsed(String content) {
        // errcode 1 marks a parsed answer. Failure maps asserted later carry other codes and an
        // errmsg, so they were not built here.
        Map<String, Object> map = new HashMap<>();
        map.put("errcode", 1);
        map.put("content", content);
        return map;
    }

    /**
     * Each subclass only sets its URL and routes parseResponse to parsed, so the results differ
     * only in how the base class sends the request.
     */
    static class GetTask extends HttpGetTask {
        GetTask(Context c, ICallBack cb, String url) { super(c, cb); setUrl(url); }
        @Override protected Map<String, Object> parseResponse(String s) { return parsed(s); }
    }

    static class PostTask extends HttpPostTask {
        PostTask(Context c, ICallBack cb, String url) { super(c, cb); setUrl(url); }
        @Override protected Map<String, Object> parseResponse(String s) { return parsed(s); }
    }

    static class StreamTask extends HttpUploadStreamTask {
        StreamTask(Context c, ICallBack cb, String url) { super(c, cb); setUrl(url); }
        @Override protected Map<String, Object> parseResponse(String s) { return parsed(s); }
    }

    static class FileTask extends HttpUploadFileTask {
        FileTask(Context c, ICallBack cb, String url) { super(c, cb); setUrl(url); }
        @Override protected Map<String, Object> parseResponse(String s) { return parsed(s); }
    }

    /**
     * Adds the task, starts the pump, advances the main looper 500 ms, and returns the first
     * result appended after the call.
     */
    private Map<String, Object> run(BaseAsyncTask task) throws InterruptedException {
        return LocalHttpServer.runQueued(task, results);
    }

    @Test
    public void queuedGetPostAndUploadsReachTheirCallbacksThreePerPass() throws Exception {
        Bundle query = new Bundle();
        query.putString("q", "a b");
        // For a GET the bundle becomes the query string, with the space encoded as a plus: q=a+b.
        TaskManager.addTask(new GetTask(ctx, callback, "http://lib.example/get"), query, false);
        Bundle form = new Bundle();
        form.putString("k", "v");
        // For a POST the bundle becomes the body k=v, and the query stays null.
        TaskManager.addTask(new PostTask(ctx, callback, "http://lib.example/post"), form, false);
        StreamTask stream = new StreamTask(ctx, callback, "http://lib.example/stream");
        stream.setUploadData("raw".getBytes(StandardCharsets.UTF_8));
        TaskManager.addTask(stream, null, false);
        File file = tmp.newFile();
        Files.write(file.toPath(), "file body".getBytes(StandardCharsets.UTF_8));
        FileTask upload = new FileTask(ctx, callback, "http://lib.example/upload");
        upload.setUploadFile(file.getPath());
        TaskManager.addTask(upload, null, false);

        // Four tasks are queued when the pump starts, but only three requests reach the server, so
        // a pass takes at most three tasks.
        SNBaseLib.getInstance().init();
        await(() -> results.size() == 3);
        assertEquals("the fourth task waits for the next pass", 3, server.requests.size());
        // Advancing the clock 500 ms lets the next pass take the fourth task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        await(() -> results.size() == 4);

        String[] contents = new String[4];
        for (int i = 0; i < 4; i++) {
            contents[i] = (String) results.get(i).get("content");
        }
        // Results arrive in queue order. The GET has an empty body, so its echo ends in a space;
        // each POST carries a null query.
        assertEquals(Arrays.asList("GET /get q=a+b ", "POST /post null k=v", "POST /stream null raw",
                "POST /upload null file body"), Arrays.asList(contents));
        assertTrue("callbacks run on the main thread", onMain);
    }

    @Test
    public void duplicateUrlIsRefusedUntilTheFirstTaskFinishes() throws Exception {
        String url = "http://lib.example/dup";
        TaskManager.addTask(new GetTask(ctx, callback, url), null, false);
        // The first add is still in the list when run adds a second task with the same URL, so
        // that one is refused and only one result arrives.
        run(new GetTask(ctx, callback, url));
        assertEquals(1, results.size());
        // The finished task left the list, so the same URL is taken again; had the refused one
        // been queued, it would have run before this one.
        run(new GetTask(ctx, callback, url));
        assertEquals(2, results.size());
        // Two requests for two accepted tasks: the refused task never reached the server.
        assertEquals(2, server.requests.size());
    }

    @Test
    public void cancelledTaskLeavesTheQueueAndReportsNothing() throws Exception {
        GetTask slow = new GetTask(ctx, callback, "http://lib.example/slow");
        // PushTask returns a cookie by which getTask finds the task while it stays in the list.
        int cookie = TaskManager.getInstance().PushTask(new TaskData(slow, null));
        SNBaseLib.getInstance().init();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Waits until the request is at the server, so the task is mid-request when it is
        // cancelled.
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        assertSame(slow, TaskManager.getInstance().getTask(cookie));

        slow.cancelTask();
        // Cancelling takes the task out of the list at once, before its request has finished.
        assertNull(TaskManager.getInstance().getTask(cookie));
        release.countDown();
        // A new task for the same URL is accepted. Its result is the only one, so the cancelled
        // task's answer, released together with it, never reached the callback.
        assertEquals("GET /slow null ", run(new GetTask(ctx, callback, "http://lib.example/slow")).get("content"));
        assertEquals(1, results.size());
    }

    @Test
    public void taskCancelledBeforeItRunsLeavesTheQueue() throws Exception {
        // The slow task runs and holds its server thread; the second task is pushed after it.
        TaskManager.addTask(new GetTask(ctx, callback, "http://lib.example/slow"), null, false);
        GetTask waiting = new GetTask(ctx, callback, "http://lib.example/waiting");
        int cookie = TaskManager.getInstance().PushTask(new TaskData(waiting, null));
        SNBaseLib.getInstance().init();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        assertSame("started behind the slow task", waiting, TaskManager.getInstance().getTask(cookie));

        // Cancelling while it waits behind the slow task removes it from the list as well.
        waiting.cancelTask();
        assertNull(TaskManager.getInstance().getTask(cookie));
        release.countDown();
        // Only the slow task's result arrives.
        await(() -> results.size() == 1);
        assertEquals("the same URL is taken again", "GET /waiting null ",
                run(new GetTask(ctx, callback, "http://lib.example/waiting")).get("content"));
    }

    @Test
    public void cachedGetAndPostAreServedFromTheCacheUntilTheyExpire() throws Exception {
        for (String kind : new String[] {"get", "post"}) {
            String url = "http://lib.example/cache-" + kind;
            // Builds a fresh cached task of the current kind on each call, so GET and POST go
            // through the same cache steps.
            Supplier<HttpAnsycTask> cached = () -> {
                HttpAnsycTask t = kind.equals("get") ? new GetTask(ctx, callback, url) : new PostTask(ctx, callback, url);
                t.setCached(true);
                return t;
            };
            // The server persists across both rounds. Worked: the get round reads n 1 and then 2,
            // so in the post round before is 2 and the fresh answers read 3 and then 4.
            int before = server.requests.size();
            assertEquals(kind, "{\"n\":" + (before + 1) + "}", run(cached.get()).get("content"));
            assertEquals(kind, "{\"n\":" + (before + 1) + "}", run(cached.get()).get("content"));
            assertEquals(kind + " second answer came from the cache", before + 1, server.requests.size());
            HttpAnsycTask expired = cached.get();
            // A cached time of -1 makes the stored answer count as expired, so the task goes to
            // the server. The next cached task then gets the new answer.
            expired.setCachedTime(-1);
            assertEquals(kind, "{\"n\":" + (before + 2) + "}", run(expired).get("content"));
            assertEquals(kind + " the new answer replaced the expired one", "{\"n\":" + (before + 2) + "}",
                    run(cached.get()).get("content"));
        }
    }

    @Test
    public void failuresReachTheCallbackWithCodeAndText() throws Exception {
        Map<String, Object> map = run(new GetTask(ctx, callback, "http://lib.example/e500"));
        // A 500 becomes errcode 202 with this message, not the parsed map, whose errcode would be
        // 1.
        assertEquals(202, map.get("errcode"));
        assertEquals("服务器错误", map.get("errmsg"));

        // With no active network the task reports 103 and sends nothing, so the server still holds
        // only the /e500 request.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        map = run(new GetTask(ctx, callback, "http://lib.example/offline"));
        assertEquals(103, map.get("errcode"));
        assertEquals("网络不可用", map.get("errmsg"));
        assertEquals(1, server.requests.size());
    }
}
