// Stand-in for the tracing SDK (com.bytedance.apm.insight, not served by any registry): the ids it
// reads at each report.
package com.bytedance.apm.insight;

public interface IDynamicParams {
  String getDid();

  String getUserId();

  String getSsid();

  String getAbSdkVersion();

  String getUserUniqueID();
}
