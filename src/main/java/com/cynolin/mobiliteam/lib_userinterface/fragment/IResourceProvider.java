package com.cynolin.mobiliteam.lib_userinterface.fragment;

import com.cynolin.mobiliteam.lib_communication.services.IFormUploaderService;

/**
 * Implemented by the activity hosting the fragments to provide them with shared resources.
 */

public interface IResourceProvider {

    /**
     * Provides the form uploader service to the fragment.
     * @return Concrete Implementation of {@link IFormUploaderService} Interface
     */
    public IFormUploaderService getFormUploderService();

}
