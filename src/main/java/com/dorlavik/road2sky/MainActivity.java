/*
 * Capacitor host activity that registers three custom plugins, keeps the screen on while it is
 * shown, and lets the web page play media without a user tap.
 */
package com.dorlavik.road2sky;

import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(EagleVoicePlugin.class);
    registerPlugin(EagleBillingPlugin.class);
    registerPlugin(EagleFlightVoicePlugin.class);
    // Plugins are registered before super.onStart, which builds the bridge.
    super.onCreate(savedInstanceState);
    getWindow().addFlags(
      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    );
  }

  @Override
  public void onStart() {
    super.onStart();
    // With this setting, page audio such as spoken prompts can start without a user gesture.
    getBridge().getWebView().getSettings()
      .setMediaPlaybackRequiresUserGesture(false);
  }
}
