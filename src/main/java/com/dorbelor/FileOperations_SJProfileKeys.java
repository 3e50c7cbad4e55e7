/*
 * Lazily builds a single shared instance that holds the profile key for FileOperations; getKey
 * returns keys[index], so only index 0 is valid.
 */
package com.dorbelor;

class FileOperations_SJProfileKeys {

private final sqlj.runtime.profile.Loader loader;
private static com.dorbelor.FileOperations_SJProfileKeys inst = null;
private java.lang.Object[] keys;

public static java.lang.Object getKey (int index)
throws java.sql.SQLException {
	// The first call builds the instance; every later call reuses inst.
	if (inst == null) inst = new com.dorbelor.FileOperations_SJProfileKeys();

	return inst.keys[index];
}

private FileOperations_SJProfileKeys() throws java.sql.SQLException {
	loader = sqlj.runtime.RuntimeContext.getRuntime().getLoaderForClass(this.getClass());

	keys = new java.lang.Object[1];

	keys[0] = sqlj.runtime.ref.DefaultContext.getProfileKey(loader, "com.dorbelor.FileOperations_SJProfile0");
}

}
