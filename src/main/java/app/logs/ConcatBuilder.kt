package app.logs

import app.trace.UploadCallback
import com.bytedance.apm.insight.ApmInsight

/** Has the tracing SDK gather its logs of one type ("alog" or "apmplus") in a time range and upload them. */
object ConcatBuilder {
    fun collectLogs(startTime: Long, endTime: Long, callback: UploadCallback, type: String) {
        // uploadLogs takes the type first, unlike collectLogs.
        ApmInsight.getInstance().uploadLogs(type, startTime, endTime, callback)
    }
}
