/*
 * Receives Firebase Cloud Messaging data messages and turns each into a PushMessage. It records
 * selected types as notification logs and posts a tray notification whose tap target depends on
 * the numeric message type. onMessageReceived fixes the order: parseMessage builds the PushMessage
 * and stamps its tag, request code and notification id, persistNotifLog stores or rejects it, and
 * showNotification posts it and then sends local broadcasts for badge or view-state refresh. A
 * rejection thrown from persistNotifLog stops the message before anything is shown. The
 * PushMessage counters are static, so request codes and cycling notification ids are shared by
 * every message handled in the process.
 */
package com.zennotia.mobile.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.Build;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.ChatActivity2;
import com.zennotia.mobile.activity.IntelActivity;
import com.zennotia.mobile.activity.ItemAdvPushActivity;
import com.zennotia.mobile.activity.ItemDetailActivity;
import com.zennotia.mobile.activity.ItemMapSearchActivity;
import com.zennotia.mobile.activity.ItemRecActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.MemLoginActivity;
import com.zennotia.mobile.activity.NewsActivity;
import com.zennotia.mobile.activity.PrsnlNewsActivity;
import com.zennotia.mobile.activity.PubInStockItemListActivity;
import com.zennotia.mobile.activity.PushWvActivity;
import com.zennotia.mobile.activity.QuotActivity;
import com.zennotia.mobile.activity.RentItemDetailActivity3;
import com.zennotia.mobile.activity.SellItemDetailActivity3;
import com.zennotia.mobile.activity.SellItemListActivity3;
import com.zennotia.mobile.activity.SellMktAnalyzeActivity;
import com.zennotia.mobile.activity.SellMktAnalyzeIntroActivity;
import com.zennotia.mobile.activity.StartActivity;
import com.zennotia.mobile.activity.WvActivity;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.data.NotifLog;
import com.zennotia.mobile.manager.FcmConfigManager;
import com.zennotia.mobile.manager.InfoManager;
import com.zennotia.mobile.manager.MemberManager;
import com.zennotia.mobile.manager.RmsgManager;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class FcmMsgService extends FirebaseMessagingService {
    /**
     * Static so the nested PushMessage class can log through the same logger.
     */
    public static final Logger LOG = LoggerFactory.getLogger(FcmMsgService.class);
    /**
     * Intent extra key that carries the decoded message id; putMessageExtras pairs it with the
     * nmsg_type extra for the message type.
     */
    public final String notifIdKey = "nmsg_id";
    /**
     * Per-instance guard, so channel setup runs once for each service instance and runs again in a
     * new instance.
     */
    public boolean channelsCreated = false;


    /**
     * True only for the exact sort key that the type 26 branch puts into its sort set; case and
     * surrounding spaces matter, and null gives false.
     */
    public static boolean isCommunityFavoriteItemNotify(String action) {
        return "communityFavoriteItemNotify".equals(action);
    }

    /**
     * Create and push the body of a notification to the notification tray.
     *
     * @param pushMessage PushMessage object holding this message
     */
    public void showNotification(PushMessage pushMessage) {
        // Tag, request code and notification id are stamped by generateMessageIdentityData inside
        // parseMessage, so this method expects a PushMessage that came through that path.
        Integer message_type = pushMessage.getMessageType();
        Integer reqCode = pushMessage.getReqCode();
        Integer notifId = pushMessage.getNotifId();
        Object meta = pushMessage.getMessageValue();
        String msg = pushMessage.getMessage();
        String msgId = pushMessage.getMessageId();
        String notifyTag = pushMessage.getNotifTag();
        // The channel depends only on the type; the channel ids used must be among those created
        // in createNotificationChannels.
        String channelId = getChannelId(message_type);
        String imgUrl = pushMessage.getImgUrl();
        String imgTitle = pushMessage.getMessageTitle();

        LOG.debug(String.format("msgType: %d, notifId: %d, reqCode: %d", message_type, notifId, reqCode));
        LOG.debug(String.format("msg: %s", msg));

        // The builder is filled before any type check. An img entry in the meta switches to the
        // big-picture style, and loadBitmap blocks until the download ends, giving a null picture
        // on failure. A dropped message, or a type that matches no branch below, discards this
        // builder without posting.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(getSmallIconRes())
                .setContentText(msg)
                .setStyle(imgUrl == null ? new NotificationCompat.BigTextStyle().bigText(msg).setBigContentTitle(imgTitle) :
                        new NotificationCompat.BigPictureStyle().bigPicture(loadBitmap(imgUrl)).setBigContentTitle(imgTitle).setSummaryText(msg))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true);

        // On API 26 and above a channel must exist before notify or the notification is not shown;
        // after the first call in this instance this returns at once.
        createNotificationChannels();
        // Branches only set these flags, and the broadcasts are sent once after the dispatch, so
        // each goes out at most once per message.
        boolean isViewStateAlter = false, isBadgeAlter = false;

        // Type 2 is posted only when the member store reports a push log; by now persistNotifLog
        // has already thrown for a recipient uid that is not the logged-in member.
        if (message_type == 2) {
            if (!hasPwdChangeFlag()) {
                LOG.debug("not found pwd ch flag, drop");
                return;
            }

            // Tapping opens the login screen, carrying the message id and type as extras.
            Intent intent = createIntent(MemLoginActivity.class, msgId, message_type);
            nb.setContentIntent(PendingIntent.getActivity(this, reqCode, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // 'de facto' notify, with notifyTag is null
            notify(notifId, nb.build());
            // Sent as soon as the notification is posted, so receivers can react without waiting
            // for a tap.
            sendPwdChangeBroadcast();
        } else if (message_type == 8) {
            // Type 8 reads href and title from the meta; a missing title becomes an empty string
            // so the screen always gets a non-null tit extra.
            String url = pushMessage.getMetaAsString("href");
            String title = pushMessage.getMetaAsString("title");
            LOG.debug(String.format("href: %s, title: %s", url, title));

            Intent intent = createIntent(ItemRecActivity.class, msgId, message_type);
            intent.putExtra("loc", url);
            intent.putExtra("tit", title == null ? "" : title);
            // notify with notifyTag
            nb.setContentIntent(PendingIntent.getActivity(this, reqCode, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // Type 8 ids alternate 0 and 1 under the tag "8", so at most two of these sit in the
            // tray; a third message replaces the first.
            notifyWithTag(notifyTag, notifId, nb.build());
        } else if (message_type == 9) {
            String chatroomId = pushMessage.getMetaAsString("chatroomId");
            String msgRkyId = pushMessage.getMetaAsString("msgId");
            String toId = pushMessage.getMetaAsString("toId");
            // isBot must be an integer string in the meta, and only 1 means a bot. A missing or
            // non-numeric value throws here, which onMessageReceived catches, so no chat
            // notification is posted.
            boolean isBot = Integer.valueOf(pushMessage.getMetaAsString("isBot")).intValue() == 1;
            LOG.debug(String.format("chatroomId: %s, msgId: %s, toId: %s", chatroomId, msgRkyId, toId));

            Intent intent = createIntent(ChatActivity2.class, msgId, message_type);
            intent.putExtra("toId", toId);
            intent.putExtra("chatroomId", chatroomId);
            intent.putExtra("msgId", msgRkyId);
            intent.putExtra("isBot", isBot);
            nb.setContentIntent(PendingIntent.getActivity(this, reqCode, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // With no tag and the default id 9 for this type, each new chat message replaces the
            // previous chat notification.
            notify(notifId, nb.build());

            isViewStateAlter = true;
            isBadgeAlter = true;
        } else if (message_type == 6 || message_type == 7) {
            // Types 6 and 7 are dropped unless a member is stored as logged in.
            if (!isLoggedIn()) {
                LOG.debug("un-loggined, drop");
                return;
            }
            // to adv
            String url = pushMessage.getMetaAsString("href");
            LOG.debug(String.format(">>> href: %s", url));

            Intent intent = createIntent(ItemAdvPushActivity.class, msgId, message_type);
            // SINGLE_TOP lets an instance already on top receive the intent through onNewIntent
            // instead of a second instance opening.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("act", url);
            // funcK is the only extra that tells type 6 from type 7 in the opened screen.
            intent.putExtra("funcK", message_type == 6 ? "adv_cus" : "adv_cus_call");
            nb.setContentIntent(PendingIntent.getActivity(this, reqCode, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            notifyWithTag(notifyTag, notifId, nb.build());

            isViewStateAlter = true;
            isBadgeAlter = true;
        } else if (message_type == 15 || message_type == 16) {
            // The same screen serves types 15 and 16; the type extra selects which content it
            // shows.
            Intent intent = createIntent(IntelActivity.class, msgId, message_type);
            intent.putExtra("type", message_type);
            nb.setContentIntent(PendingIntent.getActivity(this, reqCode, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            notify(notifId, nb.build());

            // This view-state broadcast carries the type. The badge broadcast follows after the
            // dispatch because isBadgeAlter is set.
            sendViewStateWithExtra("type", message_type);

            isBadgeAlter = true;
        } else if (message_type == 31 || message_type == 32) {
            String rawConditionKey = pushMessage.getMetaAsString("conditionKey");
            // A missing conditionKey becomes an empty string, so the info object never gets null
            // here.
            String conditionKey = StringUtils.defaultString(rawConditionKey);

            // ehid is read only for type 31 and kept only when non-empty, so type 32 always passes
            // null. fromType is likewise app_subscription for 31 and null for 32.
            String rawEhid = message_type == 32 ? null : pushMessage.getMetaAsString("ehid");
            String ehid = StringUtils.isNotEmpty(rawEhid) ? rawEhid : null;

            String rawFromType = message_type == 31 ? "app_subscription" : null;
            String fromType = StringUtils.isNotEmpty(rawFromType) ? rawFromType : null;

            // Built through StartActivity's helper instead of createIntent; the message id and
            // type reach it inside the info object rather than through putMessageExtras.
            Intent intent = StartActivity.createSubscribeConditionIntent(this, new MainPageActivity.SubscribeConditionPushIntentInfo(
                    conditionKey,
                    ehid,
                    msgId,
                    message_type,
                    fromType
            ));
            nb.setContentIntent(PendingIntent.getActivity(this, reqCode, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            notify(notifId, nb.build());

            sendViewStateWithExtra("type", message_type);

            isBadgeAlter = true;
        } else if (message_type == 17) {
            String hid = pushMessage.getMetaAsString("hid");
            String fromType = pushMessage.getMetaAsString("fromType");
            String fromId = pushMessage.getMetaAsString("fromId");

            // Type 17 always opens the sale detail screen: objind is fixed to S and the task is
            // fixed, while hid, fromType and fromId come from the meta.
            Intent intent = createIntent(SellItemDetailActivity3.class, msgId, message_type);
            intent.putExtra("hid", hid);
            intent.putExtra("objind", "S");
            intent.putExtra("fromType", fromType);
            intent.putExtra("fromId", fromId);
            intent.putExtra("task", "itemCache.listDetail3");
            nb.setContentIntent(PendingIntent.getActivity(this, reqCode, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            notify(notifId, nb.build());

            sendViewStateWithExtra("type", message_type);

            isBadgeAlter = true;
        } else if (message_type == 20) {
            String hid = pushMessage.getMetaAsString("hid");
            String fromType = pushMessage.getMetaAsString("fromType");
            String fromId = pushMessage.getMetaAsString("fromId");
            String objind = pushMessage.getMetaAsString("objind");

            // objind must be present, since a null value throws here. S opens the sale detail
            // screen and any other value opens the rental detail screen.
            Intent intent = createIntent(!objind.equals("S") ? RentItemDetailActivity3.class : SellItemDetailActivity3.class,
                    msgId, message_type);
            intent.putExtra("hid", hid);
            intent.putExtra("objind", objind);
            // fromType and fromId are added only when non-empty, so the opened screen sees them
            // absent rather than empty.
            if (!StringUtils.isEmpty(fromType)) {
                intent.putExtra("fromType", fromType);
            }
            if (!StringUtils.isEmpty(fromId)) {
                intent.putExtra("fromId", fromId);
            }
            nb.setContentIntent(PendingIntent.getActivity(this, reqCode, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            notify(notifId, nb.build());
        } else if (message_type == 21) {
            // 收藏檢查
            if (!isLoggedIn()) {
                LOG.debug("currently unloggedin, drop");
                return;
            }

            // action becomes the act entry of the params map, and close is forwarded only when
            // non-empty.
            String action = pushMessage.getMetaAsString("action");
            String close = pushMessage.getMetaAsString("close");

            Intent intent = createIntent(MainPageActivity.class, msgId, message_type);
            // SINGLE_TOP with CLEAR_TOP reuses an existing main page instance and finishes any
            // activities above it in the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Map<String, Object> ext = new HashMap<>();
            if (!StringUtils.isEmpty(close)) {
                ext.put("close", close);
            }

            // params nests the action and the ext map, and travels as one Serializable HashMap
            // extra. The act extra fixes the main page's target to favls.
            HashMap<String, Object> params = new HashMap<>();
            params.put("act", action);
            params.put("ext", ext);

            intent.putExtra("act", "favls");
            intent.putExtra("params", params);
            nb.setContentIntent(PendingIntent.getActivity(this, reqCode, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            notify(notifId, nb.build());
        } else if (message_type == 5) {
            // Type 5 without an href opens the news list. With an href it opens the web view on
            // that address, titled with the official-message string resource.
            String href = pushMessage.getMetaAsString("href");
            Intent intent;
            if (StringUtils.isEmpty(href)) {
                intent = createIntent(NewsActivity.class, msgId, message_type);
            } else {
                intent = createIntent(WvActivity.class, msgId, message_type);
                intent.putExtra("loc", href);
                intent.putExtra("tit", getString(R.string.official_message));
            }

            nb.setContentIntent(PendingIntent.getActivity(this, reqCode, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            notifyWithTag(notifyTag, notifId, nb.build());
            isViewStateAlter = true;
        } else if (message_type == 12) {
            // Types 12, 18, 19, 22, 23, 24 and sorted-item type 3 are all dropped unless the
            // member store reports the identity as publishable.
            if (!isIdentPublishable()) {
                LOG.debug("currently ident isn't publishable, drop");
                return;
            }

            Intent intent = createIntent(PrsnlNewsActivity.class, msgId, message_type);

            nb.setContentIntent(PendingIntent.getActivity(this, reqCode, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            notify(notifId, nb.build());

            isViewStateAlter = true;
        } else if (message_type == 3 && pushMessage.isInnerSortedItemType()) {
            if (!isIdentPublishable()) {
                LOG.debug("currently ident isn't publishable, drop");
                return;
            }

            // Replaces the style set earlier with plain big text, dropping any picture, and sets
            // no content intent. Type 3 messages that are not sorted-item updates match no branch
            // and are not posted.
            nb.setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg);
            notify(notifId, nb.build());
        } else if (message_type == 18 || message_type == 19 || message_type == 22) {
            if (!isIdentPublishable()) {
                LOG.debug("currently ident isn't publishable, drop");
                return;
            }

            // Type 22 opens the quote screen, and types 18 and 19 open the web view. Every type
            // passes the whole meta object as ext, plus the action.
            Intent intent = createIntent(message_type == 22 ? QuotActivity.class : WvActivity.class, msgId, message_type);
            intent.putExtra("act", pushMessage.getMetaAsString("action"));
            intent.putExtra("ext", (Serializable) meta);
            intent.putExtra("nav", false);
            intent.putExtra("backto_mainpage_open", true);

            nb.setContentIntent(PendingIntent.getActivity(this, reqCode, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            notifyWithTag(notifyTag, notifId, nb.build());

            // Only type 22 triggers broadcasts; types 18 and 19 post silently.
            if (message_type == 22) {
                sendViewStateWithExtra("type", message_type);
                isBadgeAlter = true;
            }
        } else if (message_type == 23) {
            if (!isIdentPublishable()) {
                LOG.debug("currently ident isn't publishable, drop");
                return;
            }

            Intent intent;

            // When the member store says the intro should be shown, the intro screen opens first;
            // otherwise the analysis screen opens directly.
            if (hasMemberFlag()) {
                intent = createIntent(SellMktAnalyzeIntroActivity.class, msgId, message_type);
            } else {
                intent = createIntent(SellMktAnalyzeActivity.class, msgId, message_type);
            }

            intent.putExtra("from", "notice");
            nb.setContentIntent(PendingIntent.getActivity(this, reqCode, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            notify(notifId, nb.build());
        } else if (message_type == 24) {
            if (!isIdentPublishable()) {
                LOG.debug("currently ident isn't publishable, drop");
                return;
            }

            // Type 24 always opens the sale in-stock list, with the origin marked as notice.
            Intent intent = createIntent(PubInStockItemListActivity.class, msgId, message_type);
            intent.putExtra("objind", "S");
            intent.putExtra("from", "notice");
            nb.setContentIntent(PendingIntent.getActivity(this, reqCode, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            notify(notifId, nb.build());
        } else if (message_type == 25) {
            String ehid = pushMessage.getMetaAsString("ehid");
            // The detail intent comes from ItemDetailActivity's builder for sale items, so
            // putMessageExtras is applied afterwards to add the nmsg extras.
            Intent intent = ItemDetailActivity.intentBuilder(this, "S")
                    .setEhid(ehid)
                    .setFrom("communityFavoriteNotify").build();

            intent = putMessageExtras(intent, msgId, message_type);
            nb.setContentIntent(PendingIntent.getActivity(this, reqCode, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            notifyWithTag(notifyTag, notifId, nb.build());
        } else if (message_type == 26) {
            String communityName = pushMessage.getMetaAsString("communityName");
            String zipcode = pushMessage.getMetaAsString("zipcode");
            String city = pushMessage.getMetaAsString("city");

            // The same set feeds both the cond JSON and the joined sort extra below.
            HashSet<String> sortSet = new HashSet<>(Arrays.asList("communityFavoriteItemNotify", "desc"));

            Intent intent = createIntent(SellItemListActivity3.class, msgId, message_type);

            Map<String, Object> map = new LinkedHashMap<>();
            map.put("city", new HashSet<>(Collections.singletonList(city)));
            map.put("zipcode", new HashSet<>(Collections.singletonList(zipcode)));
            map.put("keyword", new HashSet<>(Collections.singletonList(communityName)));
            // Each condition value is a one-element set. For city X and community Y the landmark
            // entry is community:X:Y: and the keyword is Y.
            map.put("landmark", new LinkedHashSet<>(Collections.singletonList(String.format("community:%s:%s:", city, communityName))));
            map.put("sort", sortSet);

            intent.putExtra("cond", new Gson().toJson(map));
            intent.putExtra("objind", "S");
            // Joins the set's entries with underscores into one sort string, in the set's
            // iteration order.
            intent.putExtra("sort", StringUtils.join(sortSet, "_"));

            nb.setContentIntent(PendingIntent.getActivity(this, reqCode, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            notifyWithTag(notifyTag, notifId, nb.build());
        } else if (message_type == 27) {
            String loc = pushMessage.getMetaAsString("url");
            Intent intent = createIntent(WvActivity.class, msgId, message_type);
            intent.putExtra("loc", loc);
            intent.putExtra("same_web_title", true);

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    reqCode,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Setting this compat extra to false keeps NotificationManagerCompat from delivering
            // this notification through its side channel.
            nb.getExtras().putBoolean("android.support.useSideChannel", false);
            nb.setContentIntent(pendingIntent);
            notifyWithTag(notifyTag, notifId, nb.build());

        } else if (message_type == 28) {
            // Type 28 opens the map search screen with its default options; its id is 28 under tag
            // 28, so a new one replaces the old.
            Intent intent = ItemMapSearchActivity.newDefaultIntent(this, true);
            intent = putMessageExtras(intent, msgId, message_type);

            nb.setContentIntent(PendingIntent.getActivity(this, reqCode, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            notifyWithTag(notifyTag, notifId, nb.build());
        } else if (message_type == 29) {
            String location = pushMessage.getMetaAsString("url");
            String rawAutoLogin = pushMessage.getMetaAsString("autoLogin");
            // Each option is null when absent or empty, otherwise parsed as an integer. A
            // non-numeric value throws, which onMessageReceived catches, so nothing is posted.
            Integer autoLogin = StringUtils.isEmpty(rawAutoLogin) ? null : Integer.valueOf(rawAutoLogin);

            String rawOpenExternalBrowser = pushMessage.getMetaAsString("openExternalBrowser");
            Integer openExternalBrowser = StringUtils.isEmpty(rawOpenExternalBrowser)
                    ? null : Integer.valueOf(rawOpenExternalBrowser);

            String rawHideNav = pushMessage.getMetaAsString("hideNav");
            Integer hideNav = StringUtils.isEmpty(rawHideNav) ? null : Integer.valueOf(rawHideNav);

            Intent intent = PushWvActivity.createIntentWithOptions(this, location, autoLogin, openExternalBrowser, hideNav);
            intent = putMessageExtras(intent, msgId, message_type);

            nb.setContentIntent(PendingIntent.getActivity(this, reqCode, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            notifyWithTag(notifyTag, notifId, nb.build());
        } else if (message_type == 30) {
            // The meta must be a map here. Its native entry picks both the page to open and the
            // notification slot.
            Map<String, String> map = (Map<String, String>) meta;
            String nativeName = map.get("native");
            // notifId is 30 at this point because genNotifId returns the type for unlisted types.
            // mapNativeNotifId then gives 11000 for overdue_onsale and 12000 for any other name,
            // and the tag is that number as a string.
            Integer nativeNotifyId = mapNativeNotifId(notifId, nativeName);
            String nativeNotifyTag = String.valueOf(nativeNotifyId);

            Intent intent = PushWvActivity.createIntentForUrl(this, nativeName);
            intent = putMessageExtras(intent, msgId, message_type);

            nb.setContentIntent(PendingIntent.getActivity(this, reqCode, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            notifyWithTag(nativeNotifyTag, nativeNotifyId, nb.build());
        }

        // Sent after posting, so listeners refresh once the tray already holds the new
        // notification.
        if (isViewStateAlter) {
            sendViewStateBroadcast();
        }

        if (isBadgeAlter) {
            sendBadgeBroadcast();
        }
    }

    /**
     * Mutates and returns the same intent. A null id or type is left out instead of being stored
     * as a null extra.
     */
    public final Intent putMessageExtras(Intent intent, String msgId, Integer msgType) {
        if (msgId != null) {
            intent.putExtra(notifIdKey, msgId);
        }
        if (msgType != null) {
            intent.putExtra("nmsg_type", msgType);
        }

        return intent;
    }

    public Intent createIntent(Class<?> cls, String msgId, Integer msgType) {
        return putMessageExtras(new Intent(this, cls), msgId, msgType);
    }

    /**
     * Only id 30 is remapped: 10000 + unique * 10000 / 10 gives 10000 + 1000 = 11000 for
     * overdue_onsale (unique 1) and 10000 + 2000 = 12000 for any other name (unique 2). Every
     * other id is returned unchanged.
     */
    public final Integer mapNativeNotifId(Integer originalId, String nativeName) {
        if (originalId == 30) {
            Integer unique = "overdue_onsale".equals(nativeName) ? 1 : 2;
            return 10000 + unique * 10000 / 10;
        }
        return originalId;
    }

    public Member getMember() {
        // A fresh MemberManager is built on each call, so every check reads the member store's
        // current state.
        Member member = new MemberManager(this).getMember();
        return member;
    }

    /**
     * True when the member store holds a push log; both the type 2 display gate and the type 2 log
     * throttle read it.
     */
    public boolean hasPwdChangeFlag() {
        MemberManager mm = new MemberManager(this);
        return mm.hasPushLog();
    }

    /**
     * Does nothing below API 26, where channels do not exist, or after the first run in this
     * instance.
     */
    public void createNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        if (channelsCreated) {
            return;
        }

        channelsCreated = true;
        NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any channel with this id before the six current channels are created.
        notifManager.deleteNotificationChannel("default_channel_id");

        // Each id here must match a value that getChannelId can return. The second argument is the
        // label users see in system settings.
        notifManager.createNotificationChannel(new NotificationChannel("default", "預設", NotificationManager.IMPORTANCE_DEFAULT));
        notifManager.createNotificationChannel(new NotificationChannel("recomitem", "推薦好屋", NotificationManager.IMPORTANCE_DEFAULT));
        notifManager.createNotificationChannel(new NotificationChannel("recomnewitem", "新屋快報", NotificationManager.IMPORTANCE_DEFAULT));
        notifManager.createNotificationChannel(new NotificationChannel("news", "官方快訊", NotificationManager.IMPORTANCE_DEFAULT));
        notifManager.createNotificationChannel(new NotificationChannel("recompricecut", "降價物件", NotificationManager.IMPORTANCE_DEFAULT));
        notifManager.createNotificationChannel(new NotificationChannel("other", "其他", NotificationManager.IMPORTANCE_DEFAULT));
    }


    /**
     * Every notification posted here uses this small icon.
     */
    public int getSmallIconRes() {
        return R.drawable.ic_rrp;
    }

    /**
     * Maps a type to one of the channels created above. For example type 5 goes to news, types 15,
     * 31 and 32 go to recomitem, and 8 and 19 to 23 go to other; unlisted types such as 2, 9 and
     * 18 fall back to default.
     */
    public String getChannelId(Integer messageType) {
        String channelId = "default";

        if (messageType == 5) {
            channelId = "news";
        } else if (messageType == 15 || messageType == 31 || messageType == 32) {
            channelId = "recomitem";
        } else if (messageType == 16) {
            channelId = "recomnewitem";
        } else if (messageType == 8) {
            channelId = "other";
        } else if (messageType == 17) {
            channelId = "recompricecut";
        } else if (messageType == 21 || messageType == 20 || messageType == 19 || messageType == 22 || messageType == 23) {
            channelId = "other";
        }

        return channelId;
    }

    /**
     * True when the member store reports the current identity as publishable; several branches of
     * showNotification drop their message when this is false.
     */
    public boolean isIdentPublishable() {
        MemberManager mm = new MemberManager(this);
        return mm.isPublishable();
    }

    /**
     * Determine if a logged-in member is identical to the
     * message's recipient member
     *
     * @param uid member id of the recipient
     * @return true = match else false
     */
    public boolean isUidMatch(Long uid) {
        // Delegates to the member store's comparison with the stored member id; type 2 logging
        // throws when this is false.
        MemberManager mm = new MemberManager(this);
        return mm.isCurrentMemberId(uid);
    }

    /**
     * Blocks the calling thread on Glide's future until the image loads. Any failure is logged and
     * gives null, which the big-picture style then receives.
     */
    public Bitmap loadBitmap(String url) {
        Bitmap bm = null;

        try {
            bm = Glide.with(getApplicationContext()).asBitmap().load(url).submit().get();
        } catch (Exception e) {
            LOG.warn(e.getMessage());
        }

        return bm;
    }

    /**
     * Logged in means the member store returns a non-null member.
     */
    public boolean isLoggedIn() {
        return getMember() != null;
    }

    public void sendBadgeBroadcast() {
        sendBroadcastAction("com.zennotia.mobile.service.brdcst.badge");
    }

    public void sendPwdChangeBroadcast() {
        sendBroadcastAction("com.zennotia.mobile.service.brdcst.pwdch");
    }

    public void sendViewStateBroadcast() {
        sendBroadcastAction("com.zennotia.mobile.service.brdcst.viewstate");
    }

    /**
     * Sends the view-state action with one extra. Only the value types handled by
     * sendBroadcastWithExtras survive, and an Integer type arrives as an int extra.
     */
    public void sendViewStateWithExtra(String extraKey, Object extraValue) {
        Map<String, Object> extras = new HashMap<>();
        extras.put(extraKey, extraValue);

        sendBroadcastWithExtras("com.zennotia.mobile.service.brdcst.viewstate", extras);
    }

    /**
     * Parse a remote message into a PushMessage object
     *
     * @param remoteMessage received remote message
     */
    public PushMessage parseMessage(RemoteMessage remoteMessage) {
        // Returns null only when there is no target entry and the data map is empty. Otherwise it
        // returns a PushMessage whose identity data is already stamped.
        PushMessage m;
        // A non-empty target entry holds the whole message as JSON and takes precedence over the
        // separate data keys.
        String targetBody = remoteMessage.getData().get("target");

        if (StringUtils.isNotEmpty(targetBody)) {
            // Gson fills fields by their Java names, such as message, message_id, message_type,
            // message_value and created_at. The tag, request code and id fields are overwritten by
            // the stamping call below.
            m = new Gson().fromJson(targetBody, PushMessage.class);
        } else {
            Map<String, String> data = remoteMessage.getData();

            // When this returns null, the m.toString() call in onMessageReceived throws into its
            // catch, so nothing is logged to the store or shown.
            if (data == null || data.isEmpty()) {
                return null;
            }

            m = new PushMessage();

            // data.get returns null if the key is not present
            if (data.containsKey("message_type_rky")) {
                // A non-numeric type is swallowed and leaves message_type null.
                try {
                    m.setMessage_type(Integer.valueOf(data.get("message_type_rky")));
                } catch (Exception ex) {
                }
            }

            if (data.containsKey("message_id")) {
                m.setMessage_id(data.get("message_id"));
            }

            if (data.containsKey("message")) {
                m.setMessage(data.get("message"));
            }

            String metas;
            // deserialize map string
            if (data.containsKey("message_value")) {
                metas = data.get("message_value");

                Object value = metas;
                try {
                    // map format, defaults to key-value pairs structure
                    value = new Gson().fromJson(metas, HashMap.class);
                } catch (Exception e) {
                    // When Gson cannot read the text as an object, "true" in any case becomes
                    // Boolean true. Any other text stays the raw string, for example a type 2 uid
                    // such as 12345, which persistNotifLog then reads as a String.
                    if ("true".equalsIgnoreCase(metas) || "".equalsIgnoreCase(metas)) {
                        value = Boolean.parseBoolean(metas);
                    }
                }
                m.setMessage_value(value);
            }

            if (data.containsKey("created_at")) {
                // A non-numeric created_at throws out of this method; onMessageReceived catches it
                // and drops the message.
                m.setCreated_at(Long.parseLong(data.get("created_at")));
            }
        }

        // Both parse paths end here, so every returned message has its tag, request code and id
        // set from message_type.
        m.generateMessageIdentityData();
        return m;
    }

    /**
     * Returns the chat user id held by RmsgManager; type 9 logging compares it with the message's
     * toId.
     */
    public String getRmsgUser() {
        RmsgManager rmsgManager = new RmsgManager(this);
        return rmsgManager.getUser();
    }


    public void sendBroadcastAction(String action) {
        sendBroadcastWithExtras(action, null);
    }

    /**
     * Copies only Integer, Long, Float, Double, Short, Byte and String values as typed extras;
     * values of any other type are skipped without notice. A null map sends the bare action.
     */
    public void sendBroadcastWithExtras(String action, Map<String, Object> extras) {
        Intent bdintent = new Intent(action);

        if (extras != null) {  // Pluck extra values from the given stuff
            Iterator<String> keys = extras.keySet().iterator();

            while (keys.hasNext()) {
                String key = keys.next();
                Object value = extras.get(key);

                if (value instanceof Integer) {
                    bdintent.putExtra(key, ((Integer) value).intValue());
                } else if (value instanceof Long) {
                    bdintent.putExtra(key, ((Long) value).longValue());
                } else if (value instanceof Float) {
                    bdintent.putExtra(key, ((Float) value).floatValue());
                } else if (value instanceof Double) {
                    bdintent.putExtra(key, ((Double) value).doubleValue());
                } else if (value instanceof Short) {
                    bdintent.putExtra(key, ((Short) value).shortValue());
                } else if (value instanceof Byte) {
                    bdintent.putExtra(key, ((Byte) value).byteValue());
                } else if (value instanceof String) {
                    bdintent.putExtra(key, (String) value);
                }
            }
        }

        // Sent by action name alone, so any receiver registered for that action gets it.
        sendBroadcast(bdintent);
    }


    /**
     * A null token is ignored. Otherwise FcmConfigManager stores or uploads it, and an error
     * reported to the callback is only logged, never retried here.
     */
    public void registerToken(String token) {
        if (token == null) {
            return;
        }

        FcmConfigManager fcmConfigManager = new FcmConfigManager(this);
        fcmConfigManager.updateFcmToken(token, new FcmConfigManager.TokenCallback() {
            @Override
            public void onComplete(String s, String err) {
                if (err != null) {
                    LOG.warn(err);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The order matters: parse stamps the ids, persist may reject by throwing, and only then
        // is the notification built and posted.
        PushMessage m;
        try {
            m = parseMessage(remoteMessage);
            LOG.debug("target: " + m.toString());
            // Runs before showNotification so that the recipient checks thrown for types 9 and 2
            // prevent the notification from being posted.
            persistNotifLog(m);
            showNotification(m);
        } catch (Exception e) {
            // Every failure ends here with only the exception message logged; the message is then
            // lost.
            LOG.error(e.getMessage());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Called when Firebase issues a new token; the token is forwarded so the stored
        // registration stays current.
        LOG.debug("onNewToken: {}", token);
        registerToken(token);
    }

    /**
     * Stores a NotifLog only for types 2, 6, 7, 9, 15, 16, 17, 22, 30, 31 and 32; other types
     * return without writing. Types 9 and 2 throw when the message is not meant for the current
     * user.
     */
    public void persistNotifLog(PushMessage m) {
        Integer message_type = m.getMessageType();
        String message = m.getMessage();
        Object message_value = m.getMessageValue();
        String message_id = m.getMessageId();
        Long created_at = m.getCreatedAt();
        Integer notify_id = m.getNotifId();
        String notify_tag = m.getNotifTag();


        // created_at stays null when the data had no created_at key.
        NotifLog nlog = new NotifLog(message_type, created_at);
        nlog.setNotifyId(notify_id);
        nlog.setNotifyTag(notify_tag);
        if (message_id != null) {
            nlog.setMessageId(message_id);
        }
        nlog.setMessage(message);

        // These types are stored with status 0 and no message value.
        if (message_type.equals(6) || message_type.equals(7)) {
            nlog.setStatus(0);
        } else if (message_type.equals(15) || message_type.equals(16) || message_type.equals(17)) {
            nlog.setStatus(0);
        } else if (message_type.equals(31)) {
            nlog.setStatus(0);
        } else if (message_type.equals(32)) {
            nlog.setStatus(0);
        } else if (message_type.equals(22)) {
            nlog.setStatus(0);
        } else if (message_type.equals(9)) {
            // Type 9 is kept only when the stored chat user equals the message's toId.
            String toId = m.getMetaAsString("toId");
            String rmsgId = getRmsgUser();

            if (rmsgId != null && rmsgId.equals(toId)) {
                // chatroomId and msgId must be numeric strings, or Long.valueOf throws and the
                // message is dropped upstream.
                Long chatroomId = Long.valueOf(m.getMetaAsString("chatroomId"));
                Long msgRkyId = Long.valueOf(m.getMetaAsString("msgId"));
                nlog.setRmsgMsgGrpId(chatroomId);
                nlog.setRmsgMsgId(msgRkyId);
                nlog.setStatus(0);
            } else {
                // Throwing rather than returning also stops showNotification, because both calls
                // share one try block in onMessageReceived.
                throw new RuntimeException(String.format("rmsgId: %s isn't match with toId: %s, drop", rmsgId, toId));
            }
        } else if (message_type.equals(2)) {
            // Determine if message recipient is identical to the logged in member
            String uid = (String) message_value;
            boolean isValidMessage = isUidMatch(Long.valueOf(uid));
            if (!isValidMessage) {
                // just drop this message
                throw new RuntimeException(String.format("uid: %s is not match, drop", uid));
            }

            // Throttle this message directly if a pwd_ch flag has already existed
            if (hasPwdChangeFlag()) {
                LOG.debug("there is already a pwd changed flag, drop");
                return;
            }

            // Type 2 leaves the status unset and stores the uid as the message value.
            nlog.setMessageValue(uid);
        } else if (message_type.equals(30)) {
            nlog.setStatus(0);
            // Type 30 re-serializes its meta map to JSON so the log keeps the native name and
            // other fields.
            nlog.setMessageValue(new Gson().toJson(message_value));
        } else {
            LOG.debug("not persist log");
            return;
        }

        LOG.debug(">>>> nlog: " + nlog);
        InfoManager infoManager = new InfoManager(this);
        // Reached only by the persisted types listed above.
        infoManager.insertNotifLog(nlog);
    }

    /**
     * Reads whether the intro should be shown; type 23 picks the intro screen when this is true.
     */
    public boolean hasMemberFlag() {
        MemberManager memberManager = new MemberManager(this);
        return memberManager.shouldShowIntro();
    }


    /**
     * A null tag means the notification is identified by its id alone.
     */
    public void notify(int notifyId, Notification notification) {
        notifyWithTag(null, notifyId, notification);
    }

    /**
     * Cancels any notification with the same tag and id before posting, so a repeated tag and id
     * pair leaves a single entry in the tray.
     */
    public void notifyWithTag(String notifyTag, int notifyId, Notification notification) {
        NotificationManagerCompat nmc = NotificationManagerCompat.from(this);
        nmc.cancel(notifyTag, notifyId);
        nmc.notify(notifyTag, notifyId, notification);
    }

    /**
     * Holds one push message's fields under the same names Gson uses for the target JSON, plus the
     * tag, request code and notification id stamped after parsing.
     */
    public static class PushMessage {
        /**
         * Raw text, possibly URL-encoded; getMessage decodes it.
         */
        String message;
        /**
         * Notification tag, derived from the message type
         */
        private String mNotifTag;

        /**
         * Process-wide counter seeded from the current time; each parsed message takes the next
         * value as the PendingIntent request code, so intents built in one process get distinct
         * codes.
         */
        static final AtomicInteger sReqCode = new AtomicInteger((int) new Date().getTime() / 1000);
        /**
         * One counter per message type, created on first use, for the types whose ids cycle.
         */
        static final Map<Integer, AtomicInteger> sNotifId = new ConcurrentHashMap<>();

        /**
         * Type 8 cycles ids 0 and 1; types 3, 5, 6 and 7 cycle 0 to 9; types 25, 26 and 27 cycle 0
         * to 299. Any other type uses its own number as the id, so each new message of that type
         * replaces the previous one.
         */
        private Integer genNotifId() {
            Integer type = message_type;
            Map<Integer, AtomicInteger> map = PushMessage.sNotifId;
            AtomicInteger ai = map.get(this.message_type);

            switch (type) {
                case 8: {
                    if (ai == null) {
                        ai = new AtomicInteger();
                        map.put(this.message_type, ai);
                    }

                    // Successive type 8 messages get ids 0, 1, 0, 1 and so on.
                    return (ai.getAndIncrement() % 2);
                }
                case 3:
                case 5:
                case 6:
                case 7: {
                    if (ai == null) {
                        ai = new AtomicInteger();
                        map.put(this.message_type, ai);
                    }

                    // The eleventh message of one of these types reuses id 0 and replaces the
                    // first.
                    return (ai.getAndIncrement() % 10);
                }
                case 25:
                case 26:
                case 27: {
                    if (ai == null) {
                        ai = new AtomicInteger();
                        map.put(this.message_type, ai);
                    }
                    // Allows up to 300 notifications of each of these types before the ids wrap.
                    return (ai.getAndIncrement() % 300);
                }
                default: {
                    // For example type 9 always gets id 9.
                    return type;
                }
            }
        }

        public Long getCreatedAt() {
            return created_at;
        }

        /**
         * The image URL comes from the meta's img entry; null means showNotification uses the text
         * style.
         */
        public String getImgUrl() {
            return getMetaAsString("img");
        }

        /**
         * Tag notifications by message type
         *
         * @return notify tag String
         */
        private String genNotifTag() {
            // The tag is the type as text, for example "8", so types that share cycling ids stay
            // distinct in the tray when posted with a tag.
            return String.valueOf(message_type);
        }

        private Integer genReqCode() {
            return PushMessage.sReqCode.getAndIncrement();
        }

        /**
         * Must run after message_type is set, since the tag and id derive from it.
         */
        public void generateMessageIdentityData() {
            this.setmNotifTag(genNotifTag());
            this.setmReqCode(genReqCode());
            this.setmNotifId(genNotifId());
        }

        public String getMessage() {
            if (isInnerSortedItemType()) {
                // Sorted-item messages ignore the message text and format the data.sortedNums
                // value from the meta into a fixed template; if sortedNums is missing, the text
                // shows null.
                return String.format("已成功更新%s個物件", ((java.util.Map<?, ?>) ((java.util.Map<?, ?>) getMessageValue()).get("data")).get("sortedNums"));
            }

            // A missing message stays null instead of being decoded.
            if (message == null) {
                return message;
            }

            return dec(message);
        }

        public void setMessage(String message) {
            this.message = message;
        }

        String message_id;

        public String getMessageId() {
            // Callers receive the decoded id, so intents and logs carry the decoded form.
            return dec(message_id);
        }

        public void setMessage_id(String message_id) {
            this.message_id = message_id;
        }

        public String getMessageTitle() {
            // An empty or missing title gives the fixed default title; otherwise the title is
            // URL-decoded.
            String title = getMetaAsString("title");

            if (StringUtils.isEmpty(title)) {
                return "安居房訊";
            }

            return dec(title);
        }

        Integer message_type;

        public Integer getMessageType() {
            return message_type;
        }

        public void setMessage_type(Integer message_type) {
            this.message_type = message_type;
        }

        Object message_value;

        public Object getMessageValue() {
            return message_value;
        }

        public void setMessage_value(Object message_value) {
            this.message_value = message_value;
        }

        /**
         * Returns the meta entry only when the meta is a map and the value is a String. A null or
         * non-map meta, or a non-string value such as a Gson Double, throws inside the try and
         * yields null with a warning.
         */
        public String getMetaAsString(String key) {
            try {
                return (String) ((Map) message_value).get(key);
            } catch (Exception ex) {
                LOG.warn(String.format("getMetaAsString err: %s", ex.getMessage()));
                return null;
            }
        }

        Long created_at;

        public void setCreated_at(Long created_at) {
            this.created_at = created_at;
        }

        public String getNotifTag() {
            return mNotifTag;
        }

        public void setmNotifTag(String tag) {
            this.mNotifTag = tag;
        }

        private Integer mReqCode;

        public Integer getReqCode() {
            return mReqCode;
        }

        public void setmReqCode(Integer reqCode) {
            this.mReqCode = reqCode;
        }

        /**
         * Notification id, derived from the message type
         */
        private Integer mNotifId;

        public Integer getNotifId() {
            return mNotifId;
        }

        public void setmNotifId(Integer notifId) {
            mNotifId = notifId;
        }

        /**
         * True only for type 3 whose meta type entry equals sorted_item.
         */
        public boolean isInnerSortedItemType() {
            if (this.message_type == 3) {
                String type = getMetaAsString("type");
                if (type != null && type.equals("sorted_item")) {
                    return true;
                }
            }

            return false;
        }

        /**
         * URL-decodes as UTF-8, so a%20b+c becomes a b c. A malformed escape is logged and the
         * input is returned unchanged.
         */
        public static String dec(String v) {
            if (v == null) {
                return null;
            }

            try {
                return URLDecoder.decode(v, "utf-8");
            } catch (Exception ex) {
                LOG.warn(String.format("dec err: %s, enc str: %s", ex.getMessage(), v));
                return v;
            }
        }

        @Override
        public String toString() {
            // Lists every field through reflection; onMessageReceived logs this at debug level.
            return new ReflectionToStringBuilder(this).toString();
        }
    }
}
