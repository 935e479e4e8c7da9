/*
 * Marks a row view as favorited: it finds iconImageView inside the view, sets the primary heart
 * drawable on it and makes it visible. The view must contain that id, or the lookup gives null and
 * the calls that follow throw.
 */
package com.zennotia.mobile.util;

import android.view.View;
import android.widget.ImageView;

import com.zennotia.mobile.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class ViewIconHelper {

    public static final Logger log = LoggerFactory.getLogger(ViewIconHelper.class);

    public static void showFavoriteIcon(View view) {
        ImageView iconImageView = view.findViewById(R.id.iconImageView);
        iconImageView.setImageResource(R.drawable.ic_heart_primary_vector);
        iconImageView.setVisibility(View.VISIBLE);
    }
}
