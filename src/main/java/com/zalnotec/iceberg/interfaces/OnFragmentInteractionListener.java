package com.zalnotec.iceberg.interfaces;

/** Implemented by the landing activity; fragments report the id of the view clicked. */
public interface OnFragmentInteractionListener {
    /**
     * The activity tells actions apart by this id alone; no other data is passed.
     */
    void onFragmentInteraction(int viewId);
}
