/*
 * Presents a small untitled dialog with four share targets (Twitter, Facebook, WhatsApp, email),
 * each row click running performSharing for its provider and then logging an analytics event. The
 * caller supplies the text through setSharingMessage as a three-item array of message, city and
 * link, and the same array is written in onSaveInstanceState and read back in onCreate, so the
 * fields outlive recreation. onCreate also builds the WhatsApp text from the shared string
 * resource plus the link, and gets a Facebook CallbackManager that onActivityResult feeds so
 * Facebook share results reach it.
 */
package com.zalnotec.iceberg.fragments.view.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.fragments.utils.Analytics;
import com.zalnotec.iceberg.utils.FacebookHelper;

public class SharingDialog extends DialogFragment {

	private String sharingDescription;
	private String sharingMessage;
	private String sharingLink;
	private String sharingCity;
	private CallbackManager callbackManager;

	/**
	 * Selects the branch of performSharing's switch; each click listener passes one constant.
	 */
	private enum SharingProvider {
		Twitter, Facebook, Whatsapp, Email
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			setSharingMessage(savedInstanceState.getStringArray("SHARING_MESSAGE"));
		}
		// Uses sharingLink as it stands when onCreate runs, so the link must be set before the
		// fragment is created or restored from state.
		sharingDescription = getResources().getString(R.string.sharing_text) + "\n" + this.sharingLink;
		callbackManager = FacebookHelper.init(getActivity());
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.dialog_sharing, container, false);
		root.findViewById(R.id.ll_sharing_twitter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performSharing(SharingProvider.Twitter);
				Analytics.trackEvent("Event", "Twitter Share", null);
			}
		});
		root.findViewById(R.id.ll_sharing_fb).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performSharing(SharingProvider.Facebook);
				Analytics.trackEvent("Event", "Facebook Share", null);
			}
		});
		root.findViewById(R.id.ll_sharing_whatsapp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performSharing(SharingProvider.Whatsapp);
				Analytics.trackEvent("Event", "Whatsapp Share", null);
			}
		});
		root.findViewById(R.id.ll_sharing_email).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performSharing(SharingProvider.Email);
				Analytics.trackEvent("Event", "Email Share", null);
			}
		});
		return root;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		Window window = dialog.getWindow();
		// requestFeature must run before the window gets content; onCreateDialog runs before the
		// view from onCreateView is attached, so the title bar is removed in time.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The array order (message, city, link) must match the indices read by setSharingMessage,
		// since onCreate passes this array straight back to it.
		outState.putStringArray("SHARING_MESSAGE", new String[] { sharingMessage, sharingCity, sharingLink });
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forward the Facebook SDK never learns the result of a share it started from
		// this fragment.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Expects at least three items, indexed as message, city, link; a shorter array throws
	 * ArrayIndexOutOfBoundsException. Returns this so it can be chained after construction.
	 */
	public SharingDialog setSharingMessage(String[] message) {
		this.sharingMessage = message[0];
		this.sharingCity=message[1];
		this.sharingLink = message[2];
		return this;
	}

	private void performSharing(SharingProvider share) {
		PackageManager pm = getActivity().getPackageManager();
		switch (share) {
		case Twitter:
			String message = getResources().getString(R.string.sharing_text);

			// Keeps the tweet at 138 characters at most. For a 120-character text and a
			// 30-character link, 150 exceeds 138, so the text is cut to 104 characters plus "..."
			// (107), and with a space and the link the tweet is 138.
			if (message.length() + this.sharingLink.length() > 138) {
				message = message.substring(0, 138 - this.sharingLink.length() - 4) + "...";
			}

			String title = message + " " + this.sharingLink;
			Intent tweetIntent;
			// Sends the text straight to the installed Twitter app when present; otherwise opens
			// the web tweet intent URL, with the text URL-encoded so spaces and symbols survive
			// the query string.
			if (checkIfPackageIsAvailable("com.twitter.android")) {
				tweetIntent = new Intent(Intent.ACTION_SEND);
				tweetIntent.setPackage("com.twitter.android");
				tweetIntent.setType("text/*");
				tweetIntent.putExtra(Intent.EXTRA_TEXT, title);
			} else {
				String tweetUrl = "https://twitter.com/intent/tweet?text=" + Uri.encode(title);
				Uri uri = Uri.parse(tweetUrl);
				tweetIntent = new Intent(Intent.ACTION_VIEW, uri);
			}
			this.getActivity().startActivity(tweetIntent);
			break;

		case Facebook:
			publishStory();
			break;

		case Whatsapp:
			// The chooser is limited to the WhatsApp package, so no other app is offered; without
			// WhatsApp the user only sees a toast.
			if (checkIfPackageIsAvailable("com.whatsapp")) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.setPackage("com.whatsapp");
				sendIntent.putExtra(Intent.EXTRA_TEXT, sharingDescription);
				startActivity(Intent.createChooser(sendIntent, "Share with"));
			} else {
				Toast.makeText(getActivity(), "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
			}
			break;

		case Email:
			// A mailto URI with an empty address makes only email apps answer and leaves the
			// recipient for the user to fill in.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
			intent.putExtra(Intent.EXTRA_SUBJECT, "Anyone up for... " + this.sharingMessage + " - "
					+ this.sharingCity);
			String p = "<p>" + getResources().getString(R.string.sharing_text) + "</p>\n";
			String a = "<a href=" + '"' + this.sharingLink + '"' + ">\n" + this.sharingLink + "</a>\n";
			// Html.fromHtml turns the paragraph and anchor into styled text, so mail apps that
			// keep spans show the link as clickable.
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(p + a));
			startActivity(Intent.createChooser(intent, "Share via email"));

			break;
		}
	}

	private boolean checkIfPackageIsAvailable(String packageInfo) {
		// find out whether we have packageInfo installed
		PackageManager pm = getActivity().getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException when the package is not installed, which
			// is the only path to false.
			pm.getPackageInfo(packageInfo, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Shares the message, city and link on the user's Facebook account
	 */
	private void publishStory() {
		FacebookHelper.share(this,
				"Anyone up for... " + sharingMessage + " - " + sharingCity,
				getResources().getString(R.string.sharing_text),
				sharingLink);
	}
}
