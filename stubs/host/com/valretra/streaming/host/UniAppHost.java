/*
 * Calls module methods by reflection on the caller's thread and ignores UniJSMethod's uiThread
 * flag, which the uni-app runtime honours by running such methods on the main thread.
 */
package com.valretra.streaming.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.uniplugin.TestModuleFfmpeg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the uni-app runtime: runs a calls file of "Module.method {json}", "wait MS" and "type TEXT". */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {

    private AbsSDKInstance instance;
    private final Map<String, UniModule> modules = new HashMap<>();
    private UniModule caller;
    public IntentForResult started;
    public Activity page;

    @Test
    public void run() throws Exception {
        TestModuleFfmpeg.RTSP_URL = System.getProperty("rtsp.url", TestModuleFfmpeg.RTSP_URL);
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] parts = line.trim().split(" ", 2);
            if (parts[0].equals("wait")) {
                Thread.sleep(Long.parseLong(parts[1]));
            } else if (parts[0].equals("type")) {
                type(parts[1]);
            } else if (!parts[0].isEmpty()) {
                String[] name = parts[0].split("\\.");
                JSONObject options = JSON.parseObject(parts.length > 1 ? parts[1] : "{}");
                System.out.println(line + " -> " + call(name[0], name[1], options));
            }
        }
    }

    public void start() {
        ShadowLog.stream = System.out;
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        instance = new AbsSDKInstance(Robolectric.setupActivity(Activity.class));
    }

    public UniModule module(String name) throws Exception {
        if (!modules.containsKey(name)) {
            String registration = Files.readString(Paths.get("src/main/assets/dcloud_uniplugins.json"));
            List<?> classes = (List<?>) JSONPath.eval(JSON.parse(registration),
                    "$..plugins[type='module'][name='" + name + "'].class");
            UniModule module = (UniModule) Class.forName((String) classes.get(0)).newInstance();
            module.mUniSDKInstance = instance;
            modules.put(name, module);
        }
        return modules.get(name);
    }

    public Object call(String name, String method, JSONObject options) throws Exception {
        UniModule module = module(name);
        for (Method candidate : module.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.isAnnotationPresent(UniJSMethod.class)) {
                Object[] args = new Object[candidate.getParameterCount()];
                for (int i = 0; i < args.length; i++) {
                    // Each callback parameter gets a callback that does nothing, and every other
                    // parameter gets the same options object, whereas the uni-app runtime passes
                    // JavaScript's arguments in order.
                    args[i] = candidate.getParameterTypes()[i] == UniJSCallback.class ? new UniJSCallback() {} : options;
                }
                Object result = candidate.invoke(module, args);
                IntentForResult next = shadowOf((Activity) instance.getContext()).getNextStartedActivityForResult();
                if (next != null) {
                    started = next;
                    caller = module;
                    page = Robolectric.buildActivity(Class.forName(next.intent.getComponent().getClassName())
                            .asSubclass(Activity.class), next.intent).setup().get();
                }
                return result;
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Types into the page, presses its button and hands the result to the module. */
    public void type(String text) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) layout.getChildAt(0)).setText(text);
        layout.getChildAt(1).performClick();
        // A page's result reaches the module only when type is called, not when the page finishes
        // on its own as it would in the uni-app runtime.
        caller.onActivityResult(started.requestCode, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }
}
