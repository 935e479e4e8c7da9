/*
 * Builds and sends inquiry and report requests for an item. buildParams fills the contact fields
 * from the caller's map, or, when none is given, from the logged-in member or earlier stored form
 * data. It also blanks a message equal to either default text. submitContact adds optional source
 * fields and hands the map to postAdvanceContact, which posts item.advance.contact; submitReport
 * posts item.inform.add on its own. Each request reports through its callback with a null error on
 * success and a short message otherwise, and does nothing when the callback is null.
 */
package com.zennotia.mobile.manager;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.data.Member;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import org.apache.commons.lang3.StringUtils;

public class InquiryManager extends DbManagerBase {

	public InquiryManager(Context context) {
		super(context);
	}

	public Map<String, Object> buildParams(Long hid, Integer isAdvance, Map<String, Object> params) {
		// Every field starts as "", so a guest with no stored form sends empty name, email, tel
		// and salutation.
		String name = "", sex = "", email = "", tel = "";

		// 如果傳入的參數為空, 則採用預設值
		if (params == null) {
			MemberManager memberManager = new MemberManager(getContext());
			Member member = new MemberManager(getContext()).getMember();
			Map<String, Object> formStored = memberManager.getFormData();
			if (member == null) {
				// 未登入 但之前填過表單
				if (formStored != null) {
					name = (String) formStored.get("name");
					sex = (String) formStored.get("sex");
					email = (String) formStored.get("email");
					tel = (String) formStored.get("tel");
				}
			} else {
				// 已登入
				name = member.getFullname();
				// String.valueOf turns the member's sex value into its string form.
				sex = String.valueOf(member.getSex());
				// Emails matching this domain pattern are sent as an empty string.
				email = member.getEmail().matches("^.+@house-portal\\.example$") ? "" : member.getEmail();
				tel = member.getTel2();
			}

			// 將預設值放入參數中
			params = new LinkedHashMap<>();
			params.put("hid", hid);
			params.put("name", name);
			params.put("email", email);
			params.put("tel", tel);
			// A null isAdvance becomes the string "null" here.
			params.put("isAdvance", String.valueOf(isAdvance));
			params.put("salutation", String.valueOf(sex));
			params.put("message", "");
		} else {
			// The caller's map is copied and left unchanged. Removing hid before putting it moves
			// the key to the end of the LinkedHashMap order with the new value.
			params = new LinkedHashMap<>(params);
			params.remove("hid");
			params.put("hid", hid);
		}

		// 確認訊息欄沒有預設的訊息
		String msg = (String) params.get("message");
		Context context = this.getContext();
		// Removing and putting again also places message last in the order.
		if (msg != null && (msg.equals(context.getString(R.string.inquiry_row_message_default))
				|| msg.equals(context.getString(R.string.inquiry_row_message_default_rough)))) {
			params.remove("message");
			params.put("message", "");
		}
		return params;
	}

	public void submitReport(Long hid, String reasonId, String content,
							 String name, String tel, String fromType, String fromId, final ReportCallback callback) {
		// A TreeMap sends keys in sorted order: content, fromId, fromType, hid, mobile, name,
		// reason.
		Map<String, Object> params = new TreeMap<>();
		params.put("hid", hid);
		params.put("reason", reasonId);
		params.put("content", content);
		params.put("name", name);
		params.put("mobile", tel);
		// Null or empty source values are left out entirely rather than sent blank.
		if (!StringUtils.isEmpty(fromId)) {
			params.put("fromId", fromId);
		}
		if (!StringUtils.isEmpty(fromType)) {
			params.put("fromType", fromType);
		}

		new ApiRequest(new ApiRequest.ApiCallback(this.getContext()) {

			public void onRequestSuccess(ApiResponse response) {
				String errorMessage;
				if (response.empty()) {
					errorMessage = "empty";
					fail(errorMessage);
					return;
				}

				String json = response.getJsonData();
				JsonParser parser = new JsonParser();
				JsonObject json2 = parser.parse(json).getAsJsonObject();
				if (json2.get("result").getAsBoolean()) {
					if ((callback == null ? true : false)) {
						return;
					}
					callback.onReportResult(null);
				} else {
					errorMessage = "failed";
					fail(errorMessage);
				}
			}

			public void onRequestFailed(ApiResponse response) {
				fail(response.getMessage());
			}

			// Shared failure path. It receives "empty" for an empty response, "failed" for a false
			// result, or the transport error message.
			public void fail(String errorMessage) {
				if ((callback == null ? true : false)) {
					return;
				}
				callback.onReportResult(errorMessage);
			}
		}, "item.inform.add", params).execute();
	}

	/**
	 * params may be null, in which case member or form defaults are used. Non-empty spSource,
	 * contactType and from overwrite any fromId, fromType and advanceNo already in the map.
	 */
	public void submitContact(Long hid, Integer isAdvance, Map<String, Object> params, String contactType, String spSource, String from, final ContactCallback callback) {
		params = this.buildParams(hid, isAdvance, params);
		if (!StringUtils.isEmpty(spSource)) {
			params.put("fromId", spSource);
		}

		if (!StringUtils.isEmpty(contactType)) {
			params.put("fromType", contactType);
		}

		if (!StringUtils.isEmpty(from)) {
			params.put("advanceNo", from);
		}

		this.postAdvanceContact(params, callback);
	}

	public void postAdvanceContact(Map<String, Object> params, final ContactCallback callback) {
		new ApiRequest(new ApiRequest.ApiCallback(this.getContext()) {

			public void onRequestSuccess(ApiResponse response) {
				String errorMessage;
				if (response.empty()) {
					errorMessage = "empty";
					fail(errorMessage);
					return;
				}

				String json = response.getJsonData();
				JsonParser parser = new JsonParser();
				JsonObject json2 = parser.parse(json).getAsJsonObject();
				// Here result is an object. Success requires message, advanceNo and itemBrand
				// strings, and isRecom defaults to false when absent.
				JsonObject json3 = json2.get("result").getAsJsonObject();
				if (json3.get("success").getAsBoolean()) {
					String message = json3.get("message").getAsString();
					boolean isRecom = json3.has("isRecom") ? json3.get("isRecom").getAsBoolean() : false;
					String advanceNo = json3.get("advanceNo").getAsString();
					String itemBrand = json3.get("itemBrand").getAsString();
					if ((callback == null ? true : false)) {
						return;
					}
					callback.onContactResult(message, advanceNo, itemBrand, isRecom, null);
				} else {
					errorMessage = "failed";
					fail(errorMessage);
				}
			}

			public void onRequestFailed(ApiResponse response) {
				fail(response.getMessage());
			}

			public void fail(String errorMessage) {
				if ((callback == null ? true : false)) {
					return;
				}
				// On failure every data argument is null and only errorMessage is set.
				callback.onContactResult(null, null, null, null, errorMessage);

			}
		}, "item.advance.contact", params).execute();
	}

	public static interface ContactCallback {

		void onContactResult(String message, String advanceNo, String itemBrand, Boolean isRecom, String errorMessage);

	}

	public static interface ReportCallback {

		void onReportResult(String errorMessage);

	}
}
