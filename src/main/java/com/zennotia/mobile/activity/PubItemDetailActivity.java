/*
 * Detail screen for one published listing. It reads the listing id and the sale/rent indicator
 * from its launch intent and requests the detail from the matching endpoint. It requests the
 * detail again when an editing or follow-up screen returns a positive result.
 */
package com.zennotia.mobile.activity;

import android.content.Intent;
import android.view.View;

import butterknife.BindView;

import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.mobile.R;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.ui.ExpandableHeightGridView;

import java.util.HashMap;

import com.zennotia.acmn.net.ApiEndpoints;

public class PubItemDetailActivity extends PubItemActivity {

    public boolean edited;

    @BindView(R.id.expandableHeightGridView)
    protected ExpandableHeightGridView expandableHeightGridView;

    @Override
    public Long getHid2() {
        return getIntent().getLongExtra("hid", 0);
    }

    @Override
    public String getObjInd() {
        return getIntent().getStringExtra("objind");
    }

    public ApiRequest.ApiRequestCallback getCallback() {
        return null;
    }

    public Long getMemberUid() {
        Member m = getCurrentMember();
        if (m == null) {
            return 0L;
        }
        return m.getId();
    }

    public void fetchDetail() {

        HashMap<String, Object> params = new HashMap<String, Object>();
        // The hid extra defaults to 0, and the uid falls back to 0 when no member is signed in;
        // both are sent as strings.
        params.put("hid", getHid2().toString());
        params.put("uid", getMemberUid().toString());
        params.put("type", getType2());

        // intern() makes the == comparison with the literal behave like equals. "S" selects the
        // sale endpoint and anything else selects the rent one. The objind extra must be present.
        String url = getObjInd().intern() == "S" ? ApiEndpoints.SALE_DETAIL_URL : ApiEndpoints.RENT_DETAIL_URL;
        ApiRequest request = new ApiRequest(getCallback(), url, params);
        request.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        LOG.debug("retcod: " + resultCode + ", " + (resultCode == RESULT_OK));
        LOG.debug("reqcod: " + requestCode + ", " + (requestCode == 4));

        if (requestCode == 4) {

            // Request 4 refetches only when the result carries edited=true, and that value is also
            // stored in the edited field. Requests 5 and 6 need succ=true instead. The grid is
            // hidden before the reload.
            if (data != null && (edited = data.getBooleanExtra("edited", false)) == true) {

                showProgress("資料下載中請稍候");
                findViewById(R.id.expandableHeightGridView).setVisibility(View.GONE);
                fetchDetail();

                return;

            }

        } else if (requestCode == 5 || requestCode == 6) {

            if (data != null && data.getBooleanExtra("succ", false) == true) {

                showProgress("資料下載中請稍候");
                findViewById(R.id.expandableHeightGridView).setVisibility(View.GONE);
                fetchDetail();
                return;
            }

        }
    }

}
