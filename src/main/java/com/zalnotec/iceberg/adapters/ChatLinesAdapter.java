/*
 * Binds chat-line records to rows in a horizontal list. For each record it picks an active or
 * inactive layout, loads a rounded avatar with Picasso and sets up an action button by chat type.
 * A tap on a row reports the record to the listener with a false flag, and confirming the delete
 * or cancel dialog reports it with a true flag. Removal happens in two phases: removeItemById or
 * removeItemByUserId marks a position and redraws, getView runs a shrink-and-fade on that row, and
 * the record leaves the shared list only when that animation ends. Two position counters make rows
 * and avatars fade in only the first time they appear.
 */
package com.zalnotec.iceberg.adapters;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.fragments.utils.RoundedTransformation;
import com.zalnotec.iceberg.fragments.view.ProximaNovaButtonRegular;
import com.zalnotec.iceberg.fragments.view.ProximaNovaTextViewRegular;
import com.zalnotec.iceberg.fragments.view.dialogs.IcebergDialog;
import com.zalnotec.iceberg.utils.beans.ChatLineObject;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import it.sephiroth.android.library.widget.AbsHListView;

import java.util.ArrayList;
import java.util.List;

public class ChatLinesAdapter extends BaseAdapter {
    private FragmentActivity mContext;
    private LayoutInflater inflater;
    /**
     * Highest position whose row has already faded in. resetLastAnimatedItem puts it back to -1 so
     * that rows fade in again.
     */
    private int mLastAnimatedPosition = -1;
    /**
     * Counter that gates the avatar fade. It is separate from the row counter and
     * resetLastAnimatedItem does not reset it.
     */
    private int mLastAnimatedImagePosition = -1;
    private OnChatLineClickListener listener;
    /**
     * Position marked for removal, or -1 when none is marked. getView animates the row at this
     * position, and the end of that animation clears the mark.
     */
    private volatile int itemToRemove = -1;
    /**
     * Starting width for the removal shrink. It stays -1 until the first getView reads it from the
     * avatar-size dimension.
     */
    private int totalItemWidth = -1;

    private List<ChatLineObject> chats = new ArrayList<>();

    private View emptyView;

    public ChatLinesAdapter(FragmentActivity c, List<ChatLineObject> chats) {
        // The list is kept by reference, so removals made here also change the caller's list.
        this.chats = chats;
        mContext = c;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setEmptyView(View v) {
        emptyView = v;
    }

    public View getEmptyView() {
        return emptyView;
    }

    @Override
    public int getCount() {
        // Each count query also shows or hides the empty view, so the empty view follows the data
        // whenever the list asks for its size.
        if (emptyView != null) {
            if (chats.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        return chats.size();
    }

    @Override
    public ChatLineObject getItem(int i) {
        return chats.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so a record's id shifts after any earlier record is removed.
        return i;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        final ChatLineObject chat = getItem(position);
        // A fresh row is inflated on every call and the recycled row is ignored, so each bind
        // starts from the layout's defaults. This matters because some branches below set a view
        // in one direction only.
        if (chat.getChatType() != ChatLineObject.ChatLineType.Active) {
            row = inflater.inflate(R.layout.item_chatline_notactive, parent, false);
        } else {
            row = inflater.inflate(R.layout.item_chatline_active, parent, false);
        }

        // The width is read lazily on the first bind and then kept for every later removal
        // animation.
        if (totalItemWidth < 0) {
            totalItemWidth = mContext.getResources().getDimensionPixelSize(R.dimen.profile_chats_avatars_size);
        }

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChatLineClick(chat, false);
                }
            }
        });
        final ImageView ivAvatar = (ImageView) row.findViewById(R.id.iv_chat_avatar);
        View badge = row.findViewById(R.id.iv_badge);

        String url = chat.getUserAvatarUrl();
        // A null or empty URL skips loading, and the avatar keeps whatever the layout supplies.
        if (!TextUtils.isEmpty(url)) {
            Picasso.with(mContext)
                    .load(url)
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.default_avatar_on_fail_load)
                    .transform(new RoundedTransformation(mContext.getResources().getDimensionPixelSize(R.dimen.profile_chats_avatars_size), 0))
                    .into(ivAvatar, new Callback() {
                        @Override
                        public void onSuccess() {
                            // Only positions above the counter fade in, and each success raises
                            // the counter by one rather than setting it to the position. Example:
                            // the counter is -1 and position 0 loads, so it fades and the counter
                            // becomes 0; then position 3 loads, and since 3 > 0 it fades and the
                            // counter becomes 1.
                            if (position > mLastAnimatedImagePosition) {
                                AlphaAnimation imgAnim = new AlphaAnimation(0.0f, 1.0f);
                                imgAnim.setDuration(400);
                                imgAnim.setFillAfter(true);
                                ivAvatar.startAnimation(imgAnim);
                                mLastAnimatedImagePosition++;
                            }
                        }

                        @Override
                        public void onError() {
                        }
                    });
        }

        badge.setVisibility(chat.isShowBadge() ? View.VISIBLE : View.GONE);

        View ring = row.findViewById(R.id.v_chat_ring);
        // Requested rows show the ring and other non-active rows hide it. Active rows leave the
        // ring as the active layout defines it.
        if (chat.getChatType() == ChatLineObject.ChatLineType.Requested) {
            ring.setVisibility(View.VISIBLE);
        } else {
            if (chat.getChatType() != ChatLineObject.ChatLineType.Active) {
                ring.setVisibility(View.GONE);
            }
        }

        ProximaNovaButtonRegular btnAction = (ProximaNovaButtonRegular) row.findViewById(R.id.btn_chat_action);
        // Requested and Blocked hide the action button, while Previous and Pending restyle it and
        // open a confirmation dialog. Active leaves the button as inflated and sets only the
        // unread counter.
        switch (chat.getChatType()) {
            case Active: {
                ProximaNovaTextViewRegular tvMessCounter = (ProximaNovaTextViewRegular) row.findViewById(R.id.tv_chat_unread);
                // The additional text holds the unread count. A number above zero is shown; zero,
                // a negative number or an empty value hides the counter with INVISIBLE, which
                // keeps its space. A non-numeric value makes Integer.valueOf throw
                // NumberFormatException.
                String unreadMessQ = chat.getAdditional();
                if (unreadMessQ != null && !unreadMessQ.equals("")) {
                    int num = Integer.valueOf(unreadMessQ);
                    if (num > 0) {
                        tvMessCounter.setVisibility(View.VISIBLE);
                        tvMessCounter.setText(chat.getAdditional());
                    } else {
                        tvMessCounter.setVisibility(View.INVISIBLE);
                    }
                } else {
                    tvMessCounter.setVisibility(View.INVISIBLE);
                }
                break;
            }
            case Requested: {
                btnAction.setVisibility(View.GONE);
                break;
            }
            case Previous: {
                btnAction.setBackgroundResource(R.drawable.btn_rounded_delete);
                btnAction.setText(mContext.getString(R.string.profile_chat_action_delete));
                btnAction.setTextColor(mContext.getResources().getColor(R.color.profile_chats_delete));
                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the positive button reports back, passing true; the negative button
                        // is given no action.
                        IcebergDialog dialog = new IcebergDialog();
                        dialog.setVerticalButtonsOrientation(false);
                        dialog.setTitle(R.string.dialog_title_chatline_delete);
                        dialog.setMessage(R.string.dialog_message_chatline_delete);
                        dialog.setPositiveButton(R.string.dialog_button_yes, new IcebergDialog.OnActionClickListener() {
                            @Override
                            public void onActionClick() {
                                if (listener != null) {
                                    listener.onChatLineClick(chat, true);
                                }
                            }
                        });
                        dialog.setNegativeButton(R.string.dialog_button_nevermind);
                        dialog.show(mContext.getSupportFragmentManager());
                    }
                });
                break;
            }
            case Pending: {
                btnAction.setBackgroundResource(R.drawable.btn_rounded_cancel);
                btnAction.setText(mContext.getString(R.string.profile_chat_action_cancel));
                btnAction.setTextColor(mContext.getResources().getColor(R.color.profile_chats_cancel));
                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same confirmation flow as Previous, but with cancel styling and
                        // cancel-request texts; confirming also reports the record with true.
                        IcebergDialog dialog = new IcebergDialog();
                        dialog.setVerticalButtonsOrientation(false);
                        dialog.setTitle(R.string.dialog_title_chatline_request_cancel);
                        dialog.setMessage(R.string.dialog_message_chatline_request_cancel);
                        dialog.setPositiveButton(R.string.dialog_button_yes, new IcebergDialog.OnActionClickListener() {
                            @Override
                            public void onActionClick() {
                                if (listener != null) {
                                    listener.onChatLineClick(chat, true);
                                }
                            }
                        });
                        dialog.setNegativeButton(R.string.dialog_button_nevermind);
                        dialog.show(mContext.getSupportFragmentManager());
                    }
                });
                break;
            }
            case Blocked: {
                btnAction.setVisibility(View.GONE);
                break;
            }
        }

        // The fade-in check runs first, and the removal animation then starts only on the row at
        // the marked position.
        animateViewIfNeeded(row, position);

        if (position == itemToRemove) {
            showRemoveItemAnimation(row, position);
        }

        return row;
    }

    /**
     * Shrinks the row's width from totalItemWidth to 0 over 300 ms while its alpha falls to 0 over
     * 180 ms. The set ends after the longer 300 ms, and then the row is hidden, the record at
     * index is removed, the mark is cleared and the list is redrawn so later rows move up.
     */
    private void showRemoveItemAnimation(final View view, final int index) {
        AnimatorSet set = new AnimatorSet();
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                view.setVisibility(View.GONE);
                // The record is removed only while a mark is still set, so a second end callback
                // after the mark has been cleared removes nothing more.
                if (itemToRemove >= 0) {
                    chats.remove(index);
                    itemToRemove = -1;
                }

                // refresh all elements after deletion
                ChatLinesAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        ValueAnimator widthAnimator = ValueAnimator.ofInt(totalItemWidth, 0);
        widthAnimator.setDuration(300);
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The cast assumes the row sits in an AbsHListView. If the row has no params yet,
                // new ones are made at full width and wrap-content height.
                AbsHListView.LayoutParams lp = (AbsHListView.LayoutParams) view.getLayoutParams();
                if (lp == null) {
                    lp = new AbsHListView.LayoutParams(totalItemWidth, AbsHListView.LayoutParams.WRAP_CONTENT);
                }
                lp.width = (int) valueAnimator.getAnimatedValue();
                view.setLayoutParams(lp);
            }
        });

        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f);
        alphaAnim.setDuration(180);

        set.play(widthAnimator).with(alphaAnim);
        set.start();
    }

    /**
     * Fades a row from transparent to opaque over 700 ms, but only for positions above the highest
     * one already animated.
     */
    private void animateViewIfNeeded(final View v, int position) {
        if (position > mLastAnimatedPosition) {
            v.clearAnimation();
            // The row is hidden until the animation starts so it does not show at full opacity
            // first, and setFillAfter keeps it opaque afterwards.
            v.setVisibility(View.INVISIBLE);
            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(700);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    v.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            v.startAnimation(animation);
            // Records the position, so scrolling back to lower positions does not replay the fade.
            mLastAnimatedPosition = position;
        }
    }

    public void setOnItemClickListener(OnChatLineClickListener l) {
        listener = l;
    }

    /**
     * Marks only the first record with a matching chat id, and does nothing if none matches. The
     * redraw starts the animation in getView, and the record stays in the list until that
     * animation ends.
     */
    public void removeItemById(int chatID) {
        if (chats != null) {
            for (int i = 0; i < chats.size(); i++) {
                if (chats.get(i).getChatID() == chatID) {
                    itemToRemove = i;
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Same two-phase removal as removeItemById, but it matches the first record with the given
     * user id.
     */
    public void removeItemByUserId(int userId) {
        if (chats != null) {
            for (int i = 0; i < chats.size(); i++) {
                if (chats.get(i).getUserID() == userId) {
                    itemToRemove = i;
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    public void resetLastAnimatedItem() {
        mLastAnimatedPosition = -1;
    }

    /**
     * isCanceled is false for a plain row tap and true after the user confirms delete or cancel in
     * the dialog.
     */
    public interface OnChatLineClickListener {
        void onChatLineClick(ChatLineObject chatLine, boolean isCanceled);
    }
}
