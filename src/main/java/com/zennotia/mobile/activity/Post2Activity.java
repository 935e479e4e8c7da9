/*
 * Shows a two-level expandable list of use codes, each with its type codes, for the object kind
 * passed in the intent, and forwards the chosen pair to Post2Activity3. onCreate reads the extras
 * and builds the hidden toolbar, an optional copy banner and the list. It then either builds
 * itemMap from the "dat" extra or, when both uid and hid are present, fetches the item from the
 * server. Either path ends in applySavedSelection, which scrolls to and preselects the stored
 * choice. A tap on a type, or on a group with a single type, goes through submitItem to a delayed
 * launch whose request map merges the member's contact fields, the loaded item and the chosen
 * codes. A RESULT_OK reply to request code 4 is passed back to the caller and closes this screen.
 */
package com.zennotia.mobile.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.application.ActivityAdapter;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.manager.MemberManager;
import com.zennotia.mobile.ui.AreaRepository;
import com.zennotia.mobile.ui.ExpandableGroupAdapter;
import com.zennotia.mobile.ui.ExpandableGroupList;
import com.zennotia.mobile.ui.HouseEditModel;
import com.zennotia.mobile.ui.ToolbarController;
import com.zennotia.mobile.ui.ViewFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.gson.reflect.TypeToken;
import org.apache.commons.lang3.StringUtils;

public class Post2Activity extends AppBaseActivity {
    public static final Logger logger = LoggerFactory.getLogger(Post2Activity.class);

    public ExpandableGroupList expandableList;
    public ExpandableGroupAdapter adapter;
    public ToolbarController titleBar;
    public List<ExpandableGroupAdapter.GroupItem> groups;
    /**
     * objType "S" selects the sell endpoint and the special use-code-5 rules in buildRequestMap.
     * userId and hostId being both non-null marks an existing item, which is fetched on start and
     * returns RESULT_OK on back.
     */
    public String objType, userId, hostId, editTime, typeCode, skipKey;
    /**
     * useCode and typeCode hold the saved selection read from itemMap by applySavedSelection.
     * buildRequestMap reads them when the chosen use case is "5".
     */
    public Integer useCode;
    /**
     * itemData is the raw "dat" extra, or null. itemMap is the edit map built from either that
     * extra or the server response.
     */
    public Map<String, Object> itemMap, itemData;

    /**
     * Returns false for every input, so the checks that call it never stop a submit or the overlay
     * dismissal.
     */
    public final boolean shouldSkip(String s) { return false; }

    public void readIntentExtras() {
        objType = getIntent().getStringExtra("objind");
        userId = getIntent().getStringExtra("uid");
        hostId = getIntent().getStringExtra("hid");
        editTime = getIntent().getStringExtra("editTime");
        // With no editTime extra, the current local time is used, formatted as year-month-day
        // hours:minutes:seconds. The value is copied into every request map launched later.
        editTime = editTime == null ?
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) : editTime;
        // Null when the extra is absent; onCreate uses that to choose between local data and a
        // server fetch.
        itemData = (Map<String, Object>) getIntent().getSerializableExtra("dat");
    }

    public void setupTitleBar(ViewGroup parent) {
        getLayoutInflater().inflate(R.layout.toolbar, parent);

        // objType must be non-null here, so readIntentExtras has to run first; calling intern on
        // null throws NullPointerException.
        objType = objType.intern();
        titleBar = new ToolbarController(parent)
            .setTitle(getString(R.string.post_select_subtype))
            .setBackListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Back reports RESULT_OK only when both ids are present; otherwise the screen
                    // just closes.
                    if (hasUserAndHost())
                        finishWithResult();
                    else
                        finish();
                }
            });

        titleBar.setBarVisibility(View.GONE);
    }

    public void requestItemData() {
        showProgress();

        Map<String, Object> reqmap = new TreeMap<>();
        reqmap.put("uid", userId);
        reqmap.put("hid", hostId);
        reqmap.put("objind", objType);

        // The callback routes to handleLoadSuccess or handleLoadFailure. objType "S" picks the
        // sell-item endpoint, and any other value picks the rent-item endpoint.
        new ApiRequest(new ApiRequest.ApiCallback(this) {

            @Override
            public void onRequestFailed(ApiResponse response) {
                handleLoadFailure(response);
            }

            @Override
            public void onRequestSuccess(ApiResponse response) {
                handleLoadSuccess(response);
            }

        }, objType.equals("S") ?
            "item.publish.get.sellitem.raw" : "item.publish.get.rentitem.raw", reqmap)
            .execute();
    }

    public void handleLoadSuccess(ApiResponse response) {
        logger.debug("onItemLoaded callback");

        try {
            if (!response.empty()) {
                // Gson parses every JSON number in an Object map as Double, so normalizeNumbers
                // must run before the Integer cast on "st".
                Map dataMap = new Gson().fromJson(response.getJsonData(),
                    new TypeToken<Map<String, Object>>(){}.getType());

                normalizeNumbers(dataMap);

                logger.debug("dat: " + dataMap);

                // An "st" of 0 drops the record: requests are cancelled and no selection is
                // applied, while the finally block still dismisses the progress indicator.
                if ((Integer) dataMap.get("st") == 0) {
                    logger.warn("st is 0, drop");
                    cancelRequests();
                    return;
                }

                itemMap = HouseEditModel.buildEditMap(dataMap);

                logger.debug("rawasdat: " + itemMap);
                applySavedSelection();
            } else {
                logger.warn("empty data");
                handleLoadFailure(response);
            }
        } finally {
            // Runs on every exit, including the early return for st 0 and any exception from
            // parsing or casting.
            dismissProgress();
        }
    }

    public void handleLoadFailure(ApiResponse response) {
        logger.warn(String.format("request failed: %s", response.getMessage()));
        cancelRequests();
    }

    /**
     * Relies on groups already built in onCreate. Does nothing when itemMap is null or the saved
     * use code matches no group key.
     */
    public void applySavedSelection() {
        if (itemMap != null) {
            useCode = (Integer) itemMap.get("usecode");
            typeCode = (String) itemMap.get("typecode");
            List<ExpandableGroupAdapter.GroupItem> group = groups;

            int groupIndex = findGroupIndex(useCode);
            if (groupIndex != -1) {
                int typeIndex;
                ExpandableGroupAdapter.GroupItem item = group.get(groupIndex);

                logger.debug(" >>> " + item.getKey() + " >>> " + groupIndex);

                expandableList.smoothScrollToPosition(groupIndex);

                // A group whose only type list has one entry gets index 0 selected and is not
                // expanded. This matches the group-click handler, which submits such groups
                // directly.
                if (item.getChildren().get(0).getItems().size() == 1) {
                    adapter.setSelected(groupIndex, 0);
                    adapter.notifyDataSetChanged();
                    return;
                }

                // Searches the groups again by use code, then finds the saved type within that
                // group's single child list.
                typeIndex = findTypeIndex(useCode, typeCode);

                if (typeIndex != -1)
                    adapter.setSelected(groupIndex, typeIndex);

                expandableList.expand(groupIndex);
            }
        }
    }

    /**
     * Produces one group per use-code entry for objType, keyed by the entry id. The adapter must
     * already exist because the items are its inner-class instances.
     */
    public List<ExpandableGroupAdapter.GroupItem> buildGroups() {
        AreaRepository.initialize(this);
        List<AreaRepository.UseCodeEntry> entries = AreaRepository.getUseCodesFor(objType);
        List<ExpandableGroupAdapter.GroupItem> data = new ArrayList<>();

        for (int i = 0; i < entries.size(); i += 1) {
            AreaRepository.UseCodeEntry entry = entries.get(i);
            ExpandableGroupAdapter.GroupItem group = adapter.new GroupItem();

            group.setKey(entry.getId());
            group.setTitle(entry.getTit());
            group.setIconName(entry.getIco());

            addChildItems(group, entry);
            data.add(group);
        }

        return data;
    }

    /**
     * Every group gets exactly one ChildItem holding all its type options as maps with "id" and
     * "tit". The rest of the class reads getChildren().get(0). When getTyc returns null, the child
     * stays empty.
     */
    public void addChildItems(ExpandableGroupAdapter.GroupItem item, AreaRepository.UseCodeEntry entry) {
        List<AreaRepository.TypeCodeEntry> items;
        ExpandableGroupAdapter.ChildItem childItem = adapter.new ChildItem();

        item.addChild(childItem);
        items = entry.getTyc();

        if (items != null) {
            for (int i = 0; i < items.size(); i += 1) {
                AreaRepository.TypeCodeEntry option = items.get(i);
                Map<String, Object> pair = new HashMap<>();

                pair.put("id", option.getId());
                pair.put("tit", option.getTit());

                childItem.addItem(pair);
            }
        }
    }

    public int findGroupIndex(Integer target) {
        List<ExpandableGroupAdapter.GroupItem> group = this.groups;

        for (int i = 0; i < group.size(); i += 1) {
            ExpandableGroupAdapter.GroupItem item = group.get(i);
            // Group keys are parsed as ints, so a non-numeric key throws NumberFormatException.
            // The comparison unboxes target, so a null target throws NullPointerException.
            int gid = Integer.parseInt(item.getKey());

            if (gid == target)
                return i;
        }

        return -1;
    }

    public int findTypeIndex(Integer usecode, String typeCode) {
        int index = findGroupIndex(usecode);

        if (index == -1)
            return -1;

        ExpandableGroupAdapter.GroupItem item = groups.get(index);
        // Both sides are interned, so == compares contents. For example, a saved "12" and an
        // option id "12" become the same reference and match.
        typeCode = typeCode.intern();

        List<ExpandableGroupAdapter.ChildItem> container = item.getChildren();
        List<Map<String, Object>> items = container.get(0).getItems();

        for (int i = 0; i < items.size(); i += 1) {
            Map<String, Object> pair = items.get(i);
            String tcode = ((String) pair.get("id")).intern();

            if (tcode == typeCode)
                return i;
        }

        return -1;
    }

    public boolean hasUserAndHost() {
        return hostId != null && userId != null;
    }

    public void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    public void submitItem(int delay, String orig, String usecase, String typecase) {
        // Request code 4 is the value onActivityResult checks to forward the result.
        final int requestCode = 4;
        submitItemDelayed(delay, orig, usecase, typecase, requestCode);
    }

    public void submitItemDelayed(int delay, final String orig, final String usecase, final String typecase, final int requestCode) {
        // isRepeatTap stops a second launch from a quick repeated tap.
        if (isRepeatTap() || shouldSkip(skipKey))
            return;

        launchPostDelayed(delay, orig, usecase, typecase, requestCode);
    }

    public final void launchPostDelayed(int delay, final String orig, final String usecase, final String typecase, final int requestCode) {
        // The main-looper handler runs the launch on the UI thread after delay milliseconds. Even
        // with a delay of 0, the launch is queued after the current event.
        final Handler handler = new Handler(getMainLooper());
        final Runnable target = new Runnable() {
            public void run() {
                // The map is built when the runnable runs, so it reflects itemMap and the saved
                // codes at that moment rather than at tap time.
                Map<String, Object> reqdat = buildRequestMap(orig, usecase, typecase);
                reqdat.put("editTime", editTime);

                Intent intent = new Intent(Post2Activity.this, Post2Activity3.class);
                // The TreeMap cast selects the Serializable overload of putExtra, so the whole map
                // travels under "dat".
                intent.putExtra("dat", (TreeMap)reqdat);

                startActivityForResult(intent, requestCode);
            }
        };

        handler.postDelayed(target, delay);
    }

    // Whole-number doubles become Integer, or Long when they do not fit in an int.
    public static void normalizeNumbers(Map map) {
        // Example: 3.0 becomes Integer 3. 5000000000.0 casts to int as 2147483647, which differs,
        // so it becomes Long 5000000000. 2.5 stays a Double. Only top-level values are converted
        // in place through setValue; nested maps are untouched.
        Set<Map.Entry> pairs = map.entrySet();

        for (Map.Entry pair: pairs) {
            Object value = pair.getValue();

            if (!(value instanceof Double))
                continue;

            double dval = (Double) value;
            int ival = (int) dval;

            if (dval == (double) ival) {
                pair.setValue(ival);
                continue;
            }

            long lval = (long) dval;

            if (dval == (double) lval)
                pair.setValue(lval);
        }
    }

    /**
     * Phone numbers are stored under both the tel and mem_tel keys, and the franchise name under
     * both branch and franchise_name. ident and franchise type are parsed as integers, so a
     * non-numeric value throws NumberFormatException.
     */
    public Map<String, Object> buildContactMap() {
        Map<String, Object> dat = new TreeMap<>();
        Member member = getCurrentMember();

        logger.debug("mem: " + member.toString());

        dat.put("ident", Integer.valueOf(member.getIdent().intern()));
        dat.put("tel2", member.getTel2());
        dat.put("tel1", member.getTel1());
        dat.put("mem_tel1", member.getTel1());
        dat.put("mem_tel2", member.getTel2());
        dat.put("name", member.getNick());
        dat.put("company_name", member.getCompanyName());
        dat.put("branch", member.getFranchiseName());
        dat.put("franchise_name", member.getFranchiseName());
        dat.put("franchise_type", Integer.valueOf(member.getFranchiseType()));
        dat.put("has_sal_ver", member.getHasSalVer());
        dat.put("has_ema_ver", member.getHasEmaVer());
        dat.put("has_agt_ver", member.getHasAgtVer());
        dat.put("has_sms_ver", member.getHasSmsVer());
        dat.put("is_prtdphone", member.getIsPrtdphone());
        dat.put("hide_phone", member.getHidePhone());
        dat.put("line_url", member.getLineUrl());

        return dat;
    }

    /**
     * Order decides precedence: the item's own contact entries overwrite the member's, itemMap is
     * copied next, and then contact, user_id, objind and usecode overwrite any same-named keys
     * from the item.
     */
    public Map<String, Object> buildRequestMap(String orig, String usecase, String typecase) {
        Map<String, Object> data = new TreeMap<>();

        Map<String, Object> contact = buildContactMap();

        if (itemMap != null) {
            Map<String, Object> citem = (Map<String, Object>) itemMap.get("contact");

            if (citem != null)
                contact.putAll(citem);

            data.putAll(itemMap);
        }

        data.put("contact", (Object) contact);
        data.put("user_id", getCurrentMember().getId());
        data.put("objind", orig);
        // usecase must be numeric text; for example, "5" becomes Integer 5.
        data.put("usecode", Integer.valueOf(usecase));

        boolean hasUserHost = hasUserAndHost();

        // For "S" without both ids, a use case of "5" returns before typecode is put, so the map
        // keeps itemMap's typecode, if any. With both ids, a saved use code 5, a non-empty saved
        // type code and a chosen "5", the saved type code replaces the clicked one.
        if ("S".equals(orig)) {
            if (!hasUserHost) {
                if ("5".equals(usecase))
                    return data;
            } else if (useCode != null
                    && useCode.intValue() == 5
                    && !StringUtils.isEmpty(typeCode)
                    && "5".equals(usecase))
            {
                typecase = typeCode;
            }
        }

        data.put("typecode", typecase);
        return data;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only a RESULT_OK reply to request code 4 is handled. The reply intent becomes this
        // screen's result before finishing.
        if (resultCode == RESULT_OK && requestCode == 4) {
            setResult(RESULT_OK, intent);

            // When the reply carries an item id for detail, a filter action for the same object
            // kind is applied with all of the reply's extras.
            if (intent.hasExtra("opendetail_ehid")) {
                createFilterAction("itemInStock", objType)
                    .putExtras(ActivityAdapter.IntentExtras.read(intent)).apply();
            }

            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        readIntentExtras();

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        content.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(content);

        // rchg becomes true when the copied data already has a remark or images, and it selects
        // the banner's reminder text.
        boolean hasData, rchg = false;

        setupTitleBar(content);

        if (hasData = (itemData != null)) {
            rchg = itemData.containsKey("remark") || itemData.containsKey("images");
        }

        // A small banner on top
        if (hasData) {
            // The date is removed here so it never reaches itemMap or the request maps built from
            // it.
            final String crawlDate = (String) itemData.remove("crawlDate");
            if (!StringUtils.isEmpty(crawlDate)) {
                final View wrapper = getLayoutInflater()
                    .inflate(R.layout.post2_msg_rbox, null);

                LinearLayout.LayoutParams params = ViewFactory.matchWrapParams();
                // Converts 15 dp to pixels for the banner's left, right and top margins.
                int margin = dpToPx(15f);

                params.leftMargin = params.rightMargin = params.topMargin = margin;
                wrapper.setLayoutParams(params);
                ((TextView) wrapper.findViewById(R.id.MsgTitle)).setText(
                    String.format("已成功複製 %s 的物件資訊", crawlDate));
                ((TextView) wrapper.findViewById(R.id.MsgText)).setText(rchg ?
                    Html.fromHtml("<font color='#606166'>提醒您 請確認以下複製匯入物件的必填欄位資訊！</font>") :
                    Html.fromHtml("<font color='#606166'>提醒您 請確認以下複製匯入的物件資訊，別忘了補上</font>"
                        + "<font color='#333333'><b>特色描述及物件照片</b></font>"
                        + "<font color='#606166'>喔～！</font>"));

                // The close button hides the banner but keeps it in the layout tree.
                wrapper.findViewById(R.id.MsgClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        wrapper.setVisibility(View.GONE);
                    }
                });

                content.addView(wrapper);
            }
        }

        AreaRepository.initialize(this);

        // The adapter must exist before buildGroups, which creates its inner-class items.
        adapter = new ExpandableGroupAdapter(this);
        groups = buildGroups();

        adapter.setGroups(groups);
        adapter.setOnChildClickListener(new ExpandableGroupAdapter.ChildClickListener() {
            @Override
            public void onChildClick(View view, String useCode, String typeCode) {
                logger.debug(String.format("clicked to usi: %s, tci: %s", useCode, typeCode));
                // A type tap submits immediately with no delay, using the group's key as the use
                // code.
                submitItem(0, objType, useCode, typeCode);
            }
        });

        expandableList = new ExpandableGroupList(this);
        expandableList.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        expandableList.setAdapter(adapter);

        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                ExpandableGroupAdapter.GroupItem selectedItem = adapter.getGroup(groupPosition);
                String usecode = selectedItem.getKey();

                ExpandableGroupAdapter.ChildItem childItem = selectedItem.getChildren().get(0);
                List<Map<String, Object>> items = childItem.getItems();

                // A group with a single type submits that type directly. Returning true consumes
                // the click, so expansion is toggled by hand only for groups with several types.
                if (items.size() == 1) {
                    String typecode = (String) items.get(0).get("id");

                    logger.debug(String.format("only one clicked to usecode: %s, typecode: %s", usecode, typecode));
                    submitItem(0, objType, usecode, typecode);
                    return true;
                }

                if (expandableList.isGroupExpanded(groupPosition))
                    expandableList.collapse(groupPosition);
                else
                    expandableList.expand(groupPosition);

                return true;
            }
        });

        content.addView(expandableList);

        // Resets the list once after the first layout pass, and again on every later global
        // layout.
        expandableList.post(new Runnable() {
            @Override
            public void run() {
                expandableList.reset();
            }
        });

        expandableList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (expandableList != null)
                    expandableList.reset();
            }
        });

        final MemberManager memberManager = new MemberManager(this);
        // Signs in with the saved account. A returned member is stored, and the overlay is
        // dismissed after any result.
        memberManager.loginWithSavedAccount(new MemberManager.AbstractLoginCallback() {
            @Override
            public void onLoginResult(Member member, String status) {
                if (member != null)
                    memberManager.updateMember(member);

                if (!shouldSkip(status))
                    dismissOverlay();
            }
        });

        if (hasData) {
            String crawlDate = (String) itemData.get("crawlDate");
            // Copied data takes the same normalizing and edit-map path as a server response.
            // Dropping its contact leaves the member's own contact in buildRequestMap, and the
            // return skips the server fetch.
            normalizeNumbers(itemData);

            itemMap = HouseEditModel.buildEditMap(itemData);
            itemMap.remove("contact");

            applySavedSelection();
            return;
        }

        // A server fetch happens only for an existing item, identified by both uid and hid.
        if (userId != null && hostId != null)
            requestItemData();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perm, int[] result) {
        // When a permission is refused, a dialog explains why it is needed, with text chosen from
        // the requested list. Its positive button opens this app's system settings page.
        if (!hasPermissions(result)) {
            String text, perms[] = activityAdapter.getRequestedPermissions();

            if (perms.length == 1 && perms[0] == Manifest.permission.CAMERA)
                text = "您尚未開啟相機權限，建議開啟以便刊登順利";
            else
                text = "您尚未開啟相機、檔案和媒體權限，建議開啟以便刊登順利";

            new AlertDialog.Builder(this)
                .setTitle("提醒").setMessage(text)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    }
                }).setCancelable(true).create().show();
        }
    }
}
