/*
 * Keeps a key-value store mirrored between private SharedPreferences and a FileStore opened from a
 * directory on external storage. The constructor checks the storage state, opens the external
 * store and copies the whole of one side over the other, choosing the direction by the stamps "t",
 * or "t2" in timestamp mode, and then writes a fresh "t2" stamp to both sides. putString and
 * remove stage changes on editors for both sides, which createEditors creates lazily. commit
 * writes them, stamping "t" outside timestamp mode, and reopens the stores. getString prefers the
 * local value and falls back to the external store.
 */
package com.ta.utdid2.b.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.ta.utdid2.a.a.StringUtils;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

public class c {

	// 本地 SharedPreferences
	private SharedPreferences localPrefs = null;
	// 外部存储上的文件配置
	private FileStore externalStore = null;
	private Context mContext = null;

	// 以 "t2" 时间戳决定同步方向
	private boolean timestampMode;
	private boolean enabled;
	// 外部存储可读
	private boolean externalReadable = false;
	// 外部存储可写
	private boolean externalWritable = false;

	private SharedPreferences.Editor localEditor = null;
	private FileStore.Editor externalEditor = null;

	private FileStoreDir externalDir = null;
	// 外部存储下的目录名
	private String dirName;
	// 配置名
	private String prefName;

	public c(Context context, String dirName, String prefName,
			boolean enabled, boolean timestampMode) {
		this.enabled = enabled;
		this.timestampMode = timestampMode;
		this.prefName = prefName;
		this.dirName = dirName;
		this.mContext = context;

		long localStamp = 0;
		long externalStamp = 0;

		if (context != null) {
			localPrefs = context.getSharedPreferences(prefName,
					Context.MODE_PRIVATE);
			localStamp = localPrefs.getLong("t", 0);
		}
		String state = null;
		try {
			state = Environment.getExternalStorageState();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty or failed state read is treated as no external storage, so d and e both stay
		// false.
		if (StringUtils.isEmpty(state)) {
			externalWritable = externalReadable = false;
		} else if (Environment.MEDIA_MOUNTED.equals(state)) {
			externalReadable = externalWritable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			externalReadable = true;
			externalWritable = false;
		} else {
			externalReadable = externalWritable = false;
		}
		if (externalReadable || externalWritable) {
			if (null != context && !StringUtils.isEmpty(dirName)) {
				// 初始化外部文件存储
				externalDir = openExternalDir(dirName);
				if (externalDir != null) {
					try {
						externalStore = externalDir.open(prefName,
								Context.MODE_PRIVATE);
						externalStamp = externalStore.getLong("t", 0);
						// 读取外部时间戳成功后才进行同步
						try {
							// Outside timestamp mode the side with the larger "t" wins; for example
							// local 5 and external 3 copies local over external. Equal stamps also
							// copy local to external.
							if (!timestampMode) {
								if (localStamp > externalStamp) {
									copyAll(localPrefs, externalStore);
									externalStore = externalDir.open(prefName, Context.MODE_PRIVATE);
								} else if (localStamp < externalStamp) {
									copyAll(externalStore, localPrefs);
									localPrefs = context.getSharedPreferences(
											prefName, Context.MODE_PRIVATE);
								} else if (localStamp == externalStamp) {
									copyAll(localPrefs, externalStore);
									externalStore = externalDir.open(prefName, Context.MODE_PRIVATE);
								}
							} else {
								// In timestamp mode "t2" decides, and the smaller nonzero stamp wins:
								// local 100 with external 200 copies local to external. A zero
								// stamp always loses to a nonzero one.
								localStamp = localPrefs.getLong("t2", 0);
								externalStamp = externalStore.getLong("t2", 0);
								if (localStamp < externalStamp && localStamp > 0) {
									copyAll(localPrefs, externalStore);
									externalStore = externalDir.open(prefName, Context.MODE_PRIVATE);
								} else if (localStamp > externalStamp
										&& externalStamp > 0) {
									copyAll(externalStore, localPrefs);
									localPrefs = context.getSharedPreferences(
											prefName, Context.MODE_PRIVATE);
								} else if (localStamp == 0 && externalStamp > 0) {
									copyAll(externalStore, localPrefs);
									localPrefs = context.getSharedPreferences(
											prefName, Context.MODE_PRIVATE);
								} else if (externalStamp == 0 && localStamp > 0) {
									copyAll(localPrefs, externalStore);
									externalStore = externalDir.open(prefName, Context.MODE_PRIVATE);
								} else if (localStamp == externalStamp) {
									copyAll(localPrefs, externalStore);
									externalStore = externalDir.open(prefName, Context.MODE_PRIVATE);
								}
							}
						} catch (Exception e) {
						}
					} catch (Exception e) {
					}
				}
			}
		}

		// The stamps compared here are "t" values, or "t2" values if the timestamp mode branch ran. A
		// fresh "t2" is written when they differ or both are zero, but in timestamp mode only when
		// both are zero.
		if (localStamp != externalStamp
				|| localStamp == 0 && externalStamp == 0) {
			long ts = System.currentTimeMillis();
			if (!this.timestampMode || (localStamp == 0 && externalStamp == 0)) {
				if (localPrefs != null) {
					SharedPreferences.Editor prefsEditor = localPrefs.edit();
					prefsEditor.putLong("t2", ts);
					prefsEditor.commit();
				}
				try {
					if (externalStore != null) {
						FileStore.Editor extEdit = externalStore.edit();
						extEdit.put("t2", ts);
						extEdit.commit();
					}
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * 打开文件存储
	 */
	private FileStoreDir openExternalDir(String dirName) {
		// Returns null when no external directory is available; otherwise the new d is also kept
		// in externalDir for later reopening.
		File file = getExternalDir(dirName);
		if (file != null) {
			externalDir = new FileStoreDir(file.getAbsolutePath());
		} else {
			return null;
		}
		return externalDir;
	}

	/**
	 * 获取外部存储下的目录，不存在时创建
	 */
	private File getExternalDir(String dirName) {
		File file;
		File extBaseDir = Environment.getExternalStorageDirectory();
		if (extBaseDir == null) {
			return null;
		}
		// Path is the external storage root, a separator and dirName; the directory is created if
		// missing.
		file = new File(String.format("%s%s%s", extBaseDir.getAbsolutePath(),
				File.separator, dirName));
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/**
	 * 将 sharedPreferences 同步到 文件
	 */
	private void copyAll(SharedPreferences source, FileStore dest) {
		// A null on either side makes the copy a no-op.
		if (source == null || dest == null)
			return;
		FileStore.Editor destEditor = dest.edit();
		if (destEditor != null) {
			destEditor.clear();

			Map<String, ?> map = source.getAll();
			Iterator<?> it = map.entrySet().iterator();
			while (it.hasNext()) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, Object> pairs = (Map.Entry<String, Object>) it
						.next();
				String key = pairs.getKey();
				Object value = pairs.getValue();
				// save type
				if (value instanceof String) {
					destEditor.put(key, value);
				} else if (value instanceof Integer) {
					destEditor.put(key, value);
				} else if (value instanceof Long) {
					destEditor.put(key, value);
				} else if (value instanceof Float) {
					destEditor.put(key, value);
				} else if (value instanceof Boolean) {
					destEditor.put(key, value);
				}
			}
			destEditor.commit();
		}
	}

	/**
	 * 将文件同步到 sharedPreferences
	 */
	private void copyAll(FileStore source,
			SharedPreferences dest) {
		if (source == null || dest == null)
			return;
		SharedPreferences.Editor destEditor = dest.edit();
		if (destEditor != null) {
			// The destination is cleared first, so keys missing from the source disappear from it
			// after commit.
			destEditor.clear();

			Map<String, ?> map = source.getAll();
			Iterator<?> it = map.entrySet().iterator();
			while (it.hasNext()) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, Object> pairs = (Map.Entry<String, Object>) it
						.next();

				String key = pairs.getKey();
				Object value = pairs.getValue();
				// save type
				if (value instanceof String) {
					destEditor.putString(key, (String) value);
				} else if (value instanceof Integer) {
					destEditor.putInt(key, (Integer) value);
				} else if (value instanceof Long) {
					destEditor.putLong(key, (Long) value);
				} else if (value instanceof Float) {
					destEditor.putFloat(key, (Float) value);
				} else if (value instanceof Boolean) {
					destEditor.putBoolean(key, (Boolean) value);
				}
			}
			destEditor.commit();
		}
	}

	/**
	 * Returns the result of externalStore.isUnchanged(), and commits pending edits when that result
	 * is false; returns false when there is no external store.
	 */
	private boolean checkExternalStore() {
		boolean ok = false;
		if (externalStore != null) {
			ok = externalStore.isUnchanged();
			if (!ok) {
				commit();
			}
		}
		return ok;
	}

	/**
	 * 为对象创建 editor 对象
	 */
	private void createEditors() {
		// Editors are made once and reused across calls; the external one is created only when
		// storage is writable.
		if (localEditor == null && localPrefs != null) {
			localEditor = localPrefs.edit();
		}
		if (externalWritable && externalEditor == null && externalStore != null) {
			externalEditor = externalStore.edit();
		}

		checkExternalStore();
	}

	public void putString(String key, String value) {
		// Empty keys and the reserved stamp key "t" are ignored, so callers cannot overwrite the
		// stamp.
		if (StringUtils.isEmpty(key) || key.equals("t"))
			return;
		createEditors();
		if (localEditor != null)
			localEditor.putString(key, value);
		if (externalEditor != null) {
			externalEditor.put(key, value);
		}
	}

	public void remove(String key) {
		if (StringUtils.isEmpty(key) || key.equals("t"))
			return;
		createEditors();
		if (localEditor != null)
			localEditor.remove(key);
		if (externalEditor != null) {
			externalEditor.remove(key);
		}
	}

	/**
	 * Returns false if either the local or the external commit fails; the local commit's result is
	 * kept even when external storage is unavailable.
	 */
	public boolean commit() {
		long ts = System.currentTimeMillis();
		boolean ok = true;
		if (localEditor != null) {
			if (!timestampMode && localPrefs != null) {
				localEditor.putLong("t", ts);
			}
			ok = localEditor.commit();
		}
		if (this.localPrefs != null && this.mContext != null) {
			localPrefs = this.mContext.getSharedPreferences(this.prefName,
					Context.MODE_PRIVATE);
		}
		String state = null;
		try {
			state = Environment.getExternalStorageState();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With no readable storage state only the local commit runs.
		if (StringUtils.isEmpty(state)) {
			return ok;
		}
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (externalStore == null) {
				// If the external store was not opened at construction time but storage is now
				// mounted, it is opened here and fully synced, local to external outside timestamp mode and
				// external to local with it.
				FileStoreDir storage = openExternalDir(dirName);
				if (storage != null) {
					externalStore = storage.open(prefName,
							Context.MODE_PRIVATE);
					if (!timestampMode) {
						copyAll(localPrefs, externalStore);
					} else {
						copyAll(externalStore, localPrefs);
					}
					externalEditor = externalStore.edit();
				}
			} else if (externalEditor != null
					&& !externalEditor.commit()) {
				ok = false;
			}
		}
		// The external store is reopened after writing when storage is mounted, or read-only with
		// a store already open.
		if (Environment.MEDIA_MOUNTED.equals(state)
				|| (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) && externalStore != null)) {
			try {
				if (externalDir != null)
					externalStore = externalDir.open(prefName,Context.MODE_PRIVATE);
			} catch (Exception e) {
			}
		}
		return ok;
	}

	public String getString(String key) {
		// Calling b() first may trigger a commit of pending edits before reading.
		checkExternalStore();
		if (localPrefs != null) {
			// An empty local value counts as missing: local "" with external "x" returns "x".
			String res = localPrefs.getString(key, "");
			if (!StringUtils.isEmpty(res))
				return res;
		}
		if (externalStore != null) {
			return externalStore.getString(key, "");
		}
		return "";
	}
}
