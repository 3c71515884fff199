/*
 * Opens the stores of type b kept in one directory, one file a store, read afresh at each call.
 */
package com.ta.utdid2.b.a;

import java.io.File;

public class d {

	private String a;

	public d(String dirPath) {
		this.a = dirPath;
	}

	public b a(String name, int mode) {
		return new b(new File(a, name));
	}
}
