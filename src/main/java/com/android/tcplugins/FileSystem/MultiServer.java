/*
 * Stores named connections in SharedPreferences and splits plugin paths. A main preferences file
 * maps each connection name to one string setting, and every connection also has its own file
 * named after it. putConnectionSetting, deleteConnection and copyConnection keep both files in
 * step. listConnections turns the main file into list entries headed by a fixed new-connection
 * item. firstPathSegment and remainingPath split a path at its first segment.
 */
package com.android.tcplugins.FileSystem;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Support for TotalDrip. 
 */
public class MultiServer {
  // The name of the preferences file in which the 
  // list of connections is stored
  public static String preferencesName = "TotalDrip";
  
  ////////////////////////////////////////////////////////////////////////////
  // The connections are listed in the main preferences file; the settings of
  // each connection are stored in a separate file named after the connection.
  public static SharedPreferences getConnectionPrefs(ContextWrapper context, String connectionName) {
    // Each connection lives in its own file, for example "Work" uses "TotalDrip_Work".
    return context.getSharedPreferences(MultiServer.connectionPrefsName(connectionName), Context.MODE_PRIVATE);
  }

  ////////////////////////////////////////////////////////////////////////////
  public static String getStringPref(SharedPreferences preferences, String identifier) {
    // Returns an empty string for a missing key, but null when there is no preferences object.
    if (preferences != null) {
      return preferences.getString(identifier, "");
    }
    
    return null;
  }
  
  ////////////////////////////////////////////////////////////////////////////
  public static String connectionPrefsName(String connectionName) {
    return MultiServer.preferencesName + "_" + connectionName;
  }
  
  /**
   * The main list entry is committed first; if that commit fails, null is returned and the
   * per-connection file is not touched. The returned editor is not committed here, so the caller
   * must commit it, for example with commitEditor.
   */
  public static SharedPreferences.Editor putConnectionSetting(ContextWrapper context, String connectionName, String connectionSetting) {
    SharedPreferences globalPreferences;
    SharedPreferences.Editor editor;

    globalPreferences = context.getSharedPreferences(MultiServer.preferencesName, Context.MODE_PRIVATE);
    if (globalPreferences != null) {
      editor = globalPreferences.edit();
      if (editor != null) {
        // Try to store the connection in the main list of connections.
        // If the operation fails, no editor for the connection-specific
        // settings is returned

        editor.putString(connectionName, connectionSetting);
        if (!editor.commit()) {
          return null;
        }
      }
    }

    SharedPreferences localPreferences = context.getSharedPreferences(MultiServer.connectionPrefsName(connectionName), Context.MODE_PRIVATE);
    if (localPreferences != null) {
      return localPreferences.edit();
    }
    
    return null;
  }
  
  ////////////////////////////////////////////////////////////////////////////
  public static List<PluginItem> listConnections(Service s) {
    int n;
    SharedPreferences mainPrefs;
    Map<String, ?> map;
    PluginItem o;
    
    // Every entry in the main file is treated as a connection, keyed by its name.
    mainPrefs = s.getSharedPreferences(MultiServer.preferencesName, Context.MODE_PRIVATE);
    if (mainPrefs != null) {
      map = mainPrefs.getAll();
    }
    else {
      map = null;
    }
    
    n = 0;
    if (map != null) {
      n = map.size();
    }
    
    // Sized for every stored connection plus the leading new-connection item.
    List<PluginItem> fileList = new ArrayList<PluginItem>(n + 1);
    
    // Always add the "New connection..." item first
    o = new PluginItem();
    o.isDirectory = false;
    o.name = "<New connection>";
    // Unlike the connection items, the new-connection item is not a directory and gets no
    // attributes assigned here.
    o.description = " ";
    fileList.add(o);
    
    // If there are no connections defined in the settings...
    if (n <= 0) {
      // With no stored connections, the list holds only the new-connection item.
      return fileList;
    }
    
    // Use foreach to loop all keys
    for (String connectionName : map.keySet()) {
      Object obj = map.get(connectionName);

      // Create one item for every connection
      o = new PluginItem();
      o.isDirectory = true;
      o.name = connectionName;
      o.attributes = 1;
      // A value of any other type leaves the description unset.
      if (obj instanceof String) {
        o.description = (String)obj;
      }

      fileList.add(o);
    }
    
    return fileList;
  }
  
  ////////////////////////////////////////////////////////////////////////////
  public static boolean deleteConnection(Service s, String connection) {
    // The connection's own file is cleared first; the result of that commit is not checked.
    SharedPreferences localSettings = s.getSharedPreferences(MultiServer.connectionPrefsName(connection), Context.MODE_PRIVATE);
    if (localSettings != null) {
      SharedPreferences.Editor editor = localSettings.edit();
      if (editor != null) {
        editor.clear();
        editor.commit();
      }
    }
    
    SharedPreferences globalSettings = s.getSharedPreferences(MultiServer.preferencesName, Context.MODE_PRIVATE);
    if (globalSettings != null) {
      SharedPreferences.Editor editor = globalSettings.edit();
      if (editor != null) {
        editor.remove(connection);
        // The method returns false only when removing the entry from the main list fails to
        // commit.
        if (!editor.commit()) {
          return false;
        }
      }
    }
    
    return true;
  }
  
  ////////////////////////////////////////////////////////////////////////////
  // Copies all settings of a connection to a connection with another name
  public static boolean copyConnection(Service s, String source, String target) {
    SharedPreferences sourceSettings = s.getSharedPreferences(MultiServer.connectionPrefsName(source), Context.MODE_PRIVATE);
    SharedPreferences targetSettings = s.getSharedPreferences(MultiServer.connectionPrefsName(target), Context.MODE_PRIVATE);
    if (sourceSettings != null && targetSettings != null) {
      SharedPreferences.Editor editor = targetSettings.edit();
      if (editor != null) {
        Map<String, ?> all = sourceSettings.getAll();
        // Each value is copied with the putter matching its type; null values and any type other
        // than String, Integer, Long, Boolean and Float are not copied. Keys already in the target
        // file but absent from the source remain.
        for (String key : all.keySet()) {
          Object value = all.get(key);
          if (value != null) {
            if (value instanceof String) {
              editor.putString(key, (String)value);
              continue;
            }
            if (value instanceof Integer) {
              editor.putInt(key, (Integer)value);
              continue;
            }
            if (value instanceof Long) {
              editor.putLong(key, (Long)value);
              continue;
            }
            if (value instanceof Boolean) {
              editor.putBoolean(key, (Boolean)value);
              continue;
            }
            if (value instanceof Float) {
              editor.putFloat(key, (Float)value);
            }
          }
        }
        editor.commit();
        
        SharedPreferences globalSettings = s.getSharedPreferences(MultiServer.preferencesName, Context.MODE_PRIVATE);
        if (globalSettings != null) {
          // A source with no main list entry gives the target an empty setting string.
          String connectionSetting = globalSettings.getString(source, "");
          SharedPreferences.Editor globalEditor = globalSettings.edit();
          if (globalEditor != null) {
            globalEditor.putString(target, connectionSetting);
            globalEditor.commit();
          }
        }
        // Returns true once the target editor was obtained, whatever the commits returned.
        return true;
      }
    }
    
    return false;
  }
  
  ////////////////////////////////////////////////////////////////////////////
  // Returns true if a connection with the same name exists
  public static boolean hasConnection(Service s, String connection) {
    SharedPreferences globalSettings = s.getSharedPreferences(MultiServer.preferencesName, Context.MODE_PRIVATE);
    if (globalSettings != null) {
      // Getting the default back is taken to mean the key is absent; a stored setting equal to
      // this default would also read as absent, while an empty setting counts as present.
      String con = globalSettings.getString(connection, "\t\n\t");
      
      return !con.equals("\t\n\t");
    }
    
    return false;
  }

  ////////////////////////////////////////////////////////////////////////////
  public static boolean commitEditor(SharedPreferences.Editor editor) {
    return editor.commit();
  }
  
  ////////////////////////////////////////////////////////////////////////////
  public static String firstPathSegment(String path) {
    char firstChar;
    int length;
    int slashIndex;
    int segmentStart;

    // For example, /Work/dir/file skips one slash and returns Work, while a path made only of
    // slashes returns an empty string.
    length = path.length();
    segmentStart = 0;
    // Remove leading slashes
    while (segmentStart < length) {
      firstChar = path.charAt(segmentStart);
      if (firstChar =='/') {
        ++segmentStart;
      }
      else {
        break;
      }
    }

    // Return everything until the first slash
    slashIndex = path.indexOf('/', segmentStart);
    if (slashIndex < 0) {
      slashIndex = length;
    }

    return path.substring(segmentStart, slashIndex);
  }

  ////////////////////////////////////////////////////////////////////////////
  public static String remainingPath(String path) {
    char firstChar;
    int length;
    int slashIndex;
    int segmentStart;

    length = path.length();
    segmentStart = 0;
    // Remove leading slashes
    while (segmentStart < length) {
      firstChar = path.charAt(segmentStart);
      if (firstChar =='/') {
        ++segmentStart;
      }
      else {
        break;
      }
    }

    // Find the slash that ends the first segment
    slashIndex = path.indexOf('/', segmentStart);
    if (slashIndex < 0) {
      // length + 1 is past the end, so substring throws and the catch returns an empty string. For
      // example, /Work/dir/file gives /dir/file, keeping its leading slash, while /Work gives an
      // empty string.
      slashIndex = length + 1;
    }

    try {
      // Return the remaining path
      return path.substring(slashIndex);
    }
    catch (Exception E) {
      return "";
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  public static boolean putStringOrRemove(SharedPreferences.Editor editor, String key, String value) {
    // A null value deletes the key instead of storing null; the edit still needs a commit, and the
    // result is always true.
    if (value != null) {
      editor.putString(key, value);
    }
    else {
      editor.remove(key);
    }

    return true;
  }
}
