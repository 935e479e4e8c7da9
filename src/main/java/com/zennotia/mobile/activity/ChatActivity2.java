/*
 * Runs one chat room screen: it reads the room from intent extras or from a deep-link URI, then
 * loads the room's details, pages in its message history, sends text and image messages, toggles
 * mute and takes incoming messages pushed through onEvent. Each server call is made inside a
 * ConnectCallback passed to setCallback, which supplies a client id or an error. The call is then
 * sent as an ApiRequest with a task name and a stateData map, and onRequestSuccess routes the
 * response back by that task name. The fields chatroomId, roomType, fromId, fromType and the
 * adapter's message list are shared by all of these paths, and unreadIds links shown messages to
 * stored notification logs. The room details response always triggers the first history page, so
 * details arrive before messages.
 */
package com.zennotia.mobile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.data.ChatMessage;
import com.zennotia.mobile.manager.RmsgManager;
import com.zennotia.mobile.manager.RmsgManager.ConnectCallback;
import com.zennotia.mobile.service.RmsgService;
import com.zennotia.mobile.ui.ChatMessageAdapter;
import com.zennotia.mobile.ui.LoadingSpinnerFactory;
import com.zennotia.mobile.ui.ToolbarController;
import com.zennotia.mobile.util.RkyTagParser;
import com.zennotia.mobile.util.StyledText;

import app.browser.ViewUtils;

import org.apache.commons.lang3.StringUtils;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import com.j256.ormlite.dao.Dao;
import com.zennotia.mobile.data.NotifLog;
import com.zennotia.mobile.manager.InfoManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.PullToRefreshStickyListHeadersView;

public class ChatActivity2 extends AppBaseActivity {
	public final String TAG = ChatActivity2.class.getSimpleName();
	public ToolbarController titleBar;
	public List<ChatMessage> messages;
	/**
	 * Ids of messages in this room that still have a notification log; bindContent and onEvent
	 * keep it in step with what is shown.
	 */
	public List<String> unreadIds;
	public ChatMessageAdapter chatAdapter;
	public LayoutInflater inflater;
	public PullToRefreshStickyListHeadersView listView;
	/**
	 * True from initFromIntent until the first message-list response; it decides whether
	 * loadChatData shows a progress dialog and stops the "all loaded" toast from showing on the
	 * first load.
	 */
	public boolean loading;
	public EditText inputEdit;
	public TextView sendButton, imageButton;
	public Bundle intentExtras;
	public String avatar = null;
	public String nickName;
	public String itemName;
	public String initialTitle;
	public String price;
	public String imageUrl;
	public String address;
	public String itemType;
	public String itemId;
	/**
	 * Kept as a string but parsed with Long.valueOf for every request; a non-numeric value throws
	 * inside the callbacks, which is caught and shown as a network error.
	 */
	public String chatroomId;
	public boolean mute;
	public String fromType;
	public String fromId;
	public int roomType;
	public boolean isAssistant;
	public androidx.appcompat.app.AlertDialog muteDialog;

	public String from;
	
	// item block
	public ImageView itemImage;
	public TextView nameText, addressText, priceText, warningText;
	public View itemInfoView, footerView;

	// whether it's open from App's ItemDetailActivity
	public boolean fromItemDetail;

	/**
	 * The bell image in the toolbar reflects the mute state; initFromIntent starts with the silent
	 * image, and only onChatDataResponse and onMuteResponse change it.
	 */
	public void setMuteIcon(boolean on) {
		int icon = on ? R.drawable.btn_circle_bell_active : R.drawable.btn_circle_bell_silent;
		titleBar.setArrowImage(icon);
	}

	/**
	 * Only the first message of an empty chat gets a tag naming the item, for example itemType
	 * null and itemId "123" give "[RKY]S:123[/RKY]" before the text. bindContent later reads that
	 * tag back to show a link to the item.
	 */
	public String prefixGreeting(final String text) {
		if (!chatAdapter.isEmpty()) return text;
		return String.format("[RKY]%s:%s[/RKY]", itemType == null ? "S" : itemType, itemId) + text;
	}

	public void openImagePicker() {
		// isRepeatTap stops a quick double tap from opening the picker twice.
		if (isRepeatTap()) return;

		Intent i = ExplorerActivity.newIntent(this, 1, null);
		startActivityForResult(i, REQUEST_PICK_IMAGE);
	}

	private static final int REQUEST_PICK_IMAGE = 1;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) return;

		switch (requestCode) {
		case REQUEST_PICK_IMAGE: {
			// Only the first picked URI is sent, and an empty or missing result sends nothing.
			List<Uri> uris = ExplorerActivity.getResultUris(data);
			if (uris == null || uris.isEmpty()) return;
			sendImage(uris.get(0));
			break;
		}
		default:
			break;

		}
	}

	public final void sendImage(Uri uri) {
		// Text and image sends both require isLocationReady. Exceptions thrown while starting the
		// send are shown as a room-not-found toast.
		if(!isLocationReady()) {
			Toast.makeText(this, getString(R.string.permission_location_denied), Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			sendMessage(null, uri);
		} catch (Exception e) {
			e.printStackTrace();
			showToast(getString(R.string.msg_chat_room_not_found));
		}
	}

	/**
	 * Builds a one-element JSON array of the form [{"data": <resolved url>, "type": "image"}],
	 * which is sent as the message content. Errors from resolveUrl reach sendMessage, which checks
	 * them for a FileNotFoundException cause.
	 */
	public String buildImageJson(Uri uri) {
		JsonArray msgs = new JsonArray();
		JsonObject msg = new JsonObject();
		msg.addProperty("data", resolveUrl(uri));
		msg.addProperty("type", "image");
		msgs.add(msg);
		return msgs.toString();
	}

	public final void sendTextMessage(String text) {
		if (text == null || text.length() == 0) {
			Toast.makeText(this, "請輸入訊息", Toast.LENGTH_LONG).show();
			return;
		}
		if(!isLocationReady()) {
			Toast.makeText(this, getString(R.string.permission_location_denied), Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			// A first message that starts with the default greeting built by showDefaultMessage
			// gets the item tag, so the other side sees which item is being asked about.
			if (chatAdapter.isEmpty() && text.matches("您好，我想詢問.+")) {
				text = prefixGreeting(text);
			}
			sendMessage(text, null);
		} catch (Exception e) {
			e.printStackTrace();
			showToast(getString(R.string.msg_chat_room_not_found));
		}
	}

	public void clearInput() {
		// Hides the soft keyboard for the focused view, empties the input and moves focus to the
		// list so the keyboard does not come back.
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		inputEdit.setText("");
		if (listView != null) listView.requestFocus();
	}

	/**
	 * Messages with an id are matched by id. Messages without an id can only be matched by content
	 * and time through mergeIfSame, which also copies the new message's id onto them, so that
	 * later checks match them by id.
	 */
	public boolean containsMessage(ChatMessage message) {
		for (int i = 0; i < chatAdapter.getCount(); i ++) {
			ChatMessage m = (ChatMessage) chatAdapter.getItem(i);
			if (m.getId() == null) { 
				if (mergeIfSame(m, message)) return true;
			} else {
				if (m.getId().equals(message.getId())) return true;
			}
		}
		return false;
	}

	/**
	 * Check whether two chat messages are the same, if so, merge into one.
	 * Two conditions:
	 * <li> send time difference less than 15 seconds.
	 * <li> same direction (incoming/outgoing), and have the same contents.
	 * 
	 * @param m1 message to compare
	 * @param m2 message to compare
	 * @return true if two messages are same and have been merged, otherwise false.
	 */
	public boolean mergeIfSame(ChatMessage m1, ChatMessage m2) {
		// For example, two outgoing messages with the same text created 10 s apart are merged; at
		// 20 s apart, or with different directions, they are kept apart. The check compares the
		// absolute difference, so the order of m1 and m2 does not matter.
		long delta = m1.getCreatedAt().getTime() - m2.getCreatedAt().getTime();
		if (Math.abs(delta) < 15 * 1000 && m1.isComming() == m2.isComming()
				&& m1.getMessage().equals(m2.getMessage())) {
			// m1 takes m2's server id, message id, status and type, so the entry already in the
			// adapter becomes the server copy.
			m1.setId(m2.getId());
			m1.setMessageId(m2.getMessageId());
			m1.setStatus(m2.getStatus());
			m1.setMessageType(m2.getMessageType());
			return true;
		}
		return false;
	}

	/**
	 * The clickable span covers only the appended suffix. For a 5-character msg the span runs from
	 * 5 to 13, because the suffix is 8 characters long.
	 */
	public final SpannableStringBuilder buildItemSpan(String msg, final String itemId, final String itemType) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		final int len = msg.length();
		String msgPart = msg + "( 查看物件 )";
		builder.append(msgPart);
		builder.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				if (isRepeatTap()) return;

				// When the chat was opened from the item page, tapping the link returns to that
				// page instead of opening a new one.
				if (fromItemDetail) {
					finish();
					return;
				}

				Intent intent = new Intent();
				Bundle bd = new Bundle();
				bd.putString("hid", itemId);
				bd.putString("chatroomId", chatroomId);
				intent.putExtra("from", "chat");
				if (fromId != null) intent.putExtra("fromId", fromId);
				if (fromType != null) intent.putExtra("fromType", fromType);
				if (itemType.equals("S")) {
					bd.putString("objind", "S");
					intent.putExtras(bd);
					startActivity(intent.setClass(
							getApplicationContext(), 
							SellItemDetailActivity3.class));
				} else {
					bd.putString("objind", "R");
					intent.putExtras(bd);
					startActivity(intent.setClass(
							getApplicationContext(), 
							RentItemDetailActivity3.class));
				}
			}
		}, len, msgPart.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return builder;
	}

	/**
	 * Runs from onCreate and again from onNewIntent, so every listener and the adapter are set up
	 * again on each call. It must run after onCreate has found the views, because it uses the
	 * buttons, the list and the input.
	 */
	public void initFromIntent() {
		intentExtras = getIntent().getExtras();
		loading = true;
		if (getIntent().getData() == null && intentExtras != null) {
			avatar = intentExtras.getString("avatar");
			nickName = intentExtras.getString("nickName");
			itemName = intentExtras.getString("hname");
			initialTitle = itemName;
			itemId = intentExtras.getString("hid");
			chatroomId = intentExtras.getString("chatroomId");
			fromType = intentExtras.getString("fromType");
			fromId = intentExtras.getString("fromId");
			from = intentExtras.getString("from");
			// An isBot extra takes priority over roomType: true sets room type 1, and false leaves
			// the current value. isAssistant then decides how the avatar, the title, the input bar
			// and the item panel are shown.
			if (intentExtras.containsKey("isBot")) {
				boolean isBot = intentExtras.getBoolean("isBot");
				if (isBot) roomType = 1;
			} else if (intentExtras.containsKey("roomType")) {
				roomType = intentExtras.getInt("roomType");
			}
			isAssistant = ChatListActivity2.isSpecialRoom(roomType);
		} else {
			// A deep link carries the room in its query string, and its toId must equal the user
			// held by RmsgManager. On a mismatch the method returns before any listener is set or
			// any data is loaded.
			String action = getIntent().getAction();
			Uri uri = getIntent().getData();
			LOG.debug("action: " + action);
			LOG.debug("data: " + uri.toString());
			chatroomId = uri.getQueryParameter("chatroomId");
			// check Rmsg userId
			String toId = uri.getQueryParameter("toId");
			String user = new RmsgManager(this).getUser();
			if (user == null || !user.equals(toId)) { // account mismatch
				LOG.debug("rmsg id isn't match");
				showAccountMismatch();
				return;
			}
		}
		LOG.debug("chatroomId: " + chatroomId);
		if (intentExtras != null) {
			itemType = intentExtras.getString("objind");
			fromItemDetail = intentExtras.getBoolean("fromItemDetail", false);
		}

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String message = inputEdit.getEditableText().toString().trim();
				sendTextMessage(message);
			}
		});

		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LOG.debug("onClick callback");
				// When isPendingState returns false, the overlay is dismissed and the picker does
				// not open.
				if (!isPendingState()) {
					LOG.debug("gps permissions is denied");
					dismissOverlay();
					return;
				}
				onPickImageClick();
			}
		});

		titleBar = new ToolbarController(this);
		titleBar.setBarVisibility(View.GONE);
		if (initialTitle != null) {
			setTitleText(initialTitle);
		}
		titleBar.setBackListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LOG.debug("setOnLeftIconCliclListener callback");
				// Hands back the room id, the mute state and the last message with its time in
				// milliseconds, so the caller can update its list row.
				Intent intent = new Intent();
				intent.putExtra("chatroomId", chatroomId);
				intent.putExtra("mute", mute);
				if (!chatAdapter.isEmpty()) {
					ChatMessage msg = (ChatMessage) chatAdapter.getItem(chatAdapter.getCount() - 1);
					if (msg != null) {
						// A message that is only an http or https URL is reported as an image
						// placeholder instead of the raw URL.
						String lastmsg = msg.getMessage().matches("^https?://.+$")
								? "傳送一張圖片" : msg.getMessage();
						intent.putExtra("lastmsg", lastmsg);
						intent.putExtra("lastmsgts", msg.getCreatedAt().getTime());
					}
				}
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		titleBar.setArrowImage(R.drawable.btn_circle_bell_silent).setMenuListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LOG.debug("mute callback");
				onMuteClick();
			}
		});

		// On a repeated call the existing adapter is emptied and reused rather than replaced, so
		// messages from the previous intent's room do not stay on screen.
		if (chatAdapter == null) {
			messages = Collections.synchronizedList(new ArrayList<ChatMessage>());
			chatAdapter = new ChatMessageAdapter(this, R.layout.item_chat_message, messages);
		} else {
			chatAdapter.clear();
		}

		listView = (PullToRefreshStickyListHeadersView) findViewById(R.id.chatMessages);
		
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		listView.setDivider(null);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		listView.setAdapter(chatAdapter);

		// Pulling down asks for the page of messages older than the current first one.
		listView.setOnRefreshListener(new PullToRefreshStickyListHeadersView.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshStickyListHeadersView refreshView) {
				LOG.debug("onPullDownRefresh callback");
				refreshMessages();
			}
		});

		listView.setOnTouchListener(new ViewUtils.HideKeyboardOnTouchListener(this));
		listView.setAreHeadersSticky(false);
		listView.setHideHeadersStickyIfIdle(true);

		chatAdapter.setMessageBinder(new ChatMessageAdapter.MessageBinder() {
			// Message bubbles are limited to 70% of the screen width, for example 756 px on a
			// screen 1080 px wide. The value is computed once when the binder is created.
			private final int maxWidth = (int) (getScreenWidth() * 0.7f);
			@Override
			public int getMaxWidth() {
				return maxWidth;
			}

			@Override
			public void bindAvatar(Object item, ImageView avatarView) {
				ChatMessage msg = (ChatMessage) item;
				// Only incoming messages get an avatar. Assistant rooms use the help icon, an
				// empty avatar uses the default image, "0" uses the logo, and any other value is
				// loaded as an image URL.
				if (!msg.isComming()) return;
				String avatar = ChatActivity2.this.avatar;
				if (isAssistant) {
					avatarView.setImageResource(R.drawable.btn_help);
				} else if (avatar == null || avatar.isEmpty()) {
					avatarView.setImageResource(R.drawable.img_default_customer);
				} else if (avatar.equals("0")) {
					avatarView.setImageResource(R.drawable.circle_logo_white);
				} else {
					ImageLoader.getInstance().displayImage(avatar, avatarView);
				}
			}

			@Override
			public void bindContent(Object item, TextView contentView) {
				ChatMessage msg = (ChatMessage) item;
				String message = msg.getMessage();
				contentView.setLinksClickable(true);
				contentView.setAutoLinkMask(Linkify.WEB_URLS);
				contentView.setMovementMethod(LinkMovementMethod.getInstance());
				// Any text after a tag replaces the trimmed message; when nothing follows the tag,
				// the whole trimmed message is shown.
				String parsedMsg = message.trim();
				String tagOmitted = RkyTagParser.getTextAfterTag(message);
				if (tagOmitted.length() > 0) parsedMsg = tagOmitted;
				// Tagged messages show a link to the item built from the tag's key (the type) and
				// value (the id). Untagged ones get their URLs linkified, and taps go through the
				// search and page-tracking checks.
				if (RkyTagParser.isRkyTag(message)) {
					String rkyContent = RkyTagParser.getTagContent(message);
					String hid = RkyTagParser.getTagValue(rkyContent);
					String type = RkyTagParser.getTagKey(rkyContent);
					SpannableStringBuilder builder = buildItemSpan(parsedMsg, hid, type);
					LOG.debug(">>>>>>>>> parsedMsg: " + tagOmitted);
					contentView.setText(builder);
				} else {
					contentView.setText(parsedMsg);
					ViewUtils.linkifyUrls(contentView, new ViewUtils.UrlClickListener() {
						@Override public void onUrlClick(View widget, URLSpan span) {
							if (isRepeatTap()) return;

							String url = span.getURL();
							if (hasSearch(url)) return;

							trackPageName(url);
						}
					});
				}

				// mark as read when message is shown
				if (msg.isComming() && msg.getMessageId() != null) {
					// A message still marked unread sends a read receipt when its row is bound.
					if (msg.getStatus().equals(ChatMessage.NOT_READ)) {
						markAsRead(msg.getMessageId());
					}
					// The stored notification log is deleted once, and removing the id prevents a
					// second delete when the row is bound again.
					if (unreadIds.contains(msg.getMessageId())) {
						new InfoManager(ChatActivity2.this).deleteRmsgLogsAsync(Long.valueOf(msg.getMessageId()));
						unreadIds.remove(msg.getMessageId());
					}
				}
			}
		});

		// find unread items
		try {
			// If chatroomId is not numeric, the exception is logged and unreadIds keeps its
			// previous value.
			unreadIds = Collections.synchronizedList(getFavoriteIds(Long.valueOf(chatroomId)));
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}
		loadChatData();
	}

	/**
	 * The ids of the room's messages that are still unread (their notification logs).
	 */
	public List<String> getFavoriteIds(Long chatroomId) {
		List<String> ids = new ArrayList<>();
		try {
			// Collects, as strings, the message ids of notification logs for this room with the
			// fixed message type. Any database error is logged and returns the ids gathered so
			// far, which may be none.
			Dao<NotifLog, Integer> dao = getSharedHelper().getDao(NotifLog.class);
			for (NotifLog log : dao.queryBuilder().where().eq("messageType", 9).and()
					.eq("rmsgMsgGrpId", chatroomId).query()) {
				if (log.getRmsgMsgId() != null) {
					ids.add(String.valueOf(log.getRmsgMsgId()));
				}
			}
		} catch (Exception e) {
			LOG.warn(e.getMessage());
		}
		return ids;
	}

	/**
	 * Used to tell structured content from plain text: any content that org.json parses as an
	 * object counts as structured.
	 */
	public boolean isJsonObject(String json) {
		try {
			new JSONObject(json);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	public List<ChatMessage> parseMessages(String json, String me) {
		// Reduces an id to its middle part, for example "p_123_x" and "123_x" both become "123"; a
		// value without an underscore stays unchanged. intern lets the identity comparison below
		// act as an equality test.
		me = me.replaceAll("^(.+?_)?(.+?)_.+$", "$2").intern();
		List<ChatMessage> result = new ArrayList<ChatMessage>();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Server times are read as GMT+8 in "yyyy-MM-dd HH:mm:ss"; a value in any other shape
			// throws and skips that message.
			sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			JSONObject reader = new JSONObject(json);
			JSONArray messages = reader.getJSONArray("result");
			// Each message is parsed in its own try, so one bad entry is logged and skipped
			// without losing the rest. An error outside the loop returns whatever was parsed
			// before it.
			for (int i = 0; i < messages.length(); i ++) {
				try {
				ChatMessage chatMessage = new ChatMessage();
				JSONObject m = messages.getJSONObject(i);
				chatMessage.setId(m.getLong("msgId"));
				chatMessage.setMessageId(String.valueOf(chatMessage.getId()));
				String content = m.getString("content");
				chatMessage.setMessage(content);
				chatMessage.setMessageType("text");
				// A missing isRead field counts as unread.
				chatMessage.setStatus((m.has("isRead")) && m.getBoolean("isRead") == true
						? ChatMessage.IS_READ : ChatMessage.NOT_READ);
				chatMessage.setCreatedAt(sdf.parse(m.getString("createTime")));
				chatMessage.setSendedAt(chatMessage.getCreatedAt().getTime());
				chatMessage.setFrom(m.getString("fromId"));
				chatMessage.setTo(m.getString("toId"));
				chatMessage.setRoomType(roomType);
				String sender = chatMessage.getFrom().replaceAll("^(.+?_)?(.+?)_.+$", "$2").intern();
				// Both strings are interned, so != is false exactly when the sender's middle part
				// equals the user's, which marks the message as outgoing.
				chatMessage.setComming(me != sender);
				if (m.has("chatroomId")) {
					chatMessage.setThread(m.getString("chatroomId"));
				}

				// maybe a json message
				if (isJsonObject(content)) {
					JSONObject image = new JSONObject(content);
					chatMessage.setMessageType(image.getString("type").equals("image")
							? "image" : "text");
					chatMessage.setMessage(image.getString("url"));
				}
				result.add(chatMessage);
				} catch (Exception e) {
					LOG.error("", e);
				}
			}
		} catch (Exception e) {
			LOG.error("", e);
		}
		return result;
	}

	/**
	 * Asks for the room details; onChatDataResponse handles the reply and then starts the first
	 * message page.
	 */
	public void loadChatData() {
		LOG.debug("lsData callback");
		if (loading) showProgress("訊息載入中");
		setCallback(new ConnectCallback(){
			@Override
			public void onResult(String aid, String err) {
				try {
					if (err != null) {
						LOG.error(err);
						showToast(getString(R.string.err_network));
						return;
					}
					String rmsgId = RmsgManager.parseClientId(aid);
					Map<String, Object> params = new LinkedHashMap<String, Object>();
					params.put("clientId", rmsgId);
					params.put("chatroomId", Long.valueOf(chatroomId));
					if (!StringUtils.isBlank(fromId)) {
						params.put("fromId", fromId);
					}
					if (!StringUtils.isBlank(fromType)) {
						params.put("fromType", fromType);
					}
					Map<String, Object> stateData = new HashMap<String, Object>();
					// selfId drops everything up to the first underscore, for example "p_123_x"
					// becomes "123_x", and parseMessages reduces it further to "123".
					stateData.put("selfId", rmsgId.replaceAll("^.+?_", ""));
					new ApiRequest(ChatActivity2.this, "interactive.chat.data", params, stateData).execute();
				} catch (Exception e) {
					LOG.error(e.getMessage());
					showToast(getString(R.string.err_network));
				}
			}
		});
	}

	public void refreshMessages() {
		loadMessages(false);
	}

	public Long getOldestMessageId() {
		if (chatAdapter == null || chatAdapter.isEmpty()) return null;
		ChatMessage msg = (ChatMessage) chatAdapter.getItem(0);
		return msg.getId();
	}

	/**
	 * With last false and messages present, the request asks for messages older than the first one
	 * shown. With last true, or an empty list, no oldestMsgId is sent. The last flag goes back
	 * through stateData to choose the scroll position.
	 */
	public void loadMessages(final boolean last) {
		LOG.debug("lsMsg callback");
		setCallback(new ConnectCallback(){
			@Override
			public void onResult(String aid, String err) {
				try {
					if (err != null) {
						LOG.warn(err);
						showToast(getString(R.string.err_network));
						dismissProgress();
						return;
					}
					String rmsgId = RmsgManager.parseClientId(aid);
					Long oldestId = getOldestMessageId();
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("clientId", rmsgId);
					params.put("chatroomId", Long.valueOf(chatroomId));
					if (!last && oldestId != null) {
						params.put("oldestMsgId", oldestId);
					}
					if (!StringUtils.isBlank(fromId)) {
						params.put("fromId", fromId);
					}
					if (!StringUtils.isBlank(fromType)) {
						params.put("fromType", fromType);
					}
					Map<String, Object> stateData = new HashMap<String, Object>();
					stateData.put("selfId", rmsgId.replaceAll("^.+?_", ""));
					stateData.put("last", last);
					new ApiRequest(ChatActivity2.this, "interactive.msg.list", params, stateData).execute();
				} catch (Exception e) {
					LOG.error("", e);
					showToast(getString(R.string.err_network));
					dismissProgress();
				}
			}
		});
	}

	public void requestMute(final Boolean isMute) {
		LOG.debug("muteMsg callback");
		// The analytics key is set before the connection callback, so it is recorded even if the
		// request later fails.
		setSearchKey(isMute ? AnalyticsEvents.indexChatRobotOn : AnalyticsEvents.indexChatRobotOff);
		setCallback(new ConnectCallback(){
			@Override
			public void onResult(String aid, String err) {
				try {
					if (err != null) {
						LOG.error(err);
						showToast(getString(R.string.err_network));
						return;
					}
					String rmsgId = RmsgManager.parseClientId(aid);
					Map<String, Object> params = new LinkedHashMap<String, Object>();
					params.put("clientId", rmsgId);
					params.put("chatroomId", Long.valueOf(chatroomId));
					params.put("isMute", isMute);
					if (!StringUtils.isBlank(fromId)) {
						params.put("fromId", fromId);
					}
					if (!StringUtils.isBlank(fromType)) {
						params.put("fromType", fromType);
					}
					Map<String, Object> stateData = new HashMap<String, Object>();
					// The requested state travels in stateData; onMuteResponse applies it only
					// after the server confirms.
					stateData.put("isMute", isMute);
					showProgress();
					new ApiRequest(ChatActivity2.this, "interactive.chat.mute", params, stateData).execute();
				} catch (Exception e) {
					LOG.error(err);
					showToast(getString(R.string.err_network));
				}
			}
		});
	}

	/**
	 * The send button stays disabled until the request completes. If both text and image are
	 * given, the image JSON replaces the text as content, although stateData keeps both.
	 */
	public void sendMessage(final String msg, final Uri image) {
		LOG.debug("sendMsg callback");
		// Disabled until the send completes; onSendResponse, onRequestFailed and the failure
		// paths below enable it again.
		sendButton.setEnabled(false);
		setCallback(new ConnectCallback(){
			@Override
			public void onResult(String aid, String err) {
				try {
					if (err != null) {
						LOG.error(err);
						showToast(getString(R.string.err_network));
						sendButton.setEnabled(true);
						return;
					}
					String rmsgId = RmsgManager.parseClientId(aid);
					Map<String, Object> params = new LinkedHashMap<String, Object>();
					params.put("clientId", rmsgId);
					params.put("chatroomId", Long.valueOf(chatroomId));
					if (msg != null) {
						showProgress("訊息傳送中");
						params.put("content", msg);
					}
					if (image != null) {
						showProgress("資料上傳中");
						try {
							params.put("content", buildImageJson(image));
						} catch (Exception e) {
							Throwable cause = e.getCause();
							// Only an unreadable image file gets its own toast. Any other failure
							// is rethrown to the outer catch, which shows a network error.
							if (cause != null && cause instanceof FileNotFoundException) {
								showToast("無法存取圖片");
								dismissProgress();
								sendButton.setEnabled(true);
								return;
							}
							throw e;
						}
					}
					Map<String,Object> stateData = new HashMap<String,Object>();
					// The send time and what was sent go into stateData so that onSendResponse
					// knows whether text or an image was sent.
					stateData.put("ts", new Date().getTime());
					if (msg != null) stateData.put("msg", msg);
					if (image != null) stateData.put("imgs", image.toString());
					new ApiRequest(ChatActivity2.this, "interactive.msg.send", params, stateData).asPost().execute();
				} catch (Exception e) {
					LOG.error(e.getMessage());
					showToast(getString(R.string.err_network));
					sendButton.setEnabled(true);
				}
			}
		});
	}

	public void showAccountMismatch() {
		String message = "帳號不同，請重新登入";
		final AlertDialog dialog = new AlertDialog.Builder(ViewUtils.getThemedContext(getSelf()))
				.setMessage(message)
				.setCancelable(false)
				.show();
		((TextView) dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		// The dialog cannot be cancelled by the user; it closes itself after 1700 ms and then
		// finishes the activity.
		new Handler(getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
				finish();
			}
		}, 1700);
	}

	public int getScreenWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/**
	 * Sends a read receipt for one message id through RmsgService.
	 */
	public void markAsRead(String msg) {
		RmsgService.sendReplyRead(this, msg);
	}

	/**
	 * Called only when a history load finds nothing and the chat is empty. For an item chat it
	 * fills the input with a greeting built from the city, the area and the item name;
	 * sendTextMessage recognises that greeting and adds the item tag.
	 */
	public final void showDefaultMessage() {
		Bundle extras = getIntent().getExtras();
		try {
			if (itemId != null && chatAdapter.getCount() == 0) {
				String hname = extras.getString("hname");
				String message = String.format(
						"您好，我想詢問%s%s，%s",
						extras.getString("itemCity"), 
						extras.getString("itemArea"),
						hname);
				LOG.debug("defaultMessage: " + message);
				LOG.debug("Html.fromHtml(defaultMessage): " + Html.fromHtml(message));
				inputEdit.setText(Html.fromHtml(message));
				inputEdit.setMovementMethod(LinkMovementMethod.getInstance());
			}
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}
	}

	public final void setTitleText(String title) {
		int cut = 10;
		// Titles longer than 10 characters are cut to 10 and end with "...", for example
		// "ABCDEFGHIJKL" becomes "ABCDEFGHIJ...".
		titleBar.setTitle(title.length() > cut ? title.substring(0, cut) + "..." : title);
	}

	public void onChatDataResponse(ApiResponse response) {
		LOG.debug("onLsData callback");
		try {
			String data = response.getJsonData();
			// "[]" is a literal and so interned; interning data lets == test whether the response
			// holds an empty array.
			if (!response.getStatus() || data.intern() == "[]") {
				Toast.makeText(getApplicationContext(), getString(R.string.err_network), Toast.LENGTH_SHORT).show();
				dismissProgress();
				return;
			}
			JSONObject reader = new JSONObject(data);
			JSONObject result = reader.getJSONObject("result");
			JSONObject otherPerson = result.getJSONObject("otherPerson");
			nickName = otherPerson.getString("name");
			avatar  = otherPerson.getString("avatar");

			if (result.has("isMute")) {
				mute = result.getBoolean("isMute");
				// Only a muted state changes the icon, because the silent icon is already set in
				// initFromIntent.
				if (mute) setMuteIcon(mute);
			}

			if (result.has("item")) {
				JSONObject item = result.getJSONObject("item");
				itemName = item.getString("hname");
				itemId = item.getString("hid");

				int cut = 10;
				// Same 10-character cut as setTitleText, applied to the item name.
				titleBar.setTitle(itemName.length() > cut ? itemName.substring(0, cut) + "..." : itemName);

				if (item.has("objind")) itemType = item.getString("objind");
				price = item.getString("price");
				address = item.getString("address");
				imageUrl = item.getString("image");

				nameText .setText(itemName);
				addressText .setText(address);
				priceText .setText(price);
				try {
					LoadingSpinnerFactory.createSpinnerRequest(this)
						.load(imageUrl).into(itemImage);
				} catch (Exception e) {
					LOG.error(e.getMessage());
				}
			}

			// Assistant rooms are titled with the other person's name, and they hide the input bar
			// and the item panel.
			if (isAssistant) {
				setTitleText(nickName);
			}

			itemInfoView.setVisibility(View.VISIBLE);
			findViewById(R.id.chat_input_wrapper).setVisibility(isAssistant ? View.GONE : View.VISIBLE);
			itemInfoView.setVisibility(isAssistant ? View.GONE :  View.VISIBLE);

			if (!isAssistant) {
				itemInfoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isRepeatTap()) return;

						// When the chat was opened from the item page, tapping the item panel
						// calls resetPaging instead of opening another item page.
						if (fromItemDetail) {
							resetPaging();
						} else openItemDetail();
					}
				});
			}

			// History loading starts only after the details have been applied, so the title, the
			// item and the mute state are set before the messages appear.
			refreshMessages();				
		} catch (Exception e) {
			LOG.warn(e.getMessage());
			dismissProgress();
		}
	}

	public void openItemDetail() {
		// A missing itemType is treated as a sell item ("S").
		boolean isSellItem = itemType == null || itemType.equals("S");
		Intent intent = new Intent(this, (isSellItem ? SellItemDetailActivity3.class : RentItemDetailActivity3.class));
		intent.putExtra("hid", itemId);
		intent.putExtra("chatroomId", chatroomId);
		intent.putExtra("from", "chat");
		if (fromId != null) intent.putExtra("fromId", fromId);
		if (fromType != null) intent.putExtra("fromType", fromType);
		intent.putExtra("objind", isSellItem ? "S" : "R");
		startActivity(intent);
	}
	
	public void showMuteDialog(String title, String message) {
		// Stops a second dialog from opening while one is showing. Confirming asks the server for
		// the opposite of the current mute state.
		if (muteDialog != null && muteDialog.isShowing()) return;
		muteDialog = new androidx.appcompat.app.AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton("確定", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				requestMute(!mute);
			}
		})
		.setNeutralButton("取消", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {

			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				muteDialog = null;
			}
		}).create();
		muteDialog.show();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// set layout
		setContentView(R.layout.activity_chat2);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		ViewUtils.enableRootLayoutTransitions(this);

		inflater = LayoutInflater.from(this);

		inputEdit = (EditText) findViewById(R.id.inputText);
		sendButton = (TextView) findViewById(R.id.sendMessage);
		// Copies the input field's current height to the send button.
		sendButton.setHeight(inputEdit.getHeight());
		imageButton = (TextView) findViewById(R.id.imageMessage);

		itemInfoView = findViewById(2131362444);
		footerView = findViewById(R.id.footer);
		itemImage = (ImageView) findViewById(R.id.info_item_image);

		nameText = (TextView) findViewById(R.id.info_item_name);
		addressText = (TextView) findViewById(R.id.info_item_address);
		priceText = (TextView) findViewById(R.id.info_item_price);
		warningText = (TextView) findViewById(R.id.footer_warning_text);
		warningText.setText(new StyledText("點擊任何 連結 或 QR Code 前")
			.bold().add(new StyledText("務必確認來源可信度。"))
			.toSpanned());

		intentExtras = getIntent().getExtras();

		// initFromIntent needs every view found above, so it runs last.
		initFromIntent();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent replaces the old one before initFromIntent reads its extras or data.
		setIntent(intent);
		initFromIntent();
	}

	@Override
	public void onPause() {
		LOG.debug("›››› onPause callback");
		// release favorite unread messages id's 
		try {
			// Leaving the screen deletes every stored notification log for this room; an invalid
			// room id is only logged.
			new InfoManager(ChatActivity2.this).deleteRmsgGrpLogs(Long.valueOf(chatroomId));
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		LOG.debug("›››› onResume callback");
		super.onResume();
	}

	@Override
	public void onStop() {
		LOG.debug("›››› onStop callback");
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		LOG.debug("›››› onStart callback");
	}

	@Override
	public void onRequestSuccess(ApiResponse response) {
		// Dispatches on the task name given to each ApiRequest; responses with any other task name
		// are ignored.
		if (response.getTask().equals("interactive.msg.list")) {
			onMessageListResponse(response);
		} else if (response.getTask().equals("interactive.msg.send")) {
			onSendResponse(response);
		} else if (response.getTask().equals("interactive.chat.data")) {
			onChatDataResponse(response);
		} else if (response.getTask().equals("interactive.chat.mute")) {
			onMuteResponse(response);
		}
	}

	@Override
	public void onErrorMessage(String payload) {
		LOG.debug("onRmsgDeliveryComplete callback");
		LOG.debug("payload: " + payload);
	}

	@Override
	public void onRequestFailed(ApiResponse response) {
		LOG.warn(">>>> error task: " + response.getTask() + ", onRequestFailed: " + response.getMessage());
		// Every failure ends the refresh, the progress dialog and the disabled send button, so the
		// screen can be used again.
		showToast(getString(R.string.err_network));
		if (listView != null) {
			listView.onRefreshComplete();
		}
		dismissProgress();
		
		sendButton.setEnabled(true);
		// Without the room details or the message list the screen cannot be used, so it closes.
		if (response.getTask().equals("interactive.msg.list") || response.getTask().equals("interactive.chat.data")) {
			finish();
			return;
		}
	}

	public void onMuteResponse(ApiResponse response) {
		LOG.debug("onMuteMsg callback");
		dismissProgress();
		String data = response.getJsonData();
		if (!response.getStatus() || data.intern() == "[]") {
			Toast.makeText(getApplicationContext(), getString(R.string.err_network), Toast.LENGTH_SHORT).show();
			return;
		}
		LOG.debug("›› onMuteMsg data: " + data);
		try {
			JSONObject reader = new JSONObject(data);
			boolean success = reader.getBoolean("result");
			if (!success) {
				Toast.makeText(getApplicationContext(), getString(R.string.err_network), Toast.LENGTH_SHORT).show();
				return;
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> stateMap = (Map<String, Object>) response.getStateData();
			// The new state comes from the request's stateData, not from the response body.
			mute = (Boolean) stateMap.get("isMute");
			setMuteIcon(mute);
		} catch (JSONException e) {
			LOG.warn(e.getMessage());
		}
	}

	public void onSendResponse(ApiResponse response) {
		LOG.debug("onSendMsg callback");
		try {
			if (response.empty()) {
				showToast(getString(R.string.err_network));
				dismissProgress();
				return;
			}
			String data = response.getJsonData();
			// The response must contain a true "result" field. A missing field or a non-object
			// body throws into the catch below.
			if (!new JsonParser().parse(data).getAsJsonObject().get("result").getAsBoolean()) {
				showToast(getString(R.string.err_network));
				dismissProgress();
				return;
			}
			LOG.debug("›› onSendMsg data: " + data);
			@SuppressWarnings("unchecked")
			Map<String,Object> stateData = (Map<String,Object>) response.getStateData();

			if (stateData.get("msg") != null) {
				dismissProgress();
			} else if (stateData.get("imgs") != null) {
				dismissProgress();
			}
			
			// The sent message is not added to the list here. On success the view scrolls to the
			// end and the input is emptied.
			scrollToBottom();
			clearInput();
		} catch (Exception e) {
			LOG.error(e.getMessage());
			Toast.makeText(getApplicationContext(), getString(R.string.err_network), Toast.LENGTH_SHORT).show();
			dismissProgress();
		} finally {
			// The send button is enabled again on every path, including early returns and
			// exceptions.
			sendButton.setEnabled(true);
		}
	}

	public void onMessageListResponse(ApiResponse response) {
		LOG.debug("onLsMsg callback");
		try {
			String data = response.getJsonData();
			if (!response.getStatus() || data.intern() == "[]") {
				Toast.makeText(getApplicationContext(), getString(R.string.err_network), Toast.LENGTH_SHORT).show();
				return;
			}

			@SuppressWarnings("unchecked")
			Map<String, Object> stateMap = (Map<String, Object>) response.getStateData();
			String myid = (String) stateMap.get("selfId");
			List<ChatMessage> list = parseMessages(data, myid);
			LOG.debug("›› onLsMsg size: " + list.size());
			// New messages are prepended in server order and then sorted by creation time.
			int inserted = appendMessages(list);
			if (inserted > 0) {
				sortMessages();
				chatAdapter.notifyDataSetChanged();
				// On the first load, when every row is new, or on a full reload, the list jumps to
				// the newest message.
				if (chatAdapter.getCount() == inserted || (Boolean)stateMap.get("last")) { // at first load
					listView.setSelection(chatAdapter.getCount() - 1);
				} else {
					// After loading older messages the selection moves to the first row after
					// them, for example with 10 inserted rows it is index 10, so the reader's
					// position stays in place.
					listView.setSelection(inserted == chatAdapter.getCount() ? inserted - 1 : inserted);
				}
			} else {
				// An empty result means the history has been fully loaded. Pull-to-refresh is
				// turned off, a toast shows only when more than 12 messages were loaded after the
				// first load, and an empty chat gets the default greeting.
				LOG.debug("> >>" + loading + " >>>>> " + !loading);
				if (loading == false && listView.getOnRefreshListener() != null &&
						chatAdapter.getCount() > 12) {
					Toast.makeText(this, "您所有的對話記錄均已載入完畢！", Toast.LENGTH_SHORT).show();
				}
				listView.setOnRefreshListener((PullToRefreshStickyListHeadersView.OnRefreshListener) null);
				if (chatAdapter.isEmpty()) showDefaultMessage();
			}
		} finally {
			// Always runs, even on an early return, so the refresh indicator stops and loading is
			// cleared. The progress dialog is dismissed 1000 ms later.
			listView.onRefreshComplete();
			loading = false;
			new Handler(getMainLooper()).postDelayed(new Runnable() {
				@Override public void run() {
					// dismissProgress is deferred by 1000 ms after each list response.
					dismissProgress();
				}
			}, 1000);
		}
	}

	public int appendMessages(List<ChatMessage> messages) {
		int count = 0;
		// Walking backwards and inserting at index 0 keeps the batch order: [m1, m2, m3] ends up
		// as m1, m2, m3 in front of the existing rows. Messages already present, or merged by
		// containsMessage, are not counted.
		for (int i = messages.size() - 1; i > -1; i --) {
			ChatMessage msg = messages.get(i);
			if (!containsMessage(msg)) {
				chatAdapter.insert(msg, 0);
				count ++;
			}
		}
		return count;
	}

	public void sortMessages() {
		if (chatAdapter != null) {
			// Orders by creation time; a message without a time compares as equal, so it stays
			// where the sort places it.
			chatAdapter.sort(new Comparator() {
				@Override
				public int compare(Object fly, Object another) {
					Date lhs = ((ChatMessage)fly).getCreatedAt();
					Date rhs = ((ChatMessage)another).getCreatedAt();
					if (lhs != null && rhs != null) {
						return lhs.compareTo(rhs);
					}
					return 0;
				}
			});
		}
	}

	@Override
	public void onEvent(String id, final String payload) {
		LOG.debug("onRmsgMessageArrived callback");
		LOG.debug("id: " + id);
		LOG.debug("payload: " + payload);
		// Each pushed message waits for a client id before it is parsed.
		setCallback(new ConnectCallback(){
			@Override
			public void onResult(String aid, String err) {
				try {
					if (err != null) {
						LOG.warn(err);
						showToast(getString(R.string.err_network));
						return;
					}
					String myid = RmsgManager.parseClientId(aid);
					// wrap the single message into a result array
					ChatMessage msg = parseMessages(String.format("{\"result\":[%s]}", payload), myid).get(0);
					// Messages for another room or already shown are ignored.
					if (msg.getThread().intern() == chatroomId.intern() && !containsMessage(msg)) {
						if (msg.isComming()) {
							// Incoming messages are marked unread so their notification log is
							// deleted once bindContent shows them.
							unreadIds.add(msg.getMessageId());
						}
						chatAdapter.add(msg);
						sortMessages();
						chatAdapter.notifyDataSetChanged();
						scrollToBottom();
					}
				} catch (Exception e) {
					LOG.error(e.getMessage());
				}
			}
		});
	}


	public void scrollToBottom() {
		scrollToBottomDelayed(150);
	}

	public void scrollToBottomDelayed(int delay) {
		// Posting with a delay lets the list lay out rows just added before it scrolls to the last
		// index.
		listView.postDelayed(new Runnable() {
			@Override public void run() {
				listView.smoothScrollToPosition(chatAdapter.getCount() - 1);
			}
		}, delay);
	}

	public void onPickImageClick() {
		openImagePicker();
	}

	@Override
	public void onMediaPermissionResult(boolean granted) {
		// A denied permission does nothing here.
		if (granted) {
			onPickImageClick();
		}
	}

	public void onMuteClick() {
		// The dialog text matches the change that confirming will make: unmuting when muted,
		// muting otherwise.
		if (mute) {
			showMuteDialog("您是否確定要重新開啟提醒？", "提醒開啟後，如有新的訊息傳入\n就會立刻通知您");
		} else {
			showMuteDialog("你是否確定要關閉提醒？", "提醒你，提醒關必後將不會收到新的通知");
		}
	}

}
