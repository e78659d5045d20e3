/*
 * Concrete FragmentException subtype that adds no state or behavior of its own.
 */
package fragment.error

import androidx.fragment.app.Fragment

class FragmentRestoreException(fragment: Fragment, message: String?) : FragmentException(fragment, message)
