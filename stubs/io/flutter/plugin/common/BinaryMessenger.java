// Stand-in for the Flutter embedding's BinaryMessenger: carries method calls between the app and
// the Dart side by channel name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /** Sets (or, with null, clears) the handler of the Dart side's calls on the channel. */
  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

  /** Sends a call from the app to the Dart side. */
  void invokeMethod(String channel, String method, Object arguments);
}
