/*
 * Keeps preference values in one in-memory map and, on each commit, writes the whole object to a
 * file through FileStoreUtils, so any Serializable value can be stored. Reads lock on the
 * preferences object. An editor collects puts and removals in its own map and applies them under
 * the preferences lock and then its own lock, always in that order. The file and the weak listener
 * map are transient, so after deserialization initialize must run before editing or registering
 * listeners. Listeners are notified after the write, outside the lock.
 */
package com.AlreRel.engine.store;

import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.mobileffort.utils.FileStoreUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Shares preferences implementation, which is compatible with the 
 * serialization: any type of setting can be stored and serialization is compatible between Android
 * versions
 * 
 */
class SerializedSharedPreferences implements SharedPreferences, Serializable {
  /**
   * Serial version id
   */
  private static final long                  serialVersionUID = 7834254531341686306L;
  /**
   * Content object
   */
  private static final transient Object      iContent         = new Object();

  /**
   * Map which stores all values in memory
   */
  private HashMap<String, Object>            iValues;
  /**
   * Properties table file
   */
  private transient File                     iPrefsFile;
  /**
   * Weak referenced listeners set.
   */
  private transient WeakHashMap<OnSharedPreferenceChangeListener, Object> iListeners;

  /**
   * A new instance has no file until initialize supplies one.
   */
  public SerializedSharedPreferences() {
    iValues = new HashMap<String, Object>();
    initialize(null);
  }

  /**
   * Replaces the target file, and creates the listener map only when it is missing, so listeners
   * already registered survive repeated calls.
   */
  public void initialize(File aPrefsFile) {
    iPrefsFile = aPrefsFile;
    if (iListeners == null)
      iListeners = new WeakHashMap<OnSharedPreferenceChangeListener, Object>();
  }

  /**
   * Edits stay invisible to readers until commit, and an editor can be reused afterwards because
   * commit empties its pending map.
   */
  public final class EditorImpl implements Editor {
    /**
     * Store modified/removed properties here
     */
    private final Map<String, Object> iModified = new HashMap<String, Object>();
    /**
     * True when storage is cleared
     */
    private boolean                   iClear    = false;

    public Editor putString(String key, String value) {
      synchronized (this) {
        iModified.put(key, value);
        return this;
      }
    }

    public Editor putStringSet(String aKey, @Nullable Set<String> aValue) {
      synchronized (this) {
        iModified.put(aKey, aValue);
        return this;
      }
    }

    public Editor putInt(String key, int value) {
      synchronized (this) {
        iModified.put(key, value);
        return this;
      }
    }

    public Editor putLong(String key, long value) {
      synchronized (this) {
        iModified.put(key, value);
        return this;
      }
    }

    public Editor putFloat(String key, float value) {
      synchronized (this) {
        iModified.put(key, value);
        return this;
      }
    }

    public Editor putBoolean(String key, boolean value) {
      synchronized (this) {
        iModified.put(key, value);
        return this;
      }
    }

    public Editor remove(String key) {
      synchronized (this) {
        // The editor itself marks a removal, since putStringSet may store null and so null cannot
        // signal one.
        iModified.put(key, this);
        return this;
      }
    }

    public Editor clear() {
      synchronized (this) {
        iClear = true;
        return this;
      }
    }

    /**
     * The clear flag is applied before the pending entries, so puts made in the same editor
     * survive. Example: clear followed by putInt of a with 1 leaves only a.
     */
    public boolean commit() {
      boolean hasListeners;
      List<String> keysModified = null;
      Set<OnSharedPreferenceChangeListener> listeners = null;
      boolean returnValue;
      synchronized (SerializedSharedPreferences.this) {
        // Listeners are copied to a strong set, so callbacks use a fixed list even if listeners
        // register or unregister meanwhile.
        hasListeners = iListeners.size() > 0;
        if (hasListeners) {
          keysModified = new ArrayList<String>();
          listeners = new HashSet<OnSharedPreferenceChangeListener>(iListeners.keySet());
        }
        synchronized (EditorImpl.this) {
          if (iClear) {
            iValues.clear();
            iClear = false;
          }
          for (Map.Entry<String, Object> e : iModified.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            // Here this is the editor, the same marker that remove stores.
            if (v == this)
              iValues.remove(k);
            else
              iValues.put(k, v);
            // Only keys explicitly put or removed are reported; keys dropped by clear produce no
            // callback.
            if (hasListeners)
              keysModified.add(k);
          }
          iModified.clear();
        }
        // The write runs under the preferences lock, so it sees a consistent map, and its result
        // becomes commit's return value.
        returnValue = FileStoreUtils.writeStore(SerializedSharedPreferences.this, iPrefsFile);
      }
      // Notify listeners outside of the lock, most recently modified keys first
      if (hasListeners) {
        // Keys are visited in reverse list order, and the list follows the HashMap's iteration
        // order.
        for (int i = keysModified.size() - 1; i >= 0; i--) {
          String key = keysModified.get(i);
          for (OnSharedPreferenceChangeListener listener : listeners) {
            if (listener != null)
              listener.onSharedPreferenceChanged(SerializedSharedPreferences.this, key);
          }
        }
      }
      return returnValue;
    }

    /**
     * Runs commit synchronously on the calling thread and discards its result.
     */
    public void apply() {
      commit();
    }
  }

  public boolean contains(String aKey) {
    synchronized (this) {
      return iValues.containsKey(aKey);
    }
  }

  public Editor edit() {
    return new EditorImpl();
  }

  public Map<String, ?> getAll() {
    synchronized (this) {
      // Returns a shallow copy, so changing the returned map does not alter stored values.
      return new HashMap<String, Object>(iValues);
    }
  }

  /**
   * Each typed getter casts the stored object, so a key holding another type throws
   * ClassCastException, while a null or absent value gives the default.
   */
  public boolean getBoolean(String aKey, boolean aDefValue) {
    synchronized (this) {
      Boolean v = (Boolean) iValues.get(aKey);
      return v != null ? v : aDefValue;
    }
  }

  public float getFloat(String aKey, float aDefValue) {
    synchronized (this) {
      Float v = (Float) iValues.get(aKey);
      return v != null ? v : aDefValue;
    }
  }

  public int getInt(String aKey, int aDefValue) {
    synchronized (this) {
      Integer v = (Integer) iValues.get(aKey);
      return v != null ? v : aDefValue;
    }
  }

  public long getLong(String aKey, long aDefValue) {
    synchronized (this) {
      Long v = (Long) iValues.get(aKey);
      return v != null ? v : aDefValue;
    }
  }

  public String getString(String aKey, String aDefValue) {
    synchronized (this) {
      String v = (String) iValues.get(aKey);
      return v != null ? v : aDefValue;
    }
  }

  @Nullable
  public Set<String> getStringSet(String aKey, @Nullable Set<String> aDefValue) {
    synchronized (this) {
      Set<String> v = (Set<String>) iValues.get(aKey);
      return v != null ? v : aDefValue;
    }
  }

  public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener aListener) {
    synchronized (this) {
      // Weak keys let a listener be collected once nothing else holds it; iContent is only a
      // placeholder value.
      iListeners.put(aListener, iContent);
    }
  }

  public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener aListener) {
    synchronized (this) {
      iListeners.remove(aListener);
    }
  }
}
