/*
 * Renders a map entry as key=value, with plugin.describeValue formatting the value from the key's
 * string form, which is null when the key is null.
 */
package app.speech

class MapEntryFormatter(
    private val plugin: StarburstBleAuthPlugin,
) : (Map.Entry<*, *>) -> String {
    override fun invoke(entry: Map.Entry<*, *>): String {
        val normalizedKey = entry.key?.toString()
        val value = plugin.describeValue(entry.value, normalizedKey)
        return "${entry.key}=$value"
    }
}
