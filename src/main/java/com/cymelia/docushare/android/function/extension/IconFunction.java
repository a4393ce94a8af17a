package com.cymelia.docushare.android.function.extension;

import com.google.common.base.Function;

/**
 * Maps a file type to the drawable resource id of its icon.
 */
public interface IconFunction extends Function<FileExtensionType, Integer> {
}
