/*
 * Builds the world MainActivity runs in for the tests. It registers a cutter with one bulk OUT and
 * one bulk IN endpoint with the shadow UsbManager, brings the activity through setup, and records
 * in dartCalls each call the app makes to the Dart side. call sends a method from the Dart side
 * and returns a Reply that is filled when the handler answers, which may be after call returns.
 * grantUsb plays the user and the system granting access, and waitFor polls for background work.
 */
package co.briterel.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.*;
import android.os.Looper;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays MainActivity's surroundings: a USB device, the user and system, and the Dart side. */
class Host {
  static final String USB = "briterel.clearplex.com/usb";
  static final String CAMERA = "co.briterel/native_camera";
  /** The action UsbService.requestPermissions puts in its PendingIntent. */
  static final String PERMISSION = "com.briterel.USB_PERMISSION";
  final UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
  final UsbDevice device;
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  /** The calls the app made on the Dart side. */
  final List<MethodCall> dartCalls = new ArrayList<>();

  Host(int vendorId, boolean permitted) {
    UsbInterface bulk = new UsbInterface(0, 0, "bulk", 7, 1, 2);
    // Address 0x01 has bit 7 clear, so it is OUT, and 0x82 has it set, so it is IN: the bulk pair
    // UsbNetworkDevice.open looks for.
    bulk.setEndpoints(new UsbEndpoint[] {
        new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
    UsbConfiguration configuration = new UsbConfiguration(1, "cfg", 0, 50);
    configuration.setInterfaces(new UsbInterface[] {bulk});
    device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x0020, 0, 0, 0, "Maker",
            "Cutter", "1.10", new UsbConfiguration[] {configuration}, "SN42", false, false, false,
            false, false)
        .build(new IUsbSerialReader.Stub() {
          @Override
          public String getSerial(String packageName) {
            return "SN42";
          }
        });
    // The device is plugged in before the activity exists, so MainActivity's scan during setup
    // already sees it; permitted says whether access was granted beforehand.
    shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
    // setup runs create, start and resume, so configureFlutterEngine and the plug-ins' activity
    // attach have run by the time the constructor returns.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    activity.getFlutterEngine().getDartExecutor().setDartSide((call, result) -> dartCalls.add(call));
  }

  /** A call from the Dart side; its reply. */
  Reply call(String channel, String method, Object arguments) {
    Reply reply = new Reply();
    activity.getFlutterEngine().getDartExecutor().call(channel, method, arguments, reply);
    return reply;
  }

  /** The user grants the USB permission and the system reports it. */
  void grantUsb() {
    // Access is recorded first, so the app's permission checks after the broadcast agree with it.
    shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
    activity.sendBroadcast(new Intent(PERMISSION)
        .putExtra(UsbManager.EXTRA_DEVICE, device)
        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    // Runs the queued broadcast on the main looper, so the receiver has acted before grantUsb
    // returns.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void waitFor(Callable<Boolean> condition) throws Exception {
    // Polls every 10 ms and fails after 500 tries, about 5 s.
    for (int i = 0; !condition.call(); i++) {
      org.junit.Assert.assertTrue("timed out", i < 500);
      Thread.sleep(10);
    }
  }

  /**
   * done turns true on either answer; value stays null for notImplemented.
   */
  static final class Reply implements Result {
    Object value;
    boolean done;
    boolean notImplemented;

    @Override
    public void success(Object result) {
      value = result;
      done = true;
    }

    @Override
    public void notImplemented() {
      notImplemented = done = true;
    }
  }
}
