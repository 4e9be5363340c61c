package de.fzj.solvilia.uas.xnjs;

import de.fzj.solvilia.uas.impl.UASWSResourceImpl;
import de.fzj.solvilia.xnjs.io.IStorageAdapter;

import java.io.IOException;
import java.io.Serializable;

/**
 * Stand-in for the container's factory of storage adapters for a resource.
 */
public interface StorageAdapterFactory extends Serializable {

	IStorageAdapter createStorageAdapter(UASWSResourceImpl parent) throws IOException;
}
