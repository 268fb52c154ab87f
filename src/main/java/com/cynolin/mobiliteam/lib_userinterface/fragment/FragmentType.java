package com.cynolin.mobiliteam.lib_userinterface.fragment;

/**
 * This class is used to define Fragment Types.
 */

public enum FragmentType {
    /**
     * Each MTFragment and MTFragmentDG subclass returns one of these from getKey().
     */
    TASKS,FORMS,TASK_DETAIL,FORM_DETAIL,SECURITY_SETTINGS,SECURITY_QUESTION,RESET_PASSCODE,ADD_FORM,PROFILE, FORM_DETAIL_READONLY, OBJECT_TYPE, OBJECT_DETAIL, MAP_OBJECT_TYPE
}
