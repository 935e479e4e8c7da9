/*
 * Renders SimpleItem rows for a list view, picking either a plain row layout or one with a
 * popularity-analysis block from the layout resource given to the constructor. Subclasses decide
 * whether selection starts on and which display mode (1 to 4) chooses the date line and extra
 * controls. getView reuses recycled rows through a ViewHolder kept in the row tag. It fills text,
 * icons and the photo, then sets checkbox visibility, margins and background from selectionMode
 * and checkedPositions. Taps on the extend button and the analysis detail block go to the
 * ItemActionListener along with the row's item.
 */
package com.zennotia.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.PublishSelectActivity;
import com.zennotia.mobile.activity.UpdateItemListActivity;
import com.zennotia.mobile.data.SimpleItem;

import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PubItemAdapter extends ArrayAdapter<SimpleItem> {
    public static final Logger LOG = LoggerFactory.getLogger(PubItemAdapter.class);
    public final AdapterViewType viewType;
    /**
     * Holds the positions, not the ids, of checked rows. It is shared by reference through
     * getCheckedPositions, and getView only reads it to tick the checkbox and tint the row.
     */
    public HashSet<Integer> checkedPositions;
    public boolean selectionMode;
    public LayoutInflater inflater;
    public ItemActionListener itemListener;
    /**
     * getView treats null the same as false.
     */
    public Boolean extendEnabled = false;

    public PubItemAdapter(Context context, int resource ) {
        super(context, resource);

        // Only list_item_pub2 selects the analysis type. Any other resource falls back to
        // itemActive, and getView then inflates list_item_pub whatever resource was passed.
        final AdapterViewType viewTypeChooser = resource == R.layout.list_item_pub2 ?
          AdapterViewType.itemActiveAnalysis : AdapterViewType.itemActive;

        viewType = viewTypeChooser;
        checkedPositions = new HashSet<>();
        // The abstract isSelectionEnabled runs from the superclass constructor, before a
        // subclass's own field initialisers, so an override must not depend on them.
        selectionMode = isSelectionEnabled();
        inflater = LayoutInflater.from(context);
    }

    public abstract boolean isSelectionEnabled();
    public abstract Integer getDisplayMode();

    public HashSet<Integer> getCheckedPositions() {
        return checkedPositions;
    }

    /**
     * Only stores the flag. Rows already on screen change only when getView runs for them again.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setItemListener(ItemActionListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent ) {
        View rootView = convertView;
        ViewHolder viewHolder;
        final boolean isItemActiveAnalysis = viewType == AdapterViewType.itemActiveAnalysis;

        // A recycled row carries the holder made for it in its tag. The cast works because every
        // row of this adapter is inflated in this branch.
        if (rootView == null) {
            rootView = inflater.inflate( viewType.getLayoutResource(), parent, false );

            if (isItemActiveAnalysis) {
                // The subclass holder also binds the analysis views, so list_item_pub2 must
                // contain them or the constructor throws.
                viewHolder = new PopularAnalysisViewHolder(rootView);
            } else {
                viewHolder = new ViewHolder(rootView);
            }

            rootView.setTag( viewHolder );
        } else {
            viewHolder = (ViewHolder) rootView.getTag();

        }

        final SimpleItem item = getItem( position );

        // Shows the sale price when one is set, otherwise the rental.
        viewHolder.txtItemPrice.setText( item.getPrice() != null ? item.getPrice() : item.getRental() );
        viewHolder.txtItemBedroom.setText( item.getLayout() );
        viewHolder.txtItemHname.setText( item.getHname() );
        viewHolder.txtItemAddress.setText( item.getAddress() );
        viewHolder.txtItemUsecode.setText( item.getTypecode() );
        viewHolder.txtItemTotalsize.setText( item.getTotalsize() );
        // Each flag is compared with 1, and any other value hides its icon.
        viewHolder.payAdIcon.setVisibility(item.getIsPayAd() == 1 ? View.VISIBLE : View.GONE);
        viewHolder.popularIcon.setVisibility(item.getIsBuyerFavorUp() == 1 ? View.VISIBLE : View.GONE);

        // asPopularAnalysis returns null for the base holder, so this block runs only for
        // itemActiveAnalysis rows.
        final PopularAnalysisViewHolder popularAnalysis = viewHolder.asPopularAnalysis();
        if (popularAnalysis != null) {
            popularAnalysis.popularDetail.setColorFilter(Color.parseColor("#ff7d0a"));

            // The tap handler reads the item back from the view tag, which is reset on every bind,
            // so a recycled row reports its current item.
            popularAnalysis.popularDetailBlock.setTag(item);
            popularAnalysis.popularDetailBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final SimpleItem it = (SimpleItem) v.getTag();
                    // A tap with no listener set is ignored.
                    if (itemListener == null) return;
                    itemListener.onDetailClick(v, it);
                }
            });

            // The count is inserted with %s, so whatever getPopular returns is printed in its
            // string form.
            popularAnalysis.popularPeople.setText(String.format("有%s位潛在買家喜歡", item.getPopular()));
            popularAnalysis.popularBlock.setVisibility(View.VISIBLE);
        }

        //根據不同的顯示類型設定要顯示的資訊
        switch( getDisplayMode() ) {
            // Each of modes 1 to 4 writes the date line. Any other value, and for txtUpdateTimes
            // and btnExtend any mode but 2, leaves those views as the recycled row had them.
            // getDisplayMode is unboxed by the switch, so it must not return null.
            case 1 :
                //庫存
                viewHolder.txtUpdateDate.setText( String.format("庫存日: %s", item.getModTimeFmt() ));
                break;

            case 2:
                //上架
                viewHolder.txtUpdateDate.setText( String.format("上架日: %s", item.getSortTimeFmt()) );
                // toString is called on the remaining count, so it must not be null here.
                viewHolder.txtUpdateTimes.setText( String.format("可手動更新: %s次", item.getRemainManualSortableNumber().toString()) );

                //可延期且已開啟延期功能時顯示延期按鈕
                try {
                    // The extend flag counts as true when it is "1" or parses as true in any
                    // letter case. For example "1", "true" and "TRUE" qualify, while "0" and null
                    // do not. The feature switch must also be non-null and true.
                    if( ("1".equals(item.getIsExtend()) || Boolean.parseBoolean(item.getIsExtend()))
                            && (extendEnabled != null && extendEnabled) ) {
                        viewHolder.btnExtend.setVisibility(View.VISIBLE);
                        viewHolder.btnExtend.setTag(item);
                        viewHolder.btnExtend.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final SimpleItem it = (SimpleItem) v.getTag();
                                if (itemListener == null) return;
                                itemListener.onExtendClick(v, it);
                            }
                        });

                    } else {
                        // The tag and the listener are cleared too, so a recycled row that showed
                        // the button for another item cannot fire for it.
                        viewHolder.btnExtend.setTag(null);
                        viewHolder.btnExtend.setVisibility(View.GONE);
                        viewHolder.btnExtend.setOnClickListener(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case 3:
                //關閉
                viewHolder.txtUpdateDate.setText( "關閉日: "+ item.getEndTime() );
                viewHolder.txtUpdateDate.setVisibility( View.VISIBLE );
                break;

            case 4:
                //成交
                viewHolder.txtUpdateDate.setText("成交日: " + item.getClosedate() );
                viewHolder.txtUpdateDate.setVisibility( View.VISIBLE );
                break;
        }

        // An empty image string means there is no photo, and getImage must not be null. The cast
        // requires the context to be an Activity, and no load starts once that Activity is
        // finishing.
        if (!item.getImage().equals("")
            &&  (!((Activity) getContext()).isFinishing()))
        {

            LoadingSpinnerFactory.createSpinnerRequest( getContext() )
                    .load( item.getImage() )
                    .into( viewHolder.imgItemPhoto );
        } else {
            // Clearing the drawable stops a recycled row from keeping the previous item's photo.
            viewHolder.imgItemPhoto.setImageDrawable(null);
        }

        //預設顯示詳細按鈕
        viewHolder.btnDetail.setVisibility(View.VISIBLE);
        rootView.setBackgroundColor( getContext().getResources().getColor(R.color.white) );

        // In UpdateItemListActivity the checkbox shows only for items with manual updates left. A
        // remaining count of 0 keeps it invisible even in selection mode.
        if(getContext() instanceof UpdateItemListActivity) {
            viewHolder.checkBox.setVisibility( selectionMode &&
                    ((SimpleItem)getItem(position)).getRemainManualSortableNumber().intValue()!=0 ? View.VISIBLE : View.INVISIBLE );
        } else {
            // INVISIBLE, unlike GONE, keeps the checkbox's space in the layout.
            viewHolder.checkBox.setVisibility( selectionMode ? View.VISIBLE : View.INVISIBLE );
        }

        viewHolder.checkBox.setButtonDrawable( R.drawable.chkbox );

        //在 PublishSelectActivity 中隱藏日期與次數
        if(getContext() instanceof PublishSelectActivity) {
            viewHolder.txtUpdateDate.setVisibility(View.GONE);
            viewHolder.txtUpdateTimes.setVisibility(View.GONE);
        }

        //根據 checkBox 顯示與否調整 layout 位置
        View rightBody = rootView.findViewById(R.id.right_item_body);

        //此部分僅針對 RelativeLayout 有效
        if (rightBody != null) {
            RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) rightBody.getLayoutParams();
            // Margins are given in dp and converted with the screen density, rounded to the
            // nearest pixel. At density 2.75, 8dp gives (int)(22 + 0.5) = 22 px and 16dp gives 44
            // px.
            float scale = getContext().getResources().getDisplayMetrics().density;

            // The recycled params keep the rules set on the previous bind. Each branch therefore
            // removes the other branch's rule (value 0) before relying on its own, and -1 turns a
            // rule on.
            if(selectionMode && viewHolder.checkBox.getVisibility() == View.VISIBLE) {
                rParams.addRule(RelativeLayout.RIGHT_OF, R.id.checkBox);
                rParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                rParams.leftMargin = (int) ((8 * scale) + 0.5f);
            } else {
                rParams.addRule(RelativeLayout.RIGHT_OF, 0);
                rParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                rParams.leftMargin = (int) ((16 * scale) + 0.5f);
            }

            rightBody.setLayoutParams(rParams);
        }

        //根據 checkBox 顯示與否調整 btnDetail 位置
        View btnDetail = rootView.findViewById(R.id.detailBlock);
        // A row has either detailBlock or detailBlockMember, and whichever is found first gets the
        // margin.
        if (btnDetail == null)
            btnDetail = rootView.findViewById(R.id.detailBlockMember);

        if (btnDetail != null) {
            ViewGroup.MarginLayoutParams rParams = (ViewGroup.MarginLayoutParams) btnDetail.getLayoutParams();
            float scale = getContext().getResources().getDisplayMetrics().density;

            // Uses 52dp when the checkbox is visible in selection mode and 16dp otherwise. At
            // density 2 that gives 104 px or 32 px.
            if(selectionMode && viewHolder.checkBox.getVisibility() == View.VISIBLE) {
                rParams.leftMargin = (int) ((52 * scale) + 0.5f);
            } else {
                rParams.leftMargin = (int) ((16 * scale) + 0.5f);
            }

            btnDetail.setLayoutParams(rParams);
        }

        // The checked state comes only from checkedPositions, so a recycled row shows the state of
        // its new position.
        viewHolder.checkBox.setChecked( checkedPositions.contains(position) );

        // In selection mode the detail button is hidden, overriding the default set earlier in
        // this method.
        if(selectionMode) {
            viewHolder.btnDetail.setVisibility(View.GONE);
        } else {
            viewHolder.btnDetail.setVisibility(View.VISIBLE);
        }

        //當使用者有勾選時, 變更 row 的背景色
        if( selectionMode && checkedPositions.contains(position) ) {
            rootView.setBackgroundColor(getContext().getResources().getColor(R.color.InputBorderColor));
        } else {
            rootView.setBackgroundColor( getContext().getResources().getColor(R.color.white) );
        }

        return rootView;
    }

    public void setExtendEnabled(Boolean extendEnabled) {
        this.extendEnabled = extendEnabled;
    }

    /**
     * Callbacks for taps on a row's extend button and on its analysis detail block. Each one
     * receives the tapped view and that row's item.
     */
    public interface ItemActionListener {
        void onExtendClick(final View v, final SimpleItem item);
        void onDetailClick(final View v, final SimpleItem item);
    }

    /**
     * Each constant carries the row layout that getView inflates for it.
     */
    public enum AdapterViewType {
        itemActive(R.layout.list_item_pub), itemActiveAnalysis(R.layout.list_item_pub2);

        public static AdapterViewType[] getAll() {
            return new AdapterViewType[] {itemActive, itemActiveAnalysis};
        }

        private final int layoutResorce;
        AdapterViewType(int layoutResorce) {
            this.layoutResorce = layoutResorce;
        }

        public int getLayoutResource() {
            return layoutResorce;
        }
    }

    /**
     * Keeps a row's views so a recycled row needs no further lookups. ButterKnife.bind fills the
     * annotated fields from the row view and throws if a required view is missing.
     */
    public static class ViewHolder {
        public View rootView;

        @BindView(R.id.txtItemPrice)    TextView txtItemPrice;       //租售價
        @BindView(R.id.txtItemBedroom)  TextView txtItemBedroom;    //格局
        @BindView(R.id.txtItemHname)    TextView txtItemHname;      //社區
        @BindView(R.id.txtItemAddress)  TextView txtItemAddress;    //地址
        @BindView(R.id.txtItemUsecode)  TextView txtItemUsecode;    //型態
        @BindView(R.id.txtItemTotalsize)TextView txtItemTotalsize;  //坪數
        @BindView(R.id.txtUpdateDate)   TextView txtUpdateDate;     //上架日/庫存日/成交日/關閉日
        @BindView(R.id.txtUpdateTimes)  TextView txtUpdateTimes;    //可手動更新
        @BindView(R.id.imgItemPhoto)    ImageView imgItemPhoto;
        @BindView(R.id.checkBox)        CheckBox checkBox;

        @BindView(R.id.btnDetail)       View btnDetail;
        @BindView(R.id.btnExtend)       Button btnExtend;

        @BindView(R.id.payAdIcon)       TextView payAdIcon;
        @BindView(R.id.popularIcon)     TextView popularIcon;

        public ViewHolder(final View view) {
            rootView = view;
            ButterKnife.bind(this, view);

        }

        /**
         * Returns null here and this in PopularAnalysisViewHolder, which lets getView reach the
         * analysis views without a cast.
         */
        public PopularAnalysisViewHolder asPopularAnalysis() {
            return null;
        }
    }

    /**
     * Adds the popularity block views that list_item_pub2 supplies.
     */
    public static class PopularAnalysisViewHolder extends ViewHolder {
        @BindView(R.id.popularDetailBlock)  View popularDetailBlock;
        @BindView(R.id.popularDetail)       ImageView popularDetail;
        @BindView(R.id.popularBlock)        View popularBlock;
        @BindView(R.id.popularPeople)       TextView popularPeople;
        @BindView(R.id.popular)             TextView popular;

        public PopularAnalysisViewHolder(final View view) { super(view); }

        @Override
        public PopularAnalysisViewHolder asPopularAnalysis() { return this; }
    }
}
