/*
 * Adds no behaviour to FileSystemException; only its type sets it apart from NoSuchFileException.
 */
package io.files

import java.io.File

public class AccessDeniedException(
    reason: String,
    file: File,
    other: File?
) : FileSystemException(reason, file, other)
