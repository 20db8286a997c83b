// Stand-in for the Flutter embedding's FlutterActivity, the host of the Dart UI: it holds the
// FlutterView that carries the channels, gives plugins their Registrar and hands activity results
// to the registered listeners.
package io.flutter.app;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterView;

import java.util.ArrayList;
import java.util.List;

public class FlutterActivity extends Activity implements PluginRegistry {
    private final FlutterView flutterView = new FlutterView();
    private final List<ActivityResultListener> activityResultListeners = new ArrayList<>();

    public FlutterView getFlutterView() {
        return flutterView;
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        return new Registrar() {
            @Override
            public Activity activity() {
                return FlutterActivity.this;
            }

            @Override
            public BinaryMessenger messenger() {
                return flutterView;
            }

            @Override
            public Registrar addActivityResultListener(ActivityResultListener listener) {
                activityResultListeners.add(listener);
                return this;
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityResultListener listener : activityResultListeners) {
            if (listener.onActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }
    }
}
