/*
 * Holds one shared SerializedRandomProxy and one RandomSource chosen once, when the companion
 * object is first initialised. The choice depends on the reported SDK version.
 */
package app.random

import java.io.InvalidObjectException
import java.io.ObjectInputStream
import java.io.Serializable

import platform.PlatformRandomSource
import sdk.SdkInfo

public abstract class RandomProvider {
    class SerializedRandomProxy : RandomProvider(), Serializable {
        private fun readObject(input: ObjectInputStream): Unit {
            // Rejects any attempt to rebuild the proxy through direct Java deserialization.
            throw InvalidObjectException("Deserialization is supported via proxy only")
        }
    }

    companion object {
        val proxy = SerializedRandomProxy()

        val randomSource: RandomSource = run {
            val sdkVersion = SdkInfo.Version.value
            // A null version falls to PlatformRandomSource, as does 34 and above. For example, 33
            // selects LegacyRandomSource.
            if (sdkVersion != null && sdkVersion < 34) LegacyRandomSource() else PlatformRandomSource()
        }
    }
}
