/*
 * Installs a TutkModule in an expo AppContext, records every event the module sends, and calls
 * module functions by name with JSON argument arrays. Tests call functions through call or result,
 * wait for events with awaitEvent, connect cameras with connect, and undo those connections with
 * disconnectAll. The events list is shared by the module's threads and the test thread under its
 * own lock.
 */
package app.camera;

import expo.modules.kotlin.AppContext;
import expo.modules.kotlin.Promise;
import expo.modules.kotlin.exception.CodedException;
import expo.modules.kotlin.modules.ModuleDefinitionData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;

/** ExpoTutk installed through the expo stand-in runtime, with the events it sends. */
final class ModuleHarness {

  final TutkModule module = new TutkModule();
  final ModuleDefinitionData definition;
  /**
   * Name and body pairs in arrival order; the list's monitor guards it, and awaitEvent waits on
   * that monitor.
   */
  private final List<Object[]> events = new ArrayList<>();
  private final List<String> connected = new ArrayList<>();

  ModuleHarness() {
    AppContext appContext = new AppContext(RuntimeEnvironment.getApplication());
    // notifyAll wakes a waiting awaitEvent as soon as an event arrives, instead of at its next 100
    // ms timeout.
    appContext.setEventListener((name, body) -> {
      synchronized (events) {
        events.add(new Object[] {name, body});
        events.notifyAll();
      }
    });
    definition = appContext.register(module);
  }

  /** Calls a module function; the future holds the result, or the rejection's code. */
  CompletableFuture<Object> call(String name, String jsonArgs) throws Exception {
    CompletableFuture<Object> outcome = new CompletableFuture<>();
    definition.call(name, new JSONArray(jsonArgs), new Promise() {
      @Override public void resolve(Object value) {
        outcome.complete(value);
      }

      @Override public void reject(String code, String message, Throwable cause) {
        // Only the code is kept, as the exception message, because that is what tests compare.
        outcome.completeExceptionally(new Exception(code));
      }

      @Override public void reject(CodedException exception) {
        // Coded rejections go through the three-argument form, so both kinds reach the future the
        // same way.
        reject(exception.getCode(), exception.getMessage(), exception);
      }
    });
    return outcome;
  }

  Object result(String name, String jsonArgs) throws Exception {
    // Blocks for up to 5 s; a function that never settles ends in a TimeoutException.
    return call(name, jsonArgs).get(5, TimeUnit.SECONDS);
  }

  /** Waits for an event of that name whose payload passes the test. */
  Map<String, Object> awaitEvent(String name, Predicate<Map<String, Object>> test) throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    synchronized (events) {
      // Every event since the harness was created is searched, so one sent before this call still
      // matches; seen keeps each event from being tested twice.
      for (int seen = 0; System.currentTimeMillis() < end; ) {
        for (; seen < events.size(); seen++) {
          @SuppressWarnings("unchecked")
          Map<String, Object> body = (Map<String, Object>) events.get(seen)[1];
          if (events.get(seen)[0].equals(name) && body != null && test.test(body)) {
            return body;
          }
        }
        events.wait(100);
      }
    }
    throw new AssertionError("no " + name + " event");
  }

  /** Registers the camera, connects it and waits until channel 0 is connected. */
  void connect(String uid) throws Exception {
    // The uid is recorded before connecting, so disconnectAll also covers a connect that fails
    // partway.
    connected.add(uid);
    result("initTutkCamera", "[\"" + uid + "\"]");
    result("connectionCamera", "[\"" + uid + "\", {}]");
    result("startChannel", "[\"" + uid + "\", 0]");
    awaitEvent("onChannelStatus", e -> uid.equals(e.get("deviceId")) && e.containsKey("channel") && Integer.valueOf(2).equals(e.get("status")));
  }

  /** Disconnects the cameras this harness connected, so their streams stop. */
  void disconnectAll() throws Exception {
    for (String uid : connected) {
      result("disconnectionCamera", "[\"" + uid + "\"]");
    }
  }
}
