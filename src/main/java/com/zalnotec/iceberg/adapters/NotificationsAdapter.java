/*
 * Lists notifications with a round avatar, a name derived from the notification's ref, and the
 * message. Each change made through the adapter's own methods refreshes the list and then reports
 * the new size to the optional OnListSizeChangedListener. A null list at construction is replaced
 * by an empty one; otherwise the caller's list is kept and edited in place.
 */
package com.zalnotec.iceberg.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.fragments.utils.CircleTransform;
import com.zalnotec.iceberg.net.requestor.beans.NotificationsJsonObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class NotificationsAdapter extends BaseAdapter {
    private List<NotificationsJsonObject.Notification> notifications;
    private LayoutInflater inflater;
    private OnListSizeChangedListener listener;
    private Context mContext;

    public interface OnListSizeChangedListener {
        public void onSizeChanged(int size);
    }

    public NotificationsAdapter(Context context, List<NotificationsJsonObject.Notification> items) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (items != null) {
            notifications = items;
        } else {
            notifications = new ArrayList<>();
        }

        // No listener can be set yet, so this call has no effect here; later changes report to the
        // listener given to setOnSizeChangedListener.
        updateListener();

        mContext = context;
    }

    public List<NotificationsJsonObject.Notification> getList() {
        return notifications;
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public NotificationsJsonObject.Notification getItem(int i) {
        return notifications.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the notification's own id rather than its position; getItemById and removeItemById
        // search on the same id.
        return notifications.get(i).id;
    }

    /**
     * Linear search that returns the first notification with that id, or null when none matches.
     */
    public NotificationsJsonObject.Notification getItemById(int concretteId) {
        NotificationsJsonObject.Notification notification = null;

        for (NotificationsJsonObject.Notification n : notifications) {
            if (n.id == concretteId) {
                notification = n;
                break;
            }
        }

        return notification;
    }

    public void removeItemById(long id) {
        NotificationsJsonObject.Notification rem = null;

        for (NotificationsJsonObject.Notification n : notifications) {
            if (n.id == id) {
                rem = n;
                break;
            }
        }

        // Only a found item triggers a refresh and a size report; an unknown id changes nothing.
        if (rem != null) {
            notifications.remove(rem);
            notifyDataSetChanged();
            updateListener();
        }
    }

    /**
     * Refreshes and reports the size even if the notification was not in the list.
     */
    public void removeItem(NotificationsJsonObject.Notification n) {
        notifications.remove(n);
        notifyDataSetChanged();
        updateListener();
    }

    public void clear() {
        notifications.clear();
        notifyDataSetChanged();
        updateListener();
    }

    /**
     * Replaces the contents in place rather than swapping the list object, so the list returned by
     * getList stays the one in use.
     */
    public void notifyDataSetChanged(List<NotificationsJsonObject.Notification> newList) {
        notifications.clear();
        notifications.addAll(newList);
        notifyDataSetChanged();
        updateListener();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.item_notification, viewGroup, false);
        }

        NotificationsJsonObject.Notification notification = getItem(i);

        ImageView ivAvatar = (ImageView) view.findViewById(R.id.iv_notification_avatar);
        // The avatar is cropped to fill the view and rounded by CircleTransform, with a
        // placeholder shown while it loads.
        Picasso.with(mContext).load(Uri.parse(notification.additionalData.userAvatar))
                .fit()
                .centerCrop()
                .placeholder(R.drawable.default_avatar_on_fail_load)
                .transform(new CircleTransform())
                .into(ivAvatar);

        TextView tvName = (TextView) view.findViewById(R.id.tv_notification_name);
        tvName.setText(NotificationsJsonObject.getUniqueName(notification.ref));

        TextView tvDescr = (TextView) view.findViewById(R.id.tv_notification_descr);
        tvDescr.setText(notification.message);

        return view;
    }

    public void setOnSizeChangedListener(OnListSizeChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Reports the current count; it runs after each change, so the listener sees the size after
     * the change.
     */
    private void updateListener() {
        if (listener != null) {
            listener.onSizeChanged(notifications.size());
        }
    }
}
