/*
 * Builds a fixed-width product card in code. bind stores the image URL and three texts, then
 * buildLayout adds a 200dp RelativeLayout holding a 150dp photo with a gradient overlay and three
 * text labels beneath it. setupImage must run before setupLabel, because the labels are placed
 * below imageView by its id. View ids come from the static nextId counter, which every card
 * advances, so ids differ from card to card. The photo is loaded through the shared ImageLoader,
 * with a placeholder URL used when no image URL is given.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.browser.ViewUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import org.apache.commons.lang3.StringUtils;

public class ProductCardView extends LinearLayout {
	
	/**
	 * Shared by all cards: setupImage takes one id and setupLabel takes three, so each built card
	 * uses four ids; the first card gets 1 to 4 and the second 5 to 8.
	 */
	public static int nextId = 1;
	public String imageUrl;
	public String title;
	public String subtitle;
	/**
	 * Filled from the third bind argument and shown right-aligned beside the title.
	 */
	public String price;
	/**
	 * Set by setupImage; setupLabel reads its id for its BELOW rules, so it is null until
	 * setupImage has run.
	 */
	public ImageView imageView;
	
	public ProductCardView(Context context) {
		super(context);
	}
	
	/**
	 * Used by setupImage in place of imageUrl when that is null or empty.
	 */
	public String getPlaceholderImageUrl() {
	    return "drawable://2131231069";
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before the int cast truncates; 150dp at density
	 * 2.625 gives 393.75 + 0.5 = 394.25, which becomes 394.
	 */
	public int dpToPx(float dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}
	
	/**
	 * Two layers in one drawable: the top layer darkens toward the top edge, the bottom layer
	 * darkens toward the bottom edge, and both are transparent in the middle.
	 */
	public Drawable createShadowBackground() {
		// Shadow
        GradientDrawable northShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
                new int[] { Color.parseColor("#64000000"), Color.parseColor("#00ACACAC"), Color.parseColor("#00ACACAC")});
        northShadow.setShape(GradientDrawable.RECTANGLE);
        northShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        northShadow.setDither(true);
        GradientDrawable southShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
                new int[] { Color.parseColor("#00ACACAC"), Color.parseColor("#00ACACAC"), Color.parseColor("#64000000")});
        southShadow.setShape(GradientDrawable.RECTANGLE);
        southShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        southShadow.setDither(true);
        // Each layer is inset by 30dp on its far side, so on the 150dp overlay the top gradient
        // covers the upper 120dp and the bottom gradient the lower 120dp.
        int maxShadowSize = dpToPx(30);
        LayerDrawable ld = new LayerDrawable(new Drawable[] { northShadow, southShadow });
        LayerDrawable layerDrawable = ld;
        layerDrawable.setLayerInset(0, 0, 0, 0, maxShadowSize);
        layerDrawable.setLayerInset(1, 0, maxShadowSize, 0, 0);
		
		return layerDrawable;
	}
	
	/**
	 * Argument order matters: text1 becomes the title, text1r the price and text2 the subtitle.
	 * Each call runs buildLayout, which adds another container to this view.
	 */
	public void bind(String imgUrl, String text1, String text1r, String text2) {
		this.imageUrl = imgUrl;
		this.title = text1;
		this.subtitle = text2;
		this.price = text1r;
		buildLayout();
	}
	
	public void buildLayout() {
		// container
		RelativeLayout container = new RelativeLayout(getContext());
		// Width is fixed at 200dp while the height wraps the photo and the labels.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(200), ViewGroup.LayoutParams.WRAP_CONTENT);
		container.setLayoutParams(params);
		addView(container);
		
		// product photo
	    setupImage(container);
		
		// labels
		setupLabel(container);
	}

    /**
     * Adds the photo first and then a shadow View of the same 150dp height; RelativeLayout draws
     * later children on top, so the gradient lies over the photo.
     */
    public void setupImage(ViewGroup container) {
        ImageView img = new ImageView(getContext());
        img.setId(nextId++);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams p0 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(150));
        img.setLayoutParams(p0);
        ImageLoader imageLoader = ImageLoader.getInstance();
        // StringUtils.isEmpty is true for both null and "", so either one selects the placeholder.
        String url = StringUtils.isEmpty(imageUrl) ? getPlaceholderImageUrl() : imageUrl;
        imageLoader.displayImage(url, img);
        container.addView(img);
        // Kept so setupLabel can anchor the labels below this view's id.
        imageView = img;
        View shadow = new View(getContext());
        shadow.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(150)));
        ViewUtils.setBackgroundDrawable(shadow, createShadowBackground());
        container.addView(shadow);
    }

    /**
     * Puts the name on the left and the price on the right in the row under the photo, then the
     * subtitle under the price. The price id is reserved before the price view exists so the
     * name's LEFT_OF rule can name it; RelativeLayout resolves these ids at layout time.
     */
    public void setupLabel(ViewGroup container) {
        // labels
        int productDetailId = nextId++;
        RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        p1.addRule(RelativeLayout.BELOW, imageView.getId());
        p1.addRule(RelativeLayout.LEFT_OF, productDetailId);
        TextView productName = new TextView(getContext());
        productName.setId(nextId++);
        productName.setLayoutParams(p1);
        productName.setText(title);
        productName.setTextSize(14);
        productName.setTextColor(Color.parseColor("#666666"));
        // A single line with END ellipsizing truncates a long title with a trailing ellipsis
        // instead of wrapping it.
        productName.setSingleLine(true);
        productName.setEllipsize(TextUtils.TruncateAt.END);
        container.addView(productName);
        RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p2.addRule(RelativeLayout.BELOW, imageView.getId());
        TextView productDetail = new TextView(getContext());
        productDetail.setId(productDetailId);
        productDetail.setLayoutParams(p2);
        productDetail.setText(price);
        productDetail.setTextSize(15);
        productDetail.setTextColor(Color.parseColor("#F62E4F"));
        container.addView(productDetail);
        
        RelativeLayout.LayoutParams addressParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Anchored under the price view, whose height follows its 15sp text.
        addressParams.addRule(RelativeLayout.BELOW, productDetail.getId());
        TextView address = new TextView(getContext());
        int addressId = nextId++;
        address.setId(addressId);
        address.setLayoutParams(addressParams);
        address.setText(subtitle);
        address.setTextSize(14);
        address.setTextColor(Color.parseColor("#666666"));
        address.setEllipsize(TextUtils.TruncateAt.END);
        address.setSingleLine(true);
        container.addView(address);
    }
}
