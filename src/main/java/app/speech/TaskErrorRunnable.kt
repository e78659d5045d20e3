package app.speech

/** Answers a task request with the SDK's error. */
class TaskErrorRunnable(
    private val listener: OnceResult,
    private val code: Int,
    private val message: String?,
) : Runnable {
    /**
     * Passes the code and message through as given; a null message reaches the listener as null.
     */
    override fun run() {
        listener.error(code, message)
    }
}
