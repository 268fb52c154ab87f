/*
 * Gives access to a TextView and to an editing view typed only as View.
 */
package com.cynolin.mobiliteam.lib_userinterface.formgenerator;

import android.view.View;
import android.widget.TextView;

public interface ITextView {

    public TextView getTextView();
    public View getEditText();

}
