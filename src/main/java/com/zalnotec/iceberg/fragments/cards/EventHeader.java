/*
 * Binds one event's data to a meeting card view and handles the card's join, unjoin, participant
 * and profile actions. The constructor reads the current user's id and avatar from stored
 * preferences. It copies the event's participants into accepted and pending avatar lists, plus one
 * id list that holds the accepted ids first and the pending ids after them. setupInnerViewElements
 * must then be called with the inflated item view: it fills the header texts, images and status
 * labels and both participant galleries, and decides what the floating button does. Join and
 * unjoin send REST requests and, on success, change the event object, the lists and the galleries
 * together, then report progress and button state over EventBus. The accept, delete and
 * hide-blocked calls keep the id list, the event arrays and the gallery items in step by index.
 */
package com.zalnotec.iceberg.fragments.cards;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.activities.SQVotingActivity;
import com.zalnotec.iceberg.constants.Extras;
import com.zalnotec.iceberg.events.GoToGalleryEvent;
import com.zalnotec.iceberg.events.GoToUploadPhotoEvent;
import com.zalnotec.iceberg.events.ShowAprooveAlertDialog;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.events.ShowUnjoinButton;
import com.zalnotec.iceberg.events.ShowUserInfoDialogEvent;
import com.zalnotec.iceberg.events.UpdateMeetingList;
import com.zalnotec.iceberg.fragments.utils.Analytics;
import com.zalnotec.iceberg.fragments.utils.Converter;
import com.zalnotec.iceberg.fragments.utils.ResizeTransformation;
import com.zalnotec.iceberg.fragments.utils.RoundedTransformation;
import com.zalnotec.iceberg.fragments.view.AutoGalleryHorizontalScrollView;
import com.zalnotec.iceberg.fragments.view.AutoGalleryHorizontalScrollView.ParticipantItem;
import com.zalnotec.iceberg.fragments.view.AutoGalleryHorizontalScrollView.ShowMode;
import com.zalnotec.iceberg.fragments.view.dialogs.IcebergDialog;
import com.zalnotec.iceberg.net.requestor.beans.City;
import com.zalnotec.iceberg.net.requestor.beans.CityEventsJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.CityEventsJsonObject.Data.Events;
import com.zalnotec.iceberg.net.requestor.beans.CityEventsJsonObject.Data.Events.MainImage.Files;
import com.zalnotec.iceberg.net.requestor.beans.CityEventsJsonObject.Data.Events.Participant;
import com.zalnotec.iceberg.net.requestor.beans.JoinEventObject;
import com.zalnotec.iceberg.net.requestor.beans.KeyMoments;
import com.zalnotec.iceberg.net.requestor.beans.UserProfileJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestData;
import com.zalnotec.iceberg.net.requestor.restclient.UniversalRestClient;
import com.zalnotec.iceberg.net.requestor.restclient.VolleyResponseListener;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.Utils;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;
import com.zalnotec.iceberg.views.fab.FloatingActionButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventHeader
{
	/**
	 * Current user's id, read once from preferences in the constructor; -9999 is used when none is
	 * stored, and every "is this me" check compares against it.
	 */
	final private int userId;
	/**
	 * Current user's avatar, used when the user is added to the galleries or to the event after
	 * joining.
	 */
	final private Uri myAvatar;
	private String TAG = EventHeader.class.getSimpleName();
	private FragmentActivity context;
	private Uri userAvatarImageUri;
	/**
	 * Accepted participants in event order; their positions match the first entries of
	 * participantsIds.
	 */
	private ArrayList<ParticipantInternal> uriParticipantsImageUri;
	/**
	 * Pending participants except the current user; their positions match the entries of
	 * participantsIds after the accepted ones.
	 */
	private ArrayList<ParticipantInternal> uriPendingParticipantsImageUri;
	/**
	 * Accepted ids followed by pending ids. With 3 accepted and 2 pending it reads [a, b, c, p1,
	 * p2], so a pending entry at index 4 is pending list index 4 - 3 = 1.
	 */
	private List<Integer> participantsIds;
	private String description;
	private String datetime;
	private String nickName;
	private CityEventsJsonObject.Data.Events event;
	private AutoGalleryHorizontalScrollView particioantsGallery;
	private AutoGalleryHorizontalScrollView particioantsGalleryMeetingDetail;
	private View mItem;
	private FloatingActionButton mFloatingActionButton;
	private Resources mResources;
	private ImageView mItemBackground;
	private boolean mEnableJoin;
	private boolean mHidePendingParticipants;
	private View mBadge;
	private boolean mShowBadge;
	private TextView tvMeetingCardHeaderDatetime;
	/**
	 * Join flag after setupInnerViewElements has turned it off for authors, started events and
	 * unjoined users; the participant click listener reads it.
	 */
	private boolean tmpEnableJoin;
	private String cityName;
	/**
	 * Participants, other than the current user, whose privacyProfile is "passport"; gallery items
	 * whose entry is found here are built with the hidden-avatar flag set.
	 */
	private List<ParticipantInternal> uriAvatarsHiden = new ArrayList<EventHeader.ParticipantInternal>();
	/**
	 * Shrinks background images to a quarter of the device width.
	 */
	private final Transformation mResizeTransformation = new ResizeTransformation(App.mDeviceWidth / 4);
	/**
	 * Set once the user confirms the late-join notice, so the next tap on the join button sends
	 * the request instead of showing the notice again.
	 */
	private boolean thrirtyminutesDialogShown = false;
	
	/**
	 * Data class to store fields for user related fields and it's avatar
	 */
	public class ParticipantInternal{
		private int id;
		private Uri avatar;
		
		public ParticipantInternal(int id, Uri avatar) {
			super();
			this.id = id;
			this.avatar = avatar;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof ParticipantInternal)
			{
				return this.id == ((ParticipantInternal)o).id;
			}
			else
			{
				return super.equals(o);
			}
			
		}
		
		@Override
		public int hashCode() {
			return super.hashCode();
		}
	}
	
	/**
	 * Field initializers, including imIn and the Picasso instances declared further down, run
	 * before this body, so setting imIn here is not overwritten.
	 */
	public EventHeader(FragmentActivity context, Events event)
	{
		this.context = context;
		this.event = event;
		mResources = context.getResources();
		userId = StorageManager.getFromPreference("id", -9999);
		myAvatar = Uri.parse(StorageManager.getFromPreference("avatar", ""));
		// The author counts as "in" the event even when absent from the participants array.
		if (event.user.id == userId)
			imIn = true;
		
		fillCard(this.event);
		Log.d(TAG, "Prepare to add card");
	}
	
	private void setUserAvatarImageUri(Uri userAvatarImageUri) {
		this.userAvatarImageUri = userAvatarImageUri;
	}
	
	/**
	 * Swaps between the compact gallery and the detail gallery; it does nothing before
	 * setupInnerViewElements has found both views.
	 */
	public void setDetailedMode(boolean mode)
	{
		if (particioantsGallery != null && particioantsGalleryMeetingDetail != null)
		{
			particioantsGallery.setVisibility( mode ? View.GONE : View.VISIBLE);
			particioantsGalleryMeetingDetail.setVisibility(! mode? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * Rebuilds the accepted list and starts a new id list, so it must run before the pending
	 * setter, which appends to that id list.
	 */
	private void setUriParticipantsImageUri(Participant[] users) {
		this.uriParticipantsImageUri =new ArrayList<EventHeader.ParticipantInternal>();
		this.participantsIds = new ArrayList<Integer>();
		if (users != null)
		{
			for (Participant user : users)
			{
				Uri uri = Uri.parse(user.avatar);
				
				uriParticipantsImageUri.add(new ParticipantInternal(user.id, uri));
				participantsIds.add(user.id);
				// Being an accepted participant also makes the user "in", which enables rating and
				// photo upload later.
				if (user.id == userId)
					imIn = true;
				
				if("passport".equals(user.privacyProfile) && user.id != userId)
				{
					uriAvatarsHiden.add(new ParticipantInternal(user.id, uri));
				}
			}
		}
		
	}

	private void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Stores the converted display text; setupInnerViewElements later calls equals("") on it, so
	 * the converter's result must not be null.
	 */
	private void setDatetime(String datetime) {
		this.datetime = Converter.convertIcebergDateToString(datetime);
	}

	private void setNickName(String nirkName) {
		this.nickName = nirkName;
	}
	
	private void setCityName(String cityName)
	{
		this.cityName = cityName;
	}

	/**
	 * Clears the hidden-avatar list first so repeated fills do not stack entries. The order of the
	 * setters matters, because the pending step appends to the id list created by the accepted
	 * step.
	 */
	private void fillCard(Events event) {
		
		uriAvatarsHiden = new ArrayList<ParticipantInternal>();
		
		setUserAvatarImageUri(Uri.parse(event.user.avatar));
		setUriParticipantsImageUri(event.participants);
		setDescription(event.description);
		setDatetime(event.datetime);
		setNickName(event.user.nickname);
		setCityName(event.city.label);
		setIsWaitingForApproval(event);
		setPendingParticipantsDataExceptCurrentUser(event.pendingParticipants);
	}
	
	/**
	 * Skips the current user, so the user's own pending request never appears as a pending avatar;
	 * their waiting state comes from setIsWaitingForApproval instead.
	 */
	private void setPendingParticipantsDataExceptCurrentUser(Participant[] participants) {
		this.uriPendingParticipantsImageUri = new ArrayList<EventHeader.ParticipantInternal>();
		if (participants != null)
		{
			for (Participant user : participants)			
				if (user.id != userId)
				{
					Uri uri = Uri.parse(user.avatar);
					
					uriPendingParticipantsImageUri.add(new ParticipantInternal(user.id, uri));
					participantsIds.add(user.id);
					
					if("passport".equals(user.privacyProfile) && user.id != userId)
					{
						uriAvatarsHiden.add(new ParticipantInternal(user.id, uri));
					}
				}
		}
		
	}
	
	private void setIsWaitingForApproval(Events event)
	{
		// Keeps a server-sent true flag and also sets it when the user's id is in the pending
		// array. The bitwise | evaluates both sides.
		this.event.isWaitingForApproval = event.isWaitingForApproval | isUserAPendingPrticipant(event.pendingParticipants);
	}
	
	private boolean isUserAPendingPrticipant(Participant[] participants) {
		if (participants != null)
		{
			for(int i=0;i<participants.length;i++)
			{
				if(participants[i].id == userId)
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if the key moments of a past event can be shown
	 * @return
	 */
	public boolean isNeedShowKeyMoments()
	{
		return event.isInPast && event.keyMoments != null && event.keyMoments.length != 0 && (isHavePublicPhotos(event.keyMoments) 
					||  (!isHavePublicPhotos(event.keyMoments) && (isImMember(event) || App.lastCard.amIAuthor()) && !event.hasUnjoined));
	}

	/**
	 * Same rule as isNeedShowKeyMoments without the past-event requirement.
	 */
	public boolean isNeedShowKeyMomentsNow()
	{
		return event.keyMoments != null && event.keyMoments.length != 0 && (isHavePublicPhotos(event.keyMoments) 
				||  (!isHavePublicPhotos(event.keyMoments) && (isImMember(event) || App.lastCard.amIAuthor()) && !event.hasUnjoined));
	}
	
	/**
	 * Returns the original file of the first key moment, or null when the moments may not be
	 * shown.
	 */
	public String getLastKeyMoment()
	{
		return isNeedShowKeyMomentsNow() ? event.keyMoments[0].files.original : null;
	}
	
	/*
	 * True if me(current user) is member of the event
	 */
	public boolean isImMember(Events event)
	{
		for (int i=0;i<event.participants.length;i++)
		{
			if (userId  == event.participants[i].id)
				return true;
		}
		return false;
	}
	
	/*
	 * True if any keymoment "privacy":"public"
	 */
	private boolean isHavePublicPhotos(KeyMoments[] keyMoments) 
	{
		for (int i=0; i<keyMoments.length;i++)
		{
			//check if any of the key moments is public
			if (TextUtils.equals(keyMoments[i].privacy, "public")) 
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @param item
	 *            is a item of adapter who fill some inner view
	 */
	public void setupInnerViewElements(View item, boolean enableJoin, boolean hidePendingParticipants)
	{
		this.mItem = item;
		this.mEnableJoin = enableJoin;
		this.mHidePendingParticipants = hidePendingParticipants;
		this.allowShowInfo = enableJoin;
		
		if (this.event.keyMoments != null)
			Log.d("setupInnerViewElements", this.event.keyMoments.length + " ");
		
		// When the caller does not force hiding, pending participants are shown only to the author
		// of an event not yet in the past: author of a past event gives true, non-author gives
		// true, author of an upcoming event gives false.
		if (!hidePendingParticipants)
		{
			 hidePendingParticipants = amIAuthor() ? event.isInPast : true;
		}
		
		// The blocked-user note appears only in the joinable (details) mode.
		if ((event.hasBlockedParticipant() > 0) && enableJoin)
		{
			item.findViewById(R.id.tv_user_blocked).setVisibility(View.VISIBLE);
		}
		else
			item.findViewById(R.id.tv_user_blocked).setVisibility(View.GONE);
		
			
		ImageView ivMeetingCardUserAvatarImage = (ImageView) item.findViewById(R.id.iv_meeting_card_user_avatar_image);
		mFloatingActionButton = (FloatingActionButton) item.findViewById(R.id.fab_join_unjoin);
		mItemBackground = (ImageView) item.findViewById(R.id.iv_event_placeholder);
		
		ImageView indicator = (ImageView) item.findViewById(R.id.iv_meeting_card_user_avatar_image_indicator);
		View vSQ = item.findViewById(R.id.ll_sq_rating);
		
		// Rating UI appears only in joinable mode, once the event has started, for a user who is
		// in it.
		if (event.hasStartedOrPassed() && enableJoin && imIn)
		{
			indicator.setVisibility(View.VISIBLE);
			vSQ.setVisibility(View.VISIBLE);
			
			TextView tvSQ = (TextView)item.findViewById(R.id.tv_sq);
			// A missing sq or the literal "false" is shown as N/A.
			tvSQ.setText(TextUtils.isEmpty(event.user.sq) || event.user.sq.equals("false") ? "N/A" : Utils.getSqInLongFormat(event.user.sq)); 
			
			//check if user has not passed the rating or if event is future
			View tvUnrated = item.findViewById(R.id.tv_sq_rating_unrated);
			// The author never rates themselves; anyone else who has not rated the author sees the
			// unrated indicator.
			if (!event.isParticipantRated(event.user.id) && userId != event.user.id) //shows "unrated" de watermark
			{
				indicator.setImageResource(R.drawable.indicator_unrated_big);
				tvUnrated.setVisibility(View.VISIBLE);
			}
			else
			{
				indicator.setImageResource(R.drawable.indicator_rated_big);
				tvUnrated.setVisibility(View.GONE);
			}				
		}
		else
		{
			indicator.setVisibility(View.INVISIBLE);
			vSQ.setVisibility(View.GONE);
		}
		
		mBadge = item.findViewById(R.id.iv_badge);
		showHideBadgeView();
		
		int imageSize = Converter.convertDpToPixel(100, context);
		
		// allowShowInfo mirrors enableJoin, so avatar and participant taps work only in the
		// joinable mode.
		if (allowShowInfo)
		{
			ivMeetingCardUserAvatarImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping the author opens voting when the user may still rate them (another
					// user, in the event, started, unrated); otherwise it loads the author's
					// profile.
					if (userId != event.user.id && imIn && event.hasStartedOrPassed() && !event.isParticipantRated(event.user.id))
					{
						Intent i = new Intent(context, SQVotingActivity.class); 	
						i.putExtra(Extras.EVENT_ID, event.id);
						i.putExtra(Extras.USER_ID, event.user.id);
						i.putExtra(Extras.USER_NAME, event.user.nickname);
						i.putExtra(Extras.USER_AVATAR, Uri.parse(event.user.avatar));
						context.startActivityForResult(i, 200);
					}
					else
					{
						getUserProfile(String.valueOf(event.user.id), false, context, event.city.id, cityName);
					}					
				}
			});
		}
		
		View mNeedApproval = item.findViewById(R.id.iv_needs_approval);
		// The author of an upcoming event always sees a status label, private for approval 1 and
		// opened otherwise. Other viewers see a label only for private events.
		if (amIAuthor() && !event.isInPast && enableJoin)
		{
			item.findViewById(R.id.rl_status_approval).setVisibility(View.VISIBLE);
			TextView tvStatus = (TextView) item.findViewById(R.id.tv_needs_approval);
			if (event.approval == 1)
			{
				tvStatus.setText(R.string.event_status_private);
				tvStatus.setTextColor(context.getResources().getColor(R.color.event_status_private));
				//might be null depends from type of calling adapter
				if (mNeedApproval != null)
					mNeedApproval.setVisibility(View.VISIBLE);
			}
			else
			{
				tvStatus.setText(R.string.event_status_opened);
				tvStatus.setTextColor(context.getResources().getColor(R.color.event_status_public));
				//might be null depends from type of calling adapter
				if (mNeedApproval != null)
					mNeedApproval.setVisibility(View.GONE);
			}
		}
		else
			if (event.approval == 1)
			{
				//displays private status
				((TextView)item.findViewById(R.id.tv_needs_approval)).setText(R.string.event_status_private);
				((TextView)item.findViewById(R.id.tv_needs_approval)).setTextColor(context.getResources().getColor(R.color.event_status_private));
				//might be null depends from type of calling adapter
				if (mNeedApproval != null)
					mNeedApproval.setVisibility(View.VISIBLE);
				
				item.findViewById(R.id.rl_status_approval).setVisibility(View.VISIBLE);
			}
			else
			{
				item.findViewById(R.id.rl_status_approval).setVisibility(View.INVISIBLE);
			}

		// An author with "passport" privacy is shown with the default avatar to everyone but
		// themselves.
		if (userAvatarImageUri != null && !("passport".equals(event.user.privacyProfile) && !amIAuthor()))
			mPicasso
				.load(userAvatarImageUri)
				.fit().centerCrop()
				.config(Bitmap.Config.RGB_565)
				.placeholder(R.drawable.default_avatar_on_fail_load)
				.transform(new RoundedTransformation(imageSize, 0))
				.into(ivMeetingCardUserAvatarImage);
		else ivMeetingCardUserAvatarImage.setImageResource(R.drawable.default_avatar_on_fail_load);
		
		TextView tvMeetingCardHeaderDescription = (TextView)item.findViewById(R.id.tv_meeting_card_header_description);
		// Empty texts leave the layout's existing text in place.
		if (!description.equals(""))
			tvMeetingCardHeaderDescription.setText(description);

		tvMeetingCardHeaderDatetime = (TextView)item.findViewById(R.id.tv_meeting_card_header_datetime);
		if (!datetime.equals(""))
			tvMeetingCardHeaderDatetime.setText(datetime);

		TextView tvMeetingCardHeaderUserNickName = (TextView)item.findViewById(R.id.tv_meeting_card_header_user_nick_name);
		if (!nickName.equals(""))
			tvMeetingCardHeaderUserNickName.setText(nickName);

		//==========================================================================
		if (mItemBackground != null)
		{
			// Without a main image file the stored search city photo is used as the background.
			if (event.mainImage!=null && event.mainImage.files != null) {
				Files file = event.mainImage.files;
				if (TextUtils.isEmpty(file.original))
				{
					setDefaultBackgroundImage();
				}
				else
				{
					setCityBackgroundImage(file.original);
				}
			} else {
				setDefaultBackgroundImage();
			}
		}

		//======participants gallery=========================
		this.particioantsGallery = (AutoGalleryHorizontalScrollView) item.findViewById(R.id.hsv_meeting_card_participants_gallery);
		this.particioantsGalleryMeetingDetail = (AutoGalleryHorizontalScrollView) item.findViewById(R.id.hsv_meeting_detail_card_participants_gallery);
		
		// The detail gallery is always put in detail mode; the compact one keeps its default mode.
		particioantsGalleryMeetingDetail.setCurrentMode(ShowMode.DETAIL_ITEM);
		
		particioantsGallery.setIsOnDetailsScreen(enableJoin && imIn);
		particioantsGallery.setAllowViewItteractions(enableJoin);
		particioantsGalleryMeetingDetail.setIsOnDetailsScreen(enableJoin && imIn);
		particioantsGalleryMeetingDetail.setAllowViewItteractions(enableJoin);
		
		particioantsGallery.setShowBadge(mShowBadge);
		particioantsGalleryMeetingDetail.setShowBadge(mShowBadge);
		
		particioantsGallery.setCityId(event.city.id);
		particioantsGalleryMeetingDetail.setCityId(event.city.id);
		
		//=============more key moments bar ================== 
		final View keyMoments = item.findViewById(R.id.ll_more_key_moments);
		// The bar exists only in some item layouts, so a null view is skipped.
		if(keyMoments != null)
		{
			keyMoments.setVisibility(View.VISIBLE);
			keyMoments.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
						EventBus.getDefault().post(new GoToGalleryEvent());
				}
			});
		}
		//================================================

		if (enableJoin)
		{
			//displays JOIN button
			if (amIAuthor()) 
				enableJoin = false;
			
			Date date = Converter.getIcebergDate(event.datetime);
			if (date.getTime() - System.currentTimeMillis() <= 0)
				enableJoin = false;
			
			if (event.hasUnjoined)
				enableJoin = false;
		}
		
		// Milliseconds until start; negative once the event has begun.
		long timeLeft = Converter.getIcebergDate(event.datetime).getTime() - System.currentTimeMillis();
		//render past events style
		if (event.isInPast || event.isWaitingForApproval)
		{
			tvMeetingCardHeaderDatetime.setBackgroundColor(mResources.getColor(R.color.meetiting_past_events_color));
		}
		else
		{
			// At least 30 minutes (1,800,000 ms) before start the date gets the status color: 45
			// minutes left is 2,700,000 ms, which gives purple for approval 1 or green otherwise.
			// Less time left gives the past-event color.
			if (timeLeft >= 1800000)
			{
				if (event.approval == 1)
				{
					tvMeetingCardHeaderDatetime.setBackgroundColor(mResources.getColor(R.color.app_purple));
				}
				else
				{
					tvMeetingCardHeaderDatetime.setBackgroundColor(mResources.getColor(R.color.iceberg_green));
				}
			}
			else
			{
				//render past events style
				tvMeetingCardHeaderDatetime.setBackgroundColor(mResources.getColor(R.color.meetiting_past_events_color));
			}
		}		
		
		this.particioantsGallery.setWaitingForApproval(event.isWaitingForApproval);
        this.particioantsGallery.setHidePendingParticipants(hidePendingParticipants);

		this.particioantsGalleryMeetingDetail.setWaitingForApproval(event.isWaitingForApproval);
        this.particioantsGalleryMeetingDetail.setHidePendingParticipants(hidePendingParticipants);
        
        // The author of a past event never gets the join button; this runs before the gallery
        // check below, which may call updateImInView again with a disabled join.
        if (amIAuthor() && event.isInPast)
        {
        	updateImInView(false, false, false);
        }
		
		// The gallery row is hidden only when no accepted participant exists, pending ones are
		// hidden or absent, and join is off, so an empty joinable event still shows the row.
		if (uriParticipantsImageUri.isEmpty() && (hidePendingParticipants ? true : uriPendingParticipantsImageUri.isEmpty()) && !enableJoin)
			item.findViewById(R.id.ll_meeting_card_participants_gallery).setVisibility(View.GONE);
		else
		{
			item.findViewById(R.id.ll_meeting_card_participants_gallery).setVisibility(View.VISIBLE);
			this.particioantsGallery.setJoinEnabled(enableJoin);
			this.particioantsGalleryMeetingDetail.setJoinEnabled(enableJoin);
			if (enableJoin)
			{
				this.particioantsGallery.setMyAvatarUri(myAvatar);
				this.particioantsGalleryMeetingDetail.setMyAvatarUri(myAvatar);
			}
		
			// A copy, so the later changes to the accepted list do not alter this loop.
			ArrayList<ParticipantInternal> users = new ArrayList<EventHeader.ParticipantInternal>(uriParticipantsImageUri);
			
			if (isJoined())
			{
				this.particioantsGallery.setIsAlreadyJoined(true);
				this.particioantsGalleryMeetingDetail.setIsAlreadyJoined(true);
			}
			else
			{
				this.particioantsGallery.setIsAlreadyJoined(false);
				this.particioantsGalleryMeetingDetail.setIsAlreadyJoined(false);
			}
			
			ArrayList<ParticipantItem> items = new ArrayList<ParticipantItem>();
			
			int size = users.size();
			for (int i=0; i < size; i++)
			{
				Participant p = event.getParticipantById(users.get(i).id, false);
				// When the user has joined and can act on it, their own accepted entry is left
				// out, because the gallery shows the user through setMyAvatarUri and
				// setIsAlreadyJoined.
				if (!isJoined() || !enableJoin || userId != p.id)
				{
					// The user's own entry always counts as rated, so it never offers self-voting.
					boolean isRated = p.id == userId || event.isParticipantRated(p.id);

					items.add(new ParticipantItem(
							p,
							false, 
							uriAvatarsHiden.contains(users.get(i)),
							isRated,
							event.hasStartedOrPassed()));
				}
			}
			
			// Pending entries follow the accepted ones, matching the layout of participantsIds.
			size = uriPendingParticipantsImageUri.size();
			for (int i=0; i < size; i++)
			{
				Participant p = event.getParticipantById( uriPendingParticipantsImageUri.get(i).id,  true);
				boolean isRated = p.id == userId || event.isParticipantRated(p.id);

				//set city if yet not set
				int userCityId = StorageManager.getFromPreference("user_city_id", -1);
				if (p.id == userId && p.city == null && userCityId != -1)
				{
					p.city = new City();
					p.city.id = userCityId;
				}

				items.add(new ParticipantItem(
						p,
						true, 
						uriAvatarsHiden.contains(uriPendingParticipantsImageUri.get(i)),
						isRated,
						event.hasStartedOrPassed()));
			}

			this.particioantsGallery.setItems(items);
			this.particioantsGalleryMeetingDetail.setItems(items);
			
			// The third argument is true for approval 0, which colors the join button green;
			// approval 1 colors it purple.
			updateImInView(enableJoin, isJoined(), event.approval == 0);
			// Keeps the adjusted join flag for the participant click listener.
			tmpEnableJoin = enableJoin;
			
			if (allowShowInfo)
			{
				this.particioantsGallery.setOnItemClickListener(onParticipantClickListener );
				this.particioantsGalleryMeetingDetail.setOnItemClickListener(onParticipantClickListener);
			}
		}
	}
	/**
	 * Declared here but initialized before the constructor body runs, like every field
	 * initializer.
	 */
	private boolean imIn = false;
	private boolean allowShowInfo = false;

	public boolean amIAuthor() {
		return event.user.id == userId;
	}
	
	/**
	 * Reads the id list, so it counts pending entries too; the user's own pending entry is
	 * excluded when the lists are built.
	 */
	public boolean isJoined()
	{
		return participantsIds.contains(userId);
	}
	
	/**
	 * Sends a POST to the join path for this event and user, with the stored access token as the t
	 * query parameter, and shows progress until the response or error arrives.
	 */
	private void joinEvent() {
		String eventId = String.valueOf(event.id);
		String userId = String.valueOf(this.userId);

		String usersAccessToken = StorageManager.getFromPreference(
				AppPreferences.ACCESS_TOKEN, null);

		EventBus.getDefault().post(new ShowProgressEvent(true));

		VolleyRequestData volleyRequestData = new VolleyRequestData(
				"https://www.app-host.example/mobile-api", "/events/" + eventId + "/join/"
						+ userId + "/" + "?t=" + usersAccessToken,
				Request.Method.POST, VolleyRequestData.getDefaultVolleyHeaders(), JoinEventObject.class);
		UniversalRestClient restClient = new UniversalRestClient(context);
		restClient.setVolleyRequestData(volleyRequestData);
		restClient
				.setVolleyResponseListener(new VolleyResponseListener()
				{
					@Override
					public <T extends ResponseObject> void onResponseListener(T response)
					{
						// For an open event (approval 0) the user becomes an accepted participant
						// at once; for approval 1 the user is added as pending and the card
						// switches to waiting-for-approval.
						if (event.approval == 0)
						{
							EventHeader.this.particioantsGallery.setIsAlreadyJoined(true);
							EventHeader.this.particioantsGalleryMeetingDetail.setIsAlreadyJoined(true);
							EventHeader.this.addMeAsParticipant();
							EventHeader.this.event.addParticipant(getMyParticipantObject(), false);
						}
						else
						{
							EventHeader.this.event.isWaitingForApproval = true;
							EventHeader.this.particioantsGallery.setWaitingForApproval(true);
							EventHeader.this.particioantsGalleryMeetingDetail.setWaitingForApproval(true);
							event.addParticipant(getMyParticipantObject(), true);
						}

                        particioantsGallery.updateFirstItem();//invalidate views;
                        particioantsGalleryMeetingDetail.updateFirstItem();

						// The follow-up runs on a new thread; updateImInView moves the button work
						// back to the UI thread through runOnUiThread.
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								EventBus.getDefault().postSticky(new ShowProgressEvent(false));
								if (event.approval == 0)
								{
									EventBus.getDefault().post(new ShowUnjoinButton(true));
									updateImInView(true,  true, false);
								}
								if (event.approval == 1)
								{
									EventBus.getDefault().post(new ShowAprooveAlertDialog());
									updateImInView(true, false, true);
								}
							}
						}).start();
						Analytics.trackEvent("Event", "Joined event", event.city.label);
					}

					@Override
					public void onResponseErrorListener(
							final String exceptionInfo, String tag,
							String message)
					{
						// An "event-already-joined" error is handled as success, by running the
						// success path with an empty response.
						if (!TextUtils.isEmpty(exceptionInfo) && exceptionInfo.equals("event-already-joined"))
						{
							onResponseListener(new ResponseObject());
						}
						else
						{
							Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
							EventBus.getDefault().postSticky(new ShowProgressEvent(false));
						}

					}
				});
		restClient.exec();
	}

	/**
	 * With isAsk true the user confirms in a dialog first; only the positive button sends the
	 * request.
	 */
	public void unjoinEvent(boolean isAsk)
	{
		if (isAsk)
		{
			IcebergDialog dialog = new IcebergDialog();
			dialog.setTitle(R.string.dialog_title_event_unjoin);
			dialog.setMessage(R.string.dialog_message_event_unjoin);
			dialog.setExtraMessage(R.string.dialog_message_event_unjoin_note);
			dialog.setVerticalButtonsOrientation(false);
			dialog.setPositiveButton(R.string.dialog_button_yes, new IcebergDialog.OnActionClickListener()
			{
				@Override
				public void onActionClick() {
					unjoinEventNoDialog();
				}
			});
			dialog.setNegativeButton(R.string.dialog_button_nevermind);
			dialog.show(context.getSupportFragmentManager());
		}
		else
		{
			unjoinEventNoDialog();
		}
	}

	/**
	 * Sends a DELETE to the same join path used by joinEvent.
	 */
	private void unjoinEventNoDialog() {
		String eventId = String.valueOf(event.id);
		String userId = String.valueOf(this.userId);

		String usersAccessToken = StorageManager.getFromPreference(
				AppPreferences.ACCESS_TOKEN, null);

		EventBus.getDefault().post(new ShowProgressEvent(true));

		VolleyRequestData volleyRequestData = new VolleyRequestData(
				"https://www.app-host.example/mobile-api", "/events/" + eventId + "/join/"
						+ userId + "/" + "?t=" + usersAccessToken,
						Request.Method.DELETE, VolleyRequestData.getDefaultVolleyHeaders(), JoinEventObject.class);
		UniversalRestClient restClient = new UniversalRestClient(context);
		restClient.setVolleyRequestData(volleyRequestData);
		restClient
				.setVolleyResponseListener(new VolleyResponseListener()
				{
					@Override
					public <T extends ResponseObject> void onResponseListener(T response)
					{
						EventHeader.this.particioantsGallery.setIsAlreadyJoined(false);
						EventHeader.this.particioantsGalleryMeetingDetail.setIsAlreadyJoined(false);
						// hasUnjoined stays true on this event object, so later setups disable
						// joining and the photo upload button for this user.
						EventHeader.this.event.hasUnjoined = true;

						EventHeader.this.event.isWaitingForApproval = false;
						EventHeader.this.particioantsGallery.setWaitingForApproval(false);
						EventHeader.this.particioantsGallery.setJoinEnabled(false);
						particioantsGallery.updateFirstItem();
						EventHeader.this.particioantsGalleryMeetingDetail.setWaitingForApproval(false);
						EventHeader.this.particioantsGalleryMeetingDetail.setJoinEnabled(false);
						particioantsGalleryMeetingDetail.updateFirstItem();

                        // Removes the user from the local accepted list and id list; the event's
                        // participants array is left as it is.
                        removeMeFromParticipants();

						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								updateImInView(false, false, false);
								EventBus.getDefault().postSticky(new ShowProgressEvent(false));
								EventBus.getDefault().post(new ShowUnjoinButton(false));
							}
						}).start();
						Analytics.trackEvent("Event", "Unjoined event", event.city.label);
					}

					@Override
					public void onResponseErrorListener(
							String exceptionInfo, String tag,
							String message)
					{
						Toast.makeText(context, "Error", Toast.LENGTH_SHORT)
								.show();
						Utils.exceptionParser(context, exceptionInfo);
						EventBus.getDefault().postSticky(new ShowProgressEvent(false));
					}
				});
		restClient.exec();
	}

	/**
	 * Loads the profile of the given user and posts it for showing the user info dialog
	 */
	public static void getUserProfile(String userId,
			final boolean isPending, final FragmentActivity fragmentActivity,final int cityId, final String city) {
		EventBus.getDefault().post(new ShowProgressEvent(true));
		String requestUrl = "/profiles/" + userId + "/";

		String usersAccessToken = StorageManager.getFromPreference(
				AppPreferences.ACCESS_TOKEN, "");
		requestUrl += "?t=" + usersAccessToken;

		VolleyRequestData volleyRequestData = new VolleyRequestData(
				"https://www.app-host.example/mobile-api", requestUrl, Request.Method.GET, VolleyRequestData.getDefaultVolleyHeaders(),
				UserProfileJsonObject.class);
		UniversalRestClient restClient = new UniversalRestClient(
				fragmentActivity);
		restClient.setVolleyRequestData(volleyRequestData);
		restClient
				.setVolleyResponseListener(new VolleyResponseListener()
				{

					@Override
					public <T extends ResponseObject> void onResponseListener(T response)
					{
						EventBus.getDefault().postSticky(new ShowProgressEvent(false));
						final UserProfileJsonObject userProfileJsonObject = (UserProfileJsonObject) response;

						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								ShowUserInfoDialogEvent showUserInfoDialogEvent = new ShowUserInfoDialogEvent(userProfileJsonObject);
								showUserInfoDialogEvent.setPending(isPending);
								// The badge is shown only for a positive city id equal to the
								// profile's city id.
								showUserInfoDialogEvent.setShowBadge((cityId > 0 && cityId == userProfileJsonObject.data.city.id), city);
                                EventBus.getDefault().post(showUserInfoDialogEvent);
							}
						}).start();
					}

					@Override
					public void onResponseErrorListener(
							String exceptionInfo, String tag,
							String message)
					{
						EventBus.getDefault().postSticky(new ShowProgressEvent(false));
						Utils.exceptionParser(fragmentActivity, exceptionInfo);
					}
				});
		restClient.exec();
	}

	public Events getEvent() {
		return event;
	}
	
	/**
	 * Appends to the accepted list and the id list. The new id goes to the end of the id list,
	 * after any pending ids.
	 */
	public void addMeAsParticipant()
	{
		this.uriParticipantsImageUri.add(new ParticipantInternal(userId, myAvatar));
		this.participantsIds.add(userId);
	}
	
	/**
	 * Removes the last accepted entry with the user's id and the first matching id in
	 * participantsIds; Integer.valueOf makes remove() match by value instead of by index.
	 */
	public void removeMeFromParticipants()
	{
       int for_deletion=-1;
       for (int i=0;i<this.uriParticipantsImageUri.size();i++) {
           if (this.uriParticipantsImageUri.get(i).id == userId)
               for_deletion = i;
       }
		if (for_deletion > -1)
            this.uriParticipantsImageUri.remove(for_deletion);
        else
		    this.uriParticipantsImageUri.remove(myAvatar);
        this.participantsIds.remove(Integer.valueOf(userId));
	}
	
	/**
	 * Finds the id's last index in participantsIds and treats it as a pending position: with 3
	 * accepted ids and the target at index 4, pending list index 1 is removed. The event's pending
	 * array is rebuilt without the id, and the gallery item at the found index is removed.
	 */
	public void deletePendingParticipant(UserProfileJsonObject participant)
	{
		// Nothing to remove before the lists are filled or when they are empty.
		if (participantsIds == null || participantsIds.size() == 0)
		{
			return;
		}
		
		int indexOfPendingParticipant = -1;
		
		for (int i=0;i<participantsIds.size();i++)
		{
			if (participantsIds.get(i) == participant.data.id)
				indexOfPendingParticipant = i;
		}
		
		if (indexOfPendingParticipant > -1)
		{
			uriPendingParticipantsImageUri.remove(indexOfPendingParticipant - uriParticipantsImageUri.size());
			participantsIds.remove(indexOfPendingParticipant);
			List<Participant> newpendingParticipants = new ArrayList<Participant>();
			
			for (int i=0;i<event.pendingParticipants.length;i++)
			{
				if (event.pendingParticipants[i].id != participant.data.id)
				{
					newpendingParticipants.add(event.pendingParticipants[i]);
				}
			}
			Participant[] arrayParticipants = new Participant[newpendingParticipants.size()];
			newpendingParticipants.toArray(arrayParticipants);
			event.pendingParticipants = arrayParticipants;
			
			ArrayList<ParticipantItem> items = particioantsGallery.getItems();
			items.remove(indexOfPendingParticipant);
			particioantsGallery.setItems(items);
			particioantsGalleryMeetingDetail.setItems(items);
		}
	}
	
	public void setContext(FragmentActivity context)
	{
		this.context = context;
	}

	/**
	 * Deletes the pending entry first, then appends the user to the accepted list. The id is
	 * inserted at accepted size - 1, right after the accepted ids: with ids [a, b, c, p1, p2],
	 * accepting p1 gives [a, b, c, p2] and then [a, b, c, p1, p2].
	 */
	public void acceptPendingParticipant(UserProfileJsonObject participant) {
		// delete pending participant
		deletePendingParticipant(participant);
		// add participant
		this.uriParticipantsImageUri.add(new ParticipantInternal(participant.data.id,Uri.parse(participant.data.avatar)));
		this.participantsIds.add(uriParticipantsImageUri.size() - 1, participant.data.id);
		// update event data
		Participant[] arrayParticipants = new Participant[event.participants.length + 1];
		for (int i=0;i<event.participants.length;i++)
		{
			arrayParticipants[i] = event.participants[i];
		}
		Participant addedParticipant = new Participant();
		addedParticipant.avatar = participant.data.avatar;
		addedParticipant.id = participant.data.id;
		addedParticipant.nickname = participant.data.nickname;
		// privacyProfile is copied from the profile's chat-line request privacy field.
		addedParticipant.privacyProfile = participant.data.privacyAcceptingChatLineRequests;
		
		arrayParticipants[arrayParticipants.length - 1] = addedParticipant;
		event.participants = arrayParticipants;
		//update list data
		ArrayList<ParticipantItem> items = particioantsGallery.getItems();
		Participant p = new Participant();
		p.avatar = participant.data.avatar;
		p.id = participant.data.id;
		p.nickname = participant.data.nickname;
		p.sq = participant.data.sq;
		p.privacyProfile = participant.data.privacyAcceptingChatLineRequests;

		boolean isRated = p.id == userId || event.isParticipantRated(p.id);

		// The new gallery item goes at the same position, after the existing accepted items and
		// before the remaining pending ones.
		items.add(uriParticipantsImageUri.size() - 1,
				new ParticipantItem(
						p, 
						false,
						participant.data.profileHidden,
						isRated,
						event.hasStartedOrPassed()));
		particioantsGallery.setItems(items);
		particioantsGalleryMeetingDetail.setItems(items);
	}
	
	/**
	 * The parameter hides the userId field here, so every comparison in this method uses the
	 * blocked user's id.
	 */
	public void hideBlockedParticipant(int userId) {
		// find the participant
		int indexOfPendingParticipant = -1;
		for (int i=0;i<participantsIds.size();i++)
		{
			if (participantsIds.get(i) == userId)
				indexOfPendingParticipant = i;
		}
		
		if (indexOfPendingParticipant > -1)
		{
			//remove from the accepted or the pending list
			if (indexOfPendingParticipant < uriParticipantsImageUri.size())
			{
				uriParticipantsImageUri.remove(indexOfPendingParticipant);
			}
			else 
			{
				uriPendingParticipantsImageUri.remove(indexOfPendingParticipant - uriParticipantsImageUri.size());
			}
			
			
			this.participantsIds.remove(Integer.valueOf(userId));
			// update event data -- pending participants
			List<Participant> newpendingParticipants = new ArrayList<Participant>();
			for (int i=0;i<event.pendingParticipants.length;i++)
			{
				if (event.pendingParticipants[i].id != userId)
				{
					newpendingParticipants.add(event.pendingParticipants[i]);
				}
			}
			Participant[] arrayParticipants = new Participant[newpendingParticipants.size()];
			newpendingParticipants.toArray(arrayParticipants);
			event.pendingParticipants = arrayParticipants;
			// update event data -- participants
			List<Participant> newParticipants = new ArrayList<Participant>();
			for (int i=0;i<event.participants.length;i++)
			{
				if (event.participants[i].id != userId)
				{
					newParticipants.add(event.participants[i]);
				}
			}
			arrayParticipants = new Participant[newParticipants.size()];
			newParticipants.toArray(arrayParticipants);
			event.participants = arrayParticipants;
			//update list data
			if (particioantsGallery == null)
			{
				return;
			}
			ArrayList<ParticipantItem> items = particioantsGallery.getItems();
			if (items == null)
			{
				return;
			}
			items.remove(indexOfPendingParticipant);
			particioantsGallery.setItems(items);
			if (particioantsGalleryMeetingDetail == null)
			{
				return;
			}
			particioantsGalleryMeetingDetail.setItems(items);
		}
	}

	/**
	 * Builds a Participant for the current user from stored preferences, with the city id set to
	 * -1 when none is stored.
	 */
	private Participant getMyParticipantObject()
	{
		
		Participant me = new Participant();

		City mCity = new City();
		me.city=mCity;
		me.city.id = StorageManager.getFromPreference("user_city_id", -1);

		me.id = userId;
		me.nickname = StorageManager.getFromPreference(AppPreferences.NICKNAME, "");
		me.avatar = myAvatar.toString();


		// If reading SQ with the "0.00" default throws ClassCastException, it is read again with
		// "0"; if that throws too, sq stays unset.
		try
		{
			me.sq = StorageManager.getFromPreference(AppPreferences.SQ, "0.00");
		}
		catch(ClassCastException e1)
		{
			e1.printStackTrace();
			try
			{
				me.sq = StorageManager.getFromPreference(AppPreferences.SQ, "0");
			}
			catch(ClassCastException e2)
			{
				e2.printStackTrace();
			}
		}
		return me;
	}

	/**
	 * A tapped view without a ParticipantItem tag opens the user's own profile, but only when
	 * joining was enabled. A tagged item opens voting when the user may rate that participant, and
	 * the profile otherwise.
	 */
	private View.OnClickListener onParticipantClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View item)
		{
			ParticipantItem p = (ParticipantItem)item.getTag();

			if (tmpEnableJoin && p == null )
			{
				getUserProfile(String.valueOf(userId),
						false, context, event.city.id, cityName);
			}
			if (p != null)
			{
				//if user clicked on participant for whom he can set SQ
				if (userId != p.getId() && imIn && event.hasStartedOrPassed() && !p.isRated())
				{
					Intent i = new Intent(context, SQVotingActivity.class); 	
					i.putExtra(Extras.EVENT_ID, event.id);
					i.putExtra(Extras.USER_ID, p.getId());
					i.putExtra(Extras.USER_NAME, p.getName());
					i.putExtra(Extras.USER_AVATAR, p.getUri());
					context.startActivityForResult(i, 200);
				}
				//if clicked for showing profile
				else
				{
					getUserProfile(String.valueOf(p.participant.id), p.isPending(), context, event.city.id, cityName);
				}
			}
		}
	};


    /**
     * Limits the description to maxLines, ending cut text with an ellipsis.
     */
    public void setDescriptionMaxLines(View item, int maxLines)
    {
        TextView tvMeetingCardHeaderDescription = (TextView)item.findViewById(R.id.tv_meeting_card_header_description);
        tvMeetingCardHeaderDescription.setMaxLines(maxLines);
        tvMeetingCardHeaderDescription.setEllipsize(TextUtils.TruncateAt.END); 
    }
    
    private Picasso mPicasso = App.getPicassoInstance();
    private Picasso mPicassoWithAuth = App.getPicassoAuthInstance();
    
    /**
     * Uses the stored search city photo, or a built-in world image when none is stored, and shows
     * the earth drawable if loading fails.
     */
    private void setDefaultBackgroundImage()
	{
		String picUrl = StorageManager.getFromPreference("search_city_photo", "https://www.app-host.example/assets/images/cities/earth.jpg");

		mPicassoWithAuth
				.load(Uri.parse(picUrl))
				// We load a big image, so we fit it
				.fit().centerCrop()
				// than we resize it
				.transform(mResizeTransformation)
				.config(Bitmap.Config.RGB_565)
				.error(R.drawable.earth)
				.into(mItemBackground);
	}

	/**
	 * Same loading as the default background but without the resize transformation.
	 */
	private void setCityBackgroundImage(String pic)
	{
		mPicassoWithAuth
				.load(Uri.parse(pic))
				// We load a big image, so we fit it
				.fit()
				.centerCrop()
				.config(Bitmap.Config.RGB_565)
				.error(R.drawable.earth)
				.into(mItemBackground);
	}
	
	/**
	 * Decides the floating button's look and action: unjoin when joined or waiting, join
	 * otherwise, and photo upload for a past event the user was in and did not leave. The work is
	 * posted to the UI thread because callers include background threads.
	 */
	private void updateImInView(final boolean joinEnabled, final boolean isJoined, final boolean isPrivate)
	{
		// Nothing happens before setupInnerViewElements has found the button.
		if (mFloatingActionButton != null && context != null)
		{
			context.runOnUiThread(new Runnable()
            {
				
				@Override
				public void run()
				{
					if (joinEnabled)
					{
						//displays join button
						mFloatingActionButton.setVisibility(View.VISIBLE);
						if (isJoined)
						{
							mFloatingActionButton.setImageResource(R.drawable.unjoin_green);
							mFloatingActionButton.setColorNormal(mResources.getColor(R.color.white));
							mFloatingActionButton.setColorPressed(mResources.getColor(R.color.meeting_border));
							mFloatingActionButton.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v) 
								{
									unjoinEvent(true);
									EventBus.getDefault().post(new UpdateMeetingList());
								}
							});
						}
						else
							if (event.isWaitingForApproval)
							{
								mFloatingActionButton.setImageResource(R.drawable.unjoin_purple);
								mFloatingActionButton.setColorNormal(mResources.getColor(R.color.white));
								mFloatingActionButton.setColorPressed(mResources.getColor(R.color.meeting_border));
								mFloatingActionButton.setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v) 
									{
										unjoinEvent(true);
										EventBus.getDefault().post(new UpdateMeetingList());
									}
								});
							}
							else
							{
								mFloatingActionButton.setImageResource(R.drawable.join);
								mFloatingActionButton.setColorNormal(isPrivate ? mResources.getColor(R.color.iceberg_green) : mResources.getColor(R.color.app_purple));
								mFloatingActionButton.setColorPressed(isPrivate ? mResources.getColor(R.color.iceberg_green_pressed) :mResources.getColor(R.color.app_purple_pressed));
								mFloatingActionButton.setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v) 
									{
										// Joining is allowed only when the gallery does not show
										// the user as joined, and, for approval 1, only when no
										// request is already waiting.
										if (event.approval == 0 && !particioantsGallery.isJoined() || (event.approval == 1 && !particioantsGallery.isJoined() && !event.isWaitingForApproval))
										{
											long timeLeft = Converter.getIcebergDate(event.datetime).getTime() - System.currentTimeMillis();
											// Within 30 minutes of the start, or after it, the
											// first tap shows a notice instead of joining; after
											// "got it" the next tap joins.
											if (!thrirtyminutesDialogShown && timeLeft <= 1800000)//30minutes
											{
												IcebergDialog dialog = new IcebergDialog();
												dialog.setTitle(R.string.dialog_title_notice);
												String message = context.getResources().getString(R.string.dialog_message_event_notime);
												// The author's nickname fills both placeholders of
												// the message.
												message = String.format(message, nickName, nickName);
												dialog.setMessage(message);
												dialog.setPositiveButton(R.string.dialog_button_gotit, new IcebergDialog.OnActionClickListener()
												{
													@Override
													public void onActionClick() {
														thrirtyminutesDialogShown = true;
													}
												});

												dialog.show(context.getSupportFragmentManager());
											}
											else
											{
												joinEvent();
											}
										}
									}
								});
							}
					}
					else
					{
						// A past event the user was in, without unjoining, gets the upload photo
						// button; everyone else gets no button.
						if (event.isInPast && imIn && !event.hasUnjoined)
						{
							//if event in past and I was a participant of it -- added support for upload photos
							mFloatingActionButton.setVisibility(View.VISIBLE);
							mFloatingActionButton.setImageResource(R.drawable.ic_upload_photo);
							mFloatingActionButton.setColorNormal(mResources.getColor(R.color.upload_key_moments_color));
							mFloatingActionButton.setColorPressed(mResources.getColor(R.color.upload_key_moments_color_pressed));
							mFloatingActionButton.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									EventBus.getDefault().post(new GoToUploadPhotoEvent());
								}
							});

						}
						else
							//hide button
							mFloatingActionButton.setVisibility(View.GONE);
					}
					
				}
			});
		}
	}
	
	public boolean isShowBadge() {
		return mShowBadge;
	}

	/**
	 * mShowBadge is true whenever an event is set. The badge view shows only when the author's
	 * city id equals the event's city id.
	 */
	private void showHideBadgeView()
	{
		mShowBadge = event != null;
		if (mBadge != null)
		{
			mBadge.setVisibility(mShowBadge && event.user != null && event.user.city != null && event.user.city.id == event.city.id ? View.VISIBLE : View.GONE);
		}
	}
}
