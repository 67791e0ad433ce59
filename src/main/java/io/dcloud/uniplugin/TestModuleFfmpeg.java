/*
 * Exposes stream snapshot and recording to JavaScript through FFmpeg, then copies the results into
 * the device's shared media store. snapshot makes one blocking FFmpeg call that grabs a single
 * frame and hands the file to saveImageToGallery. startRecording checks its options, stores url,
 * context and outputFilePath in fields, and calls doRecording, which starts an asynchronous FFmpeg
 * copy. stopRecording must come later: it cancels that execution, waits on the future the FFmpeg
 * callback completes, resets the recording state, and passes the same outputFilePath to
 * saveVideoToGallery.
 */
package io.dcloud.uniplugin;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.taobao.weex.WXEnvironment;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CompletableFuture;

public class TestModuleFfmpeg extends UniModule {

    public static int REQUEST_CODE = 1000;

    String TAG = "TestModule";

    private String url = "";

    /**
     * isRecording and recordingId together mark a running recording. startRecording refuses to
     * start when recordingId is not -1, and doRecording refuses to start when isRecording is set;
     * stopRecording clears both.
     */
    private boolean isRecording = false;
    private long recordingId = -1;
    /**
     * The FFmpeg callback completes this future with its return code. stopRecording joins on it,
     * so the output file is finished before it is copied.
     */
    private CompletableFuture<Integer> recorded;

    /**
     * Set by startRecording and read later by stopRecording. snapshot declares a local variable of
     * the same name, so it never changes this field.
     */
    private String outputFilePath = "";

    private Context context;

    /**
     * The fixed source stream that testRecording and testSnapShot pass as "url".
     */
    public static String RTSP_URL= "rtsp://192.168.0.47/screenlive";

    /**
     * JS 异步调用，开始测试录制
     * @param options
     * @param  callback
     */
    @UniJSMethod(uiThread = false)
    public void testAsyncFunc(JSONObject options, UniJSCallback callback) {
        // Both options and callback are ignored, and the callback is never invoked; the method
        // only starts a recording of RTSP_URL into record.mp4.
        Log.i(TAG, "testAsyncFunc--" + options);
        testRecording();
        Log.i(TAG, "testAsyncFunc--end");
    }

    private void testRecording(){
        JSONObject args = new JSONObject();
        args.put("url", RTSP_URL);
        args.put("fileName", "record.mp4");
        this.startRecording(args);
    }


    private void testSnapShot(){
        JSONObject args = new JSONObject();
        args.put("url", RTSP_URL);
        args.put("fileName", "snapshot_241105.png");
        this.snapshot(args);
    }


    /**
     * JS 同步调用，停止录制
     */
    @UniJSMethod(uiThread = false)
    public JSONObject testSyncFunc() {
        Log.i(TAG, "testSyncFunc--start");
        // The int result of stopRecording is dropped, so the reply says "success" whether or not a
        // recording was running or saved.
        this.stopRecording();
        JSONObject resObj = new JSONObject();
        resObj.put("code", "success");
        return resObj;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Consumes only results that carry REQUEST_CODE, which gotoNativePage uses, and a
        // "respond" extra; every other result goes on to the superclass.
        if (requestCode == REQUEST_CODE && data != null && data.hasExtra("respond")) {
            String result=data.getStringExtra("respond");
            Log.i(TAG, "原生页面返回----"+result);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 跳转到原生页面
     */
    @UniJSMethod(uiThread = true)
    public void gotoNativePage(){
        // startActivityForResult needs an Activity, so when the instance context is anything else
        // the call does nothing.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), NativePageActivity.class);
            ((Activity)mUniSDKInstance.getContext()).startActivityForResult(intent,REQUEST_CODE);
        }
    }


    @UniJSMethod(uiThread = false)
    public String snapshot(JSONObject options) {
        url = options.getString("url");
        // Validation failures return a message string. A run returns "0" only when both FFmpeg and
        // the gallery save succeed, and "1" otherwise, including when the context is not an
        // Activity.
        if(url == null || "".equals(url.trim())) {
            return "url参数为空";
        }
        String fileName = options.getString("fileName");
        if(fileName == null || "".equals(fileName.trim())) {
            return "fileName参数为空";
        }

        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            context = mUniSDKInstance.getContext();

            String outputFilePath = WXEnvironment.getFilesDir(context) + "/" + fileName;

            String[] command;
            boolean isRtsp = url.toLowerCase().contains("rtsp://");
            if (isRtsp) {
                command = new String[]{"-y", "-rtsp_transport", "tcp", "-i",
                        url, "-vframes", "1", "-q:v", "2", outputFilePath};
            } else {
                command = new String[]{"-y", "-i", url, "-vframes", "1", "-q:v", "2", outputFilePath};
            }

            Log.i(TAG, String.join(" ", command));
            long start = System.currentTimeMillis();

            // execute blocks this thread until FFmpeg exits, and the method is marked to run off
            // the UI thread. A return code of 0 means FFmpeg succeeded.
            int rc = FFmpeg.execute(command);

            long end = System.currentTimeMillis();
            Log.i(TAG, String.valueOf(end - start));

            if (rc == 0 && saveImageToGallery(context, outputFilePath) != null) {
                return "0";
            }

        }
        return "1";
    }


    @UniJSMethod(uiThread = false)
    public String startRecording(JSONObject options) {
        // A recordingId other than -1 means an execution has not yet been stopped.
        if(recordingId != -1) {
            return "当前正在录制，请先停止";
        }
        url = options.getString("url");
        String fileName = options.getString("fileName");

        if(url == null || "".equals(url.trim())) {
            return "url参数为空";
        }
        if(fileName == null || "".equals(fileName.trim())) {
            return "fileName参数为空";
        }

        // If the context is not an Activity, nothing is recorded, yet the method still returns
        // "0".
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            context = mUniSDKInstance.getContext();

            outputFilePath = WXEnvironment.getFilesDir(context) + "/" + fileName;
            doRecording();
        }
        return "0";
    }

    private void doRecording() {
        if (!isRecording) {
            final String[] command;
            boolean isRtsp = url.toLowerCase().contains("rtsp://");
            if (isRtsp) {
                // "-c:v copy" stores the video stream without re-encoding it, and "-f mp4" forces
                // the MP4 container whatever extension fileName has.
                command = new String[]{"-y", "-rtsp_transport", "tcp", "-i",
                        url, "-c:v", "copy", "-f", "mp4", outputFilePath};
            } else {
                command = new String[]{"-y", "-i", url, "-c:v", "copy", "-f", "mp4", outputFilePath};
            }
            Log.i(TAG, String.join(" ", command));
            // 开始录制
            recorded = new CompletableFuture<>();
            // The future is created before executeAsync, so the callback always has one to
            // complete. The returned id is what stopRecording later cancels.
            recordingId = FFmpeg.executeAsync(command, (executionId, rc) -> {
                Log.d(TAG, "Execution ID: " + executionId + ", Return Code: " + rc);
                // Return codes 0 and 255 are both logged as success. For any code, the future is
                // completed with rc.
                if (rc == 255 || rc == 0) {
                    Log.i(TAG, "recorded success");
                } else {
                    Log.e(TAG, "recording error:" + rc);
                }
                recorded.complete(rc);
            });
            isRecording = true;
        } else {
            Log.i(TAG, "recorder already started.");
        }
    }

    @UniJSMethod(uiThread = false)
    public int stopRecording() {
        if (isRecording) {
            // Cancelling and then joining waits for the callback, which guarantees FFmpeg has
            // stopped writing before the copy. Resetting recordingId to -1 lets startRecording run
            // again.
            FFmpeg.cancel(recordingId);
            recorded.join();
            isRecording = false;
            recordingId = -1;
            Log.i(TAG, "stopped");


            // 保存视频到相册
            if (saveVideoToGallery(context, outputFilePath) != null) {
                return 0;
            }
        } else {
            Log.i(TAG, "no recording process.");
        }
        return -1;
    }

    /**
     * Returns null when the file is missing or does not decode as a bitmap. The image is
     * re-encoded as JPEG at quality 95, so the Pictures entry is a JPEG whatever the source format
     * was. The original file name is kept as the display name.
     */
    public static Uri saveImageToGallery(Context context, String imagePath) {
        File imageFile = new File(imagePath);
        if (!imageFile.exists()) {
            return null;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            return null;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageFile.getName());
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

        try (OutputStream os = resolver.openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, os);
            os.flush();
            return uri;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies the bytes unchanged in 1024-byte chunks into a Movies entry named "VID_" plus the
     * current time in milliseconds. Any exception returns null, and the source file in the app
     * files directory is left in place.
     */
    public static Uri saveVideoToGallery(Context context, String videoPath) {


        try {
            File videoFile = new File(videoPath);
            if (!videoFile.exists()) {
                return null;
            }

            // 创建 ContentValues 用于存放视频信息
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "VID_" + System.currentTimeMillis() + ".mp4");
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
            contentValues.put(MediaStore.Video.VideoColumns.IS_PRIVATE, 0);  // 确保视频可以公开访问

            ContentResolver resolver = context.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);

            // 将视频文件数据写入到相册中
            try (InputStream in = new FileInputStream(videoFile); OutputStream out = resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
                out.flush();
            }
            // 返回视频在相册中的 URI
            return uri;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
