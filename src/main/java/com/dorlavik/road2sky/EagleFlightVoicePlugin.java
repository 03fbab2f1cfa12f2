/*
 * Reads text aloud for the web layer using Android's TextToSpeech. prepare and speak both go
 * through queue on the UI thread. The first call creates the engine, and calls wait in pending
 * until the init callback sets ready or failed, after which each waiting call is completed or
 * rejected. complete resolves prepare at once and hands speak text to the engine. On destroy, the
 * engine is shut down and waiting calls are rejected.
 */
package com.dorlavik.road2sky;

import android.speech.tts.TextToSpeech;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@CapacitorPlugin(name = "EagleFlightVoice")
public class EagleFlightVoicePlugin extends Plugin {

  private TextToSpeech speech;
  /**
   * Both flags are false while the engine starts; after the init callback, exactly one of them is
   * true.
   */
  private boolean ready = false;
  private boolean failed = false;
  private final List<PluginCall> pending = new ArrayList<>();

  @PluginMethod
  public void prepare(PluginCall call) {
    getActivity().runOnUiThread(() -> queue(call));
  }

  @PluginMethod
  public void speak(PluginCall call) {
    getActivity().runOnUiThread(() -> queue(call));
  }

  private void queue(PluginCall call) {
    if (failed) {
      call.reject("Android speech engine is unavailable");
      return;
    }
    if (ready) {
      complete(call);
      return;
    }
    pending.add(call);
    // Only the first waiting call creates the engine; later calls wait on the same initialisation.
    if (speech != null) return;
    speech = new TextToSpeech(getContext(), status -> {
      getActivity().runOnUiThread(() -> {
        // setLanguage returns LANG_AVAILABLE (0) or higher when US English can be used; negative
        // results, such as missing data (-1) or unsupported (-2), mark the engine failed.
        int language = status == TextToSpeech.SUCCESS
          ? speech.setLanguage(Locale.US)
          : TextToSpeech.LANG_NOT_SUPPORTED;
        ready = status == TextToSpeech.SUCCESS &&
          language >= TextToSpeech.LANG_AVAILABLE;
        failed = !ready;
        if (ready) {
          speech.setSpeechRate(0.94f);
          speech.setPitch(1.0f);
        }
        // The list is copied, then cleared, so that the loop does not iterate the list it empties.
        List<PluginCall> waiting = new ArrayList<>(pending);
        pending.clear();
        for (PluginCall item : waiting) {
          if (ready) complete(item);
          else item.reject("Install or enable an English text-to-speech voice in Android settings");
        }
      });
    });
  }

  private void complete(PluginCall call) {
    if ("prepare".equals(call.getMethodName())) {
      call.resolve();
      return;
    }
    // A speak call with no text falls back to the welcome line.
    String text = call.getString("text", "Welcome on board, enjoy your flight.");
    int result = speech.speak(
      text,
      TextToSpeech.QUEUE_ADD,
      null,
      "eagle-flight-welcome-" + System.nanoTime()
    );
    if (result == TextToSpeech.SUCCESS) call.resolve();
    else call.reject("Android speech could not start");
  }

  @Override
  protected void handleOnDestroy() {
    if (speech != null) {
      speech.stop();
      speech.shutdown();
      speech = null;
    }
    // Calls still waiting for initialisation are rejected so that their promises settle.
    for (PluginCall call : pending) {
      call.reject("App closed before speech became ready");
    }
    pending.clear();
  }
}
