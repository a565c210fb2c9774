/*
 * Shows an event's public key moments as an auto-advancing image carousel that ignores touch.
 * setKeyMoments stores the data, and prepareView builds a fresh inner Slider pager whose
 * constructor filters the moments, installs a SlideAdapter and, with two or more slides, posts a
 * Runnable on a Handler. Each tick moves one page, bouncing between the ends, and the
 * page-selected listener posts the next tick, so the two keep the cycle going through the shared
 * fields mSelectedItem, isAnimating and mMoveMode. With no usable moments, a single page shows the
 * event's main image or a stored fallback.
 */
package com.zalnotec.iceberg.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Scroller;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.fragments.utils.ResizeTransformation;
import com.zalnotec.iceberg.net.requestor.beans.CityEventsJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.Files;
import com.zalnotec.iceberg.net.requestor.beans.KeyMoments;
import com.zalnotec.iceberg.singleton.App;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class SliderView extends FrameLayout {
    private Slider mSlider;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;

    private Slider.SlideAdapter mAdapter;
    /**
     * The plain Picasso instance loads key-moment slides; the auth instance below loads both kinds
     * of background page.
     */
    private Picasso mPicasso = App.getPicassoInstance();
    private Picasso mPicassoWithAuth = App.getPicassoAuthInstance();
    /**
     * Field initializers run after the FrameLayout constructor returns, so getContext() here
     * already yields the context passed to either constructor.
     */
    private final Context mContext = getContext();

    /**
     * Direction of the next automatic step; the Runnable changes it only when the current page is
     * at either end of the list.
     */
    private MoveMode mMoveMode = MoveMode.LEFT_RIGHT;
    private KeyMoments[] mKeyMoments;
    private ArrayList<KeyMoments> mSelectedKeyMoments = new ArrayList<>();

    /**
     * Built from a quarter of App.mDeviceWidth and used only for the stored default background;
     * key-moment slides use the adapter's half-width transformation.
     */
    private final Transformation mResizeTransformation = new ResizeTransformation(App.mDeviceWidth / 4);

    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * Scroll time in milliseconds that FixedSpeedScroller applies to every page change; mDelay is
     * the pause before each automatic step.
     */
    private int mDuration = 400;
    private int mDelay = 4000;
    private int mSelectedItem = 0;

    private String mCityEventImage;

    /**
     * Set in onPageSelected and cleared at the end of each Runnable step; while it is true,
     * further page selections post no extra tick.
     */
    private boolean isAnimating = false;

    private enum MoveMode{
        RIGHT_LEFT, LEFT_RIGHT
    }

    public SliderView(Context context) {
        super(context);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set data to the view
     *
     * @param event object with key moments
     * */
    public void setKeyMoments(CityEventsJsonObject.Data.Events event) {
        // A null event is ignored and leaves the current slider in place. Otherwise the main image
        // URL is cleared first, so an event without one falls back to the stored default
        // background.
        if(event != null) {
            mKeyMoments = event.keyMoments;
            mCityEventImage = null;
            if(event.mainImage != null && event.mainImage.files != null) {
                mCityEventImage = event.mainImage.files.original;
            }
            mSelectedItem = 0;
            prepareView();
        }
    }

    /**
     * Reset data
     * */
    public void reset() {
        // Detaches the listener and removes the pending tick so nothing keeps stepping a discarded
        // pager; the child views stay attached.
        if(mSlider != null && mOnPageChangeListener != null) {
            mSlider.removeOnPageChangeListener(mOnPageChangeListener);
            mOnPageChangeListener = null;
        }
        mSlider = null;
        mAdapter = null;
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        mHandler = null;
        mRunnable = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the pending tick while detached; the Handler and Runnable objects themselves are
        // kept.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Create view
     * */
    private void prepareView() {
        if(getChildCount() > 0) {
            removeAllViews();
        }

        // The old pager's listener is removed so it no longer reacts once a new Slider replaces
        // it.
        if(mSlider != null) {
            if (mOnPageChangeListener != null) {
                mSlider.removeOnPageChangeListener(mOnPageChangeListener);
            }
        }

        isAnimating = false;

        // The Slider constructor already filters the moments, sets the adapter and, with two or
        // more slides, posts the first tick, all before the listener below is attached.
        mSlider = new Slider(mContext);
        mSlider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Example: the Runnable's setCurrentItem(1) lands here with position 1, so
                // mSelectedItem becomes 1 and start posts the next tick mDelay later. With one
                // slide or the default page, nothing is scheduled.
                if(!isAnimating) {
                    if(mSelectedKeyMoments.size() > 1) {
                        mSelectedItem = position;
                        isAnimating = true;
                        mSlider.start();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };

        mSlider.addOnPageChangeListener(mOnPageChangeListener);

        Log.d("prepareView", " "+getChildCount());

        addView(mSlider);
    }

    /**
     * Slider view extended from ViewPager
     * */
    private class Slider extends ViewPager {
        public Slider(Context context) {
            super(context);
            configureView();
            generateViews();
        }

        public Slider(Context context, AttributeSet attrs) {
            super(context, attrs);
            configureView();
            generateViews();
        }

        /**
         * Select key moments and build the adapter
         * */
        private void generateViews() {
            //If is moved to another view should clear first
            if(getChildCount() > 0) {
                removeAllViews();
            }

            //Clear selected images
            mSelectedKeyMoments.clear();

            // Dropping both references makes start build a new Runnable bound to this Slider
            // rather than reuse one that steps an earlier pager.
            mHandler = null;
            mRunnable = null;

            //Parse all data and insert not empty and public to list
            if(mKeyMoments != null && mKeyMoments.length > 0) {
                // Keeps only non-null moments whose privacy equals "public" and whose files pass
                // isFilesNotEmpty; TextUtils.equals gives false for a null privacy.
                for(int i = 0;i<mKeyMoments.length;i++) {
                    KeyMoments keyMoment = mKeyMoments[i];
                    if(keyMoment != null) {

                        if(TextUtils.equals(mKeyMoments[i].privacy, "public")) {
                            if (isFilesNotEmpty(keyMoment)) {
                                mSelectedKeyMoments.add(keyMoment);
                            }
                        }
                    }
                }
            }

            generateAdapter();
        }

        /**
         * Generate, set and notify adapter to update list
         * */
        private void generateAdapter() {
            // The adapter picks default mode from mSelectedKeyMoments in its constructor, so it
            // must be created after the list above is filled.
            mAdapter = new SlideAdapter(mContext);
            setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();

            //If more than one slide - start Handler
            if(mSelectedKeyMoments.size() > 1) {
                start();
            }
        }

        /**
         * Animate Scroller through list
         * */
        private void start() {
            // The Handler and Runnable are reused across ticks, so each later call only posts the
            // same Runnable again after mDelay.
            if(mHandler == null) {
                mHandler = new Handler();
            }
            if(mRunnable == null) {
               mRunnable = new Runnable() {
                   @Override
                   public void run() {

                       // The ends flip the direction and the middle keeps it. Example with 3
                       // slides starting at 0: 0 to 1 to 2; at 2 the mode becomes RIGHT_LEFT,
                       // giving 1 then 0; at 0 it turns back to LEFT_RIGHT. Both callers of start
                       // require more than one slide.
                       if(mSelectedItem == mSelectedKeyMoments.size() - 1) {
                           mMoveMode = MoveMode.RIGHT_LEFT;
                       } else
                       if(mSelectedItem == 0) {
                           mMoveMode = MoveMode.LEFT_RIGHT;
                       }

                       int keyItem;

                       if(mMoveMode == MoveMode.LEFT_RIGHT) {
                           keyItem = mSelectedItem + 1;
                       } else {
                           keyItem = mSelectedItem - 1;
                       }

                       // setCurrentItem reports the new page to onPageSelected, which records it
                       // and posts the next tick; isAnimating is cleared only after that returns.
                       Slider.this.setCurrentItem(keyItem, true);

                       isAnimating = false;
                   }
               };
            }
            mHandler.postDelayed(mRunnable, mDelay);
        }

        /**
         * Check is Files object not contain empty parts
         *
         * @param keyMoment  object to check in
         * @return true if files are NOT null and gallery, original and thumbnail are not empty
         * */
        private boolean isFilesNotEmpty(KeyMoments keyMoment) {
            Files files = keyMoment.files;
           // All three URLs must be non-empty, even though the slides load only original.
           return files != null && !TextUtils.isEmpty(files.gallery) && !TextUtils.isEmpty(files.original) && !TextUtils.isEmpty(files.thumbnail);
        }

        /**
         * Set city background image by url
         * */
        private void setCityBackgroundImage(ImageView itemBackground) {
            // Called only with a non-empty mCityEventImage; if loading fails, the earth drawable
            // is shown instead.
            mPicassoWithAuth.load(Uri.parse(mCityEventImage)).fit().centerCrop().config(Bitmap.Config.RGB_565).error(R.drawable.earth).into(itemBackground);
        }

        /**
         * Set default city background image from preferences
         * */
        private void setDefaultBackgroundImage(ImageView itemBackground) {
            // Reads the city photo URL stored under this preference key, using the built-in URL
            // when none is stored.
            String picUrl = StorageManager.getFromPreference("search_city_photo", "https://www.travelapp.example/assets/images/cities/earth.jpg");

            mPicassoWithAuth.load(Uri.parse(picUrl)).fit().centerCrop().transform(mResizeTransformation).config(Bitmap.Config.RGB_565).error(R.drawable.earth).into(itemBackground);
        }

        /**
         * Configure view
         * */
        private void configureView() {
            // Keeps up to three pages on each side of the current one alive, so bouncing back does
            // not inflate them again.
            setOffscreenPageLimit(3);

            // Replaces ViewPager's private scroller through reflection so that automatic steps
            // take mDuration. If the field is missing or cannot be set, the exception is swallowed
            // and the default scroller stays.
            try {
                Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
                scrollerField.setAccessible(true);
                Scroller scroller = new FixedSpeedScroller(mContext, new LinearInterpolator());
                scrollerField.set(this, scroller);
            } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
                //not catching now
            }
        }

        /**
         * Disable touch interaction with view
         * */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Both touch methods return false, so swipes never move pages and only the Runnable
            // changes the current item, which keeps mSelectedItem and mMoveMode in step.
            return false;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return false;
        }

        /**
         * Adapter for pager
         * */
        private class SlideAdapter extends PagerAdapter {
            private final Transformation cropPosterTransformation = new ResizeTransformation(App.mDeviceWidth / 2);
            private Context mContext;
            private LayoutInflater mLayoutInflater;
            private boolean mDefaultMode;

            public SlideAdapter(Context context) {
                mContext = context;
                mLayoutInflater = LayoutInflater.from(context);
                // With no usable key moments, the adapter shows one background page instead of an
                // empty pager.
                if(mSelectedKeyMoments.size() == 0) {
                    mDefaultMode = true;
                }
            }

            private KeyMoments getItem(int position) {
                return mSelectedKeyMoments.get(position);
            }

            @Override
            public int getCount() {
                return mDefaultMode? 1 : mSelectedKeyMoments.size();
            }

            /**
             * Adapter data set in new view objects
             * */
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
               // The layout's root must be an ImageView for this cast. The view is inflated
               // without a parent, added to the container by hand, and itself returned as the key
               // that isViewFromObject matches.
               ImageView item = (ImageView) mLayoutInflater.inflate(R.layout.item_slide_view, null);
               if(mDefaultMode) {
                   if(TextUtils.isEmpty(mCityEventImage)) {
                       setDefaultBackgroundImage(item);
                   } else {
                       setCityBackgroundImage(item);
                   }
               }  else {
                   KeyMoments keyMoment = getItem(position);
                   // Slides load only the original file URL through the half-width transformation,
                   // with a placeholder avatar shown while loading.
                   mPicasso.load(keyMoment.files.original).transform(cropPosterTransformation).placeholder(R.drawable.default_avatar_on_fail_load).into(item);
               }
               container.addView(item);
               return item;
            }

            /**
             * Remove the page view from the container
             * */
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            /**
             * Object that bound with the view
             * */
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view.equals(object);
            }
        }

        /**
         * Class for scrolling view elements
         * */
        public class FixedSpeedScroller extends Scroller {
            public FixedSpeedScroller(Context context) {
                super(context);
            }

            public FixedSpeedScroller(Context context, Interpolator interpolator) {
                super(context, interpolator);
            }

            public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
                super(context, interpolator, flywheel);
            }

            /**
             * Both overloads ignore the requested duration and scroll for the enclosing view's
             * mDuration, which is read at each call.
             */
            @Override
            public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                super.startScroll(startX, startY, dx, dy, mDuration);
            }

            @Override
            public void startScroll(int startX, int startY, int dx, int dy) {
                super.startScroll(startX, startY, dx, dy, mDuration);
            }
        }
    }
}
