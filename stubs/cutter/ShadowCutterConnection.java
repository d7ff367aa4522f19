// Stand-in for the cutter, a USB device: a Robolectric shadow of UsbDeviceConnection, registered in
// robolectric.properties. Bulk OUT bytes are what the cutter received; bulk IN returns what it was
// given to send, or -1 after the timeout. Each connection opened starts the cutter afresh.
package cutter;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowCutterConnection {
  public static final ByteArrayOutputStream received = new ByteArrayOutputStream();
  /** Replies the cutter sends, one per IN transfer. */
  public static final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
  /** Unplugged: every transfer fails. */
  public static volatile boolean unplugged;
  /** Busy when set: each write waits for a permit, up to its timeout. */
  public static volatile Semaphore busy;
  public static volatile boolean closed;

  @Implementation
  protected void __constructor__(UsbDevice device) {
    received.reset();
    replies.clear();
    unplugged = false;
    busy = null;
    closed = false;
  }

  @Implementation
  protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
    // Claiming always succeeds here; the platform's claimInterface can fail and return false.
    return true;
  }

  @Implementation
  protected void close() {
    closed = true;
  }

  @Implementation
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
    try {
      if (unplugged) {
        return -1;
      }
      if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
        byte[] reply = replies.poll(timeout, TimeUnit.MILLISECONDS);
        if (reply == null) {
          return -1;
        }
        int count = Math.min(length, reply.length);
        System.arraycopy(reply, 0, buffer, 0, count);
        return count;
      }
      Semaphore permits = busy;
      if (permits != null && !permits.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
        return -1;
      }
      received.write(buffer, 0, length);
      return length;
    } catch (InterruptedException e) {
      return -1;
    }
  }
}
