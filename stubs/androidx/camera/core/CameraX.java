// Stand-in for CameraX and the camera device, a back lens: while a bound owner's lifecycle is
// started, it asks each bound Preview's SurfaceProvider for a surface, and lets it go on stop.
package androidx.camera.core;

import android.content.Context;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import java.util.ArrayList;
import java.util.List;

public final class CameraX {
  /** Every surface request the camera made, for a test to look at. */
  public static final List<SurfaceRequest> surfaceRequests = new ArrayList<>();

  private static boolean initialized;

  private CameraX() {}

  /**
   * Context and config are ignored here.
   */
  public static void initialize(Context context, CameraXConfig config) {
    initialized = true;
  }

  public static void bindToLifecycle(
      LifecycleOwner owner, CameraSelector selector, final Preview... previews) {
    if (!initialized) {
      throw new IllegalStateException("CameraX is not initialized");
    }
    if (selector.lensFacing != CameraSelector.LENS_FACING_BACK) {
      throw new IllegalArgumentException("No camera with lens facing " + selector.lensFacing);
    }
    owner
        .getLifecycle()
        .addObserver(
            new LifecycleEventObserver() {
              private final List<SurfaceRequest> open = new ArrayList<>();

              @Override
              public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_START) {
                  for (Preview preview : previews) {
                    SurfaceRequest request = new SurfaceRequest(preview.targetResolution);
                    open.add(request);
                    surfaceRequests.add(request);
                    preview.surfaceProvider.onSurfaceRequested(request);
                  }
                } else if (event == Lifecycle.Event.ON_STOP) {
                  for (SurfaceRequest request : open) {
                    request.release();
                  }
                  open.clear();
                }
              }
            });
  }
}
