/*
 * Shows the signed-in member's stock items in a paged, checkable list, lets the user tick up to
 * the product quota and sends the ticked items to PublishConfirmActivity. Startup first fetches
 * the publish amount, and its success callback requests page one, so items only load after the
 * quota product is known. Pages arrive through searchCallback, which appends to the adapter,
 * advances pageNum and sets allLoaded. The scroll listener, search bar and onResume request
 * further pages or reload. The loading flag guards against overlapping requests. selectedPositions
 * holds adapter positions, so every reload or new search clears it and disables the toolbar
 * button.
 */
package com.zennotia.mobile.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.andreabaccega.widget.FormEditText;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.data.BasicProduct;
import com.zennotia.mobile.data.EditItem;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.data.PubItemSearchResult;
import com.zennotia.mobile.data.SimpleItem;
import com.zennotia.mobile.ui.SrchBar;
import com.zennotia.mobile.ui.ToolbarController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.browser.ViewUtils;

import com.google.gson.Gson;

import com.zennotia.acmn.net.ApiEndpoints;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public class StockItemListCheckedActivity extends PubItemActivity {

    /**
     * Hidden in initViews, since this screen offers no sorting.
     */
    @BindView(R.id.sort_bar) LinearLayout sortBar;
    @BindView(R.id.id_srchbar) SrchBar mSrchBar;

    /**
     * Toolbar whose action button is enabled and wired to checkoutClickListener only while
     * selectedPositions is non-empty.
     */
    public ToolbarController dialog = null;
    /**
     * 1-based page to request next; searchCallback increments it after each page arrives.
     */
    public int pageNum = 1;

    public ArrayList<SimpleItem> pubItems;
    public BasicProduct basicProduct;

    /**
     * Set once the adapter holds data.getTotal() items; onScroll then stops asking for more.
     */
    public boolean allLoaded = false;
    /**
     * True while a page request is in flight, so onScroll does not queue another.
     */
    public boolean loading = false;
    /**
     * Set by onScroll near the list end and consumed when scrolling stops, so at most one page
     * request is issued per scroll gesture.
     */
    public boolean scrollLoadPending = false;
    public String keyword;
    public ListView listView;
    public TextView quotaText;

    /**
     * Adapter positions of checked rows; getView reads it to restore check state on recycled rows.
     */
    public HashSet<Integer> selectedPositions;

    public ItemAdapter adapter;

    private void initViews() {
        this.initSlidingMenu();

        this.sortBar.setVisibility(View.GONE);

        this.listView = (ListView) findViewById(R.id.item_list);
        this.adapter = new ItemAdapter(this, R.layout.item_checked_list, new ArrayList<SimpleItem>());
        this.listView.setAdapter(this.adapter);
        // The checkbox is toggled from the row click, and the resulting state decides whether the
        // position is added to or removed from the selection.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //直接用toggle直接亂改勾選, 而非呼叫其他會觸發event的method
                CheckBox checkbox = view.findViewById(R.id.checkbox);
                checkbox.toggle();

                if (checkbox.isChecked()) {
                    // With quota 3 and three positions already selected, a fourth tick is undone
                    // and a toast shown. The limit applies only when some position is already
                    // selected and basicProduct has loaded.
                    if (selectedPositions.size() != 0 && basicProduct != null && selectedPositions.size() >= basicProduct.getQuota()) {
                        checkbox.setChecked(false);
                        Toast.makeText(StockItemListCheckedActivity.this, "您挑選的物件數量超過可刊登額度", Toast.LENGTH_LONG).show();
                        return;
                    }
                    view.findViewById(R.id.check_row).setBackgroundColor(getResources().getColor(R.color.checked));
                    selectedPositions.add(position);
                } else {
                    view.findViewById(R.id.check_row).setBackgroundColor(getResources().getColor(R.color.fancy_white));
                    selectedPositions.remove(position);
                }
                // The checkout button follows the selection: enabled with its listener while
                // anything is ticked, disabled with no listener otherwise.
                if (!selectedPositions.isEmpty()) {
                    dialog.setButtonEnabled(true);
                    dialog.setButtonListener(checkoutClickListener);
                } else {
                    dialog.setButtonEnabled(false);
                    dialog.setButtonListener(null);
                }
            }
        });
        this.listView.setOnScrollListener(scrollListener);
        this.listView.setOnTouchListener(new ViewUtils.HideKeyboardOnTouchListener(this));

        this.quotaText = (TextView) findViewById(R.id.quota_amount);
        // Clearing resets the bar and searches with null, which search() ignores when no keyword
        // was active.
        this.mSrchBar.setHandle(new SrchBar.SearchListener() {
            @Override
            public void onClearTapped() {
                StockItemListCheckedActivity.this.mSrchBar.resetSearch();
                StockItemListCheckedActivity.this.search(null);
            }

            @Override
            public void onSearch(FormEditText etInput) {
                String kw = etInput.getEditableText().toString().trim();
                StockItemListCheckedActivity.this.search(kw);
            }
        });
    }

    ///////////////////////OVERRIDE PARENT

    @Override
    public Integer getListType() {
        return 1;
    }

    @Override
    public Integer getSource() {
        return 1;
    }

    @Override
    public void resetList() {
        super.resetList();

        // The view check matters because the parent may call this before initViews has created the
        // adapter.
        if (this.adapter == null) return; //may be called before the views are initialized

        this.adapter.clear();
        // Restarts paging from page one with an empty adapter.
        this.loading = true;
        this.pageNum = 1;
        this.allLoaded = false;
        loadItems();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.debug(">>>> StockItemListCheckedActivity callback");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_item_list_checked);

        ButterKnife.bind(this);

        initViews();
        showProgress("下載庫存物件中，請稍後");

        // The toolbar is created after initViews, yet row clicks use it; taps cannot arrive before
        // onCreate returns.
        dialog = new ToolbarController(this)
                .setTitle(getString(R.string.title_stock_item))
                .showButton("進行刊登");

        dialog.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StockItemListCheckedActivity.this.finishWithResult();
            }
        });

        dialog.setBackVisibility(View.VISIBLE);
        dialog.setButtonEnabled(false);
        dialog.applyDefaultStyle();

        // Blocks scroll-triggered loads until the first page, requested from amountCallback, has
        // arrived.
        this.loading = true;

        this.loadPublishAmount(); //delayed to loadItems
        initSlidingMenu();

        // The flag is cleared here so onResume right after creation does not reload on top of the
        // pending first request.
        EditItem.stockListUpdate = false;

        //selected positions
        selectedPositions = new HashSet<>();
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the static flag has been set by the time this screen resumes, the list and
        // selection restart from page one. Otherwise the rows are only redrawn.
        if (EditItem.stockListUpdate) {
            EditItem.stockListUpdate = false;

            adapter.clear();
            selectedPositions.clear();
            pageNum = 1;
            allLoaded = false;
            loading = true;
            scrollLoadPending = false;
            loadItems();
        } else { //trigger listview repaint
            adapter.notifyDataSetChanged();
        }
    }

    public String getKeyword() {
        return keyword;
    }

    public int getPageOffset() {
        // Page size sent as pageOffset, so each request returns up to 8 items.
        return 8;
    }

    public int getPageNumValue() {
        return pageNum;
    }

    public Long getMemberId() {
        Member mb = getCurrentMember();
        // With no current member, uid is sent as "0".
        return mb == null ? 0L : mb.getId();
    }

    public void loadItems() {
        Map<String, Object> params = new HashMap<>();

        params.put("uid", this.getMemberId().toString());
        params.put("listType", this.getListType());
        params.put("pageNum", this.getPageNumValue());
        params.put("pageOffset", this.getPageOffset());
        params.put("src", this.getSource());
        params.put("accType", this.getAccType());
        params.put("objind", this.getObjInd());

        List<String> sort = this.getSortOrderList();
        if (sort != null && !sort.isEmpty())
            params.put("sort", sort);

        // The keyword is trimmed and sent only when non-empty, so a blank search lists all items.
        // Sort is likewise added only when non-empty.
        String keyword = this.getKeyword();
        if (this.getKeyword() != null)
            keyword = keyword.trim();
        if (StringUtils.isNotEmpty(keyword))
            params.put("keyword", keyword.trim());

        // The response goes to searchCallback, which appends to the adapter.
        new ApiRequest(searchCallback, ApiEndpoints.PUB_ITEM_SEARCH, params).execute();
    }

    public void loadPublishAmount() {
        Map<String, Object> params = new HashMap<>();
        Long hid = this.getHid2();
        if (hid != null) params.put("hid", hid.toString());
        // hid is sent only when getHid2 is non-null. The result arrives in amountCallback.
        new ApiRequest(amountCallback, "item.publish.get.amount", params).execute();
    }

    public void search(String kw) {
        // Skips the reload when both the old and the new keyword are empty, since the list would
        // not change.
        if ((this.keyword == null || this.keyword.length() == 0) && (kw == null || kw.length() == 0)) {
            LOG.debug("kw keep empty,  drop");
            return;
        }
        this.keyword = kw;
        this.pageNum = 1;
        this.allLoaded = false;
        this.adapter.clear();
        // Old positions would point at the wrong rows once the list is replaced, so the selection
        // and button are reset.
        this.selectedPositions.clear();
        dialog.setButtonEnabled(false);
        dialog.setButtonListener(null);

        showProgress("下載庫存物件中，請稍後");
        this.loadItems();
    }

    public ApiRequest.ApiCallback searchCallback = new ApiRequest.ApiCallback(this) {

        @Override
        public void onRequestFailed(ApiResponse result) {
            loading = false;
            StockItemListCheckedActivity.this.dismissProgress(); //移除畫面Loader
            Toast.makeText(StockItemListCheckedActivity.this, getString(R.string.fail_contact_service), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(ApiResponse result) {

            PubItemSearchResult data = new Gson().fromJson(result.getJsonData(), PubItemSearchResult.class);

            // Pages are appended. The quota banner is drawn only for page one, showing the total
            // and the quota, or 0 when no quota is known.
            adapter.addAll(data.getItems());

            if (pageNum == 1) {
                String quotaAmount = String.format(
                        "共有 <font color='#ff8a00'>%d</font> 筆庫存物件，<font color='#ff8a00'>%d</font> 筆額度可刊登",
                        data.getTotal(),
                        (basicProduct != null && basicProduct.getQuota() != null) ? basicProduct.getQuota() : 0);
                quotaText.setText(Html.fromHtml(quotaAmount), TextView.BufferType.SPANNABLE);
            }

            // Advances to the next page even when the page was empty.
            ++pageNum;

            // With 20 total items and pages of 8, the adapter reaches 8, 16, then 20, and
            // allLoaded is set after the third response.
            if (adapter.items.size() == data.getTotal() && !allLoaded) {
                allLoaded = true;
            }

            loading = false;
            StockItemListCheckedActivity.this.dismissProgress();
        }
    };

    /**
     * Parses basicProduct from the "prods" string of the response, then requests the first item
     * page. On a JSON error or a failed request, no page is requested.
     */
    public ApiRequest.ApiRequestCallback amountCallback = new ApiRequest.ApiCallback(this) {

        @Override
        public void onRequestFailed(ApiResponse result) {
            StockItemListCheckedActivity.this.dismissProgress(); //移除畫面Loader
            Toast.makeText(StockItemListCheckedActivity.this, getString(R.string.fail_contact_service), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(ApiResponse result) {
            //Parse Amount
            try {
                JSONObject jsonObject = new JSONObject(result.getJsonData());
                jsonObject.getString("type");
                basicProduct = new Gson().fromJson(jsonObject.getString("prods"), BasicProduct.class);

                loadItems(); //進入loadItems
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        // listener methods to override

        @Override
        public void onScroll(AbsListView lv, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            if (allLoaded) {
                return;
            }

            // Example: firstVisibleItem 10, visibleItemCount 5, totalItemCount 20 gives
            // lastInScreen 15. Then 15 + 6 = 21 ≥ 20, so a load is flagged six rows before the
            // end.
            int lastInScreen = firstVisibleItem + visibleItemCount;

            int PAGE_BREATH = 6;

            if ((lastInScreen == totalItemCount || (lastInScreen + PAGE_BREATH) >= totalItemCount)
                    && totalItemCount > 0 && !loading) {
                scrollLoadPending = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The page is fetched only when scrolling stops. loading is set first so onScroll
            // cannot flag another request meanwhile.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && scrollLoadPending) {
                loading = true;
                loadItems();
                scrollLoadPending = false;
            }
        }
    };

    /**
     * Uses the same list object that ArrayAdapter mutates, so items.size() reflects added and
     * cleared rows.
     */
    public class ItemAdapter extends ArrayAdapter<SimpleItem> {

        public LayoutInflater inflater;
        public int layoutResId;
        public List<SimpleItem> items;

        public ItemAdapter(Context context, int resource, List<SimpleItem> items) {
            super(context, resource, items);
            this.inflater = LayoutInflater.from(context);
            this.layoutResId = resource;
            this.items = items;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void addAll(Collection<? extends SimpleItem> collection) {
            // A null collection, such as a response without items, is skipped instead of passed to
            // ArrayAdapter.
            if (collection != null) {
                super.addAll(collection);
            }
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ItemViewHolder holder;
            final SimpleItem item;

            // Rows are inflated once and their views cached in an ItemViewHolder tag. Recycled
            // rows reuse the holder.
            if (convertView == null) {
                convertView = this.inflater.inflate(this.layoutResId, parent, false);

                holder = new ItemViewHolder();
                holder.priceView = (TextView) convertView.findViewById(R.id.price);
                holder.layoutView = (TextView) convertView.findViewById(R.id.layout);
                holder.hnameView = (TextView) convertView.findViewById(R.id.hname);
                holder.addressView = (TextView) convertView.findViewById(R.id.address);
                holder.typecodeView = (TextView) convertView.findViewById(R.id.typecode);
                holder.totalSizeView = (TextView) convertView.findViewById(R.id.totalsize);
                holder.typecodeAltView = (TextView) convertView.findViewById(R.id.typecode);
                holder.imageView = (ImageView) convertView.findViewById(R.id.coverphoto);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                holder.extraView = (TextView) convertView.findViewById(R.id.extra);
                holder.rowView = (View) convertView.findViewById(R.id.check_row);

                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            item = getItem(position);

            holder.priceView.setText(item.getPrice());
            holder.layoutView.setText(item.getLayout());
            holder.hnameView.setText(item.getHname());
            holder.addressView.setText(item.getAddress());
            holder.typecodeView.setText(item.getTypecode());
            holder.totalSizeView.setText(item.getTotalsize());
            holder.typecodeAltView.setText(item.getTypecode());

            // Cancels any pending load on a recycled ImageView so an earlier row's image cannot
            // land here. An empty or null URL clears the picture.
            ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
            if (item.getImage() != null && !item.getImage().equals("")) {
                ImageLoader.getInstance().displayImage(item.getImage(), holder.imageView);
            } else {
                holder.imageView.setImageDrawable(null);
            }

            // Check state and background come from selectedPositions, not from the recycled view,
            // so they stay correct while scrolling.
            if (selectedPositions.contains(position)) {
                holder.checkBox.setChecked(true);
                holder.rowView.setBackgroundColor(getResources().getColor(R.color.checked));
            } else  {
                holder.checkBox.setChecked(false);
                holder.rowView.setBackgroundColor(getResources().getColor(R.color.fancy_white));
            }

            return convertView;
        }
    }

    /**
     * Collects the selected items and opens PublishConfirmActivity with basicProduct and the
     * items. The selection is then cleared so returning starts empty.
     */
    public View.OnClickListener checkoutClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            pubItems = new ArrayList<SimpleItem>();

            // HashSet iteration order is unspecified, so pubItems need not follow list order.
            Iterator<Integer> it = selectedPositions.iterator();

            while (it.hasNext()) {
                pubItems.add(adapter.getItem(it.next()));
            }
            if (pubItems.size() > 0) {
                Intent intent = new Intent(getSelf(), PublishConfirmActivity.class);
                Bundle bundle = new Bundle();

                bundle.putSerializable("basicProduct", basicProduct);
                intent.putExtra("bundle", bundle);
                intent.putParcelableArrayListExtra("pubItems", pubItems);
                LOG.debug(">>>> pubItems size: " + pubItems.size());
                StockItemListCheckedActivity.this.startActivity(intent);
                selectedPositions.clear();
                dialog.setButtonEnabled(false);
                dialog.setButtonListener(null);
            } else {
                Toast.makeText(StockItemListCheckedActivity.this, "您尚未挑選刊登物件", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Static view holder pattern
     */
    public static final class ItemViewHolder {
        public View rowView;
        public TextView priceView;
        public TextView layoutView;
        public TextView hnameView;
        public TextView addressView;
        public TextView typecodeView;
        public TextView totalSizeView;
        public TextView typecodeAltView;
        public TextView extraView;
        public ImageView imageView;
        public CheckBox checkBox;
    }
}
