/*
 * Recognises item-detail app links for sell or rent items and turns them into link data holding
 * the path and an item id. The id comes from the provider's ehid parameter. parsePath accepts a
 * link only when its prefix matches and the id converts to a nonzero integer, and it leaves that
 * id in itemId. createAppLinkData then builds the data from it.
 */
package com.zennotia.mobile.manager;

import com.zennotia.mobile.application.ActivityAdapter;
import com.zennotia.mobile.data.AppFunc;
import com.zennotia.mobile.data.IAppLinkDataProvider;
import com.zennotia.mobile.data.ItemDetailAppLinkData;

import java.util.Arrays;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemDetailLinkHandler extends AppLinkHandler<ItemDetailAppLinkData> {

	public final Logger logger = LoggerFactory.getLogger(ItemDetailLinkHandler.class);

	public String itemId;
	public AppFunc appFunc;

	public ItemDetailLinkHandler(IAppLinkDataProvider provider, AppFunc appFunc) {
		super(provider);
		// setAppFunc can be overridden, and subclasses' versions run here during construction.
		this.setAppFunc(appFunc);
	}

	public String getPathPrefix() {
		if (this.appFunc == AppFunc.sellItemdetail) {
			return "/item/sell";
		}
		return "/item/rent";
	}

	@Override
	public AppFunc resolveFunc() {
		return this.appFunc;
	}

	@Override
	public boolean parsePath() {
		if (this.consumePrefix(this.getPathPrefix(), false)) {
			this.getPath();
			Map<String, Object> param = this.provider.params();
			// A missing map or missing ehid falls back to "0", which is rejected just below along
			// with an empty id.
			this.itemId = (param != null && !param.isEmpty() && param.keySet().contains("ehid")) ? (String) param.get("ehid") : "0";

			if (StringUtils.isEmpty(this.itemId) || "0".equals(this.itemId)) {
				return false;
			}

			int parsedItemId;
			try {
				parsedItemId = ActivityAdapter.toInteger(this.itemId).intValue();
			} catch (Exception e) {
				return false;
			}

			return parsedItemId != 0;
		}
		return false;
	}

	public void setAppFunc(AppFunc appFunc) {
		if (!Arrays.asList(
				AppFunc.sellItemdetail,
				AppFunc.rentItemdetail).contains(appFunc)) {
			throw new RuntimeException("請先實作, appFunc: " + appFunc.name());
		}
		this.appFunc = appFunc;
	}

	@Override
	public ItemDetailAppLinkData createAppLinkData() {
		// Returns null until parsePath has set itemId.
		if (StringUtils.isEmpty(itemId)) {
			return null;
		}
		return new ItemDetailAppLinkData(
				this.getPath(),
				this.itemId);
	}

}
