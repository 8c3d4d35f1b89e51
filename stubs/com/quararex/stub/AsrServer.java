/*
 * Stand-in for the speech recognition server of the voice dialog (com.quararex.voice), which cannot
 * be had here. It recognizes no words: it checks the request's auth info against the app keys it was
 * given, reads the 16-bit mono audio and answers with one result per voiced stretch (text: the
 * stretch's pitch in Hz, with its start and end in ms), or with a decoder error id for a request it
 * cannot take (0: unreadable, 1: auth failed). Protocol: see com.quararex.voice.recognition.Recognizer.
 *
 * Run by itself: java stubs/com/quararex/stub/AsrServer.java <port> [appId=appKey ...]
 */
package com.quararex.stub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AsrServer implements Closeable {
    private final ServerSocket server;
    private final Map<String, String> keys;
    /** Requests read so far. */
    public final AtomicInteger requests = new AtomicInteger();

    public AsrServer(int port, Map<String, String> keys) throws IOException {
        this.keys = keys;
        server = new ServerSocket(port);
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    serve(s);
                } catch (IOException e) {
                    // closed, or the client went away
                }
            }
        }, "asr-server");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket s) throws IOException {
        s.setSoTimeout(10000);
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        byte[] pcm;
        int rate;
        String auth;
        try {
            byte[] magic = new byte[4];
            in.readFully(magic);
            auth = in.readUTF();
            rate = in.readInt();
            int length = in.readInt();
            if (!"QASR".equals(new String(magic, StandardCharsets.US_ASCII)) || rate < 1000 || length < 0
                    || length > 50_000_000) {
                throw new IOException("bad request");
            }
            pcm = new byte[length];
            in.readFully(pcm);
        } catch (IOException e) {
            out.writeInt(1);
            out.writeInt(0);
            out.flush();
            return;
        }
        requests.incrementAndGet();
        if (!authorized(auth)) {
            out.writeInt(1);
            out.writeInt(1);
        } else {
            answer(pcm, rate, out);
        }
        out.flush();
    }

    /** sign must be the SHA-256 hex of "appid:key:device:time" with the key held for appid. */
    private boolean authorized(String auth) {
        Map<String, String> f = new HashMap<>();
        for (String pair : auth.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                f.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String key = keys.get(f.get("appid"));
        if (key == null || f.get("sign") == null) {
            return false;
        }
        try {
            String text = f.get("appid") + ":" + key + ":" + f.get("device") + ":" + f.get("time");
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equals(f.get("sign"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Cuts the audio into 20 ms frames; a frame is voiced above 1/50 of full scale (RMS). Voiced frames
     * with gaps under 200 ms form a stretch; its pitch comes from the zero crossings.
     */
    private static void answer(byte[] pcm, int rate, DataOutputStream out) throws IOException {
        int n = pcm.length / 2;
        short[] x = new short[n];
        for (int i = 0; i < n; i++) {
            x[i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
        }
        int frame = rate / 50;
        int maxGap = 10;
        List<Object[]> found = new ArrayList<>();
        int start = -1;
        int last = -1;
        for (int f = 0; f * frame < n; f++) {
            double sum = 0;
            int end = Math.min(n, (f + 1) * frame);
            for (int i = f * frame; i < end; i++) {
                sum += (double) x[i] * x[i];
            }
            boolean voiced = Math.sqrt(sum / (end - f * frame)) / 32768 >= 0.02;
            if (voiced && start < 0) {
                start = f;
            }
            if (voiced) {
                last = f;
            }
            if (start >= 0 && (f - last >= maxGap || end == n)) {
                int from = start * frame;
                int to = Math.min(n, (last + 1) * frame);
                int crossings = 0;
                for (int i = from + 1; i < to; i++) {
                    if ((x[i - 1] < 0) != (x[i] < 0)) {
                        crossings++;
                    }
                }
                long hz = Math.round(crossings * (double) rate / 2 / (to - from) / 10) * 10;
                found.add(new Object[] {hz + "Hz", (int) (from * 1000L / rate), (int) (to * 1000L / rate)});
                start = -1;
            }
        }
        out.writeInt(0);
        out.writeInt(found.size());
        for (Object[] r : found) {
            out.writeUTF((String) r[0]);
            out.writeInt((Integer) r[1]);
            out.writeInt((Integer) r[2]);
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> keys = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            keys.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        AsrServer server = new AsrServer(Integer.parseInt(args[0]), keys);
        System.out.println("AsrServer on port " + server.getPort() + ", app ids " + keys.keySet());
        Thread.currentThread().join();
    }
}
