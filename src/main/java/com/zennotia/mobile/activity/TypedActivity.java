/*
 * Abstract activity base whose getSelf returns this, typed as TypedActivity.
 */
package com.zennotia.mobile.activity;

public abstract class TypedActivity extends AppBaseActivity {
	
	@Override
	public TypedActivity getSelf() {
		return this;
	}
}
