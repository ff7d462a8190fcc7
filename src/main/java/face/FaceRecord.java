/*
 * Holds face record fields in plain mutable form, filled through setters. No getters are declared,
 * so toString is the only way shown to read the fields back, and it leaves out selected.
 */
package face;

/**
 * One face record read from the camera: ids, picture size and the saved picture's name.
 */
public class FaceRecord {

  private int familiarId;
  private int faceId;
  private int picSize;
  private String picName;
  /**
   * Stays false until setSelected is called.
   */
  private boolean selected;

  public void setFamiliarId(int familiarId) {
    this.familiarId = familiarId;
  }

  public void setFaceId(int faceId) {
    this.faceId = faceId;
  }

  public void setPicSize(int picSize) {
    this.picSize = picSize;
  }

  public void setPicName(String picName) {
    this.picName = picName;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  @Override
  public String toString() {
    return "FaceRecord{familiarId=" + familiarId + ", faceId=" + faceId + ", picSize=" + picSize + ", picName=" + picName + "}";
  }
}
