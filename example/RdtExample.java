import android.content.Context;

import app.camera.CameraManager;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.RDTAPIs;
import com.tutk.IOTC.camera.InterfaceCtrl;

import face.FaceRecord;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * RDT file transfer on a camera of the CameraManager, through Camera's TK_ methods:
 * "rdt device <file>" sets the file the device holds; "rdt listen <id>" registers a listener that
 * prints each callback as "rdt <id> <callback> ..."; "rdt init|create|destroy|exit <id>";
 * "rdt download <id> <path> <size>"; "rdt faces <id> <dir>"; "rdt upload <id> <text>";
 * "rdt same <path>" compares a file with the device's; "rdt ls <dir>" lists a folder's files.
 */
public final class RdtExample {

  public static String run(Context context, String rest) throws Exception {
    String[] args = rest.trim().split("\\s+", 3);
    switch (args[0]) {
      case "device":
        System.setProperty(RDTAPIs.DEVICE_FILE_PROPERTY, args[1]);
        return args[1] + " (" + new File(args[1]).length() + " bytes)";
      case "same": {
        byte[] bytes = Files.readAllBytes(Paths.get(args[1]));
        byte[] device = Files.readAllBytes(Paths.get(System.getProperty(RDTAPIs.DEVICE_FILE_PROPERTY)));
        return bytes.length + " bytes, equals the device's file: " + Arrays.equals(bytes, device);
      }
      case "ls":
        try (Stream<Path> files = Files.walk(Paths.get(args[1]))) {
          return files.filter(Files::isRegularFile)
              .map(f -> Paths.get(args[1]).relativize(f) + " (" + f.toFile().length() + " bytes, png: " + isPng(f) + ")")
              .sorted().collect(Collectors.joining(", ", "[", "]"));
        }
      default:
        break;
    }
    String id = args[1];
    Camera camera = CameraManager.getInstance().getCamera(id);
    switch (args[0]) {
      case "listen":
        camera.TK_registerRDTListener(new Printer(id));
        break;
      case "init":
        camera.TK_initRDT();
        break;
      case "create":
        camera.TK_createRDT(Camera.DEFAULT_AV_CHANNEL);
        break;
      case "download": {
        String[] more = args[2].split("\\s+");
        new File(more[0]).getParentFile().mkdirs();
        camera.TK_downloadRDTData(more[0], Integer.parseInt(more[1]));
        break;
      }
      case "faces":
        deleteAll(new File(args[2]));
        new File(args[2]).mkdirs();
        camera.TK_startFaceRead(args[2]);
        break;
      case "upload":
        camera.TK_writeRDTData(args[2].getBytes(StandardCharsets.UTF_8));
        break;
      case "destroy":
        camera.TK_destroyRDT();
        break;
      case "exit":
        camera.TK_exitRDT();
        break;
      default:
        return "unknown sub-command " + args[0];
    }
    return "sent";
  }

  private static boolean isPng(Path file) {
    try {
      byte[] b = Files.readAllBytes(file);
      return b.length > 8 && b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    } catch (Exception e) {
      return false;
    }
  }

  private static void deleteAll(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteAll(child);
      }
    }
    file.delete();
  }

  /** Prints every RDT callback as it arrives. */
  private static final class Printer extends InterfaceCtrl.SimpleIRegisterRDTListener {
    private final String id;

    Printer(String id) {
      this.id = id;
    }

    private void print(String line) {
      System.out.println("rdt " + id + " " + line);
    }

    @Override
    public void onInitRDTResp(Camera camera, int result) {
      print("onInitRDTResp " + result);
    }

    @Override
    public void onCreateRDTResp(Camera camera, int rdtId) {
      print("onCreateRDTResp " + rdtId);
    }

    @Override
    public void onConnectIOTCError(Camera camera, int sid) {
      print("onConnectIOTCError " + sid);
    }

    @Override
    public void onCreateExitRDTResp(Camera camera, int result) {
      print("onCreateExitRDTResp " + result);
    }

    @Override
    public void onDestroyRDTResp(Camera camera, int result) {
      print("onDestroyRDTResp " + result);
    }

    @Override
    public void onUploadResp(Camera camera, int result) {
      print("onUploadResp " + result);
    }

    @Override
    public void onDownloadProgress(int percent) {
      print("onDownloadProgress " + percent);
    }

    @Override
    public void onDownloadError() {
      print("onDownloadError");
    }

    @Override
    public void onDownloadSuccess(List<FaceRecord> records) {
      // a picture name keeps the NUL padding of its 64-byte field
      print("onDownloadSuccess " + String.valueOf(records).replace("\u0000", ""));
    }
  }
}
