/*
 * Opens the FileStores kept in one directory, one file a store, read afresh at each call.
 */
package com.ta.utdid2.b.a;

import java.io.File;

public class FileStoreDir {

	private String dirPath;

	public FileStoreDir(String dirPath) {
		this.dirPath = dirPath;
	}

	public FileStore open(String name, int mode) {
		return new FileStore(new File(dirPath, name));
	}
}
