/*
 * Handles item chat-room app links. It narrows the parent item-detail handler to the sell and rent
 * chat-room functions and gives each its own path prefix. It also adds the provider's login token
 * to the link data the parent builds.
 */
package com.zennotia.mobile.manager;

import com.zennotia.mobile.data.AppFunc;
import com.zennotia.mobile.data.IAppLinkDataProvider;
import com.zennotia.mobile.data.ItemDetailAppLinkData;

import java.util.Arrays;

public class ChatRoomLinkHandler extends ItemDetailLinkHandler {

	public ChatRoomLinkHandler(IAppLinkDataProvider provider, AppFunc appFunc) {
		super(provider, appFunc);
	}

	@Override
	public void setAppFunc(AppFunc appFunc) {
		// The parent constructor calls setAppFunc, so this override's check runs during
		// construction. Any function other than the two chat-room ones throws there.
		if (!Arrays.asList(
				AppFunc.sellItemdetailChatRoom,
				AppFunc.rentItemdetailChatRoom).contains(appFunc)) {
			throw new RuntimeException("請先實作, appFunc: " + appFunc.name());
		}
		this.appFunc = appFunc;
	}

	@Override
	public ItemDetailAppLinkData createAppLinkData() {
		ItemDetailAppLinkData appLinkData = super.createAppLinkData();
		// The parent returns null when no item id was parsed, and the token is only set on real
		// data.
		if (appLinkData != null) {
			appLinkData.setLoginToken(super.provider.loginToken());
		}
		return appLinkData;
	}

	@Override
	public String getPathPrefix() {
		if (this.appFunc == AppFunc.sellItemdetailChatRoom) {
			return "/item/sell-chat";
		}
		return "/item/rent-chat";
	}
}
