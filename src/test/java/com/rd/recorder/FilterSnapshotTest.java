/*
 * Tests that beautify filter settings made through RecorderManager reach the GL renderer's filter
 * arrays, and that takePicture writes a JPEG of the asked size, announced by the snapshot
 * broadcast.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.BitmapFactory;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class FilterSnapshotTest extends RecorderTestBase {

    @Test
    public void filterLevelsReachTheRenderer() {
        startPreview(new RecordConfig());
        // The default config gives level 3 with beautify on. While beautify is on, the renderer's
        // array holds 65538 after the level, and turning beautify off drops it.
        assertArrayEquals(new int[]{3, 65538}, renderer.filters);
        RecorderManager.addFilterLevel(12, false);
        RecorderManager.addFilterLevel(7, false);
        // Added levels join the built-in 0 to 4 sorted by number, so 7 comes before 12 even though
        // 12 was added first.
        assertEquals(Arrays.asList("0", "1", "2", "3", "4", "7", "12"), RecorderManager.getFilterLevels());

        RecorderManager.setBeautifyLevel("2");
        assertArrayEquals(new int[]{2, 65538}, renderer.filters);
        RecorderManager.enableBeautify(false);
        assertArrayEquals(new int[]{2}, renderer.filters);
        // Even with the unknown second level "x", the second filter array gets level 1, and 0.25
        // becomes the renderer's progress.
        RecorderManager.setBeautifyLevels("1", "x", 0.25);
        assertArrayEquals(new int[]{1}, renderer.filters);
        assertArrayEquals(new int[]{1}, renderer.filters2);
        assertEquals(0.25, renderer.progress, 0);
        renderer.onDrawFrame(null);
    }

    @Test
    public void snapshotWritesAJpegOfTheAskedSize() throws Exception {
        startPreview(new RecordConfig());
        // The snapshot is not immediate: the main looper must run and one frame must be drawn
        // before the broadcast appears.
        RecorderManager.takePicture(240, 320, 90);
        idle(400);
        renderer.onDrawFrame(null);
        Intent intent = broadcast(SnapshotBroadcast.ACTION_SNAPSHOT);
        assertEquals(1, intent.getIntExtra("result", 0));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(intent.getStringExtra("path"), options);
        byte[] jpeg = Files.readAllBytes(Paths.get(intent.getStringExtra("path")));
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals(240, options.outWidth);
        assertEquals(320, options.outHeight);

        // a JPEG quality the encoder refuses leaves no snapshot
        RecorderManager.takePicture(240, 320, 101);
        idle(400);
        renderer.onDrawFrame(null);
        assertEquals(-1, broadcast(SnapshotBroadcast.ACTION_SNAPSHOT).getIntExtra("result", 0));
    }
}
