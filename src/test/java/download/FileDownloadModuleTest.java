/*
 * Runs FileDownloadModule.downloadFile against a local HTTP server and checks how it settles the
 * promise. Before each test a server is started on a free loopback port; it serves a fixed body at
 * /file.bin and 404 for every other path, and it is stopped after the test. A latch released by
 * either promise callback lets each test wait up to 10 s, then inspect whichever of resolved or
 * rejected was set.
 */
package download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadModuleTest {

  private final byte[] body = "some file content".getBytes();
  private HttpServer server;
  private String base;
  /**
   * Written by the promise callbacks, possibly on another thread; the latch's countDown and await
   * make the write visible to the test thread.
   */
  private Object resolved;
  private Throwable rejected;

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the system pick a free port, which is read back below into base.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      if (exchange.getRequestURI().getPath().equals("/file.bin")) {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
      } else {
        // A length of -1 sends the status with no response body.
        exchange.sendResponseHeaders(404, -1);
      }
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private void download(String url) throws Exception {
    CountDownLatch done = new CountDownLatch(1);
    Promise promise = new Promise() {
      @Override
      public void resolve(Object value) {
        resolved = value;
        done.countDown();
      }

      @Override
      public void reject(Throwable throwable) {
        rejected = throwable;
        done.countDown();
      }
    };
    new FileDownloadModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()))
        .downloadFile(url, new ReadableMap(new HashMap<>()), promise);
    // Fails the test if neither callback runs within 10 s.
    assertTrue(done.await(10, TimeUnit.SECONDS));
  }

  @Test
  public void resolvesWithThePathOfAByteEqualFile() throws Exception {
    download(base + "/file.bin");
    assertNull(rejected);
    // The resolved value is expected to be a path string whose file holds exactly the served
    // bytes.
    assertArrayEquals(body, Files.readAllBytes(Paths.get((String) resolved)));
  }

  @Test
  public void rejectsOn404() throws Exception {
    download(base + "/missing.bin");
    assertNull(resolved);
    // The rejection message is expected to carry the HTTP status code.
    assertTrue(rejected.getMessage().contains("404"));
  }
}
