// Stand-in for CameraX's Preview use case: a target resolution and a surface provider.
package androidx.camera.core;

import android.util.Size;

public final class Preview {
  final Size targetResolution;
  SurfaceProvider surfaceProvider;

  private Preview(Size targetResolution) {
    this.targetResolution = targetResolution;
  }

  /**
   * Only stored here; CameraX, when the preview is already bound, also sends the new provider a
   * surface request.
   */
  public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    this.surfaceProvider = surfaceProvider;
  }

  public interface SurfaceProvider {
    void onSurfaceRequested(SurfaceRequest request);
  }

  public static final class Builder {
    private Size targetResolution = new Size(640, 480);

    public Builder setTargetResolution(Size targetResolution) {
      this.targetResolution = targetResolution;
      return this;
    }

    public Preview build() {
      return new Preview(targetResolution);
    }
  }
}
