/*
 * Tests the recording paths end to end: a local file, a live stream to a local TCP server, a
 * failed and a dropped live connection, pausing, fast record, mixed audio with speed, and refused
 * calls. The engine writes text to the file, or sends it to the server, starting with an RDREC
 * header line followed by frame lines and an end line. Each test checks its outcome by searching
 * that text, together with the listener events and the ACTION_STOP and ACTION_RESULT broadcasts.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Locale;

public class RecordingTest extends RecorderTestBase {

    /**
     * Returns an empty string when the file is missing or unreadable, so waitFor conditions can
     * poll a file that has not been created yet.
     */
    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Local recordings report success as onStartResult with type 2 and result 1.
     */
    private File startLocal(String name) throws Exception {
        File out = new File(activity.getFilesDir(), name);
        RecorderManager.startRecord(out.getPath(), "", 1.0);
        waitFor(() -> events.contains("start 2 1"));
        return out;
    }

    /**
     * The stop is complete only once ACTION_STOP has been broadcast.
     */
    private void stop() {
        RecorderManager.stopRecord();
        waitFor(() -> broadcast(RecorderIntents.ACTION_STOP) != null);
    }

    @Test
    public void localRecordingWritesTheFramesAndBroadcastsTheStop() throws Exception {
        startPreview(new RecordConfig());
        File out = startLocal("local.mp4");
        draw();
        draw();
        draw();
        assertTrue(events.contains("progress"));
        stop();
        Intent stop = broadcast(RecorderIntents.ACTION_STOP);
        assertEquals(1, stop.getIntExtra("result", 0));
        assertEquals(2, stop.getIntExtra("type", 0));
        String text = read(out);
        // The header carries the 640x480@25 video config, while each drawn frame is a numbered
        // line with the 480x640 surface size; three draws give end frames=3.
        assertTrue(text, text.startsWith("RDREC id=0 local=" + out.getPath() + " video=640x480@25"));
        assertTrue(text.contains("frame 3 480x640"));
        assertTrue(text.contains("end frames=3 "));
    }

    @Test
    public void liveSendsToTheServer() throws Exception {
        startPreview(new RecordConfig());
        // Port 0 lets the system pick a free port, and the 5-second timeout keeps accept from
        // hanging the test if no connection comes.
        try (ServerSocket server = new ServerSocket(0)) {
            server.setSoTimeout(5000);
            RecorderManager.startLive("rtmp://127.0.0.1:" + server.getLocalPort() + "/live/test");
            try (Socket client = server.accept()) {
                waitFor(() -> events.contains("start 1 1"));
                draw();
                stop();
                InputStream in = client.getInputStream();
                String text = new String(in.readAllBytes());
                assertTrue(text, text.startsWith("RDREC id=0 live=rtmp://127.0.0.1:" + server.getLocalPort() + "/live/test"));
                // The header ends with the default 3000 ms buffer time, and the first frame line
                // follows it directly.
                assertTrue(text.contains(" buffer=3000\nframe 1 "));
                assertTrue(text.contains("end frames=1 "));
            }
        }
    }

    @Test
    public void liveToAClosedPortFailsAndADroppedServerStopsTheRecording() throws Exception {
        startPreview(new RecordConfig());
        int port;
        // Closing the socket at once leaves a port with nothing listening, so the connection fails
        // and the start reports type 1, result -8.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        RecorderManager.startLive("rtmp://127.0.0.1:" + port + "/live");
        waitFor(() -> events.contains("start 1 -8"));

        try (ServerSocket server = new ServerSocket(0)) {
            server.setSoTimeout(5000);
            RecorderManager.startLive("rtmp://127.0.0.1:" + server.getLocalPort() + "/live");
            Socket client = server.accept();
            // Reads up to the end of the header line, so the connection is established before the
            // server drops it.
            while (client.getInputStream().read() != '\n') {
            }
            // A linger time of 0 makes close reset the connection, so the engine's next send
            // fails.
            client.setSoLinger(true, 0);
            client.close();
            waitFor(() -> events.contains("start 1 1"));
            // Draws up to 20 frames until a failed send is broadcast as ACTION_RESULT with -10.
            // The recording has stopped by then, and once the main looper runs the listener also
            // gets onError with type 1 and code -10.
            for (int i = 0; i < 20 && broadcast(RecorderIntents.ACTION_RESULT) == null; i++) {
                draw();
            }
            assertEquals(-10, broadcast(RecorderIntents.ACTION_RESULT).getIntExtra("result", 0));
            assertFalse(RecorderManager.isRecording());
            idle(10);
            assertTrue(events.contains("error 1 -10"));
        }
    }

    @Test
    public void framesDrawnWhilePausedAreNotEncoded() throws Exception {
        startPreview(new RecordConfig());
        File out = startLocal("paused.mp4");
        draw();
        // Two of the four frames are drawn while paused, so only the first and the last are
        // counted.
        RecorderManager.pauseRecord();
        draw();
        draw();
        RecorderManager.resumeRecord();
        draw();
        stop();
        assertTrue(read(out).contains("end frames=2 "));
    }

    @Test
    public void fastRecordBuffersWithThePreview() throws Exception {
        RecorderManager.init(activity, new RecordConfig(), listener);
        // Fast record buffers the preview into test.mp4 in the files directory without any start
        // call, and the test watches that file.
        RecorderManager.getInstance().setFastRecord(true);
        RecorderManager.setPreviewContainer(container);
        createSurface();
        File buffer = new File(activity.getFilesDir(), "test.mp4");
        waitFor(() -> read(buffer).startsWith("RDREC"));
        // releasing the view finishes the buffering
        RecorderManager.onPause();
        waitFor(() -> read(buffer).contains("end frames=0"));

        RecorderManager.onResume();
        createSurface();
        // After resume a new buffering run rewrites the file, which has no end line yet.
        waitFor(() -> read(buffer).startsWith("RDREC") && !read(buffer).contains("end"));
        // a start ends it
        RecorderManager.startRecord(new File(activity.getFilesDir(), "fast.mp4").getPath(), "", 1.0);
        waitFor(() -> read(buffer).contains("fast=1") && read(buffer).contains("end frames=0"));
        // and is broadcast as a stop
        waitFor(() -> broadcast(RecorderIntents.ACTION_STOP) != null);
    }

    @Test
    public void mixedAudioAndSpeedReachTheEngineAtStartInAnyLocale() throws Exception {
        startPreview(new RecordConfig());
        RecorderManager.enableMixAudio(true);
        RecorderManager.setMixAudioPercent(50);
        Locale locale = Locale.getDefault();
        // German formats decimals with a comma. Setting it shows that the engine still writes 1.5
        // and the 50 percent mix, as 0.50, with a dot; the finally restores the locale for later
        // tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            File out = new File(activity.getFilesDir(), "mix.mp4");
            RecorderManager.startRecord(out.getPath(), "", 1.5);
            waitFor(() -> events.contains("start 2 1"));
            stop();
            assertTrue(read(out).contains(" speed=1.500000\n"));
            assertTrue(read(out).contains("mix=1 factor=0.50\n"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void harmlessMistakesAreRefused() throws Exception {
        startPreview(new RecordConfig());
        // An empty path does not throw; it is reported as onStartResult with type 2 and result -8.
        RecorderManager.startRecord("", "", 1.0);
        waitFor(() -> events.contains("start 2 -8"));
        startLocal("twice.mp4");
        // A second start during a recording throws RecorderStateException with code -4 instead of
        // reporting a result.
        try {
            RecorderManager.startRecord(new File(activity.getFilesDir(), "again.mp4").getPath(), "", 1.0);
            fail();
        } catch (RecorderStateException e) {
            assertEquals(-4, e.getCode());
        }
    }
}
