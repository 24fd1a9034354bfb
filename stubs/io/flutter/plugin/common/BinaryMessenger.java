// Stand-in for the Flutter engine's messenger, with the Dart side's end of each channel. It keeps
// one handler per channel name, the last one set. Values pass as plain Java objects, no codec.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, Consumer<MethodCall>> dartListeners = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void sendToDart(String channel, MethodCall call) {
        dartListeners.getOrDefault(channel, ignored -> { }).accept(call);
    }

    /** The Dart side's handler for the calls that the platform invokes on a channel. */
    public void setDartListener(String channel, Consumer<MethodCall> listener) {
        dartListeners.put(channel, listener);
    }

    /**
     * The Dart side's invokeMethod: the handler's success value; PlatformException for its error or
     * what it throws; MissingPluginException for no handler or notImplemented.
     */
    public Object invokeFromDart(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        Answer answer = new Answer();
        if (handler == null) {
            answer.notImplemented();
        } else {
            try {
                handler.onMethodCall(new MethodCall(method, arguments), answer);
            } catch (RuntimeException e) {
                answer.error("error", e.getMessage(), null);
            }
        }
        if (answer.failure != null) {
            throw answer.failure;
        }
        return answer.value;
    }

    private static class Answer implements MethodChannel.Result {
        Object value;
        RuntimeException failure = new IllegalStateException("no answer: the Dart side waits forever");

        @Override
        public void success(Object result) {
            value = result;
            failure = null;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            failure = new PlatformException(errorCode, errorMessage);
        }

        @Override
        public void notImplemented() {
            failure = new MissingPluginException();
        }
    }

    public static class PlatformException extends RuntimeException {
        public final String code;

        PlatformException(String code, String message) {
            super(code + ": " + message);
            this.code = code;
        }
    }

    public static class MissingPluginException extends RuntimeException {
    }
}
