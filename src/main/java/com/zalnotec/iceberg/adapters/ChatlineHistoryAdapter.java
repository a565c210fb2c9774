/*
 * Shows chat-line history rows, each with its creation date reformatted. In edit mode each row
 * also shows a checkbox that is ticked when the row's position is in selectedItems. setEditMode
 * switches the mode and redraws, and callers fill selectedItems themselves, since the adapter only
 * reads it.
 */
package com.zalnotec.iceberg.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.net.requestor.beans.OverallChatlineJsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatlineHistoryAdapter extends BaseAdapter {

    /**
     * Pattern used to parse createdOn strings of the form year-month-day hour:minute:second.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private List<OverallChatlineJsonObject.Data.Chatline> chatlines;
    private boolean isInEditMode = false;
    private LayoutInflater inflater;
    /**
     * Holds the positions of the ticked rows, not ids. getView checks it with contains(i), which
     * boxes the position.
     */
    public List<Integer> selectedItems = new ArrayList<>();

    public ChatlineHistoryAdapter(Context c, List<OverallChatlineJsonObject.Data.Chatline> chatlines) {
        this.chatlines = chatlines;
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return chatlines.size();
    }

    @Override
    public OverallChatlineJsonObject.Data.Chatline getItem(int i) {
        return chatlines.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View row, ViewGroup parent) {
        // A recycled row is reused, so every view that depends on state is set again below.
        if (row == null) {
            row = inflater.inflate(R.layout.item_chatline_history, parent, false);
        }

        TextView date = (TextView) row.findViewById(R.id.tv_chatline_date);
        date.setText(formatDate(getItem(i).createdOn));

        CheckBox cbCheck = (CheckBox) row.findViewById(R.id.cb_chatline_history);
        if (isInEditMode) {
            cbCheck.setVisibility(View.VISIBLE);
            cbCheck.setChecked(selectedItems.contains(i));
        } else {
            // Leaving edit mode unticks the box so a recycled row does not carry an old tick into
            // the next edit session.
            cbCheck.setChecked(false);
            cbCheck.setVisibility(View.GONE);
        }

        return row;
    }

    public void setEditMode(boolean isEdit) {
        isInEditMode = isEdit;
        this.notifyDataSetChanged();
    }

    /**
     * Returns the source string unchanged when it does not match the input pattern. Otherwise it
     * returns the abbreviated month, the two-digit day and the abbreviated weekday in the default
     * locale.
     */
    private String formatDate(String source) {
        Date dt;
        try {
            dt = dateFormat.parse(source);
        } catch (ParseException e) {
            e.printStackTrace();
            return source;
        }
        SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, EEE");
        return outputFormat.format(dt);
    }
}
