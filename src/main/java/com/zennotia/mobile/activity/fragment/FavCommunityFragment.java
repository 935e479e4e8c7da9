/*
 * Shows a favourites list of communities, binding each row's photo, name, area and road, a detail
 * line, and two price reminders. The reminders come from a per-fragment RemindCache. bindExtras
 * calls requestRemind, which sends one API request per community id and stores empty-string
 * placeholders until the reply arrives. The reply fills both maps with a message or "-1", and once
 * every requested id has an answer the adapter is refreshed, so the rows rebind and read the
 * cached text. The cache is replaced whenever the adapter is created or the list is updated, and
 * its entries are dropped once the shared cacheTime deadline has passed.
 */
package com.zennotia.mobile.activity.fragment;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.TypedActivity;
import com.zennotia.mobile.data.FavCommunityItem;
import com.zennotia.mobile.data.FavItemBase;
import com.zennotia.mobile.util.StyledText;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavCommunityFragment extends FavSheetFragment {

	@Override
	public FavItemAdapter createAdapter() {
		// A fresh cache means a new adapter starts with no requested ids and no stored reminders.
		resetCache();
		// The adapter is kept in adapter2 because reply callbacks refresh the list through this
		// field.
		adapter2 = new FavCommunityAdapter();
		return adapter2;
	}

	@Override
	public void onListUpdated() {
		// Any list change discards all reminders and requested ids, so each row sends its request
		// again on its next bind.
		resetCache();
	}

	public class FavCommunityAdapter extends FavItemAdapter<CommunityViewHolder> {

		public final String textColor = "#333333";

		@Override
		public CommunityViewHolder createViewHolder(View view) {
			return new CommunityViewHolder(view);
		}

		@Override
		public void onItemClick(FavItemBase raw, CommunityViewHolder holder) {
			// The favourite wraps its payload, and this cast requires every row in this fragment
			// to hold a FavCommunityItem.
			FavCommunityItem item = (FavCommunityItem) raw.getItem();

			TypedActivity host = (TypedActivity) getActivity();
			host.showCommunityInfo(item.getZipcode(), item.getCommunityName());
		}

		@Override
		public void bindExtras(CommunityViewHolder holder,
                                      FavItemBase raw,
									  View.OnClickListener listener) {
			final StyledText delimiter = new StyledText("｜").setTextColor("#E0E0E0");
			FavCommunityItem item = (FavCommunityItem) raw.getItem();

			String photo = item.getImage();
			// Without a photo, the name is shown as a title over the default cover image. With a
			// photo, the title is hidden and the URL is loaded through imageLoader.
			if (StringUtils.isEmpty(photo)) {
				holder.titleText2.setText(item.getCommunityName());
				holder.titleText2.setVisibility(View.VISIBLE);
				holder.photoImage.setImageResource(R.drawable.cover_photo);
			} else {
				holder.titleText2.setText("");
				holder.titleText2.setVisibility(View.GONE);
				imageLoader.displayImage(photo, holder.photoImage);
			}

			holder.nameText.setText(item.getCommunityName());
			holder.areaText.setText(
					new StyledText(item.getAreaName()).setTextColor(textColor).bold()
							.add(delimiter).add(new StyledText(item.getRoad()).setTextColor(textColor))
							.toSpanned()
			);

			// 用「｜」分隔 哪些非空值
			StyledText tempText1 = null;
			// Each non-empty field is joined with the delimiter only when something comes before
			// it. For example, age "A", an empty type code, households "120" and rooms "R" give
			// "A｜共120戶｜R".
			String age = item.getAge();
			if (!StringUtils.isEmpty(age)) {
				tempText1 = new StyledText(age);
			}

			String typeCode = item.getTypecode();
			if (!StringUtils.isEmpty(typeCode)) {
				tempText1 = tempText1 != null
						? tempText1.add(delimiter).add(new StyledText(typeCode))
						: new StyledText(typeCode);
			}

			String households = item.getHouseholds();
			if (!StringUtils.isEmpty(households)) {
				households = String.format("共%s戶", households);
				tempText1 = tempText1 != null
						? tempText1.add(delimiter).add(new StyledText(households))
						: new StyledText(households);
			}

			String rooms = item.getRooms();
			if (!StringUtils.isEmpty(rooms)) {
				tempText1 = tempText1 != null
						? tempText1.add(delimiter).add(new StyledText(rooms))
						: new StyledText(rooms);
			}

			// The request goes out only the first time this id is seen. Later binds of the same
			// row only read the cache.
			cache.requestRemind(item);

			// These lookups pass waitAll false, so if an entry is missing (for example after
			// expiry), the fetch it triggers stores the reply but never refreshes the list.
			String upSellRemind = cache.findUpSellRemind(item, false);
			String realPriceRemind = cache.findRealPriceRemind(item, false);
			// An empty value means the reply is still pending, and "-1" means there is nothing to
			// report. Both cases hide the block.
			if (StringUtils.isEmpty(upSellRemind) || "-1".equals(upSellRemind)) {
				holder.firstPriceContainer.setVisibility(View.GONE);
			} else {
				holder.firstPriceText.setText(upSellRemind);
				holder.firstPriceContainer.setVisibility(View.VISIBLE);
			}

			if (StringUtils.isEmpty(realPriceRemind) || "-1".equals(realPriceRemind)) {
				holder.secondPriceContainer.setVisibility(View.GONE);
			} else {
				holder.secondPriceText.setText(realPriceRemind);
				holder.secondPriceContainer.setVisibility(View.VISIBLE);
			}

			// tempText1 is null when all four fields are empty. The text is then cleared so a
			// recycled row does not keep its old detail line.
			if (tempText1 != null) {
				holder.detailText.setText(tempText1.toSpanned());
			} else {
				holder.detailText.setText("");
			}

			holder.actionView.setOnClickListener(listener);
		}

	}

	public class CommunityViewHolder extends FavViewHolderBase {

		public View actionView;
		public ImageView photoImage;
		public TextView titleText2;
		public TextView nameText;
		public TextView areaText;
		public TextView detailText;
		public View priceRow;
		public View tagContainer;
		public TextView firstPriceText;
		public TextView secondPriceText;
		public View firstPriceContainer;
		public View secondPriceContainer;
		public View leftDivider;
		public View rightDivider;

		public CommunityViewHolder(View v) {
			super(v);

			actionView = v.findViewById(R.id.action_view);
			photoImage = (ImageView) v.findViewById(R.id.photo_image);
			nameText = (TextView) v.findViewById(R.id.name_text);
			titleText2 = (TextView) v.findViewById(R.id.title_text2);
			areaText = (TextView) v.findViewById(R.id.area_text);
			detailText = (TextView) v.findViewById(R.id.detail_text);
			priceRow = v.findViewById(R.id.price_text);
			secondPriceText = (TextView) v.findViewById(R.id.price_text);
			secondPriceContainer = v.findViewById(R.id.second_price_container);
			tagContainer = v.findViewById(R.id.tag_container);
			firstPriceText = (TextView) v.findViewById(R.id.first_price_text);
			firstPriceContainer = v.findViewById(R.id.first_price_container);
			leftDivider = v.findViewById(R.id.left_divider);
			rightDivider = v.findViewById(R.id.right_divider);
		}

	}

	/**
	 * resetCache replaces this object rather than clearing it.
	 */
	public RemindCache cache;

	public final synchronized void resetCache() {
		cache = new RemindCache();
	}

	/**
	 * The deadline lives on the fragment, so it survives resetCache, and a new cache still expires
	 * on the old deadline.
	 */
	public Date cacheTime;
	/**
	 * This value is stored when a reply has no count above zero. It separates "answered, nothing
	 * to show" from "" (pending).
	 */
	public final String noRemind = "-1";
	public FavItemAdapter adapter2;
	public class RemindCache {

		public final int maxAgeDays = 5;
		/**
		 * Both maps are keyed by community eid. A value is "" while pending, "-1" when there is
		 * nothing to report, and otherwise the message text.
		 */
		public Map<String, String> upSellRemind = Collections.synchronizedMap(new HashMap<String, String>());
		public Map<String, String> realPriceRemind = Collections.synchronizedMap(new HashMap<String, String>());
		/**
		 * These are the ids already sent through requestRemind. The list's size is compared with
		 * the number of answered entries to decide when to refresh.
		 */
		public List<String> requestedEids = Collections.synchronizedList(new ArrayList<String>());

		/**
		 * The first call only sets the deadline. Once now passes the deadline, both maps are
		 * cleared (requestedEids is kept) and a new deadline of now plus five days is set. For
		 * example, a deadline on day 6 checked on day 7 clears the maps and moves the deadline to
		 * day 12.
		 */
		public final void checkCacheTime() {
			Date now = new Date();
			boolean isCacheExpired = true;

			if (cacheTime == null) {
				// first query
			} else if (now.compareTo(cacheTime) > 0) {
				realPriceRemind.clear();
				upSellRemind.clear();

				LOG.debug(String.format("==>checkCacheTime: >>>%s<<<", "clear cache yes"));
			} else {
				// still valid
				isCacheExpired = false;
				LOG.debug(String.format("==>checkCacheTime: >>>%s<<<", "clear cache no"));
			}

			if (isCacheExpired) cacheTime = DateUtils.addDays(now, maxAgeDays);
		}

		/**
		 * This returns the cached value, or starts a fetch and returns null. Because fetchRemind
		 * writes placeholders into both maps, a following findRealPriceRemind for the same item
		 * finds "" and sends no second request.
		 */
		public synchronized String findUpSellRemind(FavCommunityItem item, boolean waitAll) {
			checkCacheTime();
			final String eid = item.getEid();
			if (upSellRemind.containsKey(eid)) {
				return upSellRemind.get(eid);
			} else {
				fetchRemind(item, waitAll);
				return null;
			}
		}

		public synchronized String findRealPriceRemind(FavCommunityItem item, boolean waitAll) {
			checkCacheTime();
			final String eid = item.getEid();
			if (realPriceRemind.containsKey(eid)) {
				return realPriceRemind.get(eid);
			} else {
				fetchRemind(item, waitAll);
				return null;
			}
		}

		public synchronized void requestRemind(FavCommunityItem item) {
			if (item == null) return;
			final String eid = item.getEid();
			// Duplicate ids are filtered here, so both lookups run, and the fetch starts, once per
			// id until a failure removes it.
			if (!requestedEids.contains(eid)) {
				requestedEids.add(eid);
				findUpSellRemind(item, true);
				findRealPriceRemind(item, true);
			}
		}

		public final synchronized void fetchRemind(FavCommunityItem item, boolean waitAll) {
			final String eid = item.getEid();
			// The placeholders mark the id as in flight, so lookups made before the reply arrives
			// return "" instead of fetching again.
			upSellRemind.put(eid, "");
			realPriceRemind.put(eid, "");

			Map<String, String> params = new HashMap<String, String>();
			params.put("city", String.valueOf(item.getCity()));
			params.put("zipcode", item.getZipcode());
			params.put("communityName", item.getCommunityName());

			ApiRequest request = new ApiRequest(new ApiRequest.ApiRequestCallback() {
				@Override
				public void onRequestSuccess(ApiResponse response) {
					// A reply with a failed status is handled exactly like a transport failure.
					if (!response.getStatus()) {
						onRequestFailed(response);
						return;
					}

					int newUpSell, realPriceRecords;
					JsonObject o = JsonParser.parseString(response.getJsonData()).getAsJsonObject();
					JsonElement json;
					// A count is used only when it is present, primitive and above zero. For
					// example, 3 gives "有3筆新上架物件", while 0 or a missing key stores "-1".
					if (o.has("newUpSellItemCount")
							&& (json = o.get("newUpSellItemCount")).isJsonPrimitive()
							&& (newUpSell = json.getAsInt()) > 0) {
						upSellRemind.put(eid, String.format("有%s筆新上架物件", newUpSell));
					} else {
						upSellRemind.put(eid, noRemind);
					}

					if (o.has("realpriceCount")
							&& (json = o.get("realpriceCount")).isJsonPrimitive()
							&& (realPriceRecords = json.getAsInt()) > 0) {
						realPriceRemind.put(eid, String.format("有%s筆實價登錄成交紀錄", realPriceRecords));
					} else {
						realPriceRemind.put(eid, noRemind);
					}

					// This counts answered entries across all ids, including "-1" and excluding
					// pending "". For example, with 4 ids requested and 3 answered there is no
					// refresh, and the fourth reply triggers it.
					int liveCount = 0;
					for (String s : upSellRemind.values()) {
						if (!StringUtils.isEmpty(s)) liveCount++;
					}

					// refresh the list once every requested item has an answer
					if (waitAll && requestedEids.size() == liveCount) {
						adapter2.notifyDataSetChanged();
					}
				}

				@Override
				public void onRequestFailed(ApiResponse response) {
					// Removing every trace of the id lets a later requestRemind send the request
					// again.
					requestedEids.remove(eid);
					upSellRemind.remove(eid);
					realPriceRemind.remove(eid);
				}

				@Override
				public Context getContext() {
					return self.getActivity();
				}
			}, "favorite.list.detail.up.community.remind", params);
			request.execute();
		}
	}
}
