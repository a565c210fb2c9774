/*
 * Shows a compact profile card for another user in a dialog, with avatar, nickname, rating, joined
 * and hosted counts, about text, presence and a chat line button. The constructor that takes the
 * profile works out the chat line state, and fillFields turns that state into the button's label
 * and enabled flag. The overflow spinner sends ignore or accept, block and report requests through
 * the REST client, and signals a progress indicator over EventBus around each call. While a
 * request the current user sent is still pending, a background task polls the profile until the
 * request is accepted or declined, then fades the button into its new state. Only the
 * profile-taking constructor sets userData, and onCreateView dismisses the card when it is
 * missing.
 */
package com.zalnotec.iceberg.fragments.view.dialogs;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.activities.ChatLineActivity;
import com.zalnotec.iceberg.activities.PrivacyAndPolicyActivity;
import com.zalnotec.iceberg.activities.TipActvity;
import com.zalnotec.iceberg.adapters.OverflowSpinnerAdapter;
import com.zalnotec.iceberg.constants.Extras;
import com.zalnotec.iceberg.constants.Pages;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.events.UserBlockedEvent;
import com.zalnotec.iceberg.fragments.utils.Analytics;
import com.zalnotec.iceberg.fragments.utils.RoundedTransformation;
import com.zalnotec.iceberg.fragments.view.CustomSpinner;
import com.zalnotec.iceberg.fragments.view.ProximaNovaTextViewRegular;
import com.zalnotec.iceberg.fragments.view.ProximaNovaTextViewSemibold;
import com.zalnotec.iceberg.fragments.view.ProximalNovaEditText;
import com.zalnotec.iceberg.fragments.view.dialogs.IcebergDialog.OnActionClickListener;
import com.zalnotec.iceberg.net.requestor.beans.SignOutJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.UserProfileJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestData;
import com.zalnotec.iceberg.net.requestor.restclient.UniversalRestClient;
import com.zalnotec.iceberg.net.requestor.restclient.VolleyResponseListener;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.Utils;
import com.zalnotec.iceberg.utils.WebUtils;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;
import com.zalnotec.iceberg.views.noghteh.JustifiedTextView;
import com.squareup.picasso.Picasso;
import com.cyvaria.tools.ResHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The view fields are bound in iniUi and filled in fillFields. The chat line state lives in stat
 * and the profile in userData, and the listeners, network callbacks and polling task all share and
 * change them.
 */
public class UserQuickInfoDialog extends DialogFragment {
	private View rootView;

	private ProximaNovaTextViewSemibold user_name_surname;
	private ProximaNovaTextViewSemibold user_sq_rating_count;
	private ProximaNovaTextViewSemibold user_joined_count;
	private ProximaNovaTextViewSemibold user_hosted_count;
	private JustifiedTextView user_about;
	private ProximaNovaTextViewRegular user_status_text;
	private View user_status;
	private CustomSpinner overflow;
	private ImageView iv_user_avatar;
    /**
     * mShowBadge and mCity are set by setShowBadge and read back from the arguments in iniUi, so
     * they still hold when the fragment is rebuilt through the no-argument constructor.
     */
    private boolean mShowBadge;
    private String mCity;
    private View mBadge;

    public static final String SHOW_BADGE = "show_badge";
    public static final String CITY = "city";

    /**
     * Replaces the arguments with a new bundle holding both values, so it has to be called before
     * the dialog is shown.
     */
    public void setShowBadge(boolean showBadge, String city) {
        mShowBadge = showBadge;
        mCity = city;
        Bundle bundle  = new Bundle();
        bundle.putBoolean(SHOW_BADGE, showBadge);
        bundle.putString(CITY, city);
        setArguments(bundle);
    }

    /**
     * With this constructor userData stays null, so onCreateView dismisses the dialog straight
     * away.
     */
    public UserQuickInfoDialog() {
        super();
    }

	/**
	 * Derives stat from the profile. For example, with no blocking or ignore flags, a privacy
	 * value other than "0", a chat line status of "pending" and a sender id equal to the stored
	 * own id, the result is Sent.
	 */
	@SuppressLint("ValidFragment")
	public UserQuickInfoDialog(UserProfileJsonObject user,
	        FragmentActivity context) {

		this.userData = user.data;

		// Without relations the card cannot be built: the error is shown through
		// Utils.exceptionParser and the exception stops construction, so the caller must handle
		// it.
		if (userData.relations == null) {
			Utils.exceptionParser(context, "User not found.");
			throw new NullPointerException();
		}

		// Blocking, ignored, or a privacy setting of "0" makes the chat line Unavailable, whatever
		// the chat line record says.
		if (userData.relations.blocking
		        || "0".equals(userData.privacyAcceptingChatLineRequests)
		        || userData.relations.ignored) {
			stat = ChatLineAvailability.Unavailable;
		} else {
			// A chat line with no receiver means no request exists yet, so the user may send one.
			if (userData.chatLine.receiver == null) {
				stat = ChatLineAvailability.None;
			} else {
				if (userData.chatLine.status.equalsIgnoreCase("accepted")) {
					// An accepted line that has been ended or has expired counts as no line, so a
					// new request can be sent.
					if (userData.chatLine.endedBy != 0
					        || userData.chatLine.expired != 0) {
						stat = ChatLineAvailability.None;
					} else {
						stat = ChatLineAvailability.Opened;
					}
				} else if (userData.chatLine.status
				        .equalsIgnoreCase("declined")) {
					stat = ChatLineAvailability.None;
				} else if (userData.chatLine.status
				        .equalsIgnoreCase("pending")) {
					// The own id is read with a default of -1. A pending request whose sender is
					// someone else was received by the current user.
					if (userData.chatLine.sender.id != StorageManager
					        .getFromPreference(AppPreferences.ID, -1)) {
						stat = ChatLineAvailability.Received;
					} else {
						stat = ChatLineAvailability.Sent;
					}
				} else {
					// Any status string other than accepted, declined or pending is treated as a
					// request already sent.
					stat = ChatLineAvailability.Sent;
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Sets the window width to the profile dialog dimension and keeps the current height.
		// onCreateView sets the same width, and this step applies it again once the dialog is
		// started.
		if (getDialog() != null) {
			WindowManager.LayoutParams wmlp = getDialog().getWindow()
			        .getAttributes();

			getDialog()
			        .getWindow()
			        .setLayout(
			                getResources().getDimensionPixelSize(
			                        R.dimen.dialog_profile_width), wmlp.height);
		}
	}

	/**
	 * requestFeature has to run before the window gets its content, which is why the no-title flag
	 * is set here rather than in onCreateView.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().setBackgroundDrawableResource(
		        R.drawable.dialog_quick);

		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);

		dialog.setCancelable(true);
		return dialog;
	}

	private UserProfileJsonObject.Data userData;
	private boolean allowBlock = true;
	/**
	 * Holds the label of the first overflow entry. It switches between ignore and accept as the
	 * relation's ignoring flag changes.
	 */
	private String ignoreAllowRequests = OVERFLOW_IGNORE;

	/**
	 * Its text, background and enabled state always follow stat: fillFields, the polling task,
	 * blockUser and openChatLine all change it.
	 */
	public Button btnOpenChatLine;

	/**
	 * These strings are the overflow entries given to the adapter, and onItemClick compares
	 * against them to pick an action.
	 */
	public static final String OVERFLOW_BLOCK = "block";
	public static final String OVERFLOW_REPORT = "report";
	public static final String OVERFLOW_IGNORE = "ignore";
	public static final String OVERFLOW_ACCEPT = "accept";

	/**
	 * Received means the other user asked the current user, and Sent means the current user asked
	 * and is waiting. Unavailable, Opened and None cover blocked or private profiles, an active
	 * line, and no active line.
	 */
	private enum ChatLineAvailability {
		Received, Sent, Unavailable, Opened, None
	}

	/**
	 * Set once in the constructor and later changed by the polling result and by a sent request.
	 * fillFields and the chat line button's click handler read it.
	 */
	private ChatLineAvailability stat;

	private IOnDismissListener dismissListener;

	public interface IOnDismissListener {
		public void onDismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

		// Inflated without a parent; the dialog frame supplies the window around it.
		rootView = inflater.inflate(R.layout.dialog_quick_user_info, null);

		WindowManager.LayoutParams wmlp = getDialog().getWindow()
		        .getAttributes();

		getDialog().getWindow()
		        .setLayout(
		                getResources().getDimensionPixelSize(
		                        R.dimen.dialog_profile_width), wmlp.height);

		// The binding steps run in a fixed order: iniUi binds the views that fillFields writes and
		// iniListeners hooks up.
		if (userData != null) {
			iniUi();
			fillFields();
			iniListeners();
		} else {
			dismiss();
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private LinearLayout sub_header;

	/**
	 * Reads the badge settings back from the arguments first, since the fields may be empty after
	 * the fragment is rebuilt.
	 */
	private void iniUi() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mShowBadge = bundle.getBoolean(SHOW_BADGE);
            mCity = bundle.getString(CITY, "");
        }

		btnOpenChatLine = (Button) rootView.findViewById(R.id.btn_open_line);

		// When the card shows the current user's own profile, the action buttons and divider are
		// hidden, and allowBlock drops block and report from the overflow menu.
		if (userData.id == StorageManager.getFromPreference("id",
		        0)) {
			rootView.findViewById(R.id.ll_dialog_profile_btns_container)
			        .setVisibility(View.GONE);

			rootView.findViewById(R.id.v_profile_popup_divider_to_hide)
			        .setVisibility(View.GONE);

			allowBlock = false;
		}

		iv_user_avatar = (ImageView) rootView.findViewById(R.id.iv_quick_avatar);
        mBadge = rootView.findViewById(R.id.iv_badge);
        // The badge shows only when it was requested and the user has a nickname, because the
        // explanation text needs the nickname.
        if (mShowBadge && !TextUtils.isEmpty(userData.nickname)) {
            mBadge.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(mCity)) {
                // Only with a known city does tapping the avatar open a note built from the
                // nickname and city.
                rootView.findViewById(R.id.user_avatar_wrapper).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IcebergDialog dialog = IcebergDialog.getSimpleInstance(ResHelper.getString(
                                R.string.user_is_local_in_city, userData.nickname, mCity), R.string.dialog_button_gotit);
                        dialog.setTitleContent(null);
                        dialog.show(getFragmentManager());
                    }
                });
            }
        } else {
            mBadge.setVisibility(View.GONE);
        }
		user_name_surname = (ProximaNovaTextViewSemibold) rootView
		        .findViewById(R.id.tv_quick_name);
		user_sq_rating_count = (ProximaNovaTextViewSemibold) rootView
		        .findViewById(R.id.tv_quick_info_sq);
		user_joined_count = (ProximaNovaTextViewSemibold) rootView
		        .findViewById(R.id.tv_quick_info_joined_count);
		user_hosted_count = (ProximaNovaTextViewSemibold) rootView
		        .findViewById(R.id.tv_quick_info_hosted_count);
		user_about = (JustifiedTextView) rootView
		        .findViewById(R.id.tv_quick_about);

		user_about.setAlignment(Paint.Align.LEFT);
		// Loads the regular typeface from the app assets each time the card is built, because
		// JustifiedTextView takes its font through this call.
		user_about.setTypeFace(Typeface.createFromAsset(getContext()
		        .getAssets(), "fonts/ProximaNova-Regular.otf"));

		user_status_text = (ProximaNovaTextViewRegular) rootView
		        .findViewById(R.id.tv_quick_profile_status);
		user_status = rootView.findViewById(R.id.v_quick_status);
		overflow = (CustomSpinner) rootView
		        .findViewById(R.id.sp_quick_user_info_overflow);
		sub_header = (LinearLayout) rootView
		        .findViewById(R.id.ll_quick_user_info_sub_header);
	}

	/**
	 * Needs iniUi to have run, since every view written here is bound there.
	 */
	private void fillFields() {
		Picasso.with(getActivity()).load(Uri.parse(userData.avatar)).fit()
		        .centerCrop()
		        .placeholder(R.drawable.default_avatar_on_fail_load)
		        .transform(new RoundedTransformation(100, 0))
		        .into(iv_user_avatar);

		user_name_surname.setText(userData.nickname);

		// The server sends the string "false" when a count is missing, and the card then shows
		// "N/A". A real SQ value is formatted by Utils.getSqInLongFormat.
		user_sq_rating_count
		        .setText(userData.sq.equals("false") ? "N/A" : Utils
		                .getSqInLongFormat(userData.sq));
		user_joined_count
		        .setText(userData.joined.equals("false") ? "N/A"
		                : userData.joined);
		user_hosted_count
		        .setText(userData.hosted.equals("false") ? "N/A"
		                : userData.hosted);
		// With no about text, the text and the divider above it are both hidden so no empty gap is
		// left.
		if (TextUtils.isEmpty(userData.about)) {
			user_about.setVisibility(View.GONE);

			rootView.findViewById(R.id.v_profile_popup_divider_to_hide)
			        .setVisibility(View.GONE);

		} else {
			user_about.setText(userData.about);

		}
		user_about.setMaxLines(6);

		// Only "online", in any case, gives the green dot. Any other value, null included, gives
		// grey, because equalsIgnoreCase on a null argument returns false.
		if ("online".equalsIgnoreCase(userData.presence)) {
			user_status.setBackgroundResource(R.drawable.circle_green);
		} else {
			user_status.setBackgroundResource(R.drawable.circle_grey);
		}
		if(userData.presence != null) {
			// Upper-cases the first letter for display, for example "offline" becomes "Offline".
			// The capitalized value is written back into userData.
			userData.presence = userData.presence.substring(0, 1).toUpperCase()
					+ userData.presence.substring(1, userData.presence.length());

			user_status_text.setText(userData.presence);
		}

		// A user who is already ignored gets "accept" as the first overflow entry, so the same
		// entry undoes the ignore.
		if (userData.relations.ignoring) {
			ignoreAllowRequests = OVERFLOW_ACCEPT;
		} else {
			ignoreAllowRequests = OVERFLOW_IGNORE;
		}

		setOverflowMenu();

		// Sent is the only state that starts polling, because only a sent request is waiting on
		// the other user's answer.
		switch (stat) {
		case Unavailable:
			btnOpenChatLine.setEnabled(false);
			btnOpenChatLine
			        .setBackgroundResource(R.drawable.dialog_btn_neutral);
			btnOpenChatLine.setText(R.string.dialog_button_unavailable);
			break;
		case Opened:
			btnOpenChatLine.setText(R.string.profile_popip_chatline_view);
			btnOpenChatLine.setEnabled(true);
			break;
		case Received:
			btnOpenChatLine.setText(R.string.profile_popup_chatline_received);
			btnOpenChatLine.setEnabled(false);
			break;
		case Sent:
			btnOpenChatLine.setText(R.string.profile_popup_chatline_sent);
			btnOpenChatLine.setEnabled(false);
			startCheck();
			break;
		case None:
			btnOpenChatLine.setText(R.string.profile_popup_chatline_open);
			btnOpenChatLine
			        .setBackgroundResource(R.drawable.dialog_btn_positive);
			btnOpenChatLine.setEnabled(true);
			break;
		}

		// The listener removes itself on its first call, so the tip check runs once after the sub
		// header is laid out and its screen position is known.
		ViewTreeObserver vto = sub_header.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				sub_header.getViewTreeObserver().removeGlobalOnLayoutListener(
				        this);

				// The tip opens only if it has not been shown before. The stored flag, written
				// after launch, stops it from appearing again.
				if (!StorageManager.getTipState(getActivity(),
				        AppPreferences.TIP_DIALOG)) {
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							// getLocationOnScreen fills x and y, and only the y value is passed on
							// so the tip can line up with the sub header.
							int[] location = new int[2];
							sub_header.getLocationOnScreen(location);

							Intent it = new Intent(getActivity(),
							        TipActvity.class);
							it.putExtra(Extras.TIP_TYPE, TipActvity.TIP_DIALOG);
							it.putExtra(Extras.LOCATION_Y, location[1]);
							startActivity(it);

							StorageManager.storeTipState(getActivity(),
							        AppPreferences.TIP_DIALOG, true);

						}
					}, 200);
				}
			}
		});

	}

	/**
	 * Builds the entries in order: the ignore or accept toggle first, then block and report unless
	 * the card shows the user's own profile. It is called again after each toggle so the first
	 * label stays current.
	 */
	private void setOverflowMenu() {
		List<String> list = new ArrayList<String>();

		list.add(ignoreAllowRequests);

		if (allowBlock) {
			list.add(OVERFLOW_BLOCK);
			list.add(OVERFLOW_REPORT);
		}

		OverflowSpinnerAdapter adapter = new OverflowSpinnerAdapter(
		        getActivity(), list,
		        new OverflowSpinnerAdapter.OnItemClickListener() {

			        @Override
			        public void onItemClick(String data) {
				        overflow.onDetachedFromWindow();
				        // Accept and ignore both go to switchChatlineStatus, which chooses POST or
				        // DELETE from the current ignoring flag rather than from the label.
				        if (OVERFLOW_ACCEPT.equals(data)) {
					        switchChatlineStatus();
				        } else if (OVERFLOW_IGNORE.equals(data)) {
					        switchChatlineStatus();
				        } else if (OVERFLOW_BLOCK.equals(data)) {
					        // Blocking first asks for confirmation, and blockUser runs only from
					        // the positive button.
					        IcebergDialog dialog = new IcebergDialog();
					        dialog.setTitle(R.string.dialog_title_notice);
					        dialog.setMessage(R.string.dialog_mess_user_blocked);
					        dialog.setPositiveButton(R.string.dialog_button_ok,
					                new OnActionClickListener() {

						                @Override
						                public void onActionClick() {
							                blockUser();
						                }
					                });
					        dialog.show(getFragmentManager());
				        } else if (OVERFLOW_REPORT.equals(data)) {

					        View content = LayoutInflater.from(getActivity())
					                .inflate(R.layout.dialog_report_user, null);
					        final EditText violationMessage = (EditText) content
					                .findViewById(R.id.et_dialog_report_violation);
					        final TextView charsLeft = (TextView) content
					                .findViewById(R.id.tv_characters_left);
					        TextView readTerms = (TextView) content
					                .findViewById(R.id.tv_read_terms);

					        readTerms
					                .setOnClickListener(new View.OnClickListener() {
						                @Override
						                public void onClick(View v) {

							                Intent intent = new Intent(
							                        getActivity(),
							                        PrivacyAndPolicyActivity.class);
							                intent.putExtra(
							                        PrivacyAndPolicyActivity.SHOW_TYPE,
							                        PrivacyAndPolicyActivity.TERMS_AND_CONDIONS);
							                startActivity(intent);
						                }
					                });

					        // The counter shows the limit minus the current length, so typing 10
					        // characters shows 230 left.
					        final int lengthLimit = 240;

					        String value = String.format(
					                getString(R.string.characters_left),
					                lengthLimit);
					        charsLeft.setText(value);

					        violationMessage
					                .addTextChangedListener(new TextWatcher() {

						                @Override
						                public void onTextChanged(
						                        CharSequence s, int start,
						                        int before, int count) {
						                }

						                @Override
						                public void beforeTextChanged(
						                        CharSequence s, int start,
						                        int count, int after) {
						                }

						                @Override
						                public void afterTextChanged(Editable s) {
							                int count = lengthLimit - s.length();
							                String value = String
							                        .format(getString(R.string.characters_left),
							                                count);
							                charsLeft.setText(value);
						                }
					                });

					        IcebergDialog dialog = new IcebergDialog();
					        dialog.setTitle(R.string.dialog_title_event_report_user);
					        dialog.setMessageContent(content);
					        dialog.setVerticalButtonsOrientation(false);

					        // Here the positive button only closes the dialog, and the report is
					        // sent from the negative button.
					        dialog.setPositiveButton(R.string.dialog_button_nevermind);
					        dialog.setNegativeButton(
					                R.string.dialog_button_report,
					                new OnActionClickListener() {
						                @Override
						                public void onActionClick() {

							                // An empty message shows a notice and sends nothing,
							                // so the report dialog stays the only way to retry.
							                if (TextUtils
							                        .isEmpty(violationMessage
							                                .getText().toString())) {
								                IcebergDialog errorDialog = new IcebergDialog();
								                errorDialog
								                        .setTitle(R.string.dialog_title_notice);
								                errorDialog
								                        .setMessage(R.string.dialog_report_violation_empty_message);
								                errorDialog
								                        .setVerticalButtonsOrientation(true);
								                errorDialog
								                        .setPositiveButton(R.string.dialog_button_gotit);
								                errorDialog.show(
								                        getFragmentManager());
							                } else {
								                reportUser(violationMessage
								                        .getText().toString());
							                }
						                }
					                });
					        dialog.show(getFragmentManager());
				        }
			        }
		        });

		overflow.setAdapter(adapter);
	}

	/**
	 * Sends a POST with type "user", the reported user's id as ref, and the typed message, with
	 * the access token in the query string. The progress indicator is shown first and hidden in
	 * both callbacks.
	 */
	private void reportUser(String message) {
		EventBus.getDefault().post(new ShowProgressEvent(true));

		String URL = "/user-reports/?t="
		        + StorageManager.getFromPreference(
		                App.getAppPreferences().ACCESS_TOKEN, "");

		String idUser = String.valueOf(userData.id);

		VolleyRequestData volleyRequestData = new VolleyRequestData(
		        "https://www.app-service.example/mobile-api", URL, Request.Method.POST,
		        VolleyRequestData.getDefaultVolleyHeaders(),
		        SignOutJsonObject.class);

		volleyRequestData.putAttribute("type", "user");
		volleyRequestData.putAttribute("ref", idUser);
		volleyRequestData.putAttribute("message", message);

		// the reply may come after the card was closed: it goes to the screen the card was shown on
		final FragmentActivity activity = getActivity();
		UniversalRestClient restClient = new UniversalRestClient(activity);
		restClient.setVolleyRequestData(volleyRequestData);

		restClient.setVolleyResponseListener(new VolleyResponseListener() {

			@Override
			public <T extends ResponseObject> void onResponseListener(
			        T response) {
				// The progress indicator is hidden with a sticky event, so a subscriber that
				// registers after the reply still receives it.
				EventBus.getDefault().postSticky(new ShowProgressEvent(false));

				IcebergDialog dialog = new IcebergDialog();
				dialog.setTitle(R.string.dialog_title_thank_you);
				dialog.setMessage(R.string.dialog_report_violation_success);
				dialog.setVerticalButtonsOrientation(true);

				dialog.setPositiveButton(R.string.dialog_button_gotit);
				dialog.show(activity.getSupportFragmentManager());
			}

			@Override
			public void onResponseErrorListener(String exceptionInfo, String TAG, String errorInfo) {
				EventBus.getDefault().postSticky(new ShowProgressEvent(false));
				Utils.exceptionParser(activity, exceptionInfo);
			}
		});

		restClient.exec();
	}

	/**
	 * Static, so one polling task is shared by every instance of this dialog. startCheck,
	 * restartCheck and stopCheck are the only methods that replace or clear it.
	 */
	private static CheckUserRequestTask checkTask;

	// Polls the user's profile until the pending chat line request is answered.
	class CheckUserRequestTask extends
	        AsyncTask<Void, Void, CheckUserRequestTask.UserChatLineStatus> {

		/**
		 * Time in milliseconds to wait after each reply before polling again.
		 */
		private final int CHECK_INTERVAL = 4000;
		private final int userId;
		/**
		 * Written by the response callback and read by the polling loop on the background thread,
		 * so it is volatile to keep the loop from missing the change.
		 */
		private volatile UserChatLineStatus status;
		/**
		 * Guarded by the task's own monitor. The callbacks set it and notify, and the loop waits
		 * on it and then clears it.
		 */
		private boolean replied;

		public CheckUserRequestTask(int uId) {
			userId = uId;
		}

		@Override
		protected UserChatLineStatus doInBackground(Void... params) {

			// Each round sends one profile request, blocks until its callback reports back, then
			// sleeps CHECK_INTERVAL. A reply that is still pending leaves status null, so the loop
			// runs another round.
			while (!isCancelled() && status == null) {
				WebUtils.getUserQuickInfo(userId, getActivity(),
				        new VolleyResponseListener() {

					        @Override
					        public <T extends ResponseObject> void onResponseListener(
					                T response) {
						        // Once cancelled or answered, later replies are ignored so the
						        // first result stands.
						        if (!isCancelled() && status == null) {
							        UserProfileJsonObject userProfile = (UserProfileJsonObject) response;
							        // A missing chat line or one that was accepted and then ended
							        // or expired yields id -1 and false, which turns the button
							        // back to its open state.
							        if (userProfile.data.chatLine == null) {
								        status = new UserChatLineStatus(-1,
								                false);
							        } else if (userProfile.data.chatLine.status
							                .equalsIgnoreCase("accepted")) {
								        if (userProfile.data.chatLine.endedBy == 0
								                && userProfile.data.chatLine.expired == 0) {
									        // JE PRIJMUTO
									        status = new UserChatLineStatus(
									                userProfile.data.chatLine.id,
									                true);
								        } else {
									        status = new UserChatLineStatus(-1,
									                false);
								        }
							        } else if (userProfile.data.chatLine.status
							                .equalsIgnoreCase("declined")) {
								        // JE ODMITNUTO
								        status = new UserChatLineStatus(-1,
								                false);
							        }
						        }
						        // Wakes the loop whatever the reply held, since the loop waits for
						        // every reply, not just a final answer.
						        synchronized (CheckUserRequestTask.this) {
							        replied = true;
							        CheckUserRequestTask.this.notify();
						        }
					        }

					        @Override
					        public void onResponseErrorListener(
					                String exceptionInfo, String TAG, String errorInfo) {
						        Utils.exceptionParser(getActivity(),
						                exceptionInfo);

						        // An error also wakes the loop, which then sleeps and tries again
						        // rather than stopping.
						        synchronized (CheckUserRequestTask.this) {
							        replied = true;
							        CheckUserRequestTask.this.notify();
						        }
					        }
				        }, false);

				// The while loop guards against waking without a reply. cancel(true) interrupts
				// the thread, and the stack trace is printed only if that interruption did not
				// come from cancelling.
				synchronized (this) {
					try {
						while (!replied) {
							wait();
						}
					} catch (InterruptedException e) {
						if (!isCancelled() && status == null) {
							e.printStackTrace();
						}
					}
					// Cleared so the next round waits for its own reply.
					replied = false;
				}

				if (!isCancelled() && status == null) {
					try {
						Thread.sleep(CHECK_INTERVAL);
					} catch (InterruptedException e) {
						if (!isCancelled() && status == null) {
							e.printStackTrace();
						}
					}
				}

			}

			// When the task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so
			// onPostExecute only receives a status set by a callback.
			return status;
		}

		@Override
		protected void onPostExecute(final UserChatLineStatus status) {
			if (userData != null) {

				// Copied into a final local so the animation listener can read it.
				final boolean accepted = status.wasAccepted;

				ValueAnimator fadeOut = ObjectAnimator.ofFloat(
				        btnOpenChatLine, "alpha", 1f, 0f);

				ValueAnimator fadeIn = ObjectAnimator.ofFloat(
				        btnOpenChatLine, "alpha", 0f, 1f);

				fadeOut.addListener(new AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					// Runs when the fade-out ends, so the button's text and state change while it
					// is invisible, before the fade-in. An accepted line also stores its id, which
					// the Opened click compares against the open chat line.
					@Override
					public void onAnimationEnd(Animator animation) {
						if (accepted) {
							stat = ChatLineAvailability.Opened;
							userData.chatLine.id = status.chatLineId;
							btnOpenChatLine
							        .setText(R.string.profile_popip_chatline_view);
							btnOpenChatLine.setEnabled(true);
						} else {
							stat = ChatLineAvailability.None;
							btnOpenChatLine
							        .setText(R.string.profile_popup_chatline_open);
							btnOpenChatLine
							        .setBackgroundResource(R.drawable.dialog_btn_positive);
							btnOpenChatLine.setEnabled(true);
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});

				// setDuration on the set applies 300 ms to each child, and the fade-out plays
				// before the fade-in, so the whole change takes about 600 ms.
				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.setDuration(300);
				animatorSet.play(fadeOut).before(fadeIn);

				animatorSet.start();
			}
		}

		/**
		 * The answer passed back from the polling task. The chat line id is used only when
		 * wasAccepted is true, and is -1 otherwise.
		 */
		public class UserChatLineStatus {
			public int chatLineId;
			public boolean wasAccepted;

			public UserChatLineStatus(int id, boolean accepted) {
				this.chatLineId = id;
				this.wasAccepted = accepted;
			}
		}
	}

	private void iniListeners() {
		// A tap anywhere on the card's root view closes it.
		rootView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();

				EventBus.getDefault().unregister(this);
			}
		});

		// Opens the SQ dialog with the whole profile passed as JSON in its arguments. The sub
		// header and the about text share this listener.
		OnClickListener onSqClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Bundle args = new Bundle();
				UserSocialQuotientDialog sq = new UserSocialQuotientDialog();
				args.putString(Extras.USER_DATA, new Gson().toJson(userData));
				sq.setArguments(args);
				sq.show(getFragmentManager(), "SQ");

			}
		};

		rootView.findViewById(R.id.ll_quick_user_info_sub_header)
		        .setOnClickListener(onSqClickListener);

		rootView.findViewById(R.id.tv_quick_about).setOnClickListener(
		        onSqClickListener);

		btnOpenChatLine.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opened opens the chat line, and None opens the request form. The other states
				// leave the button disabled.
				switch (stat) {
				case Opened:

					// startId -1 means the current ChatLineActivity already shows this line, 0
					// means a ChatLineActivity is started from another screen, and 1 means the
					// current ChatLineActivity shows another line and is finished after the new
					// one starts.
					int startId = -1;

					if (!(getActivity() instanceof ChatLineActivity)) {
						startId = 0;
					} else {
						ChatLineActivity a = (ChatLineActivity) getActivity();
						if (a.getCurrentChatLineId() != userData.chatLine.id) {
							startId = 1;
						}
					}

					if (startId != -1) {

						Intent it = new Intent(getActivity(),
						        ChatLineActivity.class);
						it.putExtra(Extras.EXTRA_CHATLINE_OPONENT_ID, userData.id);
						it.putExtra(Extras.EXTRA_CHATLINE_OPONENT_AVATAR, userData.avatar);
						it.putExtra(Extras.EXTRA_CHATLINE_OPONENT_NAME, userData.nickname);
						startActivity(it);

						if (startId == 1) {
							getActivity().finish();
						}
					}

					// The card closes in each Opened case, including when the line is already on
					// screen.
					dismiss();

					break;

				case None:
				default:

					IcebergDialog d = new IcebergDialog();
					d.setVerticalButtonsOrientation(false);
					d.setTitle(R.string.dialog_title_chatline_request);

					View view = ((LayoutInflater) getActivity()
					        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					        .inflate(R.layout.dialog_openchat, null);

					final ProximaNovaTextViewRegular tvLeft = (ProximaNovaTextViewRegular) view
					        .findViewById(R.id.tv_characters_left);

					// The counter works as in the report form, for example 20 typed characters
					// show 120 left.
					final int lengthLimit = 140;

					String value = String.format(
					        getString(R.string.characters_left), lengthLimit);
					tvLeft.setText(value);

					final ProximalNovaEditText etMessage = (ProximalNovaEditText) view
					        .findViewById(R.id.ed_chatline_mess);
					etMessage.addTextChangedListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s, int start,
						        int before, int count) {
						}

						@Override
						public void beforeTextChanged(CharSequence s,
						        int start, int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
							int count = lengthLimit - s.length();
							String value = String.format(
							        getString(R.string.characters_left), count);
							tvLeft.setText(value);
						}
					});

					d.setMessageContent(view);
					// The send action is on the negative button, and the positive button only
					// closes the form.
					d.setNegativeButton(R.string.dialog_button_send,
					        new OnActionClickListener() {
						        @Override
						        public void onActionClick() {
							        openChatLine(etMessage.getText().toString());
						        }
					        });
					d.setPositiveButton(R.string.dialog_button_nevermind);
					d.show(getFragmentManager(), "s");

					break;

				}
			}

		});

	}

	/**
	 * Sends a POST to the block path built from the stored own id (default 0) and the shown user's
	 * id. On success it stops polling, shows the button as unavailable, and posts UserBlockedEvent
	 * with the id and avatar.
	 */
	private void blockUser() {
		EventBus.getDefault().post(new ShowProgressEvent(true));
		String URL = "/users/"
		        + StorageManager.getFromPreference(
		                App.getAppPreferences().ID, 0);
		URL += "/block/" + userData.id + "/";
		URL += "?t="
		        + StorageManager.getFromPreference(
		                App.getAppPreferences().ACCESS_TOKEN, "");

		VolleyRequestData volleyRequestData = new VolleyRequestData(
		        "https://www.app-service.example/mobile-api", URL, Request.Method.POST,
		        VolleyRequestData.getDefaultVolleyHeaders(), null);

		UniversalRestClient restClient = new UniversalRestClient(getActivity());
		restClient.setVolleyRequestData(volleyRequestData);

		restClient.setVolleyResponseListener(new VolleyResponseListener() {
			@Override
			public <T extends ResponseObject> void onResponseListener(
			        T data) {
				stopCheck();
				btnOpenChatLine.setEnabled(false);
				btnOpenChatLine
						.setBackgroundResource(R.drawable.dialog_btn_neutral);
				btnOpenChatLine.setText(R.string.dialog_button_unavailable);
				EventBus.getDefault().postSticky(new ShowProgressEvent(false));
				EventBus.getDefault().post(
						new UserBlockedEvent(userData.id, userData.avatar));
			}

			@Override
			public void onResponseErrorListener(String exceptionInfo, String TAG, String errorInfo) {
				EventBus.getDefault().postSticky(new ShowProgressEvent(false));
				Utils.exceptionParser(getActivity(), exceptionInfo);
			}
		});
		restClient.exec();
	}

	/**
	 * Sends a POST to the line path with the typed message. On success stat becomes Sent and
	 * polling starts, so the button changes once the other user answers.
	 */
	private void openChatLine(String mess) {
		EventBus.getDefault().post(new ShowProgressEvent(true));
		String URL = "/users/"
		        + StorageManager.getFromPreference(
		                App.getAppPreferences().ID, 0);
		URL += "/line/" + userData.id + "/";
		URL += "?t="
		        + StorageManager.getFromPreference(
		                App.getAppPreferences().ACCESS_TOKEN, "");

		VolleyRequestData volleyRequestData = new VolleyRequestData(
		        "https://www.app-service.example/mobile-api", URL, Request.Method.POST,
		        VolleyRequestData.getDefaultVolleyHeaders(), null);

		volleyRequestData.putAttribute("message", mess);

		UniversalRestClient restClient = new UniversalRestClient(getActivity());
		restClient.setVolleyRequestData(volleyRequestData);

		restClient.setVolleyResponseListener(new VolleyResponseListener() {
			@Override
			public <T extends ResponseObject> void onResponseListener(
			        T data) {
				stat = ChatLineAvailability.Sent;
				btnOpenChatLine.setText(R.string.profile_popup_chatline_sent);
				btnOpenChatLine.setEnabled(false);
				startCheck();
				EventBus.getDefault().postSticky(new ShowProgressEvent(false));
				Analytics.trackEvent("Chatline", "Opened", null);
			}

			@Override
			public void onResponseErrorListener(String exceptionInfo, String TAG, String errorInfo) {
				EventBus.getDefault().postSticky(new ShowProgressEvent(false));
				Utils.exceptionParser(getActivity(), exceptionInfo);
			}
		});
		restClient.exec();
	}

	/**
	 * Not ignoring sends a POST to start ignoring, and ignoring sends a DELETE to stop. For
	 * example, with ignoring false a successful POST flips the flag to true, and the rebuilt menu
	 * then starts with "accept".
	 */
	private void switchChatlineStatus() {
		int method = 0;
		if (!userData.relations.ignoring)
			method = Request.Method.POST;
		else
			method = Request.Method.DELETE;

		EventBus.getDefault().post(new ShowProgressEvent(true));

		String URL = "/users/"
		        + StorageManager.getFromPreference(
		                App.getAppPreferences().ID, 0);
		URL += "/ignore/" + userData.id + "/";
		URL += "?t="
		        + StorageManager.getFromPreference(
		                App.getAppPreferences().ACCESS_TOKEN, "");

		VolleyRequestData volleyRequestData = new VolleyRequestData(
		        "https://www.app-service.example/mobile-api", URL, method,
		        VolleyRequestData.getDefaultVolleyHeaders(), null);

		UniversalRestClient restClient = new UniversalRestClient(getActivity());
		restClient.setVolleyRequestData(volleyRequestData);

		restClient.setVolleyResponseListener(new VolleyResponseListener() {
			@Override
			public <T extends ResponseObject> void onResponseListener(T data) {
				// The local flag flips only after the server replies, so a failed request leaves
				// the menu unchanged.
				userData.relations.ignoring = !userData.relations.ignoring;
				if (userData.relations.ignoring) {
					ignoreAllowRequests = OVERFLOW_ACCEPT;
				} else {
					ignoreAllowRequests = OVERFLOW_IGNORE;
				}
				setOverflowMenu();
				EventBus.getDefault().postSticky(new ShowProgressEvent(false));
			}

			@Override
			public void onResponseErrorListener(String exceptionInfo, String TAG, String errorInfo) {
				EventBus.getDefault().postSticky(new ShowProgressEvent(false));
				Utils.exceptionParser(getActivity(), exceptionInfo);
			}
		});
		restClient.exec();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Polling stops before the dialog is torn down so the task does not keep sending requests
		// for a closed card. The optional listener is called after the base class finishes
		// dismissing.
		stopCheck();

		super.onDismiss(dialog);
		if (dismissListener != null) {
			dismissListener.onDismiss();
		}
	}

	/**
	 * A new task starts only when none exists or the current one is cancelled or finished. A
	 * pending or running task is left as is, even if it was started for another user.
	 */
	private void startCheck() {
		if (checkTask == null
		        || (checkTask != null && checkTask.isCancelled())
		        || (checkTask != null && checkTask.getStatus() == Status.FINISHED)) {
			restartCheck();
		}
	}

	/**
	 * Cancels any existing task first so two loops never run, then starts one only while a profile
	 * is loaded.
	 */
	private void restartCheck() {
		stopCheck();
		if (userData != null) {
			checkTask = new CheckUserRequestTask(userData.id);
			checkTask.execute();
		}
	}

	/**
	 * cancel(true) also interrupts the loop's wait or sleep. Clearing the reference lets the next
	 * startCheck create a new task.
	 */
	private void stopCheck() {
		if (checkTask != null) {
			if (!checkTask.isCancelled()) {
				checkTask.cancel(true);
			}
			checkTask = null;
		}
	}

	public void setDismissListener(IOnDismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	@Override
	public void onResume() {
		// The page view is recorded on every resume, not just the first.
		Analytics.trackPageView(Pages.USER_DETAILS_POP_UP);
		super.onResume();
	}
}
