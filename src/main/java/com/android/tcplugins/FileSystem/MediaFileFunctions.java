/*
 * Wraps ContentResolver access to files addressed by content URI strings or, for output, by a file
 * path looked up in the external media store. Every method catches Throwable and signals failure
 * with null, or with 0 for the size, instead of throwing. openMediaOutputStream first resolves or
 * creates a media store row for the path through getOrInsertMediaUri, then opens that URI for
 * writing.
 */
package com.android.tcplugins.FileSystem;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.InputStream;
import java.io.OutputStream;

public class MediaFileFunctions {
  public static OutputStream openMediaOutputStream(Context context, String sUri) {
    OutputStream os;
    
    os = null;
    
    Uri uri = null;
    try {
      // A null URI from the lookup leaves os null.
      uri = MediaFileFunctions.getOrInsertMediaUri(context, sUri);
      if (uri != null) {
        os = context.getContentResolver().openOutputStream(uri);
      }
    } catch (Throwable localThrowable) {}
    
    return os;
  }

  public static OutputStream openOutputStreamWithMode(Context context, String sUri, String mode) {
    OutputStream os;
    
    os = null;
    
    Uri uri = Uri.parse(sUri);
    try {
      if (uri != null) {
        // mode is passed unchanged to openOutputStream, for example w or wa.
        os = context.getContentResolver().openOutputStream(uri, mode);
      }
    } catch (Throwable localThrowable) {}
    
    return os;
  }

  public static InputStream openInputStream(Context context, String sUri) {
    InputStream is;
    
    is = null;
    
    Uri uri = Uri.parse(sUri);
    try {
      if (uri != null) {
        is = context.getContentResolver().openInputStream(uri);
      }
    } catch (Throwable localThrowable) {}
    
    return is;
  }

  public static long getFileSize(Context context, String sUri){
    ParcelFileDescriptor pfd;
    long size;
    
    pfd = null;
    size = 0;
    
    Uri uri = Uri.parse(sUri);
    try {
      if (uri != null) {
        // The size comes from stat on the opened descriptor; any failure, including a missing
        // descriptor, leaves the size at 0.
        pfd = context.getContentResolver().openFileDescriptor(uri, "r");
        long statSize = pfd.getStatSize();
        pfd.close();
        size = statSize;
      }
    } catch (Throwable localThrowable) {}
    
    return size;
  }

  /**
   * Holds size and last-modified values; -1 in a field means the provider gave no value for it.
   */
  public static class SizeTime {
    long size;
    long lastModified;
  }
  
  public static SizeTime querySizeAndTime(Context context, String sUri){
    SizeTime entry;
    
    entry = null;
    try {
      Uri uri = Uri.parse(sUri);
      ContentResolver cr = context.getContentResolver();
      if (cr != null) {
        Cursor c = cr.query(uri, null, null, null, null);
        if (c != null){
          try {
            // Only the first row is read; an empty cursor yields null.
            if (c.getCount() > 0)
            {
              c.moveToFirst();
              
              SizeTime newEntry = new SizeTime();
              newEntry.size = -1;
              newEntry.lastModified = -1;
              int index;
              
              index = c.getColumnIndex("_size");
              if (index >= 0){
                String s = c.getString(index);
                // A null column keeps -1 instead of being read as a number.
                if (s != null){
                  newEntry.size = c.getLong(index);
                }
              }                  
              
              index = c.getColumnIndex("last_modified");
              if (index >= 0){
                String s = c.getString(index);
                if (s != null){
                  newEntry.lastModified = c.getLong(index);
                }
              }                  
              
              // Only hand out the entry once it has been read completely
              entry = newEntry;
            }
          } catch (Throwable e){}
          
          // The cursor is closed after the inner try, so an exception while reading still releases
          // it.
          c.close();
        }
      }
    } catch (Throwable e){}
    
    return entry;
  }

  @SuppressLint("NewApi")
  private static Uri getOrInsertMediaUri(Context context, String path){
    Uri retVal = null;
    
    try {
      ContentResolver cr = context.getContentResolver();
      if (cr == null)
        return null;
      
      Uri uri = MediaStore.Files.getContentUri("external");
      // Looks for a row whose _data column equals the path, ordered by _id so that the lowest id
      // comes first.
      Cursor c = cr.query(uri, new String[] { "_id", "_data" }, "_data = ? ", new String[] { path }, "_id");
      
      if (c != null) {
        try {
          if (c.getCount() > 0) {
            c.moveToFirst();
            String s = c.getString(c.getColumnIndex("_data"));
            // If the stored path differs, retVal stays null and nothing is inserted.
            if (s.equals(path)) {
              retVal = MediaStore.Files.getContentUri("external", c.getLong(c.getColumnIndex("_id")));
            }
          }
          else {
            // With no matching row, a new row holding only the path is inserted, and the URI
            // returned by insert is used.
            ContentValues values = new ContentValues();
            values.put("_data", path);
            retVal = cr.insert(MediaStore.Files.getContentUri("external"), values);
          }
        } catch (Throwable t) {}
        c.close();
      }
      else {
        // Without a cursor the collection URI itself is returned
        retVal = uri;
      }
    } catch (Throwable t) {
      retVal = null;
    }
    
    return retVal;
  }  

}
