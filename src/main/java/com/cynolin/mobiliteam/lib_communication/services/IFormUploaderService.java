/*
 * Declares the commands that screens can send to the uploader service, and a Stub base class that
 * the service extends. The Stub registers itself under its descriptor, and asInterface finds it
 * again through queryLocalInterface. Callers therefore get the same object back, and each call
 * runs directly on the caller's thread.
 */
package com.cynolin.mobiliteam.lib_communication.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The interface that FormUploaderService's binder offers the screens that bind it. The service
 * runs in the app's own process, so the Stub is handed over as it is, with no parcelling.
 */
public interface IFormUploaderService extends IInterface {

	void submitForms() throws RemoteException;

	void getTaskList() throws RemoteException;

	void getProfile() throws RemoteException;

	void submitProfile() throws RemoteException;

	void refreshAll() throws RemoteException;

	void updateList() throws RemoteException;

	void upgrade() throws RemoteException;

	void updateObject() throws RemoteException;

	void refreshgps() throws RemoteException;

	void firstTimeFetchProcess() throws RemoteException;

	void setObjectEditModeAndId(boolean edit, String objInstId)
			throws RemoteException;

	abstract class Stub extends Binder implements IFormUploaderService {

		private static final String DESCRIPTOR = "com.cynolin.mobiliteam.lib_communication.services.IFormUploaderService";

		public Stub() {
			// Without this registration queryLocalInterface returns null, and asInterface gives
			// nothing.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The service's own Stub, or null for a binder of another process or interface.
		 */
		public static IFormUploaderService asInterface(IBinder binder) {
			if (binder == null)
				return null;
			return (IFormUploaderService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
