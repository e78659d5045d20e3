package fragment.error

import androidx.fragment.app.Fragment

/**
 * The base exception tied to a [Fragment].
 * @property fragment The Fragment the exception relates to.
 */
abstract class FragmentException(
    val fragment: Fragment,
    message: String?,
) : RuntimeException(message)
