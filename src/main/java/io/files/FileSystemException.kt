/*
 * IOException whose message joins the file, an optional second file and the reason, e.g. "a -> b:
 * denied" or "a: denied".
 */
package io.files

import java.io.File
import java.io.IOException

open class FileSystemException(
    reason: String,
    file: File,
    other: File?
) : IOException(buildString {
    append(file.toString())
    if (other != null) append(" -> " + other)
    append(": " + reason)
})
