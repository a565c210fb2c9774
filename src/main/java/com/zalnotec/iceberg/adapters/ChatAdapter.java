/*
 * Renders a chat conversation straight into a LinearLayout rather than through a list view.
 * setTarget must be called before addMessages, close or clear, since each of them touches the
 * target. New messages are appended to the shared list and only the added tail is inflated, while
 * an empty first load shows a placeholder once. Removals and additions are posted to the target's
 * queue, so view changes run later on the UI thread in the order they were requested. firstContent
 * tracks whether the layout is still in its initial centered state, and mLastAnimatedView keeps
 * messages from fading in more than once.
 */
package com.zalnotec.iceberg.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.fragments.utils.CircleTransform;
import com.zalnotec.iceberg.net.requestor.beans.ConcreteChatlineJsonObject;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ChatAdapter {

    private LinearLayout mTarget;
    private Context mContext;
    private List<ConcreteChatlineJsonObject.Data.Message> messages;
    private String opponentAvatar;
    /**
     * Highest message index already faded in; -1 lets the first message animate.
     */
    private int mLastAnimatedView = -1;
    private boolean showBadge, firstContent = true;
    private LayoutInflater inflater;

    public ChatAdapter(Context context, List<ConcreteChatlineJsonObject.Data.Message> messageList, String opponentAvatar, boolean showBadge){
        this.mContext = context;
        // Held rather than copied, so addMessages and clear change the caller's list too.
        this.messages = messageList;
        this.opponentAvatar = opponentAvatar;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.showBadge = showBadge;
    }

    public void setTarget(LinearLayout view){
        mTarget = view;
    }

    public void addMessages(List<ConcreteChatlineJsonObject.Data.Message> newMessages) {
        messages.addAll(newMessages);
        // Passes how many messages were appended so only the new tail gets views.
        invalidate(newMessages.size());
    }

    public int getCount(){
        return messages.size();
    }

    public ConcreteChatlineJsonObject.Data.Message getLastItem() {
        return messages.isEmpty()? null : messages.get(messages.size()-1);
    }

    public void close() {
        close(null);
    }

    public void close(String user) {
        // Without a user name, the layout's own text stays.
        View closeView = inflater.inflate(R.layout.item_chatline_message_closed, null);
        if(user != null && !user.equals("")) {
            String message = String.format(mContext.getResources().getString(R.string.chatline_ended_mess), user);
            ((TextView)closeView.findViewById(R.id.tv_chatline_message_close)).setText(message);
        }
        prepareForAdding();
        // With no messages, any views such as the empty placeholder are removed before the closing
        // notice is added. The queued posts run in order, so the removal happens first.
        if(messages == null || messages.isEmpty()) {
            removeAllViews();
            mTarget.setGravity(Gravity.NO_GRAVITY);
        }
        addView(closeView);
    }

    public void clear() {
        removeAllViews();
        // Returns to the centered layout used for the placeholder, and resetting firstContent lets
        // the next empty load show it again.
        mTarget.setGravity(Gravity.CENTER);
        firstContent = true;
        messages.clear();
    }

    private void invalidate(int quantity){
        if(!messages.isEmpty()) {
            prepareForAdding();
            mTarget.setGravity(Gravity.NO_GRAVITY);
            // For example, 3 existing messages plus 2 new ones give a size of 5 and a start of 3,
            // so views for indexes 3 and 4 are added.
            int start = messages.size() - quantity;
            // A start of 0 means these are the only messages, so the placeholder or any earlier
            // views are cleared first.
            if(start == 0) removeAllViews();
            for(int i = start; i < messages.size(); i++){
                addView(getView(i, null, mTarget));
            }
        } else {
            // An empty first load shows the placeholder once, and later empty loads add nothing.
            if (firstContent){
                addView(inflater.inflate(R.layout.item_chatline_message_empty, null));
                firstContent = false;
            }
        }
    }

    private void prepareForAdding() {
        if(firstContent) {
            mTarget.setGravity(Gravity.NO_GRAVITY);
            firstContent = false;
        }
    }

    private View getView(int i, View view, ViewGroup parent){
        if (view == null) {
            view = inflater.inflate(R.layout.item_chatline_message, null);
        }
        ConcreteChatlineJsonObject.Data.Message mess = messages.get(i);
        ImageView ivAvatar = (ImageView)view.findViewById(R.id.iv_chatline_message_avatar);
        String avatarUrl;
        // Messages from the stored user id use the stored avatar. Others use the opponent's avatar
        // and show the badge only when showBadge is set.
        if (mess.user == StorageManager.getFromPreference(AppPreferences.ID, 0)){
            avatarUrl = StorageManager.getFromPreference(AppPreferences.AVATAR, "");
        } else {
            avatarUrl = opponentAvatar;
            view.findViewById(R.id.iv_badge).setVisibility(showBadge? View.VISIBLE : View.GONE);
        }
        Picasso.with(mContext).load(Uri.parse(avatarUrl)).fit().centerCrop().placeholder(R.drawable.default_avatar_on_fail_load)
                .transform(new CircleTransform()).into(ivAvatar);
        TextView tvMessage = (TextView)view.findViewById(R.id.tv_chatline_message);
        tvMessage.setText(mess.message);
        // Only indexes past the last animated one fade in, so rebuilding earlier views does not
        // replay the animation until resetLastAnimatedView clears the mark.
        if(i > mLastAnimatedView) {
            AlphaAnimation animation = new AlphaAnimation(0,1);
            animation.setFillAfter(true);
            animation.setDuration(400);
            view.startAnimation(animation);
            mLastAnimatedView = i;
        }
        return view;
    }

    public void resetLastAnimatedView() {
        mLastAnimatedView = -1;
    }

    private void removeAllViews() {
        mTarget.post(new Runnable() {
            public void run() {
                mTarget.removeAllViews();
            }
        });
    }

    private void addView(final View v) {
        mTarget.post(new Runnable() {
            public void run() {
                mTarget.addView(v);
            }
        });
    }
}
