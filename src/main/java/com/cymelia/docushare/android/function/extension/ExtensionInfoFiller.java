/*
 * Turns a file name into what a row shows about its format. The extension is cut from the name and
 * upper-cased, then mapped to a FileExtensionType by the injected type function. The type gives an
 * icon through the injected icon function and a color from the type itself. info bundles the
 * shortened extension text, the icon and the color into an ExtensionInfo, and fillView writes
 * these into a view's extension label and icon.
 */
package com.cymelia.docushare.android.function.extension;

import android.view.View;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.view.FindView;

public class ExtensionInfoFiller {
	/**
	 * The single ellipsis character, appended when an extension is shortened.
	 */
	private static final char[] THREE_DOTS_CHARS = Character.toChars(0x2026);
	public static final Function<String, String> EXTRACT_EXTENSION_FROM_FILENAME_FUNCTION =
			new Function<String, String>() {
				@Override
				public String apply(String input) {
					final String fileName = Strings.nullToEmpty(input);
					// Takes the text after the last dot: "report.final.pdf" gives "PDF", while a
					// null name, a name with no dot or a name ending in a dot gives an empty
					// string.
					final int extensionPart = fileName.lastIndexOf(".");
					final String extension = extensionPart != -1 ? fileName.substring(extensionPart + 1).toUpperCase() : "";
					return extension;
				}
			};

	public static final Function<String, String> PREPARE_EXTENSION_FOR_DISPLAYING = new Function<String, String>() {
		@Override
		public String apply(String input) {
			String extension = input;
			// An extension longer than five characters keeps four characters plus the ellipsis, so
			// "NUMBERS" becomes "NUMB…"; "XLSX" or any five-letter extension passes through
			// unchanged.
			if (extension.length() > 5) {
				extension = extension.substring(0, 4) + String.valueOf(THREE_DOTS_CHARS);
			}
			return extension;
		}
	};

	private final Function<String, FileExtensionType> typeFunction;
	/**
	 * Not final: setIconFunction swaps it, and every later icon or info call uses the new
	 * function.
	 */
	private IconFunction iconFunction;
	private final Function<String, String> extensionFunction;
	private final Function<String, String> extensionDisplayFunction;

	public ExtensionInfoFiller(IconFunction iconFunction, Function<String, FileExtensionType> typeFunction) {
		this.iconFunction = Preconditions.checkNotNull(iconFunction);
		this.typeFunction = Preconditions.checkNotNull(typeFunction);
		extensionFunction = EXTRACT_EXTENSION_FROM_FILENAME_FUNCTION;
		extensionDisplayFunction = PREPARE_EXTENSION_FOR_DISPLAYING;
	}

	public IconFunction getIconFunction() {
		return iconFunction;
	}

	public void setIconFunction(IconFunction iconFunction) {
		this.iconFunction = iconFunction;
	}

	public String extension(String fileName) {
		return extensionFunction.apply(fileName);
	}

	public String extensionDisplay(String extension) {
		return extensionDisplayFunction.apply(extension);
	}

	public FileExtensionType type(String extension) {
		return typeFunction.apply(extension);
	}

	public int icon(FileExtensionType type) {
		return iconFunction.apply(type);
	}

	/**
	 * Chains the steps from a file name: "a.png" becomes "PNG", then type("PNG"), then that type's
	 * icon.
	 */
	public int icon(String fileName) {
		return iconFunction.apply(type(extension(fileName)));
	}

	public int color(FileExtensionType type) {
		return type.colorResId;
	}

	public class ExtensionInfo {
		public final String extension;
		public final int iconResId;
		public final int colorResId;

		public ExtensionInfo(String extension, int iconResId, int colorResId) {
			this.extension = extension;
			this.iconResId = iconResId;
			this.colorResId = colorResId;
		}
	}

	public ExtensionInfo info(String fileName) {
		final String extension = extension(fileName);
		final FileExtensionType type = type(extension);
		// The icon and color come from the type of the full extension; only the displayed text is
		// shortened.
		return new ExtensionInfo(extensionDisplay(extension), icon(type), type.colorResId);
	}

	public View fillView(View view, ExtensionInfo extensionInfo) {
		final FindView findView = FindView.inView(view);
		final TextView tvExtension = findView.text(R.id.extension);
		// An empty extension hides the label instead of leaving an empty label with a colored
		// background.
		tvExtension.setVisibility(extensionInfo.extension.isEmpty() ? View.GONE : View.VISIBLE);
		tvExtension.setText(extensionInfo.extension);
		tvExtension.setBackgroundResource(extensionInfo.colorResId);
		findView.image(R.id.icon).setImageResource(extensionInfo.iconResId);
		return view;
	}

	public View fillView(View view, String fileName) {
		return fillView(view, info(fileName));
	}
}
