// Stand-in for the Flutter embedding's DartExecutor: the messenger between the app's channels and
// the Dart side, which the example or a test plays.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
  private final Map<String, MethodCallHandler> handlers = new HashMap<>();
  private MethodCallHandler dartSide;

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  @Override
  public void setMethodCallHandler(String channel, MethodCallHandler handler) {
    handlers.put(channel, handler);
  }

  @Override
  public void invokeMethod(String channel, String method, Object arguments) {
    if (dartSide != null) {
      dartSide.onMethodCall(new MethodCall(method, arguments), null);
    }
  }

  /** Sets what hears the app's calls on the Dart side. */
  public void setDartSide(MethodCallHandler dartSide) {
    this.dartSide = dartSide;
  }

  /** A call from the Dart side on the channel; not implemented when no handler is set. */
  public void call(String channel, String method, Object arguments, Result result) {
    MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      handler.onMethodCall(new MethodCall(method, arguments), result);
    }
  }
}
