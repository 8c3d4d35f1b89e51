/*
 * Tests the speech dialog end to end: each test feeds fixed audio through the shadowed microphone,
 * shows the dialog against the local AsrServer on the loopback address, then checks what reached
 * the listener and what the dialog shows. AsrServer has no real recognizer; it answers each voiced
 * stretch with its pitch as text (for example "440Hz") and its start and end in ms, so the
 * expected results follow from the audio built here. Listener calls land in the shared lists ends
 * and results, which waitFor polls while draining the main looper. Every test must call open
 * first, because tearDown reads dialog.
 */
package com.quararex.voice.recognition.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.quararex.function.SndaAsrListener;
import com.quararex.function.SndaError;
import com.quararex.function.SndaResult;
import com.quararex.stub.AsrServer;
import com.quararex.voice.recognition.Recognizer;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

/** The dialog records audio served by ShadowAudioRecord and talks to the AsrServer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SndaAsrDialogTest {
    /**
     * Samples a second for both the generated audio and the expected file sizes; 0.3 s becomes
     * 4800 samples.
     */
    private static final int RATE = 16000;
    /** 0.3 s silence, 0.6 s at 440 Hz, 0.4 s silence, 0.5 s at 880 Hz, then 2 s silence. */
    private static final short[] SPEECH = audio(0.3, 0, 0.6, 440, 0.4, 0, 0.5, 880, 2, 0);
    private AsrServer server;
    private Activity activity;
    private SndaAsrDialog dialog;
    /**
     * Each onEnd error in arrival order; the error tests expect one entry, the wrong key test two.
     */
    private final List<SndaError> ends = new ArrayList<>();
    /**
     * Copies of the lists given to onResults, so later checks see the contents as they were at the
     * call.
     */
    private final List<ArrayList<SndaResult>> results = new ArrayList<>();
    /**
     * The microphone of the current open call, kept so tests can wait on its drained flag.
     */
    private Source source;

    /** The microphone: serves the audio, then waits for more as a real one does. */
    static class Source implements ShadowAudioRecord.AudioRecordSource {
        private final short[] audio;
        private int pos;
        /**
         * Volatile because the record thread sets it while the test thread polls it in waitFor.
         */
        volatile boolean drained;

        Source(short[] audio) {
            this.audio = audio;
        }

        @Override
        public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
            // Serves at most what is left, so a read after the end gets n == 0 rather than an
            // overrun.
            int n = Math.min(size, audio.length - pos);
            if (n == 0) {
                drained = true;
                try {
                    // Returning 0 after a short pause keeps the recorder polling a silent live
                    // microphone without spinning the CPU.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
            System.arraycopy(audio, pos, buf, offset, n);
            pos += n;
            return n;
        }
    }

    /** Pairs of seconds and frequency (0 is silence); tones at 0.3 of full scale. */
    static short[] audio(double... parts) {
        // Each duration is truncated to whole samples, and the second loop uses the same cast, so
        // the total matches what is written.
        int total = 0;
        for (int i = 0; i < parts.length; i += 2) {
            total += (int) (parts[i] * RATE);
        }
        short[] out = new short[total];
        int pos = 0;
        for (int i = 0; i < parts.length; i += 2) {
            for (int k = 0; k < (int) (parts[i] * RATE); k++) {
                // k restarts at 0 for each part, so each tone starts at zero phase; frequency 0
                // gives sin(0), true silence, and the 0.3 scale gives an amplitude near 9830.
                out[pos++] = (short) (0.3 * 32767 * Math.sin(2 * Math.PI * parts[i + 1] * k / RATE));
            }
        }
        return out;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back later with getPort; only app1 with
        // key1 passes the server's sign check.
        server = new AsrServer(0, Collections.singletonMap("app1", "key1"));
        // Storage starts mounted; the storage tests remove it or break the directory themselves.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // The cancel and back tests have already closed the dialog, so it is dismissed only when
        // still open.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        server.close();
    }

    private void open(String key, short[] audio) {
        source = new Source(audio);
        // Set before the dialog is built so its recorder reads this audio.
        ShadowAudioRecord.setSource(source);
        dialog = new SndaAsrDialog(activity, "app1", key);
        dialog.setStyle(2);
        dialog.setListener(new SndaAsrListener() {
            @Override
            public void onEnd(SndaError error) {
                ends.add(error);
            }

            @Override
            public void onResults(ArrayList<SndaResult> list, boolean isLast) {
                assertTrue(isLast);
                results.add(new ArrayList<>(list));
            }
        });
        dialog.setAsrClientInfo(InetAddress.getLoopbackAddress().getHostAddress(), (short) server.getPort());
        dialog.show();
        // Runs the work that show posted to the main thread, so errors found at start, such as no
        // network, are already reported when open returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Ten second deadline; each round drains the main looper first so posted listener calls
        // run before the check.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    private View view(String tag) {
        return dialog.getWindow().getDecorView().findViewWithTag(tag);
    }

    private void assertEnd(int code, String text) {
        assertEquals(1, ends.size());
        assertEquals(code, ends.get(0).getErrCode());
        // The dialog's error text ends with a full stop that the on-screen text lacks.
        assertEquals(text + ".", ends.get(0).toString());
    }

    private void assertResult(SndaResult r, String text, int start, int end) {
        assertEquals(text, r.getText());
        assertEquals(start, r.getStartTimeStamp());
        assertEquals(end, r.getEndTimeStamp());
    }

    private void assertErrorShown(String text, boolean retry) {
        TextView error = (TextView) view("error");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(text, error.getText().toString());
        // The try again button shows only for errors the test expects to be retryable; the start
        // button is hidden in every error state.
        assertEquals(retry ? View.VISIBLE : View.GONE, view("try_again_button").getVisibility());
        assertEquals(View.GONE, view("start_button").getVisibility());
        assertEquals(View.VISIBLE, view("cancel_button").getVisibility());
    }

    @Test
    public void speechThenSilenceEndsAndResultsReachOnResults() throws Exception {
        open("key1", SPEECH);
        waitFor(() -> !results.isEmpty());
        assertEnd(1008, "端点检测超时");
        List<SndaResult> list = results.get(0);
        assertEquals(2, list.size());
        // Starts and ends come from the server's 20 ms frames: the 440 Hz tone spans 4800 to 14400
        // samples, 300 to 900 ms.
        assertResult(list.get(0), "440Hz", 300, 900);
        assertResult(list.get(1), "880Hz", 1300, 1800);
        // Kept in a file (storage flag "yes"): up to 1.5 s of silence after the speech, 3.3 s.
        File[] kept = activity.getExternalFilesDir(null).listFiles((d, name) -> name.endsWith(".pcm"));
        assertEquals(1, kept.length);
        // 1.8 s of speech plus 1.5 s of silence is 52800 samples, at two bytes each 105600 bytes.
        assertEquals(3.3 * RATE * 2, kept[0].length(), 0);
    }

    @Test
    public void longestRecordingEndsRecording() throws Exception {
        open("key1", audio(21, 440));
        waitFor(() -> !results.isEmpty());
        assertEnd(1009, "录音时长超时");
        assertEquals(1, results.get(0).size());
        // The audio is 21 s but the result ends at 20000 ms, so the recording is expected to stop
        // at 20 s.
        assertResult(results.get(0).get(0), "440Hz", 0, 20000);
    }

    @Test
    public void stopRecognizesWhatWasRecorded() throws Exception {
        open("key1", audio(0.5, 440));
        // Waiting until the whole 0.5 s has been read makes the result span 0 to 500 ms.
        waitFor(() -> source.drained);
        view("start_button").performClick();
        assertEquals("正在识别...", ((TextView) view("text")).getText().toString());
        waitFor(() -> !results.isEmpty());
        assertEquals(1, ends.size());
        assertEquals("用户按下完成键结束服务.", ends.get(0).toString());
        assertEquals(1, results.get(0).size());
        assertResult(results.get(0).get(0), "440Hz", 0, 500);
    }

    @Test
    public void volumeBetweenHalfAndSixTenthsShowsALevel() {
        open("key1", SPEECH);
        List<Bitmap> drawn = new ArrayList<>();
        // The canvas only counts drawBitmap calls with a destination RectF, the form the volume
        // view is expected to use.
        Canvas canvas = new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                drawn.add(bitmap);
            }
        };
        // 0.55 lies between 0.5 and 0.6, the band named in the test.
        SndaAsrDialog.volumeView.setVolumeValue(0.55f);
        SndaAsrDialog.volumeView.onDraw(canvas);
        assertEquals("the base, its lit copy and a level frame", 3, drawn.size());
    }

    @Test
    public void cancelAndBackDropTheRecording() throws Exception {
        // Runs the cancel button and the back key in turn against one server, so its request count
        // must still be 0 after both.
        for (boolean back : new boolean[] {false, true}) {
            ends.clear();
            open("key1", audio(0.5, 440));
            waitFor(() -> source.drained);
            Recognizer recognizer = SndaAsrDialog.recognizer;
            if (back) {
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                // The back key closes the dialog without an onEnd call.
                assertTrue(ends.isEmpty());
            } else {
                view("cancel_button").performClick();
                assertEquals("用户按下取消键结束服务.", ends.get(0).toString());
            }
            assertFalse(dialog.isShowing());
            // Joining the record thread makes sure no late results or requests can arrive before
            // the checks.
            recognizer.recordThread.join(5000);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(results.isEmpty());
            assertEquals(0, server.requests.get());
        }
    }

    @Test
    public void retryAfterNoNetworkRecognizes() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept to restore the network before try again.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        open("key1", SPEECH);
        assertEnd(1001, "网络不可用");
        assertErrorShown("网络不可用", true);
        shadowOf(cm).setActiveNetworkInfo(network);
        view("try_again_button").performClick();
        assertEquals(View.GONE, view("error").getVisibility());
        waitFor(() -> !results.isEmpty());
        assertEquals(2, results.get(0).size());
    }

    @Test
    public void noStorageEndsWithStorageError() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        open("key1", SPEECH);
        assertEnd(1000, "存储卡不可用");
        assertErrorShown("存储卡不可用", false);
    }

    @Test
    public void recordingFileThatCannotBeMadeEndsWithStorageError() throws Exception {
        File dir = activity.getExternalFilesDir(null);
        // A plain file where the files directory should be makes creating the recording file fail.
        assertTrue(dir.delete() && dir.createNewFile());
        open("key1", SPEECH);
        assertEnd(1000, "存储卡不可用");
        assertErrorShown("存储卡不可用", false);
    }

    @Test
    public void cardRemovedWhileListeningEndsTheRecognition() throws Exception {
        open("key1", audio(0.5, 440));
        waitFor(() -> source.drained);
        Recognizer recognizer = SndaAsrDialog.recognizer;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // The eject broadcast is delivered when the main looper is drained on the next line.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
        shadowOf(Looper.getMainLooper()).idle();
        recognizer.recordThread.join(5000);
        assertFalse(recognizer.recordThread.isAlive());
        // A second drain delivers the end posted by the stopped record thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEnd(1000, "存储卡不可用");
        assertErrorShown("存储卡不可用", false);
        assertTrue(results.isEmpty());
        assertEquals(0, server.requests.get());
    }

    @Test
    public void wrongKeyEndsWithDecoderError() throws Exception {
        // The key "other" gives a sign the server rejects with its auth failed answer, seen here
        // as 2001.
        open("other", SPEECH);
        // Two ends arrive; the second carries the server's refusal.
        waitFor(() -> ends.size() == 2);
        assertEquals(2001, ends.get(1).getErrCode());
        assertEquals("鉴权失败.", ends.get(1).toString());
        assertErrorShown("鉴权失败", true);
        assertTrue(results.isEmpty());
    }
}
