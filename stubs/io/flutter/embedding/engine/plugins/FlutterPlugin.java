// Stand-in for the Flutter embedding's FlutterPlugin: a plug-in that the engine attaches.
package io.flutter.embedding.engine.plugins;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.view.TextureRegistry;

public interface FlutterPlugin {
  void onAttachedToEngine(FlutterPluginBinding binding);

  void onDetachedFromEngine(FlutterPluginBinding binding);

  /**
   * Holds only the engine and texture registry; Flutter's binding also gives the application
   * context and binary messenger.
   */
  final class FlutterPluginBinding {
    private final FlutterEngine engine;
    private final TextureRegistry textureRegistry;

    public FlutterPluginBinding(FlutterEngine engine, TextureRegistry textureRegistry) {
      this.engine = engine;
      this.textureRegistry = textureRegistry;
    }

    public FlutterEngine getFlutterEngine() {
      return engine;
    }

    public TextureRegistry getTextureRegistry() {
      return textureRegistry;
    }
  }
}
