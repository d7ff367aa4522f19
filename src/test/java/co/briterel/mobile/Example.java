/*
 * Runs the README's walk-through and prints each step. The user grants the camera, the cutter is
 * connected and granted, bytes go out and a queued reply comes back, and a 20000-byte job file is
 * streamed until all of it is reported sent before the cutter is disconnected. The Dart side here
 * prints each call the app makes to it.
 */
package co.briterel.mobile;

import static co.briterel.mobile.Host.CAMERA;
import static co.briterel.mobile.Host.USB;
import static cutter.ShadowCutterConnection.received;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import cutter.ShadowCutterConnection;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's example: MainActivity with a cutter plugged in, a user, and a Dart side. */
@RunWith(RobolectricTestRunner.class)
public class Example {
  /**
   * 0x0B4D is the listed Graphtec id, and the device starts without USB permission, so
   * connectMachine has to ask.
   */
  private final Host host = new Host(0x0B4D, false);

  private void show(String channel, String method, Object arguments) {
    System.out.println(method + " -> " + host.call(channel, method, arguments).value);
  }

  @Test
  public void run() throws Exception {
    host.activity.getFlutterEngine().getDartExecutor().setDartSide(
        (call, result) -> System.out.println("app calls Dart: " + call.method + " " + call.arguments));
    String[] camera = {Manifest.permission.CAMERA};
    Host.Reply access = host.call(CAMERA, "checkCameraAccess", null);
    shadowOf(host.activity.getApplication()).grantPermissions(camera);
    // Result 0 is PERMISSION_GRANTED; the reply is only filled after this.
    host.activity.onRequestPermissionsResult(22, camera, new int[] {0});
    System.out.println("checkCameraAccess -> " + access.value);
    show(CAMERA, "initialize", null);
    show(USB, "connectMachine", null);
    host.grantUsb();
    show(USB, "getMachineInfo", null);
    show(USB, "sendBytes", Collections.singletonMap("printBytes", "FS3;TB71".getBytes()));
    System.out.println("cutter received: " + received);
    // Queued before recvBytes, so its IN transfer has a reply to return.
    ShadowCutterConnection.replies.add("CUTTER READY".getBytes());
    show(USB, "recvBytes", null);
    File job = File.createTempFile("job", ".gp");
    Files.write(job.toPath(), new byte[20000]);
    show(USB, "sendFile", Collections.singletonMap("filename", job.getPath()));
    Host.waitFor(() -> host.call(USB, "getFileBytesSent", null).value.equals(20000));
    show(USB, "getFileBytesSent", null);
    System.out.println("cutter received " + received.size() + " bytes in all");
    show(USB, "disconnectMachine", null);
  }
}
