// Stand-in for the Flutter embedding's ActivityPluginBinding: the host activity as a plug-in sees it.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import androidx.lifecycle.Lifecycle;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;
import java.util.ArrayList;
import java.util.List;

public final class ActivityPluginBinding {
  private final FlutterActivity activity;
  private final List<RequestPermissionsResultListener> listeners = new ArrayList<>();

  public ActivityPluginBinding(FlutterActivity activity) {
    this.activity = activity;
  }

  public Activity getActivity() {
    return activity;
  }

  public Lifecycle getLifecycle() {
    return activity.getLifecycle();
  }

  public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
    listeners.add(listener);
  }

  public void removeRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
    listeners.remove(listener);
  }

  /** Hands the activity's permission result to the listeners until one handles it. */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    for (RequestPermissionsResultListener listener : new ArrayList<>(listeners)) {
      // This stub returns at the first listener that reports handling, while Flutter's binding
      // calls every listener and returns whether any handled.
      if (listener.onRequestPermissionsResult(requestCode, permissions, results)) {
        return;
      }
    }
  }
}
