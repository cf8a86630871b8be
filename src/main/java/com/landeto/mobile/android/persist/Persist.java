/*
 * Serializes objects into app-private files named by a store prefix plus a key, and reads them
 * back. Every failure is rethrown as a PersistenceException.
 */
package com.landeto.mobile.android.persist;

import android.content.Context;

import com.landeto.mobile.android.GDAndroidApp;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Persist {
	  private static String BASE_STORE_PATH;
	  static {
	        // The prefix is computed once, when the class is first used. Calling
	        // setBaseStorePathFromEnv again changes which files later reads and writes use.
	        setBaseStorePathFromEnv();
	    }
	    
	  public static void setBaseStorePathFromEnv() {
	    	BASE_STORE_PATH = GDAndroidApp.getInstance().env().subkey()+"store.";	 
	    }
	  
	  public static void write(Context context, Serializable object, String key) throws PersistenceException {
	    try {
	      String fileFor = BASE_STORE_PATH+key;
	      // Mode 0 is Context.MODE_PRIVATE, which replaces any existing file. Writing null stores
	      // a serialized null, and read later returns it as null.
	      FileOutputStream fos = context.openFileOutput(fileFor, 0);
	      ObjectOutputStream oos = new ObjectOutputStream(fos);
	      oos.writeObject(object);
	      oos.close();
	    } catch (Exception e) {
	      throw new PersistenceException(e);
	    }
	  }
	  
	  public static  Serializable read(Context context, String key) throws PersistenceException {
	    try {
	      FileInputStream fis = context.openFileInput(BASE_STORE_PATH+key);
	      ObjectInputStream ois = new ObjectInputStream(fis);
	      Serializable ob = (Serializable)ois.readObject();
	      return ob;
	    } catch (Exception e) {
	      throw new PersistenceException(e);
	    }
	  }
	}
