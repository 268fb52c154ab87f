/*
 * Supplies the Context and toggle handler that FormWidgetFactory.getWidget needs to build widgets.
 */
package com.cynolin.mobiliteam.lib_userinterface.formgenerator;

import android.content.Context;

public interface IFormCreator {

    Context getContext();
    FormCreator.FormWidgetToggleHandler getFormWidgetToggleHandler();

}
