/*
 * Resolves a type's icon resource through NormalIconFunction's static returnDrawableIcon lookup.
 */
package com.cymelia.docushare.android.function.extension;

public class BigIconFunction implements IconFunction {
	@Override
	public Integer apply(FileExtensionType fileExtensionType) {
		return NormalIconFunction.returnDrawableIcon(fileExtensionType);
	}
}
