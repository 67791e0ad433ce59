/*
 * Drives TestModuleFfmpeg through UniAppHost under Robolectric, against a local RTSP server that
 * runs once for the whole class, and checks both the returned codes and the files left under
 * target/gallery. Each test clears target/gallery and starts a fresh host, so file counts there
 * belong to that test alone. A recording is checked by waiting for the module's copy in the app's
 * files dir to get data, letting it run one more second, stopping it and then inspecting the
 * single video in Movies. The native-page test types into the page the module opened and looks for
 * the reply in the module's log.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.valretra.streaming.host.UniAppHost;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.net.Socket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TestModuleFfmpegTest {

    private static final String STREAM = "rtsp://127.0.0.1:8555/screenlive";
    private static Process server;
    private final UniAppHost host = new UniAppHost();
    private TestModuleFfmpeg module;

    @BeforeClass
    public static void startStream() throws Exception {
        // Port 8555 here must match STREAM. The server's output is discarded so it cannot fill a
        // pipe and block.
        server = new ProcessBuilder("stubs/rtsp_server.py", "8555").redirectErrorStream(true)
                .redirectOutput(Redirect.DISCARD).start();
        // Tries to connect up to 100 times, 100 ms apart, which is about ten seconds, and returns
        // at the first success. If no connection ever succeeds, the method still ends normally,
        // and the tests then fail against a stream that is not there.
        for (int tries = 0; tries < 100; tries++) {
            try (Socket socket = new Socket("127.0.0.1", 8555)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopStream() {
        server.destroy();
    }

    @Before
    public void setUp() throws Exception {
        // waitFor makes the removal finish before the host starts, so the one-video check later
        // sees only this test's output.
        new ProcessBuilder("rm", "-rf", "target/gallery").start().waitFor();
        host.start();
        module = (TestModuleFfmpeg) host.module("TestModuleFfmpeg");
    }

    private static JSONObject options(String url, String fileName) {
        return new JSONObject().fluentPut("url", url).fluentPut("fileName", fileName);
    }

    /** Lets the recording write for a second, stops it and checks the gallery's video. */
    private void assertRecordingSaved(String fileName, Runnable stop) throws Exception {
        File file = new File(module.mUniSDKInstance.getContext().getFilesDir(), fileName);
        // Waits up to 200 × 100 ms = 20 s for the first bytes, so the extra second that follows
        // captures real frames.
        for (int tries = 0; file.length() == 0 && tries < 200; tries++) {
            Thread.sleep(100);
        }
        Thread.sleep(1000);
        stop.run();
        File[] videos = new File("target/gallery/Movies").listFiles();
        assertEquals(1, videos.length);
        // ISO-8859-1 maps each byte to exactly one char, so the string checks act on raw bytes. An
        // MP4 has "ftyp" at offset 4, right after the 4-byte box size, and "moov" is its movie
        // index.
        String mp4 = new String(Files.readAllBytes(videos[0].toPath()), "ISO-8859-1");
        assertTrue(mp4.startsWith("ftyp", 4) && mp4.contains("moov"));
    }

    @Test
    public void snapshotSavesAJpegOfTheStreamOrSaysWhyNot() throws Exception {
        assertEquals("0", module.snapshot(options(STREAM, "my snap.png")));
        File saved = new File("target/gallery/Pictures/my snap.png");
        // In JPEG, 0xD8 is the second byte of the FF D8 start marker, so the file is a JPEG even
        // though its name ends in .png.
        assertEquals((byte) 0xD8, Files.readAllBytes(saved.toPath())[1]);

        assertEquals("url参数为空", module.snapshot(options(" ", "a.png")));
        assertEquals("fileName参数为空", module.snapshot(options(STREAM, "")));
        // Nothing listens on port 1, so the snapshot fails with "1" and no file may appear.
        assertEquals("1", module.snapshot(options("rtsp://127.0.0.1:1/screenlive", "none.png")));
        assertFalse(new File("target/gallery/Pictures/none.png").exists());
    }

    @Test
    public void recordingGoesToTheGalleryWhenStopped() throws Exception {
        assertEquals("0", module.startRecording(options(STREAM, "my rec.mp4")));
        // A second start while a recording is running is refused, and a snapshot still works
        // during the recording.
        assertEquals("当前正在录制，请先停止", module.startRecording(options(STREAM, "other.mp4")));
        assertEquals("0", module.snapshot(options(STREAM, "during.png")));
        assertRecordingSaved("my rec.mp4", () -> assertEquals(0, module.stopRecording()));
        // Once the recording has been stopped, stopping again gives -1.
        assertEquals(-1, module.stopRecording());

        String recorded = module.mUniSDKInstance.getContext().getFilesDir() + "/my rec.mp4";
        // The copy in the files dir stays after stopping, and it can serve as a snapshot source
        // too.
        assertEquals("0", module.snapshot(options(recorded, "frame.jpg")));
    }

    @Test
    public void testFunctionsRecordTheTestStream() throws Exception {
        // RTSP_URL is static, so this value carries over to every later test in the same JVM.
        TestModuleFfmpeg.RTSP_URL = STREAM;
        host.call("TestModuleFfmpeg", "testAsyncFunc", new JSONObject());
        // Here testSyncFunc is what stops the recording that testAsyncFunc started.
        assertRecordingSaved("record.mp4", () -> assertEquals("{\"code\":\"success\"}",
                module.testSyncFunc().toString()));
    }

    @Test
    public void nativePageRepliesThroughOnActivityResult() throws Exception {
        host.call("TestModuleFfmpeg", "gotoNativePage", null);
        assertTrue(host.page instanceof NativePageActivity);
        // host.started is the intent captured right after the call, so this checks the request
        // code the module passed.
        assertEquals(TestModuleFfmpeg.REQUEST_CODE, host.started.requestCode);
        // type fills in the field, clicks the button and hands the page's result to the module's
        // onActivityResult, which is expected to log under the tag TestModule.
        host.type("你好");
        assertTrue(ShadowLog.getLogsForTag("TestModule").toString().contains("原生页面返回----你好"));
    }
}
