/*
 * Keeps a key-value store mirrored between private SharedPreferences and a second store of type b,
 * opened from a directory on external storage. The constructor checks the storage state, opens the
 * external store and copies the whole of one side over the other, choosing the direction by the
 * stamps "t", or "t2" when f_2 is set, and then writes a fresh "t2" stamp to both sides. putString
 * and remove stage changes on editors for both sides, which b_4 creates lazily. commit writes
 * them, stamping "t" when f_2 is false, and reopens the stores. getString prefers the local value
 * and falls back to the external store.
 */
package com.ta.utdid2.b.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.ta.utdid2.a.a.f;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

public class c {

	// 本地 SharedPreferences
	private SharedPreferences a = null;
	// 外部存储上的文件配置
	private b a_4 = null;
	private Context mContext = null;

	// 以 "t2" 时间戳决定同步方向
	private boolean f_2;
	private boolean c;
	// 外部存储可读
	private boolean d = false;
	// 外部存储可写
	private boolean e = false;

	private SharedPreferences.Editor a_5 = null;
	private b.a a_6 = null;

	private d a_7 = null;
	// 外部存储下的目录名
	private String b;
	// 配置名
	private String a_8;

	public c(Context context, String dirName, String prefName,
			boolean enabled, boolean timestampMode) {
		this.c = enabled;
		this.f_2 = timestampMode;
		this.a_8 = prefName;
		this.b = dirName;
		this.mContext = context;

		long localStamp = 0;
		long externalStamp = 0;

		if (context != null) {
			a = context.getSharedPreferences(prefName,
					Context.MODE_PRIVATE);
			localStamp = a.getLong("t", 0);
		}
		String state = null;
		try {
			state = Environment.getExternalStorageState();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty or failed state read is treated as no external storage, so d and e both stay
		// false.
		if (f.isEmpty(state)) {
			e = d = false;
		} else if (Environment.MEDIA_MOUNTED.equals(state)) {
			d = e = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			d = true;
			e = false;
		} else {
			d = e = false;
		}
		if (d || e) {
			if (null != context && !f.isEmpty(dirName)) {
				// 初始化外部文件存储
				a_7 = a(dirName);
				if (a_7 != null) {
					try {
						a_4 = a_7.a(prefName,
								Context.MODE_PRIVATE);
						externalStamp = a_4.getLong("t", 0);
						// 读取外部时间戳成功后才进行同步
						try {
							// Without f_2 the side with the larger "t" wins; for example local 5
							// and external 3 copies local over external. Equal stamps also copy
							// local to external.
							if (!f_2) {
								if (localStamp > externalStamp) {
									a(a, a_4);
									a_4 = a_7.a(prefName, 0);
								} else if (localStamp < externalStamp) {
									a(a_4, a);
									a = context.getSharedPreferences(
											prefName, Context.MODE_PRIVATE);
								} else if (localStamp == externalStamp) {
									a(a, a_4);
									a_4 = a_7.a(prefName, 0);
								}
							} else {
								// In f_2 mode "t2" decides, and the smaller nonzero stamp wins:
								// local 100 with external 200 copies local to external. A zero
								// stamp always loses to a nonzero one.
								localStamp = a.getLong("t2", 0);
								externalStamp = a_4.getLong("t2", 0);
								if (localStamp < externalStamp && localStamp > 0) {
									a(a, a_4);
									a_4 = a_7.a(prefName, 0);
								} else if (localStamp > externalStamp
										&& externalStamp > 0) {
									a(a_4, a);
									a = context.getSharedPreferences(
											prefName, Context.MODE_PRIVATE);
								} else if (localStamp == 0 && externalStamp > 0) {
									a(a_4, a);
									a = context.getSharedPreferences(
											prefName, Context.MODE_PRIVATE);
								} else if (externalStamp == 0 && localStamp > 0) {
									a(a, a_4);
									a_4 = a_7.a(prefName, 0);
								} else if (localStamp == externalStamp) {
									a(a, a_4);
									a_4 = a_7.a(prefName, 0);
								}
							}
						} catch (Exception e) {
						}
					} catch (Exception e) {
					}
				}
			}
		}

		// The stamps compared here are "t" values, or "t2" values if the f_2 branch ran. A fresh
		// "t2" is written when they differ or both are zero, but in f_2 mode only when both are
		// zero.
		if (localStamp != externalStamp
				|| localStamp == 0 && externalStamp == 0) {
			long ts = System.currentTimeMillis();
			if (!this.f_2 || this.f_2
					&& (localStamp == 0 && externalStamp == 0)) {
				if (a != null) {
					SharedPreferences.Editor prefsEditor = a.edit();
					prefsEditor.putLong("t2", ts);
					prefsEditor.commit();
				}
				try {
					if (a_4 != null) {
						b.a extEdit = a_4.a();
						extEdit.a("t2", ts);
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
	private d a(String dirName) {
		// Returns null when no external directory is available; otherwise the new d is also kept
		// in a_7 for later reopening.
		File file = a_4(dirName);
		if (file != null) {
			a_7 = new d(file.getAbsolutePath());
		} else {
			return null;
		}
		return a_7;
	}

	/**
	 * 获取外部存储下的目录，不存在时创建
	 */
	private File a_4(String dirName) {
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
	private void a(SharedPreferences source, b dest) {
		// A null on either side makes the copy a no-op.
		if (source == null || dest == null)
			return;
		b.a destEditor = dest.a();
		if (destEditor != null) {
			destEditor.b();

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
					destEditor.a(key, (String) value);
				} else if (value instanceof Integer) {
					destEditor.a(key, (Integer) value);
				} else if (value instanceof Long) {
					destEditor.a(key, (Long) value);
				} else if (value instanceof Float) {
					destEditor.a(key, (Float) value);
				} else if (value instanceof Boolean) {
					destEditor.a(key, (Boolean) value);
				}
			}
			destEditor.commit();
		}
	}

	/**
	 * 将文件同步到 sharedPreferences
	 */
	private void a(b source,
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
	 * Returns the result of a_4.a_4(), and commits pending edits when that result is false;
	 * returns false when there is no external store.
	 */
	private boolean b() {
		boolean ok = false;
		if (a_4 != null) {
			ok = a_4.a_4();
			if (!ok) {
				commit();
			}
		}
		return ok;
	}

	/**
	 * 为对象创建 editor 对象
	 */
	private void b_4() {
		// Editors are made once and reused across calls; the external one is created only when
		// storage is writable.
		if (a_5 == null && a != null) {
			a_5 = a.edit();
		}
		if (e && a_6 == null && a_4 != null) {
			a_6 = a_4.a();
		}

		b();
	}

	public void putString(String key, String value) {
		// Empty keys and the reserved stamp key "t" are ignored, so callers cannot overwrite the
		// stamp.
		if (f.isEmpty(key) || key.equals("t"))
			return;
		b_4();
		if (a_5 != null)
			a_5.putString(key, value);
		if (a_6 != null) {
			a_6.a(key, value);
		}
	}

	public void remove(String key) {
		if (f.isEmpty(key) || key.equals("t"))
			return;
		b_4();
		if (a_5 != null)
			a_5.remove(key);
		if (a_6 != null) {
			a_6.a(key);
		}
	}

	/**
	 * Returns false if either the local or the external commit fails; the local commit's result is
	 * kept even when external storage is unavailable.
	 */
	public boolean commit() {
		long ts = System.currentTimeMillis();
		boolean ok = true;
		if (a_5 != null) {
			if (!f_2 && a != null) {
				a_5.putLong("t", ts);
			}
			ok = a_5.commit();
		}
		if (this.a != null && this.mContext != null) {
			a = this.mContext.getSharedPreferences(this.a_8,
					Context.MODE_PRIVATE);
		}
		String state = null;
		try {
			state = Environment.getExternalStorageState();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With no readable storage state only the local commit runs.
		if (f.isEmpty(state)) {
			return ok;
		}
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (a_4 == null) {
				// If the external store was not opened at construction time but storage is now
				// mounted, it is opened here and fully synced, local to external without f_2 and
				// external to local with it.
				d storage = a(b);
				if (storage != null) {
					a_4 = storage.a(a_8,
							Context.MODE_PRIVATE);
					if (!f_2) {
						a(a, a_4);
					} else {
						a(a_4, a);
					}
					a_6 = a_4.a();
				}
			} else if (a_6 != null
					&& !a_6.commit()) {
				ok = false;
			}
		}
		// The external store is reopened after writing when storage is mounted, or read-only with
		// a store already open.
		if (Environment.MEDIA_MOUNTED.equals(state)
				|| (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) && a_4 != null)) {
			try {
				if (a_7 != null)
					a_4 = a_7.a(a_8,Context.MODE_PRIVATE);
			} catch (Exception e) {
			}
		}
		return ok;
	}

	public String getString(String key) {
		// Calling b() first may trigger a commit of pending edits before reading.
		b();
		if (a != null) {
			// An empty local value counts as missing: local "" with external "x" returns "x".
			String res = a.getString(key, "");
			if (!f.isEmpty(res))
				return res;
		}
		if (a_4 != null) {
			return a_4.getString(key, "");
		}
		return "";
	}
}
