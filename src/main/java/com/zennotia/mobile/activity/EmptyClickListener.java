/*
 * Click listener whose onClick ignores the view and does nothing.
 */
package com.zennotia.mobile.activity;

import android.view.View;

public class EmptyClickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {}

}
