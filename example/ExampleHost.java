/*
 * Robolectric test that registers the camera module with an app context, creates its view, then
 * replays a calls file line by line. Each line's first word decides what happens. A registered
 * module function is called with the rest as a JSON array, "view" sets a prop, and "wait" lets
 * time pass. Any other word is resolved by reflection to a class such as AudioExample, whose
 * static run gets the rest. Results, rejections, errors and module events all go through one
 * synchronized print.
 */
import android.content.Context;

import app.camera.CameraView;
import app.camera.TutkModule;

import expo.modules.kotlin.AppContext;
import expo.modules.kotlin.Promise;
import expo.modules.kotlin.exception.CodedException;
import expo.modules.kotlin.modules.ModuleDefinitionData;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the calls file named by the system property "calls" against ExpoTutk through the expo
 * stand-in runtime, printing each line, each call's outcome and every event the module sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoExample.BufferSurface.class, VideoExample.BufferTextureView.class})
public final class ExampleHost {

  // Public so the example classes can reach the same module and view; VideoExample reads view.
  public static TutkModule module;
  public static CameraView view;

  @Test
  public void run() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    AppContext appContext = new AppContext(context);
    appContext.setEventListener((name, body) -> print("event " + name + " " + json(body)));
    module = new TutkModule();
    ModuleDefinitionData definition = appContext.register(module);
    view = (CameraView) definition.createView(context);
    // The file path comes from the "calls" system property. Blank lines and lines starting with
    // "#" are skipped.
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      print("> " + line);
      String[] parts = line.split("\\s+", 2);
      String word = parts[0];
      String rest = parts.length > 1 ? parts[1] : "";
      try {
        // Module function names are checked first, so a function named like a command or an
        // example takes precedence.
        if (definition.getFunctions().containsKey(word)) {
          definition.call(word, new JSONArray(rest.isEmpty() ? "[]" : rest), printing());
        } else if (word.equals("view")) {
          String[] prop = rest.split("\\s+", 2);
          // prop[1] is parsed as a single JSON value, so 3, "a" and {...} give a number, a string
          // and an object.
          definition.setProp(view, prop[0], new JSONTokener(prop[1]).nextValue());
        } else if (word.equals("wait")) {
          waitFor(Long.parseLong(rest.trim()));
        } else {
          // "audio" becomes class AudioExample: the first letter is capitalised and "Example" is
          // appended.
          Class<?> example = Class.forName(Character.toUpperCase(word.charAt(0)) + word.substring(1) + "Example");
          Object result = example.getMethod("run", Context.class, String.class).invoke(null, context, rest);
          print("= " + result);
        }
      } catch (java.lang.reflect.InvocationTargetException e) {
        print("! error " + e.getCause());
      } catch (Exception e) {
        print("! error " + e);
      }
    }
  }

  /** Sleeps in 10 ms steps, running the main looper's due tasks (and its clock) meanwhile. */
  private static void waitFor(long ms) throws InterruptedException {
    // The wait is rounded up to whole 10 ms steps, so a 25 ms wait runs three steps, 30 ms.
    for (long waited = 0; waited < ms; waited += 10) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }
  }

  private static Promise printing() {
    return new Promise() {
      @Override
      public void resolve(Object value) {
        print("= " + json(value));
      }

      @Override
      public void reject(String code, String message, Throwable cause) {
        print("! rejected " + code + ": " + message);
      }

      @Override
      public void reject(CodedException exception) {
        // Goes through the three-argument form so both kinds of rejection print alike.
        reject(exception.getCode(), exception.getMessage(), exception);
      }
    };
  }

  private static String json(Object value) {
    // JSONObject.wrap turns maps, collections and arrays into JSON. A plain string is quoted so it
    // can be told apart from a number.
    Object wrapped = JSONObject.wrap(value);
    return wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped);
  }

  // Synchronized because events can be printed from other threads while a line's own output is
  // being written.
  private static synchronized void print(String line) {
    System.out.println(line);
  }
}
