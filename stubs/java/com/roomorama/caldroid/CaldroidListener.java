// Stand-in for Caldroid's CaldroidListener.
package com.roomorama.caldroid;

import android.view.View;

import java.util.Date;

public abstract class CaldroidListener {
    public abstract void onSelectDate(Date date, View view);

    /**
     * Caldroid's onChangeMonth and onLongClickDate are absent here.
     */
    public void onCaldroidViewCreated() {
    }
}
