/*
 * A key-value store kept as one properties file; each value is written with a letter for its type
 * (S, I, L, F, B) so that getAll gives it back as the same type. Its Editor stages changes and
 * writes the whole store on commit.
 */
package com.ta.utdid2.b.a;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class FileStore {

	private final File file;
	/**
	 * Every entry with its typed value. The file is read only in the constructor and rewritten
	 * whole in commit, so all getters see this map.
	 */
	private final Map<String, Object> map = new HashMap<String, Object>();
	// 最后一次读写时文件的修改时间和长度，文件不存在为 0
	private long lastModified;
	private long length;

	/**
	 * FileStoreDir.open builds a new store on each call, so a store holds the file as it was read
	 * when built. A read error is only printed.
	 */
	FileStore(File file) {
		this.file = file;
		if (file.exists()) {
			Properties props = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
			for (String key : props.stringPropertyNames()) {
				String raw = props.getProperty(key);
				// The first character names the type and the rest is the value: "L42" gives Long
				// 42 and "Sabc" gives "abc". S and any unknown letter fall to the default branch
				// and stay strings.
				String value = raw.substring(1);
				switch (raw.charAt(0)) {
				case 'I':
					map.put(key, Integer.valueOf(value));
					break;
				case 'L':
					map.put(key, Long.valueOf(value));
					break;
				case 'F':
					map.put(key, Float.valueOf(value));
					break;
				case 'B':
					map.put(key, Boolean.valueOf(value));
					break;
				default:
					map.put(key, value);
				}
			}
		}
		lastModified = file.lastModified();
		length = file.length();
	}

	public String getString(String key, String defValue) {
		Object value = map.get(key);
		return value instanceof String ? (String) value : defValue;
	}

	public long getLong(String key, long defValue) {
		Object value = map.get(key);
		// The stored type must match exactly. A value saved as Integer 3 makes getLong return
		// defValue, which is why Long values are put as 3L.
		return value instanceof Long ? (Long) value : defValue;
	}

	public Map<String, ?> getAll() {
		// Returns a copy, so callers can't change the store's map through it.
		return new HashMap<String, Object>(map);
	}

	/**
	 * 文件是否仍是最后一次读写时的样子
	 */
	public boolean isUnchanged() {
		return file.exists() && file.lastModified() == lastModified && file.length() == length;
	}

	public Editor edit() {
		return new Editor();
	}

	public class Editor {

		/**
		 * Staged changes that reach the outer map only in commit; an Editor that never commits
		 * changes nothing.
		 */
		private final Map<String, Object> puts = new HashMap<String, Object>();
		private final Set<String> removes = new HashSet<String>();
		private boolean clear = false;

		// String、Integer、Long、Float 或 Boolean
		public Editor put(String key, Object value) {
			puts.put(key, value);
			return this;
		}

		public Editor remove(String key) {
			// Dropping the key from puts lets a remove cancel an earlier put in the same edit.
			puts.remove(key);
			removes.add(key);
			return this;
		}

		public Editor clear() {
			clear = true;
			return this;
		}

		public boolean commit() {
			// Locks the outer store, so commits from different Editors don't interleave their map
			// updates and file writes.
			synchronized (FileStore.this) {
				// The order is clear, then removes, then puts. After remove("k") then put("k", 1),
				// both removes and puts hold k, and the put wins.
				if (clear) {
					map.clear();
					clear = false;
				}
				for (String key : removes) {
					map.remove(key);
				}
				map.putAll(puts);
				removes.clear();
				puts.clear();

				Properties props = new Properties();
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					Object value = entry.getValue();
					// The letters match the constructor's parser. Any other type is written as S
					// with String.valueOf, so it reads back as a String.
					char type = value instanceof Integer ? 'I' : value instanceof Long ? 'L'
							: value instanceof Float ? 'F' : value instanceof Boolean ? 'B' : 'S';
					props.setProperty(entry.getKey(), type + String.valueOf(value));
				}
				// Creates missing parent directories so the first commit into a new directory can
				// open the file.
				File dir = file.getParentFile();
				if (dir != null && !dir.exists()) {
					dir.mkdirs();
				}
				// Writes the whole map, not only the staged changes, so after a successful write
				// the file matches the map.
				try (OutputStream out = new FileOutputStream(file)) {
					props.store(out, null);
				} catch (IOException e) {
					e.printStackTrace();
					// On false the map already holds the changes and the staged sets are cleared;
					// only the file is behind.
					return false;
				}
				// Recorded after the write so isUnchanged compares against the file this commit
				// wrote.
				lastModified = file.lastModified();
				length = file.length();
				return true;
			}
		}
	}
}
