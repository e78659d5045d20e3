/*
 * Adds no behaviour to FileSystemException; callers tell it from AccessDeniedException only by
 * type.
 */
package io.files

import java.io.File

public class NoSuchFileException(
    reason: String,
    file: File,
    other: File?
) : FileSystemException(reason, file, other)
