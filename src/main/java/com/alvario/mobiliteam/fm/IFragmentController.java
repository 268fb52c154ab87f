/*
 * Contract for switching to a fragment of a given type and passing it a keyed data map.
 */
package com.alvario.mobiliteam.fm;

import com.cynolin.mobiliteam.lib_userinterface.fragment.FragmentType;

import java.util.Map;

public interface IFragmentController {
	public void changeFragment(FragmentType type, Map<String,Object> data);
}
