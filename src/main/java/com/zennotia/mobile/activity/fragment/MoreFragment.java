/*
 * Builds the "more" menu screen. It holds links that open other activities or call host actions,
 * and a delete-account link shown only when getMember() returns a member. It also has a switch
 * that saves the tracking-policy agreement, and a toolbar whose back listener goes home. The
 * inflated view is kept in rootView and returned unchanged on later onCreateView calls, so
 * listeners, visibility and switch state are set up once per fragment instance.
 */
package com.zennotia.mobile.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.AboutZennotiaActivity;
import com.zennotia.mobile.activity.DeleteAccountActivity;
import com.zennotia.mobile.activity.LineAddActivity;
import com.zennotia.mobile.activity.NewsActivity;
import com.zennotia.mobile.activity.NtSetActivity;
import com.zennotia.mobile.activity.ProposalActivity;
import com.zennotia.mobile.manager.MemberManager;
import com.zennotia.mobile.ui.ToolbarController;

public class MoreFragment extends BaseFragment {

	public View rootView;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// the inflated view is reused on later calls
		if (rootView != null) {
			return rootView;
		}

		// Passing false for attachToRoot leaves adding the view to the container to the fragment
		// machinery.
		rootView = inflater.inflate(R.layout.fragment_more, container, false);
		adjustLayout(rootView);

		rootView.findViewById(R.id.proposal_link).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Most links ignore taps while isLoading() is true. The news, chat-add and
				// delete-account links do not check it.
				if (isLoading()) return;
				startActivity(new Intent(getActivity(), ProposalActivity.class));
			}
		});

		rootView.findViewById(R.id.news_link)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getActivity(), NewsActivity.class));
					}
				});

		rootView.findViewById(R.id.line_link).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getActivity(), LineAddActivity.class));
			}
		});

		rootView.findViewById(R.id.hosting_link).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isLoading()) return;
				resumeHost();
			}
		});

		rootView.findViewById(R.id.about_link).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isLoading()) return;
				startActivity(new Intent(getActivity(), AboutZennotiaActivity.class));
			}
		});

		rootView.findViewById(R.id.set_link).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The settings screen opens only when trySetFlag(true) returns true.
				if (!trySetFlag(true)) return;
				startActivity(new Intent(getActivity(), NtSetActivity.class));
			}
		});

		rootView.findViewById(R.id.logout_link).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isLoading()) return;
				hideProgress();
			}
		});

		final View deleteLink = rootView.findViewById(R.id.delete_account_link);
		deleteLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), DeleteAccountActivity.class));
			}
		});
		// Visibility is decided only when the view is first built, because later calls return the
		// cached rootView.
		deleteLink.setVisibility(getMember() == null ? View.GONE : View.VISIBLE);

		final MemberManager memberManager = new MemberManager(getContext());
		final SwitchCompat trackPolicySwitch = rootView.findViewById(R.id.track_policy_switch);
		Boolean trackPolicyAgreement = memberManager.getTrackPolicy();
		// A missing stored agreement (null) is shown as unchecked.
		trackPolicySwitch.setChecked(trackPolicyAgreement != null && trackPolicyAgreement);
		// The switch is set before the listener is attached, so restoring the saved state does not
		// trigger a save. Each later toggle is saved immediately.
		trackPolicySwitch.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
			memberManager.savePolicyAgreement(isChecked);
		});

		// The back control is made invisible. Its listener logs the tap and calls goHome.
		new ToolbarController(rootView)
				.setBackVisibility(View.INVISIBLE)
				.setTitle(getString(R.string.title_activity_more))
				.setBackListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						log.debug("onClick callback");
						goHome();
					}
				});

		return rootView;
	}

}
