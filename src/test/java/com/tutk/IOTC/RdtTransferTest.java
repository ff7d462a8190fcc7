/*
 * Drives Camera's RDT calls against the in-process SDK stubs and checks the callbacks that reach a
 * registered listener. Each test registers a listener that turns every callback into a string in
 * one shared queue, connects, then waits on that queue for each expected event in order. The
 * device's file is named by a system property that the RDT stub reads when a channel is created,
 * so a test sets it before calling TK_createRDT.
 */
package com.tutk.IOTC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tutk.IOTC.camera.InterfaceCtrl;

import face.FaceRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RdtTransferTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * poll with a timeout lets a test wait for a callback without hanging forever when none comes.
   */
  private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
  private final Camera camera = new Camera();

  private Camera connected(String uid) throws Exception {
    camera.TK_registerRDTListener(new InterfaceCtrl.SimpleIRegisterRDTListener() {
      @Override public void onCreateRDTResp(Camera c, int rdtId) { events.add("create " + rdtId); }
      @Override public void onConnectIOTCError(Camera c, int s) { events.add("iotcError " + s); }
      @Override public void onDestroyRDTResp(Camera c, int result) { events.add("destroy " + result); }
      @Override public void onDownloadError() { events.add("error"); }
      // Null records become -1, so a download that reports no list can be told apart from an empty
      // one; the plain download test expects null here.
      @Override public void onDownloadSuccess(List<FaceRecord> records) { events.add("success " + (records == null ? -1 : records.size())); }
    });
    // The loop below polls getSid at most 500 times 10 ms, 5 s in all, and returns even if it is
    // still -1, leaving the failure to the event checks.
    camera.connect(uid);
    // the connect stores the session, or the IOTC error, over the initial -1
    for (int i = 0; i < 500 && camera.getSid() == -1; i++) {
      Thread.sleep(10);
    }
    return camera;
  }

  private void expect(String event) throws InterruptedException {
    // A 5 s timeout yields null, which fails the equality check, so a missing callback fails the
    // test instead of blocking it.
    assertEquals(event, events.poll(5, TimeUnit.SECONDS));
  }

  @Test
  public void downloadWritesTheDevicesFile() throws Exception {
    File device = tmp.newFile();
    // A fixed seed gives the same 150,000 bytes on every run.
    byte[] bytes = new byte[150_000];
    new java.util.Random(7).nextBytes(bytes);
    Files.write(device.toPath(), bytes);
    // This must be set before TK_createRDT, because the stub reads the file when the channel is
    // created.
    System.setProperty(RDTAPIs.DEVICE_FILE_PROPERTY, device.getPath());
    connected("RDTDOWNLOAD000000001").TK_createRDT(0);
    // Only the format is checked, since the stub's channel ids come from one static counter shared
    // by all tests.
    assertTrue(events.poll(5, TimeUnit.SECONDS).matches("create \\d+"));
    File out = new File(tmp.getRoot(), "out.bin");
    camera.TK_downloadRDTData(out.getPath(), bytes.length);
    expect("success -1");
    assertArrayEquals(bytes, Files.readAllBytes(out.toPath()));
  }

  @Test
  public void faceReadOnASecondChannelSavesEachPicture() throws Exception {
    // A relative path, resolved against the working directory of the test run.
    System.setProperty(RDTAPIs.DEVICE_FILE_PROPERTY, "example/faces.bin");
    connected("RDTFACES000000000001").TK_createRDT(0);
    assertTrue(events.poll(5, TimeUnit.SECONDS).matches("create \\d+"));
    camera.TK_destroyRDT();
    expect("destroy 0");
    // createRDT works again on the same camera
    camera.TK_createRDT(0);
    assertTrue(events.poll(5, TimeUnit.SECONDS).matches("create \\d+"));
    camera.TK_startFaceRead(tmp.getRoot().getPath());
    // 2 is the size of the record list passed to onDownloadSuccess; the exact file sizes below
    // show that each picture was written whole.
    expect("success 2");
    assertEquals(240, new File(tmp.getRoot(), "1/101.png").length());
    assertEquals(236, new File(tmp.getRoot(), "2/201.png").length());
  }

  @Test
  public void createWithoutASessionReportsTheIotcError() throws Exception {
    // The IOTC stub refuses any UID that is not 20 letters or digits with IOTC_ER_BAD_UID, and the
    // test expects createRDT to report that code through onConnectIOTCError.
    connected("bad-uid").TK_createRDT(0);
    expect("iotcError " + IOTCAPIs.IOTC_ER_BAD_UID);
  }
}
