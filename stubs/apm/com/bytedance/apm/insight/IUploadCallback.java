// Stand-in for the tracing SDK (com.bytedance.apm.insight, not served by any registry): the outcome
// of a log upload.
package com.bytedance.apm.insight;

public interface IUploadCallback {
  void onSuccess();

  void onFail(String message);
}
