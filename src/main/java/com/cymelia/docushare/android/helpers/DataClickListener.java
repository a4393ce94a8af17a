package com.cymelia.docushare.android.helpers;

import android.view.View;

import com.google.common.base.Objects;

/**
 * 
 * Click listener used to prevent double clicking on UI components which are
 * related to same data element.
 * 
 */
public abstract class DataClickListener<Data> extends ClickListener {

	private Data data;

	@Override
	protected void click(View pView) {
		click(pView, getData());
	}

	public DataClickListener<Data> setData(Data data) {
		// A different value (compared with equals, null allowed) clears the throttle, so a click
		// on another item passes at once. An equal value keeps the throttle.
		if (!Objects.equal(this.data, data))
			resetLastClickProcessed();
		this.data = data;
		return this;
	}

	public Data getData() {
		return data;
	}

	protected abstract void click(View pView, Data data);
}
