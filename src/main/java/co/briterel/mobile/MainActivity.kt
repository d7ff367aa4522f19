/*
 * Sets up the Flutter engine with the camera plug-in and a UsbService, and listens for the USB
 * permission broadcast. When that broadcast says access was granted, the device it carries is
 * handed to the service and the machine info is sent on. The scan for an already authorized device
 * runs once the receiver is in place.
 */
package co.briterel.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import app.nativecamera.NativeCameraPlugin
import co.briterel.mobile.usb.UsbService
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(NativeCameraPlugin())
        val usbService = UsbService(this, flutterEngine)
        // The action UsbService.requestPermissions puts in its PendingIntent.
        registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A denied answer carries false, or no extra at all, and is ignored, so no device
                // is attached.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    usbService.attachDevice(intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE))
                    usbService.sendMachineInfo()
                }
            }
        }, IntentFilter("com.briterel.USB_PERMISSION"))
        usbService.scanAuthorizedDevice()
    }
}
