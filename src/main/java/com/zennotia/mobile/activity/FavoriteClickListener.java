/*
 * Handles a tap on one item's favorite control. When built with favorite true, it asks the
 * adapter's favorite manager for a toggle handler and toggles the item with it, passing a callback
 * that tracks the item through the activity's page tracker. Otherwise it opens the holder's login
 * dialog with the item and shows its tracking prompt.
 */
package com.zennotia.mobile.activity;

import android.view.View;

import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.manager.FavMgr;

import java.util.HashMap;

public class FavoriteClickListener implements View.OnClickListener {
  private final ItemMapSearchActivity.DetailViewHolder.CustomArrayAdapter adapter;
  private final boolean favorite;
  private final Item item;

  public FavoriteClickListener(ItemMapSearchActivity.DetailViewHolder.CustomArrayAdapter adapter, boolean favorite, Item item) {
    this.adapter = adapter;
    this.favorite = favorite;
    this.item = item;
  }

  @Override
  public void onClick(View view) {
    if (this.favorite) {
      FavMgr.ToggleFavHandler handler = this.adapter.favMgr.createToggleHandler(ItemMapSearchActivity.getSelfRef(adapter.holder.activity), this.item, this.adapter.holder.dataStore, FavMgr.ToggleFavHandler.FavSucDlgType.simple, () -> {
        this.adapter.holder.activity.createPageTracker().track(item);
      });
      adapter.favMgr.toggle(item, handler);
    } else {
      // The anonymous HashMap subclass carries a single "item" entry into the dialog's parameters.
      this.adapter.holder.loginDialog.withParams(new HashMap() {{
        put("item", item);
      }}).showTrackingPrompt();
    }
  }
}
