/*
 * Binds a list of chat messages to recycled rows of a sticky-header list. Every row shares one
 * empty header, so no header is visible. getView inflates a row or reuses one, and caches its
 * child views in a ViewHolder stored as the row's tag. It then fills the time, sender, content,
 * mute icon, name and avatar, in that order. An optional MessageBinder runs after that and can
 * override the avatar and text, and an optional ItemActionListener receives the action area and
 * button last. Because rows are reused, each bind sets visibility, images and scale type
 * explicitly rather than relying on the inflated defaults.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.ChatListActivity2;
import com.zennotia.mobile.data.ChatMessage;
import com.zennotia.mobile.manager.RmsgManager;
import com.zennotia.mobile.util.RkyTagParser;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The backing list must hold ChatMessage objects, because getView casts each item to ChatMessage
 * and any other type throws ClassCastException.
 */
public class ChatMessageAdapter<T> extends ArrayAdapter implements StickyListHeadersAdapter
{
	/**
	 * Both callbacks run on every getView call, after all default binding. Whatever they set on
	 * the views is applied again each time a row is reused.
	 */
	public interface ItemActionListener
	{
		void onItemAction(Object item, View itemView);

		void onButtonAction(Object item, Button button);
	}

	/**
	 * Lets the host draw a row's avatar and message text itself; set, it runs after the default
	 * binding of both.
	 */
	public interface MessageBinder
	{
		/**
		 * The returned value goes straight to TextView.setMaxWidth, so it is in pixels.
		 */
		int getMaxWidth();

		void bindAvatar(Object item, ImageView avatarView);

		void bindContent(Object item, TextView contentView);
	}

	public final Logger log = LoggerFactory.getLogger(ChatMessageAdapter.class);

	public Context context;
	public RmsgManager manager;
	public int layoutResId;
	public LayoutInflater inflater;

	public ItemActionListener listener;
	public MessageBinder messageBinder;

	/**
	 * Used only for image messages. RGB_565 stores two bytes per pixel and no alpha, which halves
	 * bitmap memory compared with ARGB_8888.
	 */
	public DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

	public ChatMessageAdapter(Context context, int layoutResourceId, List data)
	{
		super(context, layoutResourceId, data);
		this.context = context;
		this.layoutResId = layoutResourceId;
		this.inflater = LayoutInflater.from(context);
		// Each adapter instance gets its own RmsgManager built from the same context.
		this.manager = new RmsgManager(context);
	}

	public final String toDisplayText(String src)
	{
		// Callers trim the result, so the tag text is removed before trimming happens.
		return RkyTagParser.isRkyTag(src) ? RkyTagParser.getTextAfterTag(src) : src;
	}

	public String formatTime(Date d)
	{
		// Both calendars use the device's default zone, and SimpleDateFormat formats in that same
		// zone, so the day comparison and the printed text agree.
		TimeZone tz = TimeZone.getDefault();
		Calendar calNow = Calendar.getInstance();
		calNow.setTimeZone(tz);
		Date now = new Date();
		calNow.setTime(now);
		Calendar calMsg = Calendar.getInstance();
		calMsg.setTimeZone(tz);
		calMsg.setTime(d);
		// A message counts as "today" only when both year and day-of-year match. The same calendar
		// day in a different year fails yearFlag and shows the full date.
		boolean yearFlag = (calNow.get(Calendar.YEAR) == calMsg.get(Calendar.YEAR));
		boolean dateFlag = (calNow.get(Calendar.DAY_OF_YEAR) == calMsg.get(Calendar.DAY_OF_YEAR));
		SimpleDateFormat formatter;
		// Example: a message sent earlier today at 9:05 in the morning shows "09:05", while one
		// sent yesterday shows in yyyy/MM/dd form. A new formatter is built on each call because
		// SimpleDateFormat keeps mutable state.
		if (yearFlag && dateFlag) {
			formatter = new SimpleDateFormat("HH:mm");
		} else {
			formatter = new SimpleDateFormat("yyyy/MM/dd");
		}
		return formatter.format(d);
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent)
	{
		// A fresh empty View each time, together with getHeaderId returning 0 for every row, puts
		// all rows in one group with a blank header.
		View empty = new View(parent.getContext());
		return empty;
	}

	/**
	 * Caches the child lookups so findViewById runs only when a row is first inflated.
	 */
	public class ViewHolder
	{
		public ImageView avatar;
		public View container;
		public ImageView muteIcon;
		public TextView nameText;
		public View actionArea;
		public TextView messageText;
		public ImageView imageView;
		public Button actionButton;
		public TextView timeText;
		public TextView fromNameText;
	}

	@Override
	public long getHeaderId(int position)
	{
		return 0;
	}

	public void loadItemImage(ChatMessage chatMessage, ImageView avatar, View container)
	{
		boolean isSpecialRoom = ChatListActivity2.isSpecialRoom(chatMessage.getRoomType());
		// Handle item image
		String imgUrl = chatMessage.getItemImgUrl();

		// Special rooms show a fixed icon

		// Undo what a special-room bind may have left on a recycled row.
		container.setVisibility(View.VISIBLE);
		// The tag keyed by R.id.chat_avatar holds the layout's own scale type, captured the first
		// time this ImageView is bound. Later binds restore it before branching, which undoes the
		// FIT_CENTER a special-room bind may have set on a recycled row.
		Object originalScaleType = avatar.getTag(R.id.chat_avatar);
		if (originalScaleType == null) {
			avatar.setTag(R.id.chat_avatar, avatar.getScaleType());
		} else {
			avatar.setScaleType((ImageView.ScaleType) originalScaleType);
		}

		// Branches are checked in order. Null or "0" gives icon_hr_male, and because "0" is tested
		// first it never reaches the next branch. Any other string of length 0 or 1 gives
		// icon_hr_male_old. Anything longer is loaded as an image URL through the shared
		// ImageLoader.
		if (isSpecialRoom) {
			container.setVisibility(View.GONE);
			avatar.setImageResource(R.drawable.yellow_warning_64);
			avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else if (imgUrl == null || "0".equals(imgUrl)) {
			avatar.setImageResource(R.drawable.icon_hr_male);
		} else if (imgUrl.length() <= 1) {
			avatar.setImageResource(R.drawable.icon_hr_male_old);
		} else {
			ImageLoader.getInstance().displayImage(imgUrl, avatar);
		}
	}

	public void bindMessageContent(ChatMessage chatMessage, TextView textView, ImageView imageView)
	{
		// Handle message content (text or image)
		boolean isImageMessage = chatMessage.getMessageType() != null &&
			chatMessage.getMessageType().equals("image");

		// For image messages, the message body itself is passed to ImageLoader as the image URI.
		if (isImageMessage) {
			imageView.setVisibility(View.VISIBLE);
			textView.setVisibility(View.GONE);
			ImageLoader.getInstance().displayImage(chatMessage.getMessage(), imageView, imageOptions);
		} else {
			// Clears any bitmap left from a previous image message on this recycled row before
			// hiding the view.
			imageView.setImageResource(0);
			imageView.setVisibility(View.GONE);
			textView.setVisibility(View.VISIBLE);
			String messageText = toDisplayText(chatMessage.getMessage()).trim();
			textView.setText(messageText);
		}
	}

	public void setActionListener(ItemActionListener listener)
	{
		this.listener = listener;
	}

	public void setMessageBinder(MessageBinder binder)
	{
		this.messageBinder = binder;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ChatMessage chatMessage;
		View row;
		// This holder is replaced by the cached one when a recycled row is passed in.
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			row = inflater.inflate(layoutResId, parent, false);
			holder.avatar = (ImageView) row.findViewById(R.id.chat_avatar);
			holder.container = row.findViewById(R.id.chat_avatar_container);
			holder.muteIcon = (ImageView) row.findViewById(R.id.mute_icon);
			holder.nameText = (TextView) row.findViewById(R.id.chat_name);
			holder.actionArea = row.findViewById(R.id.rightCheckBox);
			holder.messageText = (TextView) row.findViewById(R.id.chat_message);
			holder.imageView = (ImageView) row.findViewById(R.id.chat_image);
			holder.actionButton = (Button) row.findViewById(R.id.cleanButton);
			holder.timeText = (TextView) row.findViewById(R.id.chat_time);
			holder.fromNameText = (TextView) row.findViewById(R.id.chat_from_name);
			row.setTag(holder);
		} else {
			row = convertView;
			holder = (ViewHolder) row.getTag();
		}
		ImageView avatar = holder.avatar;
		View container = holder.container;
		ImageView muteIcon = holder.muteIcon;
		TextView nameText = holder.nameText;
		View actionArea = holder.actionArea;
		TextView messageText = holder.messageText;
		ImageView imageView = holder.imageView;
		Button actionButton = holder.actionButton;
		TextView timeText = holder.timeText;
		TextView fromNameText = holder.fromNameText;

		chatMessage = (ChatMessage) getItem(position);
		boolean isSpecialRoom = ChatListActivity2.isSpecialRoom(chatMessage.getRoomType());
		// Set time
		Date sendAt = new Date(chatMessage.getSendedAt());
		String t = formatTime(sendAt);
		timeText.setText(t);

		// Set from name
		String fromName = chatMessage.getFromName().trim();
		if (isSpecialRoom) {
			fromNameText.setVisibility(View.GONE);
		} else {
			fromNameText.setVisibility(View.VISIBLE);
			fromNameText.setText(fromName);
		}

		bindMessageContent(chatMessage, messageText, imageView);

		Boolean mute = chatMessage.getMute();
		muteIcon.setVisibility((mute != null && mute) ? View.VISIBLE : View.GONE);

		// Set hname (truncated if needed)
		String hname = "";
		if (chatMessage.getHname() != null) {
			hname = chatMessage.getHname().trim();
		}
		// Names longer than 12 characters are cut to 12 and get "...". A 15-character name shows
		// as 12 characters plus "...", while a name of exactly 12 characters stays unchanged.
		if (hname.length() > 12) {
			hname = hname.substring(0, 12) + "...";
		}

		// Set name text
		String displayName;
		// Special rooms hide the separate sender line, so the sender name moves into the main name
		// field.
		if (isSpecialRoom) {
			displayName = fromName;
		} else {
			displayName = hname;
		}
		nameText.setText(displayName);

		// Load item image
		loadItemImage(chatMessage, avatar, container);
		// Runs after loadItemImage and bindMessageContent, so whatever the binder sets on the
		// avatar or text wins over the defaults.
		if (messageBinder != null) {
			messageText.setMaxWidth(messageBinder.getMaxWidth());
			messageBinder.bindAvatar(chatMessage, avatar);
			messageBinder.bindContent(chatMessage, messageText);
		}

		// Setup action button
		actionButton.setTag(position);
		if (listener != null) {
			listener.onItemAction(chatMessage, actionArea);
			listener.onButtonAction(chatMessage, actionButton);
		}
		return row;
	}
}
