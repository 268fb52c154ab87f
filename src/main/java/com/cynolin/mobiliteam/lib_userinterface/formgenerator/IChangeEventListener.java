/*
 * Callback interface whose implementations receive the FormWidget passed to changeEventInvoked.
 */
package com.cynolin.mobiliteam.lib_userinterface.formgenerator;

public interface IChangeEventListener {

    void changeEventInvoked(FormWidget widget);
}
