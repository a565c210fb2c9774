/*
 * Horizontal strip of event participant avatars built from a list of ParticipantItem. Callers set
 * flags, mode, city, avatar and click listener through the setters and then call setItems, which
 * throws away the old row, optionally puts the current user's own entry first, and inflates one
 * view per participant. Avatars load through Picasso; each clickable avatar forwards clicks to one
 * View.OnClickListener, and participant images carry their item as the tag. While interactions are
 * allowed, touch handling keeps the parent from taking over drags.
 */
package com.zalnotec.iceberg.fragments.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.fragments.utils.Converter;
import com.zalnotec.iceberg.fragments.utils.RoundedTransformation;
import com.zalnotec.iceberg.net.requestor.beans.CityEventsJsonObject;
import com.zalnotec.iceberg.utils.Utils;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AutoGalleryHorizontalScrollView extends HorizontalScrollView {

	private LinearLayout myGallery; // The row of participant views placed
											// inside the scrollview.

	private ArrayList<ParticipantItem> mItems = null;

	private ArrayList<View> itemViews;// Views currently added to the gallery.
	/**
	 * Avatar of the current user, shown in the own entry when joined or waiting for approval.
	 */
	private Uri myAvatarUri;
	private int mActiveFeature = 0;

	private View.OnClickListener onItemClickListener;
	private static final int SWIPE_THRESHOLD_VELOCITY = 100;
	private static final int SWIPE_MIN_DISTANCE = 5;
	/**
	 * These flags are read while views are built, so they must be set before setItems.
	 */
	private boolean joinEnabled, isJoined, waitingForApproval,
	        hidePendingParticipants, mShowBadge;
	private boolean isOnDeteilsScreen = false;

	public void setCurrentMode(ShowMode currentMode) {
		mCurrentMode = currentMode;
	}

	// Use this mode to switch between big and small view of contacts.
	public ShowMode mCurrentMode = ShowMode.LIST_ITEM;

	private boolean allowViewItteractions = true;
	private boolean mFirstItemMarginMode = false;
	/**
	 * A badge is shown only where a city id equals this value.
	 */
	private int cityId = -1;

    /**
     * Rebuilds everything on each call: a new itemViews list and row, with old children removed.
     * moreItems must be non-null; setters called afterwards take effect only on the next call.
     */
    public void setItems(ArrayList<ParticipantItem> moreItems) {
		itemViews = new ArrayList<View>();
		myGallery = new LinearLayout(getContext());
		myGallery.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		myGallery.setOrientation(LinearLayout.HORIZONTAL);
		removeAllViews();
		mItems = moreItems;
		int size = mItems.size();
		if (joinEnabled) {
			// add im in view
			View imInItem = getImInItem();
			myGallery.addView(imInItem);
			itemViews.add(imInItem);
			// updateImInView makes the view visible, so hiding it has to happen after this call.
			updateImInView(imInItem);
			if (!isJoined() && !isWaitingForApproval()) {
				imInItem.setVisibility(View.GONE);
			} else {
				// When neither the stored user city nor this gallery's city was set, both are -1
				// and count as a match for the badge.
				int cityUserId = StorageManager.getFromPreference(
						"user_city_id", -1);
				imInItem.setVisibility(View.VISIBLE);
				setBadgeVisibility(imInItem, mShowBadge && cityId==cityUserId);
			}
		}
		// Other photos
		for (int i = 0; i < size; i++) {
			ParticipantItem item = mItems.get(i);
			// Skipped items leave gaps, so each view gets its list index, not its position in the
			// row.
			if (hidePendingParticipants && item.isPending()) {
				continue;
			}
			View view = insertPhoto(item, i);
			// The city null check comes before getCityId, which reads participant.city.id.
			setBadgeVisibility(view, mShowBadge && item !=null && item.participant.city != null && cityId==item.getCityId());
			myGallery.addView(view);
			itemViews.add(view);
		}
		addView(myGallery);
		

	}

	private void updateMyView() {
		View imInItem = getImInItem();
		updateImInView(imInItem);
		if (isJoined() || isWaitingForApproval()) {
			myGallery.addView(imInItem);
			itemViews.add(imInItem);
		}
		updateImInView(imInItem);
	}

	/**
	 * Joined shows the user's avatar and city badge; waiting shows the avatar with the pending
	 * indicator; joined-enabled but neither shows the view without loading an avatar. With join
	 * disabled the view is hidden.
	 */
	private void updateImInView(View imInItem) {
		if (joinEnabled) {
			imInItem.setVisibility(View.VISIBLE);
			ImageView imageView = (ImageView) imInItem
					.findViewById(R.id.ivImInImage);
			View indicator = imInItem
					.findViewById(R.id.iv_meeting_card_user_avatar_image_indicator);
			indicator.setVisibility(View.GONE);
			// Joined takes precedence when both joined and waiting are set.
			if (isJoined) {
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				Picasso
						.with(getContext())
						.load(myAvatarUri)
						.fit()
						.centerCrop()
						.error(R.drawable.default_avatar_on_fail_load)
						.transform(
								new RoundedTransformation(1000,
										0)).into(imageView);
				setClickListener(imageView);
				int cityUserId = StorageManager.getFromPreference(
						"user_city_id", -1);
				setBadgeVisibility(imInItem, mShowBadge && cityId==cityUserId);
				
			} else if (waitingForApproval) {
				imInItem.setVisibility(View.VISIBLE);
				indicator.setVisibility(View.VISIBLE);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				Picasso
						.with(getContext())
						.load(myAvatarUri)
						.fit()
						.centerCrop()
						.error(R.drawable.default_avatar_on_fail_load)
						.transform(
								new RoundedTransformation(1000,
										0)).into(imageView);
				setClickListener(imageView);
			}

		} else {
			imInItem.setVisibility(View.GONE);
		}

	}

	public LinearLayout getMyGallery() {
		return myGallery;
	}

	public AutoGalleryHorizontalScrollView(Context context) {
		super(context);
	}

	public AutoGalleryHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoGalleryHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Inflated with the row as parent for its layout params but not attached; callers add it
	 * themselves.
	 */
	private View getImInItem() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.participants_im_in,
				myGallery, false);
		setClickListener(view);
		return view;
	}

	// Inflates a participant view with its avatar and status indicator.
	private View insertPhoto(final ParticipantItem item, int pos) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// LIST_ITEM uses the small layout; any other mode uses the full one.
		View view = inflater.inflate(
				mCurrentMode == ShowMode.LIST_ITEM ? R.layout.participants_im_in_small
						: R.layout.participants_im_in, myGallery, false);
		ImageView indicator = (ImageView) view
				.findViewById(R.id.iv_meeting_card_user_avatar_image_indicator);
		View vSQ = view.findViewById(R.id.ll_sq_rating);
		// Pending takes precedence; the rating block appears only for past events on the details
		// screen, green when rated and greyed with an unrated label otherwise.
		if (item.isPending()) {
			indicator.setVisibility(View.VISIBLE);
			indicator.setImageResource(R.drawable.indicator_waiting_for_approval);
			vSQ.setVisibility(View.GONE);
		} else if (item.isInPast() && isOnDeteilsScreen) {
			indicator.setVisibility(View.VISIBLE);
			vSQ.setVisibility(View.VISIBLE);
			TextView tvSQ = (TextView) view.findViewById(R.id.tv_sq);
			tvSQ.setText(Utils.getSqInLongFormat(item.getSQ()));
			View tvUnrated = view.findViewById(R.id.tv_sq_rating_unrated);
			if (item.isRated()) {
				indicator.setImageResource(R.drawable.indicator_rated);
				tvSQ.setTextColor(this.getResources().getColor(
						R.color.iceberg_green));
				tvUnrated.setVisibility(View.GONE);
			} else {
				indicator.setImageResource(R.drawable.indicator_unrated);
				tvSQ.setTextColor(this.getResources().getColor(
						R.color.sq_color_disabled));
				tvUnrated.setVisibility(View.VISIBLE);
			}
		} else {
			indicator.setVisibility(View.GONE);
			vSQ.setVisibility(View.GONE);
		}
		ImageView imageView = (ImageView) view.findViewById(R.id.ivImInImage);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// Hidden participants get the default avatar and no network load.
		if (item.isHiden()) {
			imageView.setImageResource(R.drawable.default_avatar_on_fail_load);
		} else {
			Picasso
					.with(getContext())
					.load(item.getUri())
					.fit()
					.centerCrop()
					.error(R.drawable.default_avatar_on_fail_load)
					.transform(
							new RoundedTransformation(
									1000,
									Converter.convertDpToPixel(0, getContext())))
					.into(imageView);
		}
		// The click listener can read the participant and its list index back from this tag.
		item.setPosition(pos);
		imageView.setTag(item);
		setClickListener(imageView);
		return view;
	}

	/**
	 * Attaches nothing if interactions are off when the view is built; the forwarding listener
	 * reads onItemClickListener at click time, so that listener may be set after setItems.
	 */
	private void setClickListener(View v) {
		if (allowViewItteractions) {
			v.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					if (onItemClickListener != null) {
						onItemClickListener.onClick(view);
					}
				}
			});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// ACTION_DOWN asks ancestors not to intercept so the drag stays with this strip, and
		// ACTION_UP releases that request. Events are always consumed while interactions are
		// allowed; otherwise they are refused and the strip does not scroll by touch.
		if (allowViewItteractions) {
			int action = ev.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_UP:
				getParent().requestDisallowInterceptTouchEvent(false);
				break;
			}
			super.onTouchEvent(ev);
			return true;
		}
		return false;
	}

	/**
	 * Index 0 is the own entry only if join was enabled at the last setItems; otherwise it is the
	 * first participant view. setItems must have run first.
	 */
	public void updateFirstItem() {
		updateImInView(itemViews.get(0));
	};

	public void setJoinEnabled(boolean joinEnabled) {
		this.joinEnabled = joinEnabled;
	}

	public void setIsAlreadyJoined(boolean checkForIsJoined) {
		this.isJoined = checkForIsJoined;
	}

	public void setMyAvatarUri(Uri myAvatarUri) {
		this.myAvatarUri = myAvatarUri;
	}

	public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public boolean isJoined() {
		return isJoined;
	}

	public enum ShowMode {
		LIST_ITEM, DETAIL_ITEM
	};

	public static class ParticipantItem {
		public CityEventsJsonObject.Data.Events.Participant participant;
		private boolean isPending;
		private int position;
		private boolean isHiden;
		private boolean isRated;
		private boolean isInPast;

		public ParticipantItem(CityEventsJsonObject.Data.Events.Participant participant, boolean isPending,boolean isHiden,boolean isRated,boolean isInPast) {
			this.participant = participant;
			this.isPending = isPending;
			this.isHiden = isHiden;
			this.isRated = isRated;
			this.isInPast = isInPast;
		}

		public boolean isPending() {
			return isPending;
		}

		public Uri getUri() {
			return Uri.parse(participant.avatar);
		}

		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		public boolean isHiden() {
			return isHiden;
		}

		public boolean isRated() {
			return isRated;
		}

		public boolean isInPast() {
			return isInPast;
		}

		public int getId() {
			return participant.id;
		}

		/**
		 * Null or empty gives "0.00", "false" in any case gives "N/A", and any other text such as
		 * "4.50" is returned as is.
		 */
		public String getSQ() {
			return (participant.sq != null && !participant.sq.equals("")) ? (participant.sq
					.equalsIgnoreCase("false")) ? "N/A" : participant.sq
					: "0.00";
		}

		public String getName() {
			return participant.nickname;
		}
		
		/**
		 * Requires participant.city to be non-null.
		 */
		public int getCityId(){
			return participant.city.id;
		}
	}

	public void setAllowViewItteractions(boolean viewViewItteractions) {
		this.allowViewItteractions = viewViewItteractions;
	}

	public void setWaitingForApproval(boolean waitingForApproval) {
		this.waitingForApproval = waitingForApproval;
	}

	public boolean isWaitingForApproval() {
		return waitingForApproval;
	}

	public void setHidePendingParticipants(boolean hidePendingParticipants) {
		this.hidePendingParticipants = hidePendingParticipants;
	}

	public void setIsOnDetailsScreen(boolean isOnDeteilsScreen) {
		this.isOnDeteilsScreen = isOnDeteilsScreen;
	}
	
	public ArrayList<ParticipantItem> getItems(){
		return mItems;
	}
	
	public void setCityId(int id){
		this.cityId = id;
	}
	
	public void setShowBadge(boolean showBadge){
		this.mShowBadge = showBadge;
	}
	
	/**
	 * Layouts without a badge view are left unchanged.
	 */
	private void setBadgeVisibility(View v, boolean needToShow){
		View ivBadge = v.findViewById(R.id.iv_participant_badge);
		if(ivBadge != null){
			ivBadge.setVisibility(needToShow? View.VISIBLE:View.GONE);
		}
	}

}
