/*
 * Bridges a Flutter MethodChannel to one USB device held in `cutter`, with Dart calls dispatched
 * in the init handler to scanning, permission requests, byte writes and reads, and file streaming.
 * A device becomes `cutter` through attachDevice, or through scanAuthorizedDevice once it has
 * permission; startScan only asks for permission. File sending runs streamFile on a background
 * thread that reports progress through fileBytesSent, which Dart polls, and it stops cooperatively
 * through the shared `sending` flag. Disconnecting tells Dart "usbDisconnect", while
 * sendMachineInfo pushes "usbConnect" with the device details.
 */
package co.briterel.mobile.usb

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import co.briterel.mobile.VendorIds
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.concurrent.atomic.AtomicBoolean

class UsbService(private val activity: FlutterActivity, private val flutterEngine: FlutterEngine) {
    private val usbManager =
        activity.activity.getSystemService(Context.USB_SERVICE) as UsbManager
    private var cutter: UsbNetworkDevice? = null
    /**
     * Per-chunk write timeout for file streaming, 300000 ms or five minutes, much longer than the
     * 250 ms default of writeBytes.
     */
    private val timeoutMillis = 300000
    /**
     * Holds the running byte count while streaming, or an outcome code: -1 no device, -2 file not
     * found, -3 failed write.
     */
    private var fileBytesSent = -1
    /**
     * Shared between the channel handler, which sets or clears it, and the send thread, which
     * checks it after each chunk.
     */
    private val sending = AtomicBoolean(false)
    private var sendThread : Thread?= null

    init {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "briterel.clearplex.com/usb")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "getMachineInfo" -> {
                        // With no device this still succeeds, returning the default map from
                        // collectMachineInfo.
                        result.success(collectMachineInfo(cutter))
                    }

                    "disconnectMachine" -> {
                        disconnect()
                        result.success(true)
                    }

                    "refreshConnectedMachine" -> {
                        result.success(refreshConnectedMachine())
                    }

                    "sendBytes" -> {
                        // Uses writeBytes with its 250 ms default timeout; a missing "printBytes"
                        // argument skips the write and leaves `sent` null.
                        val sent = call.argument<ByteArray?>("printBytes")?.let { inBytes ->
                            writeBytes(inBytes, cutter)
                        }
                        // False with no device, no bytes or a failed write.
                        result.success(sent == true)
                    }
                    "getFileBytesSent" -> {
                        result.success(fileBytesSent)
                    }
                    "recvBytes" -> {
                        // Waits up to 25 ms by default and gives an empty string when no device is
                        // attached.
                        result.success(receiveBytes())
                    }
                    "sendFile" -> {
                        val filename = call.argument<String?>("filename")
                        // Negative codes are returned in place of a file length, so Dart must
                        // check the sign before treating the result as a size.
                        if (cutter == null) {
                            result.success(-1)
                            return@setMethodCallHandler
                        }
                        if (filename == null) {
                            result.success(-2)
                            return@setMethodCallHandler
                        }
                        val f = File(filename)
                        // Set before the thread runs, so a "stopFile" right after is not lost.
                        sending.set(true)
                        sendThread = Thread{
                            streamFile(f)
                        }
                        sendThread?.start()
                        // Returns at once, before any bytes are written; a missing file reports
                        // length 0 here, and the thread then sets fileBytesSent to -2.
                        result.success(f.length())
                    }
                    "stopFile" -> {
                        // Only clears the flag; the send loop notices after its current chunk,
                        // which can block up to timeoutMillis.
                        sending.set(false)
                        result.success(true)
                    }
                    "connectMachine" -> {
                        connectMachine()
                        result.success(true)
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
    }

    fun streamFile(file: File): Int {
        // Reset so a poll during this send never shows the previous send's count.
        fileBytesSent = 0
        if (cutter == null) {
            fileBytesSent = -1
            return 0
        }
        // Stream a file. Run from a separate thread
        val fstream = try {
            FileInputStream(file)
        } catch (e: FileNotFoundException) {
            fileBytesSent = -2
            return 0
        }
        // A 40000-byte file is read as 15000, 15000 and 10000 bytes, then -1, so fileBytesSent
        // goes 15000, 30000, 40000.
        val buffer = ByteArray(15000)
        var size : Int
        do {
            size = fstream.read(buffer)
            if (size > 0) {
                val res = writeBytesChunk(buffer,  cutter, size, timeoutMillis)
                // Counted before the result is checked; on failure the -3 below replaces the
                // count.
                fileBytesSent += size
                if (!res) {
                    fileBytesSent = -3
                    break
                }
            }
        } while ((size != -1) && sending.get())
        fstream.close()
        if (!sending.get()) {
            Log.d("PROPRO/UsbService", "Warning, sendFile thread was stopped  ## ")
        }
        // Cleared on every exit, so a later "sendFile" starts from a consistent state.
        sending.set(false)
        return 0
    }

    fun receiveBytes(timeOutMs : Int = 25): String {
        return cutter?.receiveBytes(timeOutMs) ?: ""
    }

    fun attachDevice(device: UsbDevice?) {
        // A null device leaves any current device in place.
        device ?: return
        cutter = UsbNetworkDevice(device, usbManager)
    }

    fun disconnect() {
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "briterel.clearplex.com/usb"
        ).invokeMethod("usbDisconnect", "")
        sending.set(false)
        cutter?.close()
        cutter = null
    }

    fun findValidDevice() : UsbDevice? {
        // Returns the first match in the manager's device map, whether or not permission is
        // granted.
        val iterator = usbManager.deviceList.iterator()
        while (iterator.hasNext()) {
            val device = iterator.next().value
            if (device.vendorId in VendorIds.vendorIds) {
                return device
            }
        }
        return null
    }

    fun requestPermissions() {
        // Nothing is requested while a device is already held.
        if (cutter != null) {
            return
        }
        val deviceIterator = usbManager.deviceList.iterator()
        while (deviceIterator.hasNext()) {
            val device = deviceIterator.next().value
            // Every matching device gets a request, not just the first.
            if (device.vendorId in VendorIds.vendorIds) {
                Log.d("PROPRO/UsbService", "INFO   : Detected a valid USB device: Requesting permissions")
                // Request permission to use this device
                usbManager.requestPermission(
                    device,
                    PendingIntent.getBroadcast(
                        activity.activity,
                        0,
                        Intent("com.briterel.USB_PERMISSION"),
                        0
                    )
                )
            }
        }
    }

    fun connectMachine() : Boolean {
        return startScan()
    }

    /**
     * Sends the whole array in one call.
     */
    fun writeBytes (bytes: ByteArray, cutter: UsbNetworkDevice?, timeOutMs : Int = 250) : Boolean {
        return writeBytesChunk(bytes, cutter, bytes.size, timeOutMs)
    }

    fun writeBytesChunk (bytes : ByteArray, cutter: UsbNetworkDevice?, length : Int, timeOutMs : Int) : Boolean{
        // A null device gives false without trying to send.
        return cutter?.sendBytes(bytes, length, timeOutMs) ?: false
    }

    fun refreshConnectedMachine() : Boolean {
        if (cutter != null) {
            // The existing device is reopened and its details pushed to Dart as "usbConnect".
            cutter?.open()
            sendMachineInfo()
            return true
        }
        // Returns true here once permission requests are issued, not when a device is connected.
        return startScan()
    }

    fun scanAuthorizedDevice() : Boolean {
        if (cutter != null) {
            // We have a connected machine

            if (usbManager.hasPermission(cutter?.device)) {
                Log.d("PROPRO/UsbService", "INFO   : Already connected authorized device, scan canceled")
                return refreshConnectedMachine()
            }
            Log.d("PROPRO/UsbService", "ERROR  : Connected to a device without permission, attempting to close device")
            disconnect()
            return false
        }
        // No connected machine: scan for one
        Log.d("PROPRO/UsbService", "INFO   : Scanning for already authorized USB devices")
        val device = findValidDevice() ?: run {
            Log.d("PROPRO/UsbService", "No valid and authorized USB devices detected")
            return false
        }
        if (usbManager.hasPermission(device)) {
            // The device is adopted here without notifying Dart, unlike refreshConnectedMachine.
            cutter = UsbNetworkDevice(device, usbManager)
            Log.d("PROPRO/UsbService", "INFO   : Found a authorized USB device: ${device.hashCode()}")
            return true
        }
        Log.d("PROPRO/UsbService", "WARNING: Found a valid but unauthorized deice: ${device.hashCode()}")
        return false
    }
    fun startScan() : Boolean {
        // Attempts to detect a connected machine
        if  (cutter != null) {
            return false
        }
        Log.d("PROPRO/UsbService", "INFO   : Scanning for a valid USB device")
        requestPermissions()
        return true
    }

    fun sendMachineInfo(): Boolean {
        if (cutter == null) {
            return false
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "briterel.clearplex.com/usb")
            .invokeMethod("usbConnect", collectMachineInfo(cutter))
        return true
    }

    private fun collectMachineInfo(cutter : UsbNetworkDevice?) : MutableMap<String, String> {
        // Defaults are returned unchanged when there is no device; ProductId defaults to the text
        // "null".
        val out : MutableMap<String, String> = mutableMapOf(
            "VendorId" to "",
            "ProductId" to "null",
            "Version" to "",
            "SerialNumber" to ""
        )
        if (cutter == null) {
            return out
        }
        val device = cutter.device
        // Fields are filled in order, so a throw keeps earlier values: if serialNumber throws,
        // VendorId and ProductId are set while Version stays empty.
        try {
            out["VendorId"] = device.vendorId.toString()
            out["ProductId"] = device.productId.toString()
            out["SerialNumber"] = device.serialNumber ?: ""
            out["Version"] = device.version
        } catch (e: Throwable) {
            // If function call is not present, passthru
            if (e !is NoSuchMethodError) {
                Log.d("PROPRO/UsbService", "ERROR  : Unknown exception: ", e)
            }
        }

        Log.d("PROPRO/UsbService", "INFO   : Sending machine data to flutter")
        return out
    }
}
