package com.cymelia.docushare.android.function.filesize;

import com.google.common.base.Function;

/**
 * Formats a size in bytes for display.
 */
public interface FileSizeFunction extends Function<Long, String> {
}
