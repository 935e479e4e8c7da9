/*
 * Shows a panel for adding a LINE account as a friend, choosing a member or a guest account.
 * onCreate decides membership from the current member's ident and picks both ids by build type. It
 * then builds a gray vertical layout with a title bar and a scrolling body that holds the panel.
 * Tapping add records a search key of "line_add_member" or "line_add_guest" and opens the LINE
 * add-friend URL for the chosen id in an external browser.
 */
package com.zennotia.mobile.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zennotia.mobile.R;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.ui.LineFriendPanel;
import com.zennotia.mobile.ui.ToolbarController;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加入LINE好友
 */
public class LineAddActivity extends AppBaseActivity {
  public static final Logger LOG4 = LoggerFactory.getLogger(LineAddActivity
    .class);

  /**
   * These are static, so each onCreate overwrites them for every instance.
   */
  public static String lineIdMember;    // 會員
  public static String lineIdNonMember; // 非會員

  public ToolbarController titleBar;
  public boolean isMember;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Computed once per creation, so a change of member is not seen until the activity is created
    // again.
    isMember = isEligibleMember();
    // Which id is used depends on whether this is a debug build.
    lineIdMember = isDebugBuild() ? "@example_m2" : "@example_m1";
    lineIdNonMember = isDebugBuild() ? "@example_g2" : "@example_g1";

    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams params;
    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
      .MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    layout.setLayoutParams(params);
    layout.setBackgroundColor(Color.parseColor("#f2f2f2"));
    setContentView(layout);

    addTitleBar(layout);
    ScrollView scrollView = new ScrollView(this);
    layout.addView(scrollView);
    LinearLayout bodyView = new LinearLayout(this);
    bodyView.setOrientation(LinearLayout.VERTICAL);
    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
      .MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    bodyView.setLayoutParams(params);
    scrollView.addView(bodyView);
    // The panel sits inside a ScrollView, so content taller than the screen can scroll.
    addContentView(bodyView);
  }

  public void addTitleBar(ViewGroup parent) {
    String title = "加入LINE範例好友";
    LayoutInflater inflater = getLayoutInflater();
    inflater.inflate(R.layout.toolbar_container, parent);
    titleBar = new ToolbarController(parent)
      .setTitle(title)
      .setBarVisibility(View.GONE);
  }

  public void addContentView(ViewGroup parent) {
    String lineId = isMember ? lineIdMember : lineIdNonMember;
    LineFriendPanel panel = new LineFriendPanel(this, lineId,
      new LineFriendPanel.AddFriendListener() {
      @Override
      public void onAddFriend() {
        onAddClicked();
      }
    });
    parent.addView(panel);
  }

  /**
   * Only idents "1", "2" and "4" count. Ident "3", a null ident or no current member gives false.
   */
  public final boolean isEligibleMember() {
    Member member = getCurrentMember();
    if (member == null){
      return false;
    }
    List<String> list = Arrays.asList("1", "2", "4");
    return list.contains(member.getIdent());
  }

  /**
   * Both branches end in clearSearchFilter; a member goes through refreshState, which passes the
   * member id.
   */
  public void onAddClicked() {
    LOG4.info("onAdd callback");
    if (isMember) {
      refreshState();
      return;
    }
    clearSearchFilter(lineIdNonMember);
  }

  /**
   * A member adds the member LINE account as a friend.
   */
  public void refreshState() {
    clearSearchFilter(lineIdMember);
  }

  /**
   * Opens LINE on the add-friend page of lineId.
   */
  public void clearSearchFilter(String lineId) {
    setSearchKey(isMember ? "line_add_member" : "line_add_guest");
    // Uri.encode percent-encodes the id, so "@example_m1" becomes "%40example_m1" in the URL.
    activityAdapter.openExternalBrowser("https://line.me/R/ti/p/" + Uri.encode(lineId));
  }
}
