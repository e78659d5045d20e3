package overlay

/** A reply that comes later: whether the awaited permission or action succeeded. */
typealias DeferredResult = (Boolean) -> Unit
