package co.briterel.mobile.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

/**
 * A cutter on USB: the interface with a bulk OUT and a bulk IN endpoint, opened when made.
 */
class UsbNetworkDevice(val device: UsbDevice, private val usbManager: UsbManager) {
    /**
     * All four stay null until open finds a claimable bulk interface, and again after close; both
     * transfer methods treat null as "no cutter".
     */
    private var connection: UsbDeviceConnection? = null
    private var usbInterface: UsbInterface? = null
    private var outEndpoint: UsbEndpoint? = null
    private var inEndpoint: UsbEndpoint? = null

    init {
        open()
    }

    /** Opens the device and claims its bulk interface, closing any connection held before. */
    fun open() {
        // Closing first keeps a reopen from leaving the earlier connection and its claimed
        // interface held.
        close()
        // openDevice gives null without permission; then nothing is held and transfers fail.
        val opened = usbManager.openDevice(device) ?: return
        connection = opened
        for (i in 0 until device.interfaceCount) {
            val candidate = device.getInterface(i)
            var bulkOut: UsbEndpoint? = null
            var bulkIn: UsbEndpoint? = null
            for (j in 0 until candidate.endpointCount) {
                val endpoint = candidate.getEndpoint(j)
                if (endpoint.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                // Any bulk endpoint that is not OUT counts as IN; with several per direction, the
                // last one wins.
                if (endpoint.direction == UsbConstants.USB_DIR_OUT) bulkOut = endpoint else bulkIn = endpoint
            }
            // The first interface with both directions that can be claimed is kept; force lets a
            // kernel driver be detached.
            if (bulkOut != null && bulkIn != null && opened.claimInterface(candidate, true)) {
                usbInterface = candidate
                outEndpoint = bulkOut
                inEndpoint = bulkIn
                return
            }
        }
    }

    fun close() {
        connection?.let { held ->
            usbInterface?.let { held.releaseInterface(it) }
            held.close()
        }
        connection = null
        usbInterface = null
        outEndpoint = null
        inEndpoint = null
    }

    /** True when all [length] bytes went out. */
    fun sendBytes(bytes: ByteArray, length: Int, timeOutMs: Int): Boolean {
        val held = connection ?: return false
        val endpoint = outEndpoint ?: return false
        // bulkTransfer gives the byte count or a negative number, so a short write also gives
        // false.
        return held.bulkTransfer(endpoint, bytes, length, timeOutMs) == length
    }

    /** What the device sent, as text; empty when nothing came before the timeout. */
    fun receiveBytes(timeOutMs: Int): String {
        val held = connection ?: return ""
        val endpoint = inEndpoint ?: return ""
        val buffer = ByteArray(4096)
        val count = held.bulkTransfer(endpoint, buffer, buffer.size, timeOutMs)
        // One transfer reads at most 4096 bytes; a negative count (timeout) and zero both give "".
        return if (count > 0) String(buffer, 0, count) else ""
    }
}
