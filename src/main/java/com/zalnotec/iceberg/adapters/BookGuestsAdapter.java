/*
 * Builds and manages a stack of guest booking forms inside a given LinearLayout, one inflated form
 * per guest, with a parallel list of accessors that read each form's fields live. Child views and
 * accessors are appended and removed together, so index i in one matches index i in the other, and
 * validation and data export depend on that. Each form's tag holds its 1-based guest number, which
 * removal uses to find the view and which renumbering rewrites after every removal. Adds and
 * removals animate the form's height and report the new form count to an optional listener once
 * the animation ends.
 */
package com.zalnotec.iceberg.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.activities.IcebergFragmentActivity;
import com.zalnotec.iceberg.fragments.utils.Converter;
import com.zalnotec.iceberg.fragments.view.dialogs.IcebergDialog;
import com.zalnotec.iceberg.fragments.view.dialogs.TimePicker;
import com.zalnotec.iceberg.utils.storagemanager.StorageManager;
import com.zalnotec.iceberg.utils.validation.ValidationManager;
import com.zalnotec.iceberg.utils.validation.exceptions.EmailEmptyException;
import com.zalnotec.iceberg.utils.validation.exceptions.EmailFormatException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BookGuestsAdapter {

    /**
     * Upper bound on forms, checked when a form's add action is clicked; forms still shrinking
     * away count until their animation ends.
     */
    private final int MAX_SIZE;
    /**
     * Length in milliseconds of both the grow and the shrink animation.
     */
    private final int DURATION = 200;

    private LayoutInflater mInflater;
    private IcebergFragmentActivity mContext;
    private LinearLayout mParent;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the adapter.
     */
    private Handler mHandler;

    private List<Guest> guestList;
    /**
     * One entry per form, kept in the same order as mParent's children.
     */
    private List<IGuestData> guestDataList;
    private OnGuestsChangedListener mListener;

    public BookGuestsAdapter(IcebergFragmentActivity c, LinearLayout parent, int maxGuests) {
        this.MAX_SIZE = maxGuests;
        this.mParent = parent;
        guestDataList = new ArrayList<>();
        mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = c;
        mHandler = new Handler();
        // Guest 1 is added without animation and with guestsSize 1, which hides its delete action
        // so a lone first form cannot be removed.
        addGuest(1, false, 1);
    }

    public void addGuest() {
        // Numbers the new form one past the current count, e.g. with 2 forms it becomes guest 3;
        // passing -1 as size leaves its delete action visible.
        int newGuestsCount = guestDataList.size() + 1;
        addGuest(newGuestsCount, true, -1);
    }

    private void addGuest(final int guest, boolean animated, int guestsSize) {
        // Runs before the new view is added so that the current last form, not the new one, loses
        // its add action.
        updatePreviousHeaderActions();
        final View vGuest = mInflater.inflate(R.layout.item_review_guest, mParent, false);
        // Read back by the delete click and by removeGuest, both of which cast it to Integer.
        vGuest.setTag(guest);
        final TextView tvTitle = (TextView) vGuest.findViewById(R.id.tv_book_review_guest_label);
        tvTitle.setText(mContext.getString(R.string.book_review_guest) + " " + String.valueOf(guest));
        final View vAddGuest = vGuest.findViewById(R.id.tv_book_review_guest_add);
        vAddGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this click is bounded by MAX_SIZE; the public addGuest() itself does not
                // check it.
                if (guestDataList.size() < MAX_SIZE) {
                    addGuest();
                }
            }
        });
        View vDeleteGuest = vGuest.findViewById(R.id.tv_book_review_guest_delete);
        vDeleteGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the tag at click time rather than capturing guest, so the number rewritten
                // by updateGuests after earlier removals is the one used.
                removeGuest((Integer) vGuest.getTag());
            }
        });
        if (guestsSize == 1) {
            vDeleteGuest.setVisibility(View.INVISIBLE);
            vAddGuest.setVisibility(View.VISIBLE);
        } else {
            vDeleteGuest.setVisibility(View.VISIBLE);
            vAddGuest.setVisibility(View.VISIBLE);
        }
        final EditText etFName = (EditText) vGuest.findViewById(R.id.et_review_guest_fname);
        final EditText etLName = (EditText) vGuest.findViewById(R.id.et_review_guest_lname);
        final EditText etMail = (EditText) vGuest.findViewById(R.id.et_review_guest_mail);
        final EditText etPhone = (EditText) vGuest.findViewById(R.id.et_review_guest_phone);
        final TextView tvArrival = (TextView) vGuest.findViewById(R.id.et_review_guest_arrival);
        final EditText etAge = (EditText) vGuest.findViewById(R.id.et_review_guest_age);
        final RadioButton rbMale = (RadioButton) vGuest.findViewById(R.id.rb_review_guest_male);
        final RadioButton rbFemale = (RadioButton) vGuest.findViewById(R.id.rb_review_guest_female);
        tvArrival.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePicker timePicker = new TimePicker();
                // Opens the picker at the time already shown in the field, parsed as HH:mm, or at
                // the current time when no date comes back; the picked time is written back in the
                // same format.
                Date meetingTime = Converter.getDate("HH:mm", tvArrival.getText().toString());
                if(meetingTime == null) {
                    meetingTime = Calendar.getInstance().getTime();
                }
                timePicker.setDisplayDate(meetingTime);
                timePicker.setOnTimeListener(new TimePicker.OnTimePickedistener() {
                    @Override
                    public void onTimePicked(Date date) {
                        tvArrival.setText(Converter.parseDate(date, "HH:mm", Locale.getDefault()));
                    }
                });
                // Uses the platform fragment manager, whereas the error dialogs below use the
                // support one.
                timePicker.show(mContext.getFragmentManager(), "Time");
            }
        });
        // Tapping a gender label checks its button and unchecks the other; the checked-change
        // listeners below do the same for taps on the buttons themselves, so at most one stays
        // checked.
        View.OnClickListener maleClicker = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!rbMale.isChecked()) {
                    rbMale.setChecked(true);
                    rbFemale.setChecked(false);
                }
            }
        };
        View.OnClickListener femaleClicker = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!rbFemale.isChecked()) {
                    rbFemale.setChecked(true);
                    rbMale.setChecked(false);
                }
            }
        };
        vGuest.findViewById(R.id.tv_guest_female).setOnClickListener(femaleClicker);
        vGuest.findViewById(R.id.tv_guest_male).setOnClickListener(maleClicker);
        rbMale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rbFemale.setChecked(false);
                }
            }
        });
        rbFemale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rbMale.setChecked(false);
                }
            }
        });
        // Each getter reads the views when it is called, so the accessor reflects the current text
        // rather than a copy taken now.
        guestDataList.add(new IGuestData() {
            @Override
            public String getFirstName() {
                return etFName.getText().toString();
            }

            @Override
            public String getLastName() {
                return etLName.getText().toString();
            }

            @Override
            public String getEmail() {
                return etMail.getText().toString();
            }

            @Override
            public String getPhone() {
                return etPhone.getText().toString();
            }

            @Override
            public String getArrivalTime() {
                return tvArrival.getText().toString();
            }

            @Override
            public String getAge() {
                return etAge.getText().toString();
            }

            @Override
            public String getGender() {
                // Female is tested first; null means neither button is checked, which
                // validateGuests treats as missing.
                return rbFemale.isChecked() ? "female" : rbMale.isChecked() ? "male" : null;
            }
        });
        // Only the first form is prefilled, from the stored first name, last name and email.
        if (guest == 1) {
            etFName.setText(StorageManager.getFromPreference("firstName", null));
            etLName.setText(StorageManager.getFromPreference("lastName", null));
            etMail.setText(StorageManager.getFromPreference("email", null));
        }
        // The accessor was appended above before the view, and both happen before this call
        // returns, so the two lists stay aligned even while the view animates in.
        if (animated) {
            addWithAnimation(vGuest);
        } else {
            mParent.addView(vGuest);
        }
    }

    /**
     * Looks up the child whose tag equals guest and starts its removal; an unknown number does
     * nothing, and the accessor list is untouched until the animation ends.
     */
    public void removeGuest(int guest) {
        for (int i = 0; i < mParent.getChildCount(); i++) {
            if (guest == ((Integer) mParent.getChildAt(i).getTag())) {
                removeWithAnimation(i);
                break;
            }
        }
    }


    private void addWithAnimation(final View v) {
        // The view is added hidden, measured to learn its full height, then set to height 0 and
        // made visible so it can grow from nothing.
        v.setVisibility(View.GONE);
        mParent.addView(v);
        v.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Height grows linearly, e.g. a 300 px form is 150 px tall at half time; at the
                // end it returns to WRAP_CONTENT so later content changes can resize it.
                v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(mListener != null) {
                    // Reports the child count only once the form is fully shown.
                    mListener.onGuestAdded(mParent.getChildCount());
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.setDuration(DURATION);
        v.startAnimation(animation);
    }

    private void removeWithAnimation(final int pos) {
        final View v = mParent.getChildAt(pos);
        // Captured by reference so the later remove(data) deletes this guest's entry even if
        // indexes shift meanwhile.
        final IGuestData data = guestDataList.get(pos);
        // Starts from the height measured in the last layout pass.
        final int initialHeight = v.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    // Shrinks linearly, e.g. 300 px at a quarter of the time is 300 - 75 = 225 px;
                    // at the end the view is hidden instead of set to height 0.
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // View and accessor are removed together to keep the two lists aligned, then the
                // remaining forms are renumbered before the listener hears the new count.
                mParent.removeView(v);
                guestDataList.remove(data);
                updateGuests();
                if(mListener != null) {
                    mListener.onGuestRemoved(mParent.getChildCount());
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.setDuration(DURATION);
        v.startAnimation(animation);
    }

    /**
     * Rewrites every form's number and actions after a removal: a lone form shows only add, the
     * last of several shows add and delete, and earlier ones keep delete while add is INVISIBLE,
     * which still reserves its space.
     */
    private void updateGuests() {
        int childCount = mParent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View vGuest = mParent.getChildAt(i);
            // Keep the tag in sync with the displayed guest number
            vGuest.setTag(i + 1);
            TextView tvTitle = (TextView) vGuest.findViewById(R.id.tv_book_review_guest_label);
            tvTitle.setText(mContext.getString(R.string.book_review_guest) + " " + String.valueOf(i + 1));
            View vAddGuest = vGuest.findViewById(R.id.tv_book_review_guest_add);
            View vDeleteGuest = vGuest.findViewById(R.id.tv_book_review_guest_delete);
            if (childCount == 1) {
                vAddGuest.setVisibility(View.VISIBLE);
                vDeleteGuest.setVisibility(View.GONE);
            } else {
                if (i == childCount - 1) {
                    vDeleteGuest.setVisibility(View.VISIBLE);
                    vAddGuest.setVisibility(View.VISIBLE);
                } else {
                    vAddGuest.setVisibility(View.INVISIBLE);
                    vDeleteGuest.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * With no children yet, as during the constructor, nothing changes.
     */
    private void updatePreviousHeaderActions() {
        int childCount = mParent.getChildCount();
        int lastIndex = childCount - 1;
        if (lastIndex >= 0) {
            View vGuest = mParent.getChildAt(lastIndex);
            View vAddGuest = vGuest.findViewById(R.id.tv_book_review_guest_add);
            View vDeleteGuest = vGuest.findViewById(R.id.tv_book_review_guest_delete);
            vAddGuest.setVisibility(View.INVISIBLE);
            vDeleteGuest.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks forms in order and, within a form, first name, last name, email, arrival time, age
     * and gender; the first failure shows its dialog, focuses that field and returns false. Phone
     * is not checked, and with every field passing, or no forms at all, the result is true.
     */
    public boolean validateGuests() {
        boolean isValid = false;
        ValidationManager validator = new ValidationManager();
        for (int i = 0; i < mParent.getChildCount(); i++) {
            // Indexes guestDataList by child position, relying on the two lists staying aligned.
            IGuestData data = guestDataList.get(i);
            if(!isFilled(data.getFirstName(), FieldType.FirstName, i + 1)) {
                View v = mParent.getChildAt(i).findViewById(R.id.et_review_guest_fname);
                focusView(v);
                return isValid;
            }
            if(!isFilled(data.getLastName(), FieldType.LastName, i + 1)) {
                View v = mParent.getChildAt(i).findViewById(R.id.et_review_guest_lname);
                focusView(v);
                return isValid;
            }
            if(!checkEmail(data.getEmail(), validator, i + 1)) {
                View v = mParent.getChildAt(i).findViewById(R.id.et_review_guest_mail);
                focusView(v);
                return isValid;
            }
            if(!isFilled(data.getArrivalTime(), FieldType.ArrivalDate, i + 1)) {
                View v = mParent.getChildAt(i).findViewById(R.id.et_review_guest_arrival);
                focusView(v);
                return isValid;
            }
            if(!isFilled(data.getAge(), FieldType.Age, i + 1)) {
                View v = mParent.getChildAt(i).findViewById(R.id.et_review_guest_age);
                focusView(v);
                return isValid;
            }
            if(data.getGender() == null) {
                focusView(mParent.getChildAt(i).findViewById(R.id.rb_review_guest_male));
                return isValid;
            }
        }
        isValid = true;
        return isValid;
    }

    private boolean isFilled(String val, FieldType fieldtype, int guest) {
        // Only null and the empty string fail, so a value of spaces passes; a field type with no
        // case here, such as Phone, passes even when empty.
        if(val == null || val.equals("")) {
            switch (fieldtype) {
                case FirstName:
                    // The message is filled with a field label and the 1-based guest number.
                    IcebergDialog.getSimpleInstance(R.string.dialog_title_error, String.format(mContext.getString(R.string.dialog_message_review_empty_guest), "First name", guest), R.string.dialog_button_ok).show(mContext.getSupportFragmentManager());
                    return false;
                case LastName:
                    IcebergDialog.getSimpleInstance(R.string.dialog_title_error, String.format(mContext.getString(R.string.dialog_message_review_empty_guest), "Last name", guest), R.string.dialog_button_ok).show(mContext.getSupportFragmentManager());
                    return false;
                case Email:
                    IcebergDialog.getSimpleInstance(R.string.dialog_title_error, String.format(mContext.getString(R.string.dialog_message_review_empty_guest), "Email", guest), R.string.dialog_button_ok).show(mContext.getSupportFragmentManager());
                    return false;
                case ArrivalDate:
                    IcebergDialog.getSimpleInstance(R.string.dialog_title_error, String.format(mContext.getString(R.string.dialog_message_review_empty_guest), "Arrival date", guest), R.string.dialog_button_ok).show(mContext.getSupportFragmentManager());
                    return false;
                case Age:
                    IcebergDialog.getSimpleInstance(R.string.dialog_title_error, String.format(mContext.getString(R.string.dialog_message_review_empty_guest), "Age", guest), R.string.dialog_button_ok).show(mContext.getSupportFragmentManager());
                    return false;
                case Gender:
                    IcebergDialog.getSimpleInstance(R.string.dialog_title_error, String.format(mContext.getString(R.string.dialog_message_review_empty_guest), "Gender", guest), R.string.dialog_button_ok).show(mContext.getSupportFragmentManager());
                    return false;
            }
        }
        return true;
    }

    private boolean checkEmail(String mail, ValidationManager vm, int guest) {
        boolean isValid = false;
        try {
            // On success no dialog is shown; an empty address and a badly formed one each get
            // their own message, while any other exception, or a plain false result, returns false
            // with no dialog.
            isValid = vm.isValid(mail, 2);
        } catch (Exception e) {
            if (e instanceof EmailEmptyException) {
                IcebergDialog.getSimpleInstance(R.string.dialog_title_error, String.format(mContext.getString(R.string.dialog_message_review_empty_guest), "Email", guest), R.string.dialog_button_ok).show(mContext.getSupportFragmentManager());
            } else if (e instanceof EmailFormatException) {
                IcebergDialog.getSimpleInstance(R.string.dialog_title_error, String.format(mContext.getString(R.string.dialog_message_review_invalid_guest), "Email", guest), R.string.dialog_button_ok).show(mContext.getSupportFragmentManager());
            }
        }
        return isValid;
    }

    private void focusView(final View v) {
        // Focus is requested 100 ms later on the handler's thread instead of at once.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.requestFocus();
            }
        }, 100);
    }

    /**
     * Snapshots the current text of every form, in form order, into detached Guest objects.
     */
    public List<Guest> getAllGuestsData() {
        List<Guest> guests = new ArrayList<>();
        for(IGuestData guest : guestDataList) {
            guests.add(new Guest(guest.getFirstName(), guest.getLastName(), guest.getEmail(), guest.getPhone(), guest.getArrivalTime(), guest.getAge(), guest.getGender()));
        }
        return guests;
    }

    public void setOnGuestsChangedListener(OnGuestsChangedListener l) {
        this.mListener = l;
    }

    public interface OnGuestsChangedListener {
        /**
         * Both receive the form count after the animation has finished.
         */
        void onGuestAdded(int guests);
        void onGuestRemoved(int guests);
    }

    /**
     * Declared as an inner, non-static class, so each instance keeps a reference to its adapter.
     */
    public class Guest {
        public String fName;
        public String lName;
        public String mPhone;
        public String eMail;
        public String dArrival;
        public String mAge;
        public String mGender;

        /**
         * The parameter order puts email before phone, unlike the field order above.
         */
        public Guest(String _fname, String _lname, String _email, String _mphone, String _arrival, String _age, String _gender) {
            fName = _fname;
            lName = _lname;
            eMail = _email;
            mPhone = _mphone;
            dArrival = _arrival;
            mAge = _age;
            mGender = _gender;
        }
    }

    private enum FieldType {
        FirstName,
        LastName,
        Email,
        Phone,
        ArrivalDate,
        Age,
        Gender
    }

    /**
     * Read-only view of one form's fields; every getter returns the text shown at the time of the
     * call.
     */
    public interface IGuestData {
        String getFirstName();
        String getLastName();
        String getEmail();
        String getPhone();
        String getArrivalTime();
        String getAge();
        String getGender();
    }
}
