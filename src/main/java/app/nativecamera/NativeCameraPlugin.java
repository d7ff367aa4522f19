/*
 * Connects a Flutter method channel to a CameraX back-camera preview drawn into a Flutter texture.
 * Attaching to an activity registers for permission results, creates a single-thread executor and
 * initializes CameraX. "checkCameraAccess" either replies at once or stores the Result and asks
 * the activity for permission, answering later in onRequestPermissionsResult. "initialize" creates
 * a texture and a 1920x1080 Surface on it, then builds a Preview with this plugin as surface
 * provider. It binds the Preview with this plugin as LifecycleOwner and replies with the texture
 * id. CameraX then calls onSurfaceRequested, which hands over the stored Surface.
 */
package app.nativecamera;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraX;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.plugins.lifecycle.FlutterLifecycleAdapter;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;
import io.flutter.view.TextureRegistry.SurfaceTextureEntry;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NativeCameraPlugin
    implements FlutterPlugin,
        LifecycleOwner,
        MethodCallHandler,
        ActivityAware,
        RequestPermissionsResultListener,
        Preview.SurfaceProvider {
  /**
   * Created on engine attach; on engine detach only its handler is cleared.
   */
  public MethodChannel channel;
  /**
   * Non-null only between activity attach and detach; the permission check, the permission request
   * and getLifecycle all reach the activity through it.
   */
  private ActivityPluginBinding activityBinding;
  /**
   * Runs the surface-result callback from onSurfaceRequested; a new one is made on each attach or
   * reattach and shut down on each detach.
   */
  private ExecutorService cameraExecutor;
  /**
   * Holds the checkCameraAccess reply while the permission dialog is open, answered in
   * onRequestPermissionsResult.
   */
  private Result pendingResult;
  private SurfaceTextureEntry surfaceEntry;
  private FlutterPluginBinding flutterPluginBinding;
  private SurfaceTexture surfaceTexture;
  /**
   * Built in initialize before setSurfaceProvider, so it exists when CameraX asks for a surface.
   */
  private Surface surface;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    Log.d("NCAMERA", "onAttachedToEngine");
    this.channel =
        new MethodChannel(binding.getFlutterEngine().getDartExecutor(), "co.briterel/native_camera");
    this.channel.setMethodCallHandler(this);
    // Kept because initialize needs its texture registry later.
    flutterPluginBinding = binding;
  }

  public void onMethodCall(MethodCall call, Result result) {
    Log.d("NCAMERA", "onMethodCall");
    switch (call.method) {
      case "checkCameraAccess":
        // False whenever no activity is attached, since hasCameraPermissions cannot check without
        // one.
        boolean granted = hasCameraPermissions();
        if (!granted) {
          Log.d("NCAMERA", "Requesting Permissions");
          Activity activity =
                  this.activityBinding != null
                          ? this.activityBinding.getActivity()
                          : null;
          // With no activity the permission cannot be requested, so control falls through and
          // replies false at once.
          if (activity != null) {
            this.pendingResult = result;
            // 22 is the request code checked in onRequestPermissionsResult
            activity.requestPermissions(
                    CameraPermissions.getRequiredPermissions(),
                    22);
            // The pending result is answered once the user has responded
            break;
          }
        }

        // Reached when permission is already granted (replies true) or no activity exists (replies
        // false).
        result.success(granted);
        break;
      case "initialize":
        Log.d("NCAMERA", "initialize");

        Log.d("NCAMERA", "Creating flutter surfaceTextureEntry");
        // Needs a prior onAttachedToEngine; each initialize call creates a new texture and
        // replaces these fields.
        this.surfaceEntry = flutterPluginBinding.getTextureRegistry().createSurfaceTexture();
        this.surfaceTexture = this.surfaceEntry.surfaceTexture();
        // Matches the 1920x1080 target resolution set in createPreview.
        this.surfaceTexture.setDefaultBufferSize(1920, 1080);
        this.surface = new Surface(this.surfaceTexture);
        long id = this.surfaceEntry.id();
        Log.d("NCAMERA", "Flutter texture id is " + id);

        Preview preview = this.createPreview();
        // Makes CameraX call onSurfaceRequested on this plugin once the preview is bound.
        preview.setSurfaceProvider(this);

        Log.d("NCAMERA", "selector");
        // Select the back camera
        CameraSelector cameraSelector =
            new CameraSelector.Builder()
                .requireLensFacing(CameraPermissions.getLensFacing())
                .build();

        Log.d("NCAMERA", "binding");
        // The preview follows the activity lifecycle given by getLifecycle, so an activity must be
        // attached; CameraX was initialized in onAttachedToActivity.
        CameraX.bindToLifecycle(this, cameraSelector, preview);
        Log.d("NCAMERA", "binded");

        HashMap<String, Object> reply = new HashMap<>();
        reply.put("textureId", id);
        result.success(reply);
        break;
      // start and stop only acknowledge; the preview already runs from bind time.
      case "start":
        result.success(null);
        break;
      case "stop":
        result.success(null);
        break;
      default:
        result.notImplemented();
    }
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    Log.d("NCAMERA", "Your plugin is now attached to an Activity");
    binding.addRequestPermissionsResultListener(this);
    this.activityBinding = binding;
    this.cameraExecutor = Executors.newSingleThreadExecutor();
    Log.d("NCAMERA", "CameraX.initialize");
    // Only a first attach initializes CameraX; a reattach after a configuration change renews just
    // the listener and executor.
    CameraX.initialize(this.activityBinding.getActivity(), Camera2Config.defaultConfig());
  }

  @Override
  public void onDetachedFromActivity() {
    Log.d("NCAMERA", "Your plugin is no longer associated with an Activity. Clean up references.");
    if (activityBinding != null) {
      activityBinding.removeRequestPermissionsResultListener(this);
    }
    this.activityBinding = null;
    this.cameraExecutor.shutdown();
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    Log.d("NCAMERA", "Your plugin is now attached to a new Activity after a configuration change.");
    binding.addRequestPermissionsResultListener(this);
    this.activityBinding = binding;
    this.cameraExecutor = Executors.newSingleThreadExecutor();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    Log.d(
        "NCAMERA",
        "The Activity your plugin was attached to was destroyed to change configuration.");
    if (this.activityBinding != null) {
      this.activityBinding.removeRequestPermissionsResultListener(this);
    }
    this.activityBinding = null;
    this.cameraExecutor.shutdown();
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    Log.d("NCAMERA", "onDetachedFromEngine");
    // With no handler, this plugin receives no more method calls on the channel.
    this.channel.setMethodCallHandler(null);
    flutterPluginBinding = null;
  }

  @Override
  public boolean onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    // Other request codes belong to other listeners, so returning false leaves them to handle it.
    if (requestCode == 22) {
      // Rechecks the grant state rather than reading grantResults.
      if (this.hasCameraPermissions()) {
        Log.d("NCAMERA", "All Permissions granted by the user.");
        if (this.pendingResult != null) {
          this.pendingResult.success(true);
        }
        return true;
      }
      Log.d("NCAMERA", "Permissions not granted by the user.");
      if (this.pendingResult != null) {
        this.pendingResult.success(false);
      }
      // Returns true in both cases because the request code was this plugin's.
      return true;
    }
    return false;
  }
  /**
   * Checks whether all required camera permissions are granted.
   *
   * @return true if every required permission is granted
   */
  private boolean hasCameraPermissions() {
    // Starts true and is ANDed with each check, so one denial makes the result false and it stays
    // false.
    boolean hasAllPermissions = true;
    if (this.activityBinding != null) {
      for (String permission : CameraPermissions.getRequiredPermissions()) {
        hasAllPermissions =
            hasAllPermissions
                && (ContextCompat.checkSelfPermission(
                    this.activityBinding.getActivity(), permission)
                    == PackageManager.PERMISSION_GRANTED);
      }
    } else {
      hasAllPermissions = false;
    }
    return hasAllPermissions;
  }

  public Preview createPreview() {
    Log.d("NCAMERA", "just before preview");
    Preview preview =
        new Preview.Builder()
            .setTargetResolution(new Size(1920, 1080))
            .build();
    Log.d("NCAMERA", "just after preview");
    return preview;
  }

  @Override
  public void onSurfaceRequested(SurfaceRequest request) {
    // The executor runs the listener once CameraX is done with the surface.
    request.provideSurface(surface, cameraExecutor, new ProvidedSurfaceListener());
  }

  @NonNull
  @Override
  public Lifecycle getLifecycle() {
    return FlutterLifecycleAdapter.getActivityLifecycle(activityBinding);
  }

  /**
   * Only logs the result; it neither releases the surface nor inspects the result code.
   */
  static final class ProvidedSurfaceListener implements Consumer<SurfaceRequest.Result> {

    @Override
    public void accept(@NonNull SurfaceRequest.Result result) {
      Log.d("NCAMERA", "Provided surface");
    }
  }
}
