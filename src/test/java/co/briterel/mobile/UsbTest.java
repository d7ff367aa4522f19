/*
 * Checks UsbService through MainActivity's USB channel, with Host as the system and user and
 * ShadowCutterConnection as the cutter, whose static state each newly opened connection resets.
 * The tests cover asking for permission only for a listed vendor, the machine info map,
 * refreshing, plain sends and receives, and disconnecting. sendFile replies with the file size at
 * once and streams in the background, so getFileBytesSent is polled, and its negative values
 * report failures.
 */
package co.briterel.mobile;

import static co.briterel.mobile.Host.USB;
import static cutter.ShadowCutterConnection.received;
import static org.junit.Assert.*;

import android.app.PendingIntent;
import android.content.Intent;
import cutter.ShadowCutterConnection;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Semaphore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbTest {
  private static final int GRAPHTEC = 0x0B4D;

  /**
   * Looks up a broadcast PendingIntent for the permission action with request code 0 without
   * making one; non-null means the app asked for USB access.
   */
  private static boolean permissionAsked(Host host) {
    return PendingIntent.getBroadcast(host.activity, 0, new Intent(Host.PERMISSION),
        PendingIntent.FLAG_NO_CREATE) != null;
  }

  private static Map<?, ?> info(Host host) {
    return (Map<?, ?>) host.call(USB, "getMachineInfo", null).value;
  }

  private static Object send(Host host, String method, String filename) {
    return host.call(USB, method, Collections.singletonMap("filename", filename)).value;
  }

  private static File file(int size) throws Exception {
    byte[] bytes = new byte[size];
    // Seeded with the size, so the content is random yet the same on each run.
    new Random(size).nextBytes(bytes);
    return Files.write(File.createTempFile("cut", ".bin").toPath(), bytes).toFile();
  }

  @Test
  public void connectMachineAsksForTheListedCutterAndHoldsItOnceGranted() {
    Host host = new Host(GRAPHTEC, false);
    assertEquals(true, host.call(USB, "connectMachine", null).value);
    assertTrue(permissionAsked(host));
    host.grantUsb();
    assertEquals("usbConnect", host.dartCalls.get(0).method);
    // The vendor id reaches Dart as decimal text: 0x0B4D gives "2893".
    assertEquals(Integer.toString(GRAPHTEC), ((Map<?, ?>) host.dartCalls.get(0).arguments).get("VendorId"));
  }

  @Test
  public void connectMachineAsksNothingForOtherVendors() {
    // 0x1234 is not listed, so connectMachine still replies true but makes no request.
    Host host = new Host(0x1234, false);
    assertEquals(true, host.call(USB, "connectMachine", null).value);
    assertFalse(permissionAsked(host));
  }

  @Test
  public void machineInfoIsTheCutterHeldFromTheStartOrTheDefaults() {
    Host host = new Host(GRAPHTEC, true);
    assertFalse(permissionAsked(host));
    // ProductId 32 is 0x0020; Version and SerialNumber come from the built device.
    assertEquals("{VendorId=2893, ProductId=32, Version=1.10, SerialNumber=SN42}", info(host).toString());
    host = new Host(0x1234, true);
    // With no cutter held, the strings are empty and ProductId is null.
    assertEquals("{VendorId=, ProductId=null, Version=, SerialNumber=}", info(host).toString());
  }

  @Test
  public void refreshConnectedMachineReopensAndTellsDart() {
    Host host = new Host(GRAPHTEC, true);
    // The shadow's constructor clears the flag, so finding it false afterwards shows a new
    // connection was opened.
    ShadowCutterConnection.unplugged = true;
    assertEquals(true, host.call(USB, "refreshConnectedMachine", null).value);
    assertFalse(ShadowCutterConnection.unplugged);
    assertEquals("usbConnect", host.dartCalls.get(0).method);
  }

  @Test
  public void bytesGoToTheCutterAndItsReplyComesBackAsText() {
    Host host = new Host(GRAPHTEC, true);
    host.call(USB, "sendBytes", Collections.singletonMap("printBytes", "TB99".getBytes()));
    assertEquals("TB99", received.toString());
    // With no queued reply the IN transfer times out and the text is empty.
    assertEquals("", host.call(USB, "recvBytes", null).value);
    ShadowCutterConnection.replies.add("OK\r".getBytes());
    assertEquals("OK\r", host.call(USB, "recvBytes", null).value);
  }

  @Test
  public void sendFileStreamsTheWholeFile() throws Exception {
    Host host = new Host(GRAPHTEC, true);
    File file = file(40000);
    // The size comes back as a Long before the bytes are sent.
    assertEquals(40000L, send(host, "sendFile", file.getPath()));
    // The count comes back as an Integer, so it is compared with 40000, not 40000L.
    Host.waitFor(() -> send(host, "getFileBytesSent", null).equals(40000));
    assertArrayEquals(Files.readAllBytes(file.toPath()), received.toByteArray());
  }

  @Test
  public void sendFileReportsItsFailuresAndStops() throws Exception {
    // -1 when no cutter is held, as for vendor 0x1234.
    assertEquals(-1, send(new Host(0x1234, true), "sendFile", "x"));
    Host host = new Host(GRAPHTEC, true);
    // A missing file name gives -2 at once; a path that can't be read reports -2 through the byte
    // count instead.
    assertEquals(-2, send(host, "sendFile", null));
    send(host, "sendFile", "/no/such/file");
    Host.waitFor(() -> send(host, "getFileBytesSent", null).equals(-2));

    File file = file(40000);
    // With every transfer failing, the count ends at -3.
    ShadowCutterConnection.unplugged = true;
    send(host, "sendFile", file.getPath());
    Host.waitFor(() -> send(host, "getFileBytesSent", null).equals(-3));

    ShadowCutterConnection.unplugged = false;
    // Each write now needs a permit; with none, the sender blocks until one comes or its timeout
    // passes.
    Semaphore busy = ShadowCutterConnection.busy = new Semaphore(0);
    send(host, "sendFile", file.getPath());
    Host.waitFor(busy::hasQueuedThreads);
    // stopFile arrives while the first write is waiting.
    send(host, "stopFile", null);
    // Three permits allow at most three writes; the count must reach 15000 and stay there.
    busy.release(3);
    Host.waitFor(() -> send(host, "getFileBytesSent", null).equals(15000));
    // The pause gives any further write time to show up before checking that none came.
    Thread.sleep(200);
    assertEquals(15000, received.size());
  }

  @Test
  public void disconnectMachineTellsDartAndClosesTheCutter() {
    Host host = new Host(GRAPHTEC, true);
    assertEquals(true, host.call(USB, "disconnectMachine", null).value);
    assertEquals("usbDisconnect", host.dartCalls.get(0).method);
    // The shadow's close sets closed, and an empty VendorId shows the service no longer holds the
    // cutter.
    assertTrue(ShadowCutterConnection.closed);
    assertEquals("", info(host).get("VendorId"));
  }
}
