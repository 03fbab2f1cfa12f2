/*
 * Runs MainActivity under Robolectric and drives its Capacitor plugins by posting JSON messages to
 * the WebView's androidBridge interface, then reads each reply from the JavaScript the bridge
 * evaluates back into the page. send builds a call, answers pumps the loopers and collects the
 * replies, and ask joins the two for calls that expect exactly one reply. Voice calls stay
 * unanswered until a test fires the shadow speech engine's init callback. Purchases go to the
 * BillingClient stub, which answers only once the system clock has moved one second.
 * PlayStore.reset runs before each launch because the stub keeps its catalogue, owned purchases
 * and paid flag in static fields.
 */
package com.dorlavik.road2sky;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;
import android.webkit.WebView;
import com.android.billingclient.api.PlayStore;
import com.getcapacitor.MessageHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Launches the app and calls its plugins through Capacitor's bridge as the page does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * A valid account id made of 64 lowercase hex digits; the test that sends the same string in
   * upper case expects "Sign in before purchasing."
   */
  private static final String ACCOUNT = "{\"accountId\":\"" + "0a".repeat(32) + "\"}";
  /**
   * Prefix of every script the bridge evaluates to answer the page; answers() strips it and the
   * closing parenthesis to get the reply's JSON.
   */
  private static final String ANSWER = "window.Capacitor.fromNative(";
  private ActivityController<MainActivity> app;
  private WebView page;
  /**
   * Last script seen, compared by reference so the same evaluated string is not collected again on
   * later loop turns; it starts null, so while no script has run, the null check stops before
   * startsWith.
   */
  private Object lastAnswer;
  /**
   * Pre-incremented in send, so each call in a test has its own id, starting at "1".
   */
  private int callbackId;

  @Before
  public void launch() throws Exception {
    // Must run before the activity is built, or purchases, the paid flag and unlisted products
    // from an earlier test would carry over.
    PlayStore.reset();
    app = Robolectric.buildActivity(MainActivity.class).setup();
    page = app.get().getBridge().getWebView();
    // Drains start-up work and records its last script, so it is not mistaken for an answer to the
    // test's first call.
    answers();
  }

  private void send(String plugin, String method, String options) throws Exception {
    // The same interface object the page's JavaScript posts to, so the call takes the real
    // Capacitor routing path.
    MessageHandler bridge = (MessageHandler) shadowOf(page).getJavascriptInterface("androidBridge");
    bridge.postMessage(
      new JSONObject()
        .put("callbackId", String.valueOf(++callbackId))
        .put("pluginId", plugin)
        .put("methodName", method)
        .put("options", new JSONObject(options))
        .toString()
    );
  }

  /** Runs the app's loopers until they are idle, and returns what the bridge answered the page. */
  private List<JSONObject> answers() throws Exception {
    List<JSONObject> answers = new ArrayList<>();
    // Only one main task runs per turn because the shadow WebView keeps only the last evaluated
    // script; idling the main looper at once would keep just the final answer of several.
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    do {
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        // Other live loopers are idled first each turn, so anything they post back to the main
        // thread is run within the same turn.
        if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
      }
      main.runOneTask();
      String js = shadowOf(page).getLastEvaluatedJavascript();
      if (js != lastAnswer && js.startsWith(ANSWER)) {
        answers.add(new JSONObject(js.substring(ANSWER.length(), js.length() - 1)));
      }
      lastAnswer = js;
    } while (!main.isIdle());
    return answers;
  }

  private JSONObject ask(String plugin, String method, String options) throws Exception {
    send(plugin, method, options);
    List<JSONObject> answers = answers();
    // Fails if the call produced no reply yet or more than one, for example a voice call made
    // before the engine reported init.
    assertEquals(1, answers.size());
    return answers.get(0);
  }

  private static String rejection(JSONObject answer) throws Exception {
    assertFalse(answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  private TextToSpeech engineReportsInit() {
    TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // Simulates the engine finishing setup; plugin calls waiting for the engine are answered only
    // after this.
    shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    return engine;
  }

  @Test
  public void startRegistersThePluginsAndLetsThePagePlay() throws Exception {
    for (String name : new String[] { "EagleVoice", "EagleBilling", "EagleFlightVoice" }) {
      assertNotNull(name, app.get().getBridge().getPlugin(name));
    }
    assertFalse(page.getSettings().getMediaPlaybackRequiresUserGesture());
    int flags = app.get().getWindow().getAttributes().flags;
    assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
  }

  @Test
  public void callsWaitForTheEngineThenPrepareAndSpeakTheWelcome() throws Exception {
    ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    send("EagleFlightVoice", "prepare", "{}");
    send("EagleFlightVoice", "speak", "{}");
    // Both calls wait for the engine, so nothing is answered yet.
    assertEquals(0, answers().size());
    TextToSpeech engine = engineReportsInit();
    List<JSONObject> answers = answers();
    assertEquals(2, answers.size());
    assertTrue(answers.get(0).getBoolean("success"));
    assertTrue(answers.get(1).getBoolean("success"));
    // speak without a text option gives the welcome sentence.
    assertEquals("Welcome on board, enjoy your flight.", shadowOf(engine).getLastSpokenText());
    assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(engine).getQueueMode());
    assertEquals(Locale.US, shadowOf(engine).getCurrentLanguage());
    // Proves the plugin created no second engine after init.
    assertSame(engine, ShadowTextToSpeech.getLastTextToSpeechInstance());
  }

  @Test
  public void eagleVoiceSpeaksTheGivenText() throws Exception {
    ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    send("EagleVoice", "speak", "{\"text\":\"Cabin crew, prepare for take-off.\"}");
    // Drains the call so the plugin creates its engine before engineReportsInit looks it up.
    answers();
    TextToSpeech engine = engineReportsInit();
    assertTrue(answers().get(0).getBoolean("success"));
    assertEquals("Cabin crew, prepare for take-off.", shadowOf(engine).getLastSpokenText());
  }

  @Test
  public void withoutEnglishEveryCallIsRejected() throws Exception {
    // No English locale was added as available, so the engine inits without English.
    send("EagleFlightVoice", "prepare", "{}");
    answers();
    engineReportsInit();
    assertEquals(
      "Install or enable an English text-to-speech voice in Android settings",
      rejection(answers().get(0))
    );
    // After the failed init, a later speak is refused at once rather than waiting.
    assertEquals(
      "Android speech engine is unavailable",
      rejection(ask("EagleFlightVoice", "speak", "{}"))
    );
  }

  @Test
  public void getProductAnswersThePriceFromGooglePlay() throws Exception {
    JSONObject data = ask("EagleBilling", "getProduct", "{}").getJSONObject("data");
    // Comes from the stub's catalogue.properties, so it changes if that resource does.
    assertEquals("$2.99", data.getString("price"));
    assertEquals("eagle_jet_access", data.getString("productId"));
  }

  @Test
  public void unpaidPurchaseIsCancelledAndNothingIsRestored() throws Exception {
    send("EagleBilling", "purchase", ACCOUNT);
    assertEquals(0, answers().size());
    // Lets the stub's delayed buyer answer run; since paid is unset it cancels.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    assertEquals("Purchase cancelled. You have not unlocked the jet.", rejection(answers().get(0)));
    JSONObject data = ask("EagleBilling", "restore", "{}").getJSONObject("data");
    assertEquals(0, data.getJSONArray("purchases").length());
  }

  @Test
  public void paidPurchaseIsOwnedAndRestored() throws Exception {
    PlayStore.buyerPays();
    send("EagleBilling", "purchase", ACCOUNT);
    answers();
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    JSONObject bought = answers().get(0).getJSONObject("data").getJSONArray("purchases").getJSONObject(0);
    assertEquals("eagle_jet_access", bought.getJSONArray("products").getString(0));
    // 1 is the value the stub's Purchase reports as purchased.
    assertEquals(1, bought.getInt("state"));
    JSONObject restored = ask("EagleBilling", "restore", "{}").getJSONObject("data");
    assertEquals(bought.toString(), restored.getJSONArray("purchases").getJSONObject(0).toString());
    // Buying an owned product makes the stub answer ITEM_ALREADY_OWNED after its delay.
    send("EagleBilling", "purchase", ACCOUNT);
    answers();
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    assertEquals("You already own this item. Use Restore purchases.", rejection(answers().get(0)));
  }

  @Test
  public void billingRefusesWhatItCannotServe() throws Exception {
    // Rejected at once, before any Play call, so ask gets a single reply.
    assertEquals("Sign in before purchasing.", rejection(ask("EagleBilling", "purchase", "{\"accountId\":\"" + "0A".repeat(32) + "\"}")));
    send("EagleBilling", "getProduct", "{}");
    send("EagleBilling", "getProduct", "{}");
    // The test expects the first of two back-to-back requests to be refused while Play connects
    // and the second to succeed.
    List<JSONObject> answers = answers();
    assertEquals("Google Play is connecting. Try again shortly.", rejection(answers.get(0)));
    assertTrue(answers.get(1).getBoolean("success"));
    send("EagleBilling", "purchase", ACCOUNT);
    // No clock advance, so this purchase stays open and the next one meets it.
    answers();
    assertEquals("A purchase is already in progress.", rejection(ask("EagleBilling", "purchase", ACCOUNT)));
    // Removed from the static catalogue only until the next test's reset.
    PlayStore.unlist("eagle_jet_access");
    assertTrue(rejection(ask("EagleBilling", "getProduct", "{}")).contains("not available in Google Play yet"));
  }

  @Test
  public void closingSettlesWaitingCallsAndStopsSpeech() throws Exception {
    send("EagleFlightVoice", "prepare", "{}");
    send("EagleBilling", "purchase", ACCOUNT);
    // prepare waits on the engine's init and purchase on the stub's one-second delay, so both are
    // still open when the app closes.
    assertEquals(0, answers().size());
    TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
    app.pause().stop().destroy();
    List<String> rejected = new ArrayList<>();
    // Reply order is not fixed, so messages are checked by membership.
    for (JSONObject answer : answers()) rejected.add(rejection(answer));
    assertTrue(rejected.contains("App closed before speech became ready"));
    assertTrue(rejected.contains("Purchase interrupted. Reopen the app and restore purchases."));
    assertTrue(shadowOf(engine).isStopped());
    assertTrue(shadowOf(engine).isShutdown());
  }
}
