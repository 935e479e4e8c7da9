/*
 * Base row holder for favourite lists: its constructor looks up the views that favourite row
 * layouts share (swipe layout, content panel, checkbox, title and swipe action buttons), so
 * subclasses only add their own. contentPrimary, contentSecondary and actionText are searched
 * inside item_panel and import_btn_view. Those two containers must therefore exist in the layout,
 * or the constructor throws NullPointerException; any other missing id just leaves its field null.
 */
package com.zennotia.mobile.activity.fragment;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zennotia.mobile.R;
import com.zerobranch.layout.SwipeLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FavViewHolderBase extends RecyclerView.ViewHolder {
    /**
     * One logger per holder instance, named after this base class.
     */
    public Logger log = LoggerFactory.getLogger(FavViewHolderBase.class);

    public SwipeLayout swipeLayout;
    public RelativeLayout contentLayout;
    public View contentView,contentPrimary;
    public CheckBox checkBox;
    public TextView titleText,actionText;
    public View deleteBtnView,editBtnView,popupBtnView,rightDivider,contentSecondary,deleteBtnView2;
    public View actionContainer;
    public View checkContainer,shareView,noUpDataView,goSearchButton,itemFooter,tagEditButton;

    public FavViewHolderBase(View view) {
        super(view);
        contentLayout = (RelativeLayout)view.findViewById(R.id.fav_item_layout);
        contentView = view.findViewById(R.id.item_panel);
        checkBox = (CheckBox)view.findViewById(R.id.cb);
        rightDivider = view.findViewById(R.id.item_divider);
        swipeLayout = (SwipeLayout)view.findViewById(R.id.swipeLayout);

        contentPrimary = contentView.findViewById(R.id.content_primary);
        contentSecondary = contentView.findViewById(R.id.content_secondary);


        actionContainer = view.findViewById(R.id.import_btn_view);
        actionText = (TextView)actionContainer.findViewById(R.id.import_txt);
        deleteBtnView = view.findViewById(R.id.delete_btn_view);
        deleteBtnView2 = view.findViewById(R.id.delete_btn_view2);
        editBtnView = view.findViewById(R.id.edit_btn_view);
        titleText = (TextView)view.findViewById(R.id.content_Head);
        // The check overlay over the row, the swipe share action, the placeholder shown when no
        // on-shelf favourite exists (with its go-search button), the footer under the row and the
        // tag edit button of the title row.
        checkContainer = view.findViewById(R.id.check_container);
        shareView = view.findViewById(R.id.share_btn_view);
        noUpDataView = view.findViewById(R.id.no_up_data_view);
        goSearchButton = view.findViewById(R.id.go_search_btn);
        itemFooter = view.findViewById(R.id.item_footer);
        tagEditButton = view.findViewById(R.id.tag_edit_btn);
        try {
            // Looked up inside a try, so a failure here leaves popupBtnView null instead of
            // failing the whole row.
            popupBtnView = view.findViewById(R.id.popup_btn_view);
        } catch (Exception ex) { }
    }

    /**
     * Closes the swipe only when it has been moved; a layout without a swipeLayout makes this
     * throw.
     */
    public void closeSwipe() {
        if (swipeLayout.isMoved())
            swipeLayout.close();
    }
}
