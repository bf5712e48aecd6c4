/*
 * Tests RecordConfig on its own and through the engine. It covers the defaults, the guard on
 * buffer time, how copyFrom merges another config, and whether a config set after init is the one
 * the engine writes into the recording's header text.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.rd.recorder.config.AudioConfig;

import org.junit.Test;

import java.io.File;

public class RecordConfigTest extends RecorderTestBase {

    @Test
    public void defaultsAndTheBufferTimeGuard() {
        RecordConfig config = new RecordConfig();
        assertEquals(3000, config.getBufferTime());
        // A buffer time of 0 is ignored and the previous 3000 stays, while 500 is taken.
        config.setBufferTime(0);
        assertEquals(3000, config.getBufferTime());
        config.setBufferTime(500);
        assertEquals(500, config.getBufferTime());
        assertEquals(3, config.getBeautifyLevel());
        assertTrue(config.isEnableFront() && config.isEnableBeautify());
        assertFalse(config.isEnableHW() || config.isFastRecord() || config.isEnableLowPreview());
        assertEquals("", config.getSourceRTSPUrl());
        assertEquals(640, config.getVideoConfig().getVideoWidth());
    }

    @Test
    public void copyFromRebuildsOnlyWhatDiffersAndKeepsTheLevel() {
        RecordConfig config = new RecordConfig();
        AudioConfig audio = config.getAudioConfig();
        RecordConfig other = new RecordConfig().setVideoSize(1280, 720).setBeauitifyLevel(1).setEnableFrontMirror(true);
        other.setEnableHW(true);
        // copyFrom keeps the same AudioConfig object when the audio settings match. It builds a
        // new VideoConfig equal to the other's instead of sharing it and copies the flags, but the
        // beautify level stays at 3 rather than taking 1.
        config.copyFrom(other);
        assertSame(audio, config.getAudioConfig());
        assertNotSame(other.getVideoConfig(), config.getVideoConfig());
        assertTrue(other.getVideoConfig().isSameAs(config.getVideoConfig()));
        assertTrue(config.isEnableHW() && config.isFrontMirror());
        assertEquals(3, config.getBeautifyLevel());
    }

    @Test
    public void aNewConfigReachesTheEngine() throws Exception {
        RecorderManager.init(activity, new RecordConfig(), listener);
        RecordConfig config = new RecordConfig().setVideoSize(1280, 720).setVideoFrameRate(30).setVideoBitrate(2000000);
        config.getAudioConfig().setNumChannels(2);
        RecorderManager.setRecordConfig(config);
        File out = new File(activity.getFilesDir(), "config.mp4");
        RecorderManager.startRecord(out.getPath(), "", 2.0);
        waitFor(() -> events.contains("start 2 1"));
        RecorderManager.stopRecord();
        // no frame was encoded: the stop result is 4
        waitFor(() -> broadcast(RecorderIntents.ACTION_STOP) != null);
        assertEquals(4, broadcast(RecorderIntents.ACTION_STOP).getIntExtra("result", 0));
        String text = RecordingTest.read(out);
        // The two channels appear as the last audio field, and the speed of 2.0 is written with
        // six decimals.
        assertTrue(text, text.contains(" video=1280x720@30 bitrate=2000000 keyframe=1 audio=1/44100/16/65536/2 "));
        assertTrue(text.contains(" speed=2.000000\n"));
    }
}
