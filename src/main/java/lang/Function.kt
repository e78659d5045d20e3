package lang

/** The marker of function types: Kotlin's own. */
typealias Function<R> = kotlin.Function<R>
