/*
 * Reports how SDK initialisation ended: success, a failure code, or cancellation.
 */
package logging;

/**
 * Outcome of the SDK initialisation.
 */
public interface InitCallback {

  void onSuccess();

  void onFailure(int errorCode);

  void onCancel();
}
