/*
 * Supplies fixed swipe settings for a SwipeListView through one shared instance; every getter
 * returns a constant, so the values never change while the app runs.
 */
package com.alvario.mobiliteam.utils;

import com.fortysevendeg.swipelistview.SwipeListView;

/**
 * The task list's swipe settings: rows open to reveal their actions, from either side, on a long
 * press.
 */
public class SwipeListSettingsManager {

	private static SwipeListSettingsManager instance;

	private SwipeListSettingsManager() {
	}

	public static SwipeListSettingsManager getInstance() {
		// Created on the first call; every later call returns the same object.
		if (instance == null)
			instance = new SwipeListSettingsManager();
		return instance;
	}

	public int getSwipeMode() {
		// Both directions are allowed, and each reveals the row's actions rather than dismissing
		// the row.
		return SwipeListView.SWIPE_MODE_BOTH;
	}

	public int getSwipeActionLeft() {
		return SwipeListView.SWIPE_ACTION_REVEAL;
	}

	public int getSwipeActionRight() {
		return SwipeListView.SWIPE_ACTION_REVEAL;
	}

	/** In dp. */
	public float getSwipeOffsetLeft() {
		return 80;
	}

	/** In dp. */
	public float getSwipeOffsetRight() {
		return 80;
	}

	public long getSwipeAnimationTime() {
		return 0;
	}

	public boolean isSwipeOpenOnLongPress() {
		return true;
	}
}
