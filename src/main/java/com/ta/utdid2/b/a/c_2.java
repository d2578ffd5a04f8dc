/*
 * Mirrors one preferences file between the app's SharedPreferences and a second store in a
 * directory on external storage. The constructor checks storage state, opens the external copy,
 * and compares "t" stamps, or "t2" stamps when i is set, to choose which side is copied over the
 * other. It may then stamp "t2" on both. putString and remove stage edits on both sides through
 * editors created by b(). Only commit() writes them, stamping "t" and committing local first, then
 * external. getString prefers a non-empty local value.
 */
package com.ta.utdid2.b.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.ta.utdid2.a.a.g;

import java.io.File;
import java.util.Map;

/**
 * Keeps a preferences file in the app's local storage and a copy on external storage in sync.
 */
public class c_2 {
	// directory on external storage holding the external copy
	public d_2 a_9 = null;
	// local preferences
	public SharedPreferences a = null;
	// preferences stored on external storage
	public b_2 a_6 = null;
	// editor of the local preferences
	public SharedPreferences.Editor a_7 = null;
	// editor of the external preferences
	public b_2.a_2 a_8 = null;
	// preferences file name
	public String b = "";
	// directory name on external storage
	public String c = "";
	public Context mContext = null;
	// when set, the "t2" timestamps decide the sync direction
	public boolean i = false;
	public boolean f = false;

	// external storage is readable
	public boolean g_2 = false;
	// external storage is writable
	public boolean h = false;
	
	public c_2(Context context, String dirName, String fileName, boolean primaryFlag, boolean useSecondaryTime) {
		this.f = primaryFlag;
		this.i = useSecondaryTime;
		this.b = fileName;
		this.c = dirName;
		this.mContext = context;
		
		// Both stamps stay 0 when there is no context or no external store is opened, which later
		// triggers the "t2" stamp.
		long ltime = 0L;
		long etime = 0L;
		if (this.mContext != null) {
			this.a = this.mContext.getSharedPreferences(fileName, 0);
			ltime = this.a.getLong("t", 0);
		}

		String status = null;
		try {
			status = Environment.getExternalStorageState();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (g.a(status)) {
			this.h = false;
			this.g_2 = false;
		} else if (status.equals("mounted")) {
			this.h = true;
			this.g_2 = true;
		} else if (status.equals("mounted_ro")) {
			this.g_2 = true;
			this.h = false;
		} else {
			this.h = false;
			this.g_2 = false;
		}

		if ( (this.g_2 || this.h) && this.mContext != null && !g.a(dirName)) {
			d_2 esd = this.a(dirName);
			this.a_9 = esd;
			if (this.a_9 != null) {
				try {
					this.a_6 = this.a_9.a(fileName, 0);
					etime = this.a_6.getLong("t", 0);

					// In default mode the side with the newer "t" overwrites the other. On a tie,
					// local is copied to external. Each destination is reopened afterwards so the
					// field reflects the copied data.
					if (!useSecondaryTime) {
						if (ltime > etime) {
							// local is newer
							this.a(this.a, this.a_6);
							this.a_6 = this.a_9.a(fileName, 0);
						} else if (ltime < etime) {
							// external is newer
							this.a(this.a_6, this.a);
							this.a = this.mContext.getSharedPreferences(fileName, 0);
						} else if (ltime == etime) {
							// copy from local to external
							this.a(this.a, this.a_6);
							this.a_6 = this.a_9.a(fileName, 0);
						}
					} else {
						// Example: local 0 and external 500 copy external to local. Local 100 and
						// external 200 copy local to external. Both 0 reach the tie branch.
						ltime = this.a.getLong("t2", 0);
						etime = this.a_6.getLong("t2", 0);

						if (ltime < etime && ltime > 0) {
							// copy from local to external
							this.a(this.a, this.a_6);
							this.a_6 = this.a_9.a(fileName, 0);
						} else if (ltime > etime && etime > 0) {
							// copy from external to local
							this.a(this.a_6, this.a);
							this.a = this.mContext.getSharedPreferences(fileName, 0);
						} else if (ltime == 0 && etime > 0) {
							// copy from external to local
							this.a(this.a_6, this.a);
							this.a = this.mContext.getSharedPreferences(fileName, 0);
						} else if (etime == 0 && ltime > 0) {
							// copy from local to external
							this.a(this.a, this.a_6);
							this.a_6 = this.a_9.a(fileName, 0);
						} else if (ltime == etime) {
							this.a(this.a, this.a_6);
							this.a_6 = this.a_9.a(fileName, 0);
						} else {
							// just leave
						}
					}
				} catch (Exception e) {
				}
			}
		}

		// ltime and etime hold the last read stamps, "t" or "t2". In default mode "t2" is set to
		// now whenever they differ or both are 0. In "t2" mode that happens only when both are 0.
		if (ltime != etime || ltime == 0 && etime == 0) {
			long cur_t = System.currentTimeMillis();
			if (!this.i || this.i && ltime == 0 && etime == 0) {
				if (this.a != null) {
					SharedPreferences.Editor edit = this.a.edit();
					edit.putLong("t2", cur_t);
					edit.commit();
				}

				try {
					if (this.a_6 != null) {
						b_2.a_2 external_edit = this.a_6.a();
						external_edit.a("t2", cur_t);
						external_edit.commit();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	// opens the external storage directory for the given name
	private d_2 a(String dirName) {
		// Also stores the opened directory in a_9 as a side effect. It returns null when no
		// storage root is available.
		File dir = this.a_6(dirName);
		if (dir != null) {
			this.a_9 = new d_2(dir.getAbsolutePath());
		} else {
			return null;
		}

		return this.a_9;
	}

	// creates the editors on first use
	private void b() {
		if (this.a_7 == null && this.a != null) {
			this.a_7 = this.a.edit();
		}

		// An external editor is made only when storage was writable at construction.
		if (this.h && this.a_8 == null && this.a_6 != null) {
			this.a_8 = this.a_6.a();
		}

		this.c();
	}

	// commits when the external preferences report false
	private boolean c() {
		// When the external store's b() returns false, a full commit() runs. Because getString
		// calls this, a read can commit staged edits.
		if (this.a_6 != null) {
			boolean ret = this.a_6.b();

			if (!ret) {
				this.commit();
			}

			return ret;
		}
		return false;
	}

	public boolean commit() {
		boolean ret = true;

		// update the time stamp
		long t = System.currentTimeMillis();

		if (this.a_7 != null) {
			// The "t" stamp goes into the same pending edit, so it is committed together with the
			// data, but only in default mode.
			if (!this.i && this.a != null) {
				this.a_7.putLong("t", t);
			}

			ret = this.a_7.commit();
		}

		if (this.a instanceof SharedPreferences && this.mContext != null) {
			this.a = this.mContext.getSharedPreferences(this.b, 0);
		}

		String status = null;

		try {
			status = Environment.getExternalStorageState();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Storage state is checked again on every commit, since it may have changed after
		// construction.
		if (g.a(status)) {
		} else {
			if (status.equals("mounted")) {
				// When external storage has become available since construction, the external
				// store is created and filled by a full copy. By default local overwrites
				// external, and in "t2" mode external overwrites local. Edits staged before this
				// have no external editor and reach only local.
				if (this.a_6 == null) {
					d_2 esd = this.a(this.c);

					if (esd != null) {
						this.a_6 = esd.a(this.b, 0);

						if (!this.i) {
							this.a(this.a, this.a_6);
						} else {
							this.a(this.a_6, this.a);
						}
						
						this.a_8 = this.a_6.a();
					}
				} else {
					try {
						// update external
						if (this.a_8 != null) {
							// An external failure makes the result false, even though local was
							// already committed.
							if (!this.a_8.commit()) {
								ret = false;
							}
						}
					} catch (Exception e) {
						ret = false;
					}
				}
			}

			// && binds tighter than ||, so this reads: mounted, or read-only with an existing
			// external store. The store is then reopened from a_9.
			if (status.equals("mounted") || status.equals("mounted_ro") && this.a_6 != null) {
				try {
					if (this.a_9 != null) {
						this.a_6 = this.a_9.a(this.b, 0);
					}
				} catch (Exception e) {
				}
			}
		}

		return ret;
	}

	public String getString(String key) {
		this.c();

		if (this.a != null) {
			String tmp_str = this.a.getString(key, "");
			// An empty local value counts as missing, so the external value is used, and "" is
			// returned when neither side is available.
			if (!g.a(tmp_str)) {
				return tmp_str;
			}
		}

		if (this.a_6 != null) {
			String ret = this.a_6.getString(key, "");
			return ret;
		}

		return "";
	}

	public void putString(String key, String value) {
		// The "t" key is rejected so callers cannot overwrite the sync stamp. Accepted values are
		// only staged until commit().
		if (g.a(key) || key.equals("t")) {
			return;
		}

		this.b();

		if (this.a_7 != null) {
			this.a_7.putString(key, value);
		}

		if (this.a_8 != null) {
			this.a_8.a(key, value);
		}
	}

	public void remove(String key) {
		if (g.a(key) || key.equals("t")) {
			return;
		}

		this.b();

		if (this.a_7 != null) {
			this.a_7.remove(key);
		}

		if (this.a_8 != null) {
			this.a_8.a(key);
		}
	}

	// returns the directory on external storage, creating it if missing
	private File a_6(String dirName) {
		File sdcardDir = null;

		// The path is the storage root, a separator and dirName. The directory is created with
		// mkdirs when absent.
		sdcardDir = Environment.getExternalStorageDirectory();
		if (sdcardDir != null) {
			String filepath = String.format("%s%s%s", sdcardDir.getAbsolutePath(), File.separator, dirName);
			File file = new File(filepath);
			if (!file.exists()) {
				file.mkdirs();
			}

			return file;
		}

		return null;
	}

	// copies all local entries to the external preferences
	private void a(SharedPreferences src, b_2 dest) {
		if (src == null || dest == null) {
			return;
		}

		b_2.a_2 editor = dest.a();
		if (editor != null) {
			editor.b();

			Map<String, ?> entries = src.getAll();

			// Only String, Integer, Long, Float and Boolean values are copied. Other types, such
			// as string sets, are skipped.
			for (Map.Entry<String, ?> entry : entries.entrySet()) {
				String key = entry.getKey();
				Object v = entry.getValue();
				if (v instanceof String) {
					editor.a(key, (String) v);
				} else if (v instanceof Integer) {
					editor.a(key, ((Integer) v).intValue());
				} else if (v instanceof Long) {
					editor.a(key, ((Long) v).longValue());
				} else if (v instanceof Float) {
					editor.a(key, ((Float) v).floatValue());
				} else if (v instanceof Boolean) {
					editor.a(key, ((Boolean) v).booleanValue());
				}
			}

			try {
				// Exceptions from the external commit are ignored.
				editor.commit();
			} catch (Exception e) {
			}
		}
	}

	// copies all external entries to the local preferences
	private void a(b_2 src, SharedPreferences dest) {
		if (src == null || dest == null) {
			return;
		}

		SharedPreferences.Editor editor = dest.edit();

		if (editor != null) {
			// Clearing first means the local file ends up holding exactly the copied entries.
			editor.clear();

			Map<String, ?> entries = src.getAll();

			for (Map.Entry<String, ?> entry : entries.entrySet()) {
				String key = entry.getKey();
				Object v = entry.getValue();
				if (v instanceof String) {
					editor.putString(key, (String) v);
				} else if (v instanceof Integer) {
					editor.putInt(key, ((Integer) v).intValue());
				} else if (v instanceof Long) {
					editor.putLong(key, ((Long) v).longValue());
				} else if (v instanceof Float) {
					editor.putFloat(key, ((Float) v).floatValue());
				} else if (v instanceof Boolean) {
					editor.putBoolean(key, ((Boolean) v).booleanValue());
				}
			}

			// SharedPreferences commit writes synchronously, so the constructor can reopen the
			// file right after.
			editor.commit();
		}
	}
}
