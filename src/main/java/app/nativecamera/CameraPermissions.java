/*
 * Holds the fixed camera settings the plugin reads: the back lens for the CameraX selector and the
 * one camera permission to check and request.
 */
package app.nativecamera;

import android.Manifest;

import androidx.camera.core.CameraSelector;

public final class CameraPermissions {
  private static final int lensFacing = CameraSelector.LENS_FACING_BACK;
  private static final String[] requiredPermissions = new String[] {Manifest.permission.CAMERA};

  public static int getLensFacing() {
    return lensFacing;
  }

  public static String[] getRequiredPermissions() {
    return requiredPermissions;
  }
}
