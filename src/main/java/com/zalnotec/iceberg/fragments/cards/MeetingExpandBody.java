/*
 * Declares an empty public class in the cards package with no members.
 */
package com.zalnotec.iceberg.fragments.cards;

public class MeetingExpandBody {
}
