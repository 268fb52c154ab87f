/*
 * Has private fields only and no methods: a display name, child and parent fragments, and an
 * action-bar flag.
 */
package com.alvario.mobiliteam.fm;

import com.cynolin.mobiliteam.lib_userinterface.fragment.MTFragment;

import java.util.List;

public class FragmentDetail {
	private String displayName;
	private List<MTFragment> childrens;
	private MTFragment parent;
	private boolean isInActionBar;
}
