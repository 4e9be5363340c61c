package de.fzj.solvilia.uas.impl.sms;

import de.fzj.solvilia.uas.impl.UASWSResourceImpl;
import de.fzj.solvilia.uas.xnjs.StorageAdapterFactory;
import de.fzj.solvilia.xnjs.io.IStorageAdapter;

/**
 * Stand-in for the container's storage management resource base. The storage description is
 * handed in with the initialisation parameters.
 */
public abstract class SMSBaseImpl extends UASWSResourceImpl {

	public static final String INIT_STORAGE_DESCRIPTION = "storageDescription";

	protected abstract String getStorageRoot();

	public abstract IStorageAdapter getStorageAdapter();

	protected abstract StorageAdapterFactory getStorageAdapterFactory();
}
