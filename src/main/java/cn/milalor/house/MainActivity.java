/*
 * Flutter Android entry activity that, during engine setup, adds BLSPlugin and answers the
 * "getGitInfo" call on a method channel with the git hash and branch baked into BuildConfig.
 */
package cn.milalor.house;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends FlutterActivity {
    /**
     * Dart code must use this exact channel name, or its calls never reach the handler below.
     */
    private static final String CHANNEL = "cn.milalor.house/version";

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // 注册原生插件
        flutterEngine.getPlugins().add(new BLSPlugin());

        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
                .setMethodCallHandler(
                        (call, result) -> {
                            // Any other method name is answered with notImplemented, which the
                            // Dart caller sees as a MissingPluginException.
                            if (call.method.equals("getGitInfo")) {
                                // The standard codec sends this HashMap to Dart as a map with
                                // string keys and values.
                                Map<String, String> info = new HashMap<>();
                                info.put("hash", BuildConfig.GIT_HASH);
                                info.put("branch", BuildConfig.GIT_BRANCH);
                                result.success(info);
                            } else {
                                result.notImplemented();
                            }
                        }
                );
    }
}
