/*
 * Drives NativeCameraPlugin through MainActivity under Robolectric, with Host playing the Dart
 * side on the camera channel. The tests check that checkCameraAccess asks for the camera
 * permission with request code 22 and replies only once the result comes, or at once when it is
 * already granted. They also check that initialize gives the camera's 1920×1080 request the
 * texture's surface, that this still holds after a detach and reattach for a config change, and
 * that methods the plug-in doesn't know are answered as not implemented.
 */
package co.briterel.mobile;

import static co.briterel.mobile.Host.CAMERA;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Size;
import androidx.camera.core.CameraX;
import androidx.camera.core.SurfaceRequest;
import app.nativecamera.NativeCameraPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
  /**
   * Vendor 0x1234 is not a listed cutter, and JUnit makes a new instance per test, so each test
   * gets a fresh activity.
   */
  private final Host host = new Host(0x1234, false);
  private static final String[] camera = {Manifest.permission.CAMERA};

  /** The user answers in an activity of its own, as one request at a time is served. */
  private static Host.Reply askAndAnswer(Host host, int answer) {
    Host.Reply reply = host.call(CAMERA, "checkCameraAccess", null);
    // The reply waits, since the plug-in can answer only after the permission result arrives.
    assertFalse(reply.done);
    assertEquals(22, shadowOf(host.activity).getLastRequestedPermission().requestCode);
    assertArrayEquals(camera, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
    // The grant is recorded in the app before the result is delivered, so any permission check
    // made while handling it agrees with the answer.
    if (answer == PackageManager.PERMISSION_GRANTED) {
      shadowOf(host.activity.getApplication()).grantPermissions(camera);
    }
    // The activity hands the result to the plug-ins' binding; the caller then reads the reply's
    // value.
    host.activity.onRequestPermissionsResult(22, camera, new int[] {answer});
    return reply;
  }

  @Test
  public void checkCameraAccessAsksTheUserAndAnswersTheirChoice() {
    assertEquals(false, askAndAnswer(host, PackageManager.PERMISSION_DENIED).value);
    // A fresh Host, so the grant starts from an activity where the permission was never asked.
    assertEquals(true, askAndAnswer(new Host(0x1234, false), PackageManager.PERMISSION_GRANTED).value);
  }

  @Test
  public void checkCameraAccessIsTrueAtOnceWhenGranted() {
    shadowOf(host.activity.getApplication()).grantPermissions(camera);
    assertEquals(true, host.call(CAMERA, "checkCameraAccess", null).value);
    // No request was made, so the shadow has no last requested permission.
    assertNull(shadowOf(host.activity).getLastRequestedPermission());
  }

  @Test
  public void initializeGivesTheCameraTheTextureSurface() throws Exception {
    Map<?, ?> reply = (Map<?, ?>) host.call(CAMERA, "initialize", null).value;
    assertTrue(reply.get("textureId") instanceof Long);
    // The activity is already started when initialize binds, and a lifecycle observer added late
    // is brought up to the current state, so it gets ON_START and the request exists when
    // initialize returns; the list is static, so the newest entry is this one.
    SurfaceRequest request = CameraX.surfaceRequests.get(CameraX.surfaceRequests.size() - 1);
    assertEquals(new Size(1920, 1080), request.getResolution());
    assertNotNull(shadowOf(request.getSurface()).getSurfaceTexture());
    // Pausing and stopping sends ON_STOP, which releases the request and runs the provider's
    // result consumer on its executor; waitFor then allows up to 5 s for the NCAMERA log line.
    host.controller.pause().stop();
    Host.waitFor(() -> ShadowLog.getLogsForTag("NCAMERA").stream()
        .anyMatch(log -> log.msg.equals("Provided surface")));
  }

  @Test
  public void theSurfaceIsStillProvidedAfterAConfigChange() throws Exception {
    // A second plug-in is added and taken through attach, a detach for a config change and a
    // reattach.
    NativeCameraPlugin plugin = new NativeCameraPlugin();
    host.activity.getFlutterEngine().getPlugins().add(plugin);
    plugin.onAttachedToActivity(new ActivityPluginBinding(host.activity));
    plugin.onDetachedFromActivityForConfigChanges();
    plugin.onReattachedToActivityForConfigChanges(new ActivityPluginBinding(host.activity));
    // The same texture checks must pass after the config change.
    initializeGivesTheCameraTheTextureSurface();
  }

  @Test
  public void startAndStopAreAcknowledgedAndOthersNotImplemented() {
    Host.Reply start = host.call(CAMERA, "start", null);
    Host.Reply stop = host.call(CAMERA, "stop", null);
    assertTrue(start.done && start.value == null && stop.done && stop.value == null);
    // Any other method on the camera channel gets notImplemented.
    assertTrue(host.call(CAMERA, "zoom", null).notImplemented);
  }
}
