package com.zennotia.mobile.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.zennotia.mobile.R;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.ItemCommunity;
import com.zennotia.mobile.manager.FavMgr;
import com.zennotia.mobile.ui.LoadingSpinnerFactory;
import com.zennotia.mobile.ui.QuickLoginDialog;
import com.zennotia.mobile.util.DateTimeFormatUtil;
import com.zennotia.mobile.util.StyledText;
import textutil.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ItemMapSearchActivity extends TypedActivity implements IActivityInfoProvider {
  public String selectedKey;

  public class DetailViewHolder implements LocalMessageManager.MessageReceiver.MapEventListener {
    public class CustomArrayAdapter extends ArrayAdapter<Item> {
      public List<Item> items;
      public LayoutInflater inflater;
      public int resource;
      public final FavMgr favMgr = new FavMgr(getContext());

      public float downX, downY;

      public long downTime;

      public CustomArrayAdapter(Context context, int textViewResourceId) {
        this(context, textViewResourceId, new ArrayList<>());
      }

      /**
       * The list is passed to ArrayAdapter and also kept here. ArrayAdapter.sort() reorders it in
       * place, so getView() reads rows in sorted order.
       */
      public CustomArrayAdapter(Context context, int resource, List<Item> items) {
        super(context, resource, items);
        inflater = LayoutInflater.from(context);
        this.resource = resource;
        this.items = items;
      }

      /**
       * Each event first blocks the sheet from intercepting. Once the finger has moved more than
       * 10 px on either axis, the sheet may intercept again unless the list can still scroll.
       * Returning false leaves the row's click handling in place.
       */
      public final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          // 通知父層 View 不要攔截
          DetailViewHolder.getSheetLayout(DetailViewHolder.this).requestDisallowInterceptTouchEvent(true);

          switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
              // 當手指第一次按下螢幕
              downX = event.getX();
              downY = event.getY();
              downTime = System.currentTimeMillis();
              break;

            case MotionEvent.ACTION_MOVE:
              // 當手指移動
              float x = event.getX();
              float y = event.getY();
              float moveDistanceX = Math.abs(x - downX);
              float moveDistanceY = Math.abs(y - downY);

              // 如果移動超過一定距離，才進行客製判斷
              if (moveDistanceX > 10 || moveDistanceY > 10) {
                // 判斷使用者是否想要垂直滾動，如果是，則不讓父層攔截滾動事件
                DetailViewHolder.getSheetLayout(DetailViewHolder.this).requestDisallowInterceptTouchEvent(canScrollVertically(DetailViewHolder.getListView(DetailViewHolder.this)));
              }
              break;

            case MotionEvent.ACTION_UP:
              // 當手指放開螢幕
              float upX = event.getX();
              float upY = event.getY();
              if (System.currentTimeMillis() - downTime < 200 && Math.abs(upX - downX) < 200) {
                // 點擊判斷目前沒有任何動作
                Math.abs(upY - downY);
              }
              break;
          }
          return false;
        }
      };

      /**
       * Returns false for a null or empty list. isAllItemsVisible can only be true when isNotOnTop
       * is, so the result is the same as isNotOnTop. With the first row at position 0 and top 0
       * the answer is false, and the sheet takes the drag.
       */
      public boolean canScrollVertically(AbsListView listView) {
        if (listView == null || listView.getChildCount() <= 0)
          return false;

        // 判斷是否不在最頂端
        boolean isNotOnTop = listView.getFirstVisiblePosition() != 0 || listView.getChildAt(0).getTop() != 0;

        // 判斷是否所有項目都可見
        boolean isAllItemsVisible = isNotOnTop && listView.getLastVisiblePosition() == listView.getChildCount();

        // 如果沒有在最頂端或所有項目都可見，則允許滾動
        boolean canScroll = isNotOnTop || isAllItemsVisible;

        ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this).debug(String.format(">>> canScrollVertically: >>>isNotOnTop: %s, isAllItemsVisible: %s, canScroll: %s<<<", isNotOnTop, isAllItemsVisible, canScroll));

        return canScroll;
      }

      /**
       * Rows are recycled through the holder tag, so every field must be set on both sides of each
       * branch. For example, the visited alpha goes back to 1.0 when the row is not visited. On an
       * exception the recycled view is returned with whatever it still shows.
       */
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        ItemRowHolder holder;

        if (convertView == null) {
          convertView = inflater.inflate(resource, parent, false);
          holder = new ItemRowHolder();
          holder.titleView = convertView.findViewById(R.id.title);
          holder.favButton = convertView.findViewById(R.id.favImageButton);
          holder.rowArea = convertView.findViewById(R.id.rowArea);
          holder.addressView = convertView.findViewById(R.id.address);
          holder.typeIcon = convertView.findViewById(R.id.typeIcon);

          holder.visitedLayout = convertView.findViewById(R.id.cellMarkLayout);
          holder.visitedView = convertView.findViewById(R.id.visitedView);

          holder.priceView = convertView.findViewById(R.id.price);
          holder.detailView = convertView.findViewById(R.id.detail);
          holder.sizeView = convertView.findViewById(R.id.size);
          holder.coverImage = convertView.findViewById(R.id.coverImage);
          holder.newBadge = convertView.findViewById(R.id.newIcon);
          holder.dividerView = convertView.findViewById(R.id.mbtn_divider);
          convertView.setTag(holder);
        } else {
          holder = (ItemRowHolder) convertView.getTag();
        }

        try {
          final Item item = items.get(position);
          final String hid = String.valueOf(item.getHid());
          List<StyledText> addresses = new ArrayList<>();

          final boolean isLogin = getCurrentMember() != null;
          int totalItemCount = getCount();

          // Only the last row shows the divider.
          holder.dividerView.setVisibility(position == (totalItemCount - 1) ? View.VISIBLE : View.GONE);

          // Skips starting an image load once the activity is finishing.
          if (!isFinishing())
            LoadingSpinnerFactory.createSpinnerRequest(ItemMapSearchActivity.getAppContext(ItemMapSearchActivity.this)).load(item.getCover()).into(holder.coverImage);

          holder.titleView.setText(item.getHname());

          boolean fav = item.isFavorite();
          holder.favButton.setSelected(fav);
          // 20dp when favorited, 22dp otherwise.
          holder.favButton.getLayoutParams().width = dpToPx(fav ? 20f : 22f);
          FavoriteClickListener favClickListener = new FavoriteClickListener(this, isLogin, item);

          // holder is reassigned above, so the click needs a final copy. Tapping the row area acts
          // as a tap on the favorite button.
          ItemRowHolder finalHolder = holder;
          holder.rowArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              finalHolder.favButton.performClick();
            }
          });
          holder.favButton.setOnClickListener(favClickListener);

          // 更新「已看過」狀態
          if (StringUtils.isNotEmpty(item.getIsVisitedAt()) || StringUtils.isNotEmpty(formatVisitTime(hid))) {
            holder.coverImage.setAlpha(0.65f);
            holder.visitedView.setText("已看過");
            holder.visitedView.setVisibility(View.VISIBLE);
            holder.visitedLayout.setVisibility(View.VISIBLE);
          } else {
            holder.coverImage.setAlpha(1.0f);
            holder.visitedView.setVisibility(View.GONE);
            holder.visitedLayout.setVisibility(View.GONE);
          }

          addresses.clear();
          LinearLayout.LayoutParams iconLayoutParams = (LinearLayout.LayoutParams) holder.typeIcon.getLayoutParams();
          ItemCommunity itemCommunity = item.getItemCommunity();
          if (itemCommunity != null) {
            iconLayoutParams.width = dpToPx(11f);
            holder.typeIcon.setImageResource(R.drawable.ic_community_icon_v2);
            holder.typeIcon.setPadding(dpToPx(3f), 0, 0, 0);
            ItemMapSearchActivity.addItemWithSeparator(ItemMapSearchActivity.this, new StyledText("社區：").bold(), addresses);
            ItemMapSearchActivity.addItemWithSeparator(ItemMapSearchActivity.this, new StyledText(itemCommunity.getName()), addresses);
          } else {
            iconLayoutParams.width = dpToPx(12f);
            holder.typeIcon.setImageResource(R.drawable.ic_bule_street_icon);
            holder.typeIcon.setPadding(dpToPx(1f), 0, 0, 0);
            ItemMapSearchActivity.addItemWithSeparator(ItemMapSearchActivity.this, new StyledText(item.getZipcode()).bold(), addresses);
            ItemMapSearchActivity.addItemFirst(ItemMapSearchActivity.this, new StyledText(item.getRoad()), addresses);
          }
          holder.addressView.setText(StyledText.join(addresses));

          // 處理第二行佈局（類型、格局、日期）
          addresses.clear();
          // Splits on a single space. The first part is always shown, and the second only if
          // present. A null name throws and is caught below, leaving the row partly bound.
          String[] usecodeString = item.getUsecodeName().split(" ");
          ItemMapSearchActivity.addItemWithSeparator(ItemMapSearchActivity.this, new StyledText(usecodeString[0]), addresses);
          if (usecodeString.length > 1)
            ItemMapSearchActivity.addItemFirst(ItemMapSearchActivity.this, new StyledText(usecodeString[1]), addresses);

          String layout = item.getLayout();
          if (StringUtils.isNotEmpty(layout)) {
            // Keeps the text up to and including the first "房": "3房2廳2衛" becomes "3房". Without a
            // "房", nothing is added.
            int layoutLength = layout.length(), index = layout.indexOf("房");
            if (index != -1) {
              index++;
              String str = layout.substring(0, index <= layoutLength ? index : layoutLength);
              ItemMapSearchActivity.addItemFirst(ItemMapSearchActivity.this, new StyledText(str), addresses);
            }
          }
          String findate = item.getFindate();
          if (StringUtils.isNotEmpty(findate))
            ItemMapSearchActivity.addItemFirst(ItemMapSearchActivity.this, new StyledText(findate), addresses);
          holder.detailView.setText(StyledText.join(addresses));

          // 坪數
          String stype = item.getSizeType();
          // "主建" shows the main building size; any other type shows the total size.
          holder.sizeView.setText(new StyledText(stype).color("#666666").append(new StyledText(" " + ("主建".equals(stype) ? item.getMainsize() : item.getTotalSize())).textSize(13).color("#333333")).build());

          // 價格
          String price = item.getPrice();
          // Digits are shown at the base size, and every non-digit is moved after them at size 14.
          // "1,280萬" becomes "1280" + ",萬"; "12.5萬" becomes "125" + ".萬".
          holder.priceView.setText(new StyledText(price.replaceAll("[^0-9]", "")).append(new StyledText(price.replaceAll("[0-9]", "")).textSize(14)).build());

          // 新上架
          holder.newBadge.setVisibility(item.isNewItem() ? View.VISIBLE : View.GONE);

          convertView.setOnTouchListener(touchListener);

          convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // This handler runs after getView() returns, so the try/catch around it does not
              // cover it. Type "S" records the visit time now, so the row shows "已看過" on its next
              // bind, and opens with request code 1. Every other type opens the rental detail and
              // expects no result.
              if (item.getObjind().equals("S")) {
                DetailViewHolder.getVisitedHids(DetailViewHolder.this).put(hid, new Date().getTime());
                Intent intent = ItemDetailActivity.createLaunchBuilder(ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this), "S").setHid(hid).setSource(item.getFromType(), item.getFromId()).build();
                startActivityForResultWithInfo(intent, 1, ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this));
                trackItemView(item, ItemMapSearchActivity.getObjKey(ItemMapSearchActivity.this), position, -1);
                createPageTracker().track(null);
              } else {
                Bundle bundle = new Bundle();
                bundle.putString("hid", hid);
                bundle.putString("objind", item.getObjind());
                bundle.putString("fromType", item.getFromType());
                bundle.putString("fromId", item.getFromId());
                startActivity(new Intent(ItemMapSearchActivity.getAppContext(ItemMapSearchActivity.this), RentItemDetailActivity3.class).putExtras(bundle));
              }
            }
          });
        } catch (Exception e) {
          ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this).error(e.getMessage());
        }
        return convertView;
      }

      public List<Item> getItems2() {
        return this.items;
      }

      /**
       * Empties and refills the same list the ArrayAdapter was built on, so the adapter, sort()
       * and getView() all keep seeing one list. The caller's list is copied in, so later changes
       * to it do not show. Passing this adapter's own list (getItems2()) leaves it empty, because
       * it is cleared before the copy.
       */
      public void replaceItems(List<Item> items) {
        this.items.clear();
        this.notifyDataSetChanged();
        this.items.addAll(items);
        this.notifyDataSetChanged();
      }
    }

    public final class ItemRowHolder {
      public ImageView coverImage;
      public ImageView typeIcon;
      public View dividerView, visitedLayout, rowArea;
      public TextView detailView, addressView, titleView, priceView, sizeView, visitedView;
      public ImageButton favButton;
      public ImageView newBadge;

      public ItemRowHolder() {}
    }

    public String sortKey = "";
    public final int minPeekHeight;
    public boolean fromNearby;
    public Dialog dialog;
    public BottomSheetBehavior behavior;
    public BottomSheetBehavior<LinearLayout> sheetBehavior;
    public LinearLayout sheetLayout;
    public View headerView, sortMenuView, footerView;
    public TextView titleText;
    public ListView listView;
    public CustomArrayAdapter adapter;
    public final boolean rentMode;
    public final LocalMessageManager messageManager;
    public int peekHeight;
    public final QuickLoginDialog quickLoginDialog;
    public final Comparator<Item> priceAsc;
    public final Comparator<Item> priceDesc;
    public final Comparator<Item> totalPriceDesc;
    public final Comparator<Item> totalPriceAsc;
    public final Comparator<Item> landSizeAsc;
    public final Comparator<Item> landSizeDesc;
    public final Comparator<Item> sizeAsc;
    public final Comparator<Item> sizeDesc;
    public final Comparator<Item> updateAsc;
    public final Comparator<Item> updateDesc;
    public final Map<String, Long> visitedTimes;

    /**
     * Removes the icon from every label tagged "textView" in the sort menu.
     */
    public void clearTextDrawables() {
      ArrayList<View> results = findViewsByTag((ViewGroup) dialog.findViewById(R.id.mbtn_sortMenu), "textView");
      for (View view : results)
        ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    // 清空列表並隱藏底部面板
    public void hideDetail() {
      if (sheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN)
        return;
      if (adapter != null)
        adapter.replaceItems(new ArrayList<>());
      sheetBehavior.S0(true);
      sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * Applies only the first item's city and zipcode; a null or empty list is ignored.
     */
    public void selectArea(List<Item> items) {
      if (items == null || items.isEmpty()) return;

      Item item = items.get(0);
      ItemMapSearchActivity.getFilterView(ItemMapSearchActivity.this).applyCityCondition(item.getCityId(), item.getZipcodeId(), item.getZipcode());
    }

    /**
     * sortKey is shared by all sorts. The first tap here, or a tap after another sort, sorts
     * newest first, and repeat taps alternate. Cancelling the previous toast keeps quick taps from
     * queuing messages.
     */
    public void sortByUpdate(View view) {
      if (toast != null)
        toast.cancel();
      if (sortKey.equals("sortByUpdateDesc")) {
        sortKey = "sortByUpdateAsc";
        setSortIcon(view.findViewWithTag("textView"), 2131231438);
        toast = Toast.makeText(getSelf(), "更新時間由舊到新排序", Toast.LENGTH_LONG);
        toast.show();
        if (adapter != null)
          adapter.sort(updateAsc);
      } else {
        sortKey = "sortByUpdateDesc";
        setSortIcon(view.findViewWithTag("textView"), 2131231437);
        toast = Toast.makeText(getSelf(), "更新時間由新到舊排序", Toast.LENGTH_LONG);
        toast.show();
        if (adapter != null)
          adapter.sort(updateDesc);
      }
    }

    /**
     * The first tap, or a tap after another sort, sorts ascending; repeat taps alternate.
     */
    public void sortBySize(View view) {
      if (toast != null)
        toast.cancel();
      if (sortKey.equals("sortBySizeAsc")) {
        sortKey = "sortBySizeDesc";
        setSortIcon(view.findViewWithTag("textView"), 2131231437);
        toast = Toast.makeText(getSelf(), "坪數由大到小排序", Toast.LENGTH_LONG);
        toast.show();
        if (adapter != null)
          adapter.sort(sizeDesc);
      } else {
        sortKey = "sortBySizeAsc";
        setSortIcon(view.findViewWithTag("textView"), 2131231438);
        toast = Toast.makeText(getSelf(), "坪數由小到大排序", Toast.LENGTH_LONG);
        toast.show();
        if (adapter != null)
          adapter.sort(sizeAsc);
      }
    }

    /**
     * The first tap, or a tap after another sort, sorts ascending; repeat taps alternate.
     */
    public void sortByTotalPrice(View view) {
      if (toast != null)
        toast.cancel();
      if (sortKey.equals("sortByTotalPriceAsc")) {
        sortKey = "sortByTotalPriceDesc";
        setSortIcon(view.findViewWithTag("textView"), 2131231437);
        toast = Toast.makeText(getSelf(), "總價由高到低排序", Toast.LENGTH_LONG);
        toast.show();
        if (adapter != null)
          adapter.sort(totalPriceDesc);
      } else {
        sortKey = "sortByTotalPriceAsc";
        setSortIcon(view.findViewWithTag("textView"), 2131231438);
        toast = Toast.makeText(getSelf(), "總價由低到高排序", Toast.LENGTH_LONG);
        toast.show();
        if (adapter != null)
          adapter.sort(totalPriceAsc);
      }
    }

    public Toast toast;

    public String getVisitedLabel(long hid) {
      return formatVisitTime(String.valueOf(hid));
    }

    /**
     * Returns null when no visit time is recorded for the hid, or when hid is null.
     */
    public String formatVisitTime(String hid) {
      if (hid != null && visitedTimes.containsKey(hid)) {
        Long time = visitedTimes.get(hid);
        return DateTimeFormatUtil.formatTimeAgo(time);
      }
      return null;
    }

    /**
     * Fixed at 55dp, whatever the list holds.
     */
    public int getPeekHeight() {
      return dpToPx(55.0f);
    }

    /**
     * Measures at most the first 3 rows, each with a freshly inflated getView(i, null, ...), at
     * the exact list width and unbounded height. Dividers are 3 when there are more than 3 items,
     * else count - 1. For 2 items that is two rows plus 1 divider; for 5 items, three rows plus 3
     * dividers. With no items the divider count is -1, so the result is minus one divider height.
     * Before layout, listView.getWidth() is 0, so call this only after the list is laid out.
     */
    public int measureListHeight() {
      int itemCount = adapter.getCount();
      int itemsToMeasure = Math.min(itemCount, 3);
      int numberOfDividers = itemCount > 3 ? 3 : itemsToMeasure - 1;
      int measuredTotalHeight = 0;
      for (int i = 0; i < itemsToMeasure; i++) {
        View gview = adapter.getView(i, null, listView);
        gview.measure(
            View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        measuredTotalHeight += gview.getMeasuredHeight();
      }
      return measuredTotalHeight + (numberOfDividers * listView.getDividerHeight());
    }
  }

}
