/*
 * Shows one overlay tip, picked by the Extras.TIP_TYPE string in the launching intent. onCreate
 * moves three views from the layout by editing their RelativeLayout params: a highlight border, a
 * rhomb pointer and a text rectangle. Offsets come from dimension resources, App.mDeviceHeight, or
 * a Y position passed in extras, and each branch then sets its tip text. The close button normally
 * just finishes. The meet tip chains to the book tip once, and the earth tip returns RESULT_OK.
 * Back is ignored, so the close button is the only way out.
 */
package com.zalnotec.iceberg.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.constants.Extras;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.AppPreferences;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;
import com.cyvaria.tools.ResHelper;

public class TipActvity extends Activity {

    /**
     * Accepted values of Extras.TIP_TYPE; each one selects one branch in onCreate.
     */
    public static final String TIP_DIALOG  = "tip_dialog";
    public static final String TIP_VIBE    = "tip_vibe";
    public static final String TIP_EVENT   = "tip_event";
    public static final String TIP_EARTH   = "tip_earth";
    public static final String TIP_PROPOSE = "tip_propose";
    public static final String TIP_BOOK    = "tip_book";
    public static final String TIP_MEET    = "tip_meet";
    public static final String TIP_PROFILE = "tip_profile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tip_actvity);
        
        final int actionBarHeight    = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        final View rhomb             = findViewById(R.id.ivTipRhomb);
        final View rectangle         = findViewById(R.id.TipRectangle);
        final TextView tip           = (TextView) findViewById(R.id.tvTip);
        final View tipBorder         = findViewById(R.id.vDrawerTip);
        // Default close handler. The meet and earth branches call setOnClickListener again, which
        // replaces it.
        findViewById(R.id.tvTipClose).setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                finish();
            }
        });
        
        final Intent intent = getIntent();
        // Each branch compares a constant against tipType, so a missing extra (null) matches
        // nothing and the layout keeps its default positions and text.
        String tipType      = intent.getStringExtra(Extras.TIP_TYPE);
        
        int drawerItemHeight         = getResources().getDimensionPixelSize(R.dimen.drawer_item_height);
        // Bottom of the first drawer row below the action bar, e.g. 48 + 56 = 104 px.
        final int drawerTipLayoutTop = drawerItemHeight + actionBarHeight;
        if (TIP_MEET.equals(tipType)){
            
            // set rhomb and rectangle
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rhomb.getLayoutParams();
            params.topMargin  = drawerItemHeight;
            // Works out to drawerItemHeight again, e.g. 104 - 56 = 48, so the rhomb sits one row
            // down and one row in.
            params.leftMargin = drawerTipLayoutTop - actionBarHeight;
            rhomb.setLayoutParams(params);    
            
            params             = (RelativeLayout.LayoutParams) rectangle.getLayoutParams();
            // Places the rectangle the tip offset below the first drawer row.
            params.topMargin   = getResources().getDimensionPixelSize(R.dimen.drawer_tip_offset) + drawerItemHeight;;
            rectangle.setLayoutParams(params);
            
            // set tip text
            tip.setText(R.string.tip_meet);
            
            // set drawer border
            final int pading = getResources().getDimensionPixelSize(R.dimen.tip_drawer_pading);
            params             = (RelativeLayout.LayoutParams) tipBorder.getLayoutParams();
            params.topMargin   = pading;
            params.leftMargin  = pading;
            // Border is inset by the padding on every side, e.g. a 48 px row with 4 px padding
            // gives a 40 px high box from 4 px to 44 px.
            params.height      = getResources().getDimensionPixelSize(R.dimen.drawer_item_height) - 2 * pading; 
            params.width       = getResources().getDimensionPixelSize(R.dimen.side_menu_width) - 2 * pading; 
            tipBorder.setLayoutParams(params);
            
            // Closing the meet tip also schedules the book tip.
            findViewById(R.id.tvTipClose).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    finish();
                    // Runs 200 ms after finish() was requested, from a new Handler on the main
                    // thread.
                    new Handler().postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            // if tip has not been shown yet
                            // fire intent with it
                            if (!StorageManager.getTipState(TipActvity.this, AppPreferences.TIP_BOOK)) {
                                Intent intent = new Intent(TipActvity.this, TipActvity.class);
                                intent.putExtra(Extras.TIP_TYPE, TIP_BOOK);
                                startActivity(intent);
                                StorageManager.storeTipState(TipActvity.this, AppPreferences.TIP_BOOK, true);                                                   
                            }                        
                        }
                    }, 200);
                }
            });
            
        // open book tip 
        } else if (TIP_BOOK.equals(tipType)) {
            
            // set rhomb and rectangle
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rhomb.getLayoutParams();
            // Rhomb goes two rows down, and its left edge uses the full row-plus-action-bar width,
            // e.g. top 96, left 104.
            params.topMargin  = drawerItemHeight * 2;
            params.leftMargin = drawerTipLayoutTop ;
            rhomb.setLayoutParams(params);    
            
            params             = (RelativeLayout.LayoutParams) rectangle.getLayoutParams();
            params.topMargin   = getResources().getDimensionPixelSize(R.dimen.drawer_tip_offset) + drawerTipLayoutTop;;
            rectangle.setLayoutParams(params);
            
            // set tip text
            tip.setText(R.string.tip_book);
            
            // set drawer border
            final int pading = getResources().getDimensionPixelSize(R.dimen.tip_drawer_pading);
            params             = (RelativeLayout.LayoutParams) tipBorder.getLayoutParams();
            // Same inset box as the meet tip, moved down one row to frame the second drawer item.
            params.topMargin   = pading + drawerItemHeight;
            params.leftMargin  = pading;
            params.height      = getResources().getDimensionPixelSize(R.dimen.drawer_item_height) - 2 * pading; 
            params.width       = getResources().getDimensionPixelSize(R.dimen.side_menu_width) - 2 * pading; 
            tipBorder.setLayoutParams(params);
            
        // open earth tip 
        } else if (TIP_EARTH.equals(tipType)) {
                       
            // set drawer border
            
            final int pading = getResources().getDimensionPixelSize(R.dimen.tip_drawer_pading);
            // Border top is 60% of the device height minus the toolbar placeholder; the cast
            // truncates, e.g. 1920 * 0.6 = 1152, minus 64 = 1088.
            final int top    = (int)(App.mDeviceHeight * 0.6f) - getResources().getDimensionPixelSize(R.dimen.toolbar_placeholder_height);
            final int left   = getResources().getDimensionPixelSize(R.dimen.tip_earth_margin_left); 
            final int width  = getResources().getDimensionPixelSize(R.dimen.tip_earth_width);
            final int height = getResources().getDimensionPixelSize(R.dimen.tip_earth_height);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipBorder.getLayoutParams();
            params.topMargin   = top;
            params.leftMargin  = left;
            params.height      = height; 
            params.width       = width; 
            tipBorder.setLayoutParams(params);
            
            // set rhomb and rectangle
            params = (RelativeLayout.LayoutParams) rhomb.getLayoutParams();
            // BELOW makes topMargin count from the border's bottom edge, which is why the margin
            // is zero.
            params.addRule(RelativeLayout.BELOW, R.id.vDrawerTip);
            params.topMargin  = 0;
            // Puts the rhomb's left edge at the border's horizontal middle, e.g. left 32 and width
            // 200 give 132.
            params.leftMargin = width / 2 + left ;
            rhomb.setLayoutParams(params);    
            
            params             = (RelativeLayout.LayoutParams) rectangle.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.vDrawerTip);
            // Also measured from the border's bottom, so the rectangle sits under the rhomb.
            params.topMargin   = getResources().getDimensionPixelSize(R.dimen.drawer_tip_offset) + pading;
            rectangle.setLayoutParams(params);
            
            // set tip text
            tip.setText(R.string.tip_earth);
            
            findViewById(R.id.tvTipClose).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Hands back RESULT_OK with the same intent that started the tip; the caller
                    // sees it only if it started this activity for a result.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            
        // open event tip
        } else if (TIP_EVENT.equals(tipType)) {
            
            // No highlight box in the event tip.
            tipBorder.setVisibility(View.GONE);   
            
            // set rhomb and rectangle
             RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rhomb.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            // Header height minus rhomb height plus action bar, e.g. 200 - 20 + 56 = 236, so the
            // rhomb's bottom lands at 256, the header's bottom edge below the action bar.
            params.topMargin  = getResources().getDimensionPixelSize(R.dimen.meeting_detail_header_height) 
                    - getResources().getDimensionPixelSize(R.dimen.tip_rhomb_height) + actionBarHeight;
            rhomb.setLayoutParams(params);
            
            params = (RelativeLayout.LayoutParams) rectangle.getLayoutParams();
            // With ALIGN_BOTTOM, the bottom margin lifts the rectangle's bottom that many pixels
            // above the rhomb's bottom.
            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.ivTipRhomb);
            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.drawer_tip_offset);
            rectangle.setLayoutParams(params);
            
            // set tip text
            tip.setText(R.string.tip_event);
            
        // tip create event / propose event
        } else if (TIP_PROPOSE.equals(tipType)) {
            final int bottomMargin = getResources().getDimensionPixelSize(R.dimen.fab_margin_bottom);
            final int size         = getResources().getDimensionPixelSize(R.dimen.fab_width_height);
            final int pading       = getResources().getDimensionPixelSize(R.dimen.tip_drawer_pading);
            // Square border that fits the action bar height minus padding on both sides, e.g. 56 -
            // 2 * 4 = 48.
            final int height       = actionBarHeight - 2 * pading ;
            final int width        = height;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipBorder.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT , RelativeLayout.TRUE);
            params.topMargin   = pading;
            params.rightMargin = pading * 2;
            params.height      = height; 
            params.width       = width; 
            tipBorder.setLayoutParams(params);
            // Gone views are not drawn, and no view in this branch is anchored to the border.
            tipBorder.setVisibility(View.GONE);            
            
            // set rhomb and rectangle
            params = (RelativeLayout.LayoutParams) rhomb.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            // Places the rhomb just above the FAB: its margin plus its size plus two paddings,
            // e.g. 16 + 56 + 8 = 80 px from the bottom.
            params.bottomMargin = bottomMargin + size + pading * 2 ;
            // Lines the rhomb's centre up with the FAB's centre, then shifts it by one padding,
            // e.g. 16 + 28 - 10 + 4 = 38 px from the right.
            params.rightMargin = getResources().getDimensionPixelSize(R.dimen.fab_margin_right) 
                    + size / 2 - getResources().getDimensionPixelSize(R.dimen.tip_rhomb_width) / 2
                    + pading;
            rhomb.setLayoutParams(params);    
            
            params = (RelativeLayout.LayoutParams) rectangle.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            // Bottom of the rectangle is half a rhomb height above the FAB's top edge.
            params.bottomMargin = size + bottomMargin + getResources().getDimensionPixelSize(R.dimen.tip_rhomb_height) / 2;;
            rectangle.setLayoutParams(params);
            
            // set tip text
            tip.setText(R.string.tip_propose);
                      
        } else if (TIP_DIALOG.equals(tipType)) {
            
            // A missing LOCATION_Y gives 0, which makes top negative once the notification bar
            // height is subtracted.
            final int locationY = intent.getIntExtra(Extras.LOCATION_Y, 0);
            final int top       = locationY - ResHelper.getDimensPx(R.dimen.notification_bar_height);
            final int pading    = getResources().getDimensionPixelSize(R.dimen.tip_drawer_pading);
            final int height    = getResources().getDimensionPixelSize(R.dimen.profile_popup_statistics_height);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipBorder.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            params.topMargin = top;
            params.height    = height;
            params.width     = getResources().getDimensionPixelSize(R.dimen.dialog_profile_width);
            tipBorder.setLayoutParams(params);
            
            params = (RelativeLayout.LayoutParams) rhomb.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            // Rhomb top is one padding below the border's bottom, e.g. 300 + 4 + 120 = 424.
            params.topMargin = top + pading + height;
            rhomb.setLayoutParams(params);
            
            params = (RelativeLayout.LayoutParams) rectangle.getLayoutParams();
            // Rectangle starts the tip offset below the rhomb's top.
            params.topMargin = top + pading + height + getResources().getDimensionPixelSize(R.dimen.drawer_tip_offset);
            rectangle.setLayoutParams(params);
            
            // set tip text
            tip.setText(R.string.tip_dialog);
        
        } else if (TIP_VIBE.equals(tipType)) {
            
            final int locationY = intent.getIntExtra(Extras.LOCATION_Y, 0);
            // status bar
            final int top       = locationY - getResources().getDimensionPixelSize(R.dimen.notification_bar_height);
            final int pading    = getResources().getDimensionPixelSize(R.dimen.tip_drawer_pading);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipBorder.getLayoutParams();
            // Border starts one padding above the given Y. Its bottom margin is the button height
            // plus two button margins, e.g. 48 + 2 * 8 = 64.
            params.topMargin    = top - pading;
            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.book_details_buttons_height) 
                    + getResources().getDimensionPixelSize(R.dimen.book_details_buttons_margin) * 2; 
            tipBorder.setLayoutParams(params);
            
            params = (RelativeLayout.LayoutParams) rhomb.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            // Rhomb height is subtracted so the rhomb's bottom meets the border's top edge, and
            // the pointer sits above the border.
            params.topMargin = top - pading - getResources().getDimensionPixelSize(R.dimen.tip_rhomb_height);
            rhomb.setLayoutParams(params);
            
            params = (RelativeLayout.LayoutParams) rectangle.getLayoutParams();
            // Rectangle bottom is lifted the tip offset above the rhomb's bottom, placing the text
            // above the highlighted area.
            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.ivTipRhomb);
            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.drawer_tip_offset);
            rectangle.setLayoutParams(params);
            
            // set tip text
            tip.setText(R.string.tip_vibe);
        
        // open new - profile tip
        } else if (TIP_PROFILE.equals(tipType)) {
            
            // LOCATION_Y is shifted up by the notification bar height, as in the vibe tip; a
            // missing extra defaults to 0.
            final int locationY = intent.getIntExtra(Extras.LOCATION_Y, 0) - getResources().getDimensionPixelSize(R.dimen.notification_bar_height);
            final int bottom    = intent.getIntExtra(Extras.BOTTOM, 0)     - getResources().getDimensionPixelSize(R.dimen.notification_bar_height);
            
            final int pading    = getResources().getDimensionPixelSize(R.dimen.tip_drawer_pading);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipBorder.getLayoutParams();
            // Only the top margin changes, so the border keeps the width and height from the
            // layout.
            params.topMargin    = locationY - pading;
            tipBorder.setLayoutParams(params);
            
            params = (RelativeLayout.LayoutParams) rhomb.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            // Same stacking as the vibe tip: the rhomb ends where the border begins.
            params.topMargin = locationY - pading - getResources().getDimensionPixelSize(R.dimen.tip_rhomb_height);
            rhomb.setLayoutParams(params);
            
            params = (RelativeLayout.LayoutParams) rectangle.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.ivTipRhomb);
            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.drawer_tip_offset);
            rectangle.setLayoutParams(params);
            
            // set tip text
            tip.setText(R.string.tip_profile);
        }
        
        
    }

    /**
     * Every dismissal goes through tvTipClose, which keeps the meet-to-book chain and the earth
     * result tied to that button.
     */
    @Override
    public void onBackPressed() {
        // Disabled back button
    }
}
