// Stand-in for the Flutter embedding's FlutterEngine: the Dart side's messenger, a texture
// registry, and the plug-ins attached to it and to the host activity.
package io.flutter.embedding.engine;

import android.graphics.SurfaceTexture;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.view.TextureRegistry;
import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final Plugins plugins = new Plugins();
  private final TextureRegistry textureRegistry =
      new TextureRegistry() {
        private long nextId;

        @Override
        public SurfaceTextureEntry createSurfaceTexture() {
          final long id = nextId++;
          final SurfaceTexture texture = new SurfaceTexture((int) id);
          return new SurfaceTextureEntry() {
            @Override
            public SurfaceTexture surfaceTexture() {
              return texture;
            }

            @Override
            public long id() {
              return id;
            }
          };
        }
      };
  private final FlutterPluginBinding pluginBinding = new FlutterPluginBinding(this, textureRegistry);

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public Plugins getPlugins() {
    return plugins;
  }

  /** The plug-ins, attached to the engine when added, then to the host activity. */
  public final class Plugins {
    private final List<FlutterPlugin> added = new ArrayList<>();

    /**
     * Adds a plug-in class twice and never attaches a new plug-in to an activity already attached,
     * unlike Flutter, which skips a class already added and attaches an ActivityAware plug-in to
     * the current activity at once.
     */
    public void add(FlutterPlugin plugin) {
      added.add(plugin);
      plugin.onAttachedToEngine(pluginBinding);
    }

    public void attachToActivity(ActivityPluginBinding binding) {
      for (FlutterPlugin plugin : added) {
        if (plugin instanceof ActivityAware) {
          ((ActivityAware) plugin).onAttachedToActivity(binding);
        }
      }
    }

    public void detachFromActivity() {
      for (FlutterPlugin plugin : added) {
        if (plugin instanceof ActivityAware) {
          ((ActivityAware) plugin).onDetachedFromActivity();
        }
      }
    }
  }
}
