package com.cymelia.docushare.android.fragment.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Typed view lookups below one root view. {@link #inView(View)} searches the hierarchy on every
 * call; {@link #inTag(View)} reads the views that {@link #holdViewInTags(View, int...)} stored in
 * the root's keyed tags, so list rows are searched only once. A missing view gives null.
 */
public class FindView {

	private final View root;
	private final boolean fromTags;

	private FindView(View root, boolean fromTags) {
		this.root = root;
		this.fromTags = fromTags;
	}

	public static FindView inView(View root) {
		return new FindView(root, false);
	}

	public static FindView inTag(View root) {
		return new FindView(root, true);
	}

	/**
	 * Keeps each view found under an id in the root's tag with the same id as key.
	 */
	public static void holdViewInTags(View root, int... ids) {
		for (int id : ids) {
			root.setTag(id, root.findViewById(id));
		}
	}

	public static void visibility(View view, boolean visible) {
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T find(int id) {
		return (T) (fromTags ? root.getTag(id) : root.findViewById(id));
	}

	public View view(int id) {
		return find(id);
	}

	public void gone(int id) {
		view(id).setVisibility(View.GONE);
	}

	public TextView text(int id) {
		return find(id);
	}

	public EditText edit(int id) {
		return find(id);
	}

	public CheckedTextView checkedText(int id) {
		return find(id);
	}

	public Button button(int id) {
		return find(id);
	}

	public ImageView image(int id) {
		return find(id);
	}

	public ImageButton imageButton(int id) {
		return find(id);
	}

	public Spinner spinner(int id) {
		return find(id);
	}

	public LinearLayout linear(int id) {
		return find(id);
	}

	public ViewGroup viewGroup(int id) {
		return find(id);
	}
}
