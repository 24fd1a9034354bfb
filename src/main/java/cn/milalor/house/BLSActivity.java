/*
 * A Flutter screen whose engine answers only the "pay" call on bls_channel. It replies with an
 * error when orderId or amount is missing, and otherwise with a two-entry string map. Every other
 * method name gets notImplemented.
 */
package cn.milalor.house;

import androidx.annotation.NonNull;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class BLSActivity extends FlutterActivity {

    private static final String CHANNEL_NAME = "bls_channel";
    private MethodChannel channel;

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // This runs after the superclass setup, so this handler is the last one set on bls_channel
        // for this engine's messenger. It replaces any earlier handler registered under that name.
        setupChannel(flutterEngine);
    }

    private void setupChannel(@NonNull FlutterEngine flutterEngine) {
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL_NAME);
        channel.setMethodCallHandler((call, result) -> {
            if (call.method.equals("pay")){
                handlePay(call, result);
            }else {
                result.notImplemented();
            }
        });
    }

    private void handlePay(MethodCall call, MethodChannel.Result result){
        String orderId = call.argument("orderId");
        // The assignment casts the value, so amount must arrive as a Dart double; a Dart int
        // arrives as Integer and throws ClassCastException.
        Double amount = call.argument("amount");

        if (orderId == null || amount == null) {
            result.error("INVALID_ARGUMENTS", "Order ID or amount is null", null);
            return;
        }

        Map<String, String> payResultMap =  new HashMap<>();
        payResultMap.put("success","success");
        payResultMap.put("message","message");
        result.success(payResultMap);
    }

}
