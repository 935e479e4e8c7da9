/*
 * Stores and reads a one-time "subscribe tooltip shown" flag in the config table, using the same
 * read and insert-or-replace pattern as the success-sheet flag but its own key. A null context or
 * a database failure is treated as already shown.
 */
package com.zennotia.mobile.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import app.database.DatabaseHelper;

import com.zennotia.mobile.data.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SubscribeTooltipFlag {
	public static final Logger log = LoggerFactory.getLogger(SubscribeTooltipFlag.class);

	private static final String KEY = "itemListSubscribeTooltipShown";

	public static boolean isSubscribeTooltipShown(android.content.Context context) {
		if(context == null) return true;
		try {
			Dao dao = DatabaseHelper.getInstance(context.getApplicationContext()).getDao(Config.class);
			Config row = (Config) dao.queryBuilder().where().eq("key", KEY).queryForFirst();
			// A missing row, or any value other than "1", reads as not shown.
			return row != null && "1".equals(row.getValue());
		} catch(Exception e) {
			log.warn(e.getMessage());
			return true;
		}
	}

	public static void markSubscribeTooltipShown(android.content.Context context) {
		if(context == null) return;
		try {
			Dao dao = DatabaseHelper.getInstance(context.getApplicationContext()).getDao(Config.class);
			// An existing row keyed by KEY keeps its id and gets value "1"; otherwise a new row
			// with a NULL id is inserted.
			dao.updateRaw("insert or replace into config (id, key, value) values ((select id from config where key = ?), ?, ?)", KEY, KEY, "1");
		} catch(Exception e) {
			log.warn(e.getMessage());
		}
	}
}
