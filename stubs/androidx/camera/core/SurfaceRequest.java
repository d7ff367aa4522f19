// Stand-in for CameraX's SurfaceRequest: the camera's ask for a surface of a resolution; the
// Result reaches the provider's consumer, on its executor, once the camera lets the surface go.
package androidx.camera.core;

import android.util.Size;
import android.view.Surface;
import androidx.core.util.Consumer;
import java.util.concurrent.Executor;

public final class SurfaceRequest {
  private final Size resolution;
  private Surface surface;
  private Executor executor;
  private Consumer<Result> listener;

  SurfaceRequest(Size resolution) {
    this.resolution = resolution;
  }

  public Size getResolution() {
    return resolution;
  }

  /** The surface that was provided, or null. */
  public Surface getSurface() {
    return surface;
  }

  public void provideSurface(Surface surface, Executor executor, Consumer<Result> listener) {
    this.surface = surface;
    this.executor = executor;
    this.listener = listener;
  }

  void release() {
    if (surface != null) {
      final Consumer<Result> done = listener;
      executor.execute(() -> done.accept(new Result()));
    }
  }

  /** The camera is done with the provided surface. */
  public static final class Result {}
}
