/*
 * Shows a read-only summary of one user's ratings: an overall score on a disabled seek bar and
 * five rating bars (attendance, likability, creativity, presence, recommendability). The user data
 * comes as JSON in the fragment arguments and is parsed with Gson in readArguments. A rating too
 * low to count hides its bar and shows a "no value" text instead, and tapping a rating row opens
 * an explanation dialog chosen by the row's view id in showInfo.
 */
package com.zalnotec.iceberg.fragments.view.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.constants.Extras;
import com.zalnotec.iceberg.fragments.view.GradientProgressBar;
import com.zalnotec.iceberg.net.requestor.beans.UserProfileJsonObject;
import com.zalnotec.iceberg.utils.Utils;

public class UserSocialQuotientDialog extends DialogFragment {

	@Override
	public void onStart() {
		super.onStart();
		// getDialog is null when the fragment is not shown as a dialog. Width comes from a
		// dimension resource while the window's current height is kept.
		if (getDialog()!=null){
			WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
			getDialog().getWindow().setLayout(
					getResources().getDimensionPixelSize(R.dimen.dialog_profile_width),
					params.height);
		}
	}

	/**
	 * Returns null when no arguments were set; onCreateView reads fields from the result, so the
	 * fragment must be given arguments that hold the JSON under Extras.USER_DATA.
	 */
	private UserProfileJsonObject.Data readArguments() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			Gson gson = new Gson();
			return gson.fromJson(bundle.getString(Extras.USER_DATA), UserProfileJsonObject.Data.class);
		}
		return null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_quick);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		dialog.setCancelable(true);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.dialog_socialquotient, null);
		
		final UserProfileJsonObject.Data userData=readArguments();
		
		// average
		TextView tvAvarage=(TextView)v.findViewById(R.id.tv_sq_overall);
		tvAvarage.setText(Utils.getSqInLongFormat(userData.sq));
		
		SeekBar sbAvarage = (SeekBar) v.findViewById(R.id.sb_sq_avarage);
		// The string "false" marks a missing score, giving "N/A" and a hidden thumb; any other
		// value must parse as a float, or Float.valueOf throws NumberFormatException.
		if (userData.sq.equals("false")){
			tvAvarage.setText("N/A");
			sbAvarage.setThumb(getResources().getDrawable(R.drawable.transparent));
		}
		else{
			// Scores below 1 hide the thumb; otherwise a score of 3.5 sets progress to 350 - 100 =
			// 250.
			float f=Float.valueOf(userData.sq);
			if (f<1)
				sbAvarage.setThumb(getResources().getDrawable(R.drawable.transparent));
			else
				sbAvarage.setProgress((int) (f * 100)-100);
		}
		// Disabled so the user cannot drag the bar away from the score.
		sbAvarage.setEnabled(false);
		
		// attendance
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showInfo(v.getId());						
			}
		};
		v.findViewById(R.id.ll_sq_attendance).setOnClickListener(listener);
		GradientProgressBar sbAttendance = (GradientProgressBar) v.findViewById(R.id.sb_sq_attandance);
		// Replaces missing ratings with a fresh Ratings object so the reads of each rating below
		// do not fail on null.
		if (userData.averageRatings==null) userData.averageRatings=new UserProfileJsonObject.Data.Ratings();
		// Attendance has its own cutoff of 0.01, where the other ratings use 1, and is scaled by 5
		// before conversion: 0.6 becomes 3.0 and then 3000.
		if (userData.averageRatings.mAttended<=0.01f){
			sbAttendance.setVisibility(View.GONE);
			v.findViewById(R.id.tv_sq_attendance_nov).setVisibility(View.VISIBLE);
		}
		else{
			sbAttendance.setProgressWithAnimation(convertRating(userData.averageRatings.mAttended*5));
		}
		
		// likeability
		v.findViewById(R.id.ll_sq_likability).setOnClickListener(listener);
		GradientProgressBar sbLikability = (GradientProgressBar) v.findViewById(R.id.sb_sq_likability);
		if (userData.averageRatings.mLikability<1){
			sbLikability.setVisibility(View.GONE);
			v.findViewById(R.id.tv_sq_likability_nov).setVisibility(View.VISIBLE);
		}
		else{
			sbLikability.setProgressWithAnimation(convertRating(userData.averageRatings.mLikability));
		}
		
		// creativity
		v.findViewById(R.id.ll_sq_creativity).setOnClickListener(listener);
		GradientProgressBar sbCreativity = (GradientProgressBar) v.findViewById(R.id.sb_sq_creativity);
		if (userData.averageRatings.mCreativity<1){
			sbCreativity.setVisibility(View.GONE);
			v.findViewById(R.id.tv_sq_creativity_nov).setVisibility(View.VISIBLE);
		}
		else{
			sbCreativity.setProgressWithAnimation(convertRating(userData.averageRatings.mCreativity));
		}
		
		// presence
		v.findViewById(R.id.ll_sq_presence).setOnClickListener(listener);
		GradientProgressBar sbPresence = (GradientProgressBar) v.findViewById(R.id.sb_sq_presence);
		if (userData.averageRatings.mPresence<1){
			sbPresence.setVisibility(View.GONE);
			v.findViewById(R.id.tv_sq_presence_nov).setVisibility(View.VISIBLE);
		}
		else{
			sbPresence.setProgressWithAnimation(convertRating(userData.averageRatings.mPresence));
		}

		
		// recommendability
		v.findViewById(R.id.ll_sq_recommendability).setOnClickListener(listener);
		GradientProgressBar sbRecommendability = (GradientProgressBar) v.findViewById(R.id.sb_sq_recommendability);
		if (userData.averageRatings.mRecommendability<1){
			sbRecommendability.setVisibility(View.GONE);
			v.findViewById(R.id.tv_sq_recommendability_nov).setVisibility(View.VISIBLE);
		}
		else{
			sbRecommendability.setProgressWithAnimation(convertRating(userData.averageRatings.mRecommendability));
		}

		return v;
	}

	/**
	 * Maps a row's view id to a title and explanation string; an id outside the five cases leaves
	 * both at -1 when the dialog is built.
	 */
	private void showInfo(int resName) {
		int resContent = -1;
		int resTitle = -1;
		switch (resName) {
		case R.id.ll_sq_attendance:
			resTitle = R.string.sq_mark_attendance;
			resContent = R.string.sq_explain_attandance;
			break;
		case R.id.ll_sq_likability:
			resTitle = R.string.sq_mark_likability;
			resContent = R.string.sq_explain_likebality;
			break;
		case R.id.ll_sq_creativity:
			resTitle = R.string.sq_mark_creativity;
			resContent = R.string.sq_explain_creativity;
			break;
		case R.id.ll_sq_presence:
			resTitle = R.string.sq_mark_presence;
			resContent = R.string.sq_explain_presence;
			break;
		case R.id.ll_sq_recommendability:
			resTitle = R.string.sq_mark_recommendability;
			resContent = R.string.sq_explain_recommendability;
			break;

		}
		IcebergDialog.getSimpleInstance(resTitle, resContent, R.string.dialog_button_gotit).show(getFragmentManager());

	}

	/**
	 * Scales a rating by 1000 and truncates, so 4.2 gives 4200 for the progress bar.
	 */
	private int convertRating(double r) {
		return (int) (r*1000);
	}
}
