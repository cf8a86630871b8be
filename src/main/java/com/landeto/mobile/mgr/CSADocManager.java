/*
 * Base for managers that each keep one parsed XML document in memory. _load takes it from local
 * storage first, then from bundled defaults, and then checks the web service in the background,
 * setting docState at each step. asyncValidate compares the document's MD5 with a config value; on
 * a mismatch it fetches, replaces csaObject, notifies the listener and saves a copy through
 * asyncStoreCSAObject. Subclasses supply the service call, the MD5 config key and the update
 * switches. They must call loadStore before any load, because every load path reads store.
 */
package com.landeto.mobile.mgr;

import android.content.Intent;
import android.util.Log;

import com.landeto.mobile.CSADocObject;
import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.persist.BaseLocalStore;
import com.landeto.mobile.android.persist.PersistenceException;
import com.landeto.mobile.android.sax.CSADocObjectHandler;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.config.ConfigNotFetchedException;
import com.landeto.mobile.config.ConfigValueReceiver;
import com.landeto.mobile.config.ConfigValues;

public abstract class CSADocManager<T extends CSADocObject> {
	
	public static final String SERVICE_LOAD = ".service.load";

	public enum DocStateEnum {
		INIT,
		LOADED_FROM_STORE,
		LOADED_FROM_SERVICE,
		DEFAULT_LOADED;
	}
	
	/**
	 * Action of the broadcast sent after a successful service parse; for example, a class a.b.Foo
	 * gives a.b.Foo.service.load.
	 */
	public static String serviceLoadIntentFilter(Class klass) {
		return klass.getName() + SERVICE_LOAD;
	}

	protected T csaObject;
	protected BaseLocalStore<T> store;
	/**
	 * Records where csaObject came from; it keeps its earlier value when a source yields null.
	 */
	private DocStateEnum docState = DocStateEnum.INIT;

	public DocStateEnum getDocState() {
		return docState;
	}
	
	public void clearDataStore() {
		store.clear();
	}
	
	/**
	 * The stored file is untouched, so the next load reads it back from storage unless
	 * clearDataStore is also called.
	 */
	public void clearInstanceData() {
		csaObject = null;
		docState = DocStateEnum.INIT;
	}
	
	public T getCSAObject() {
		return csaObject;
	}
	
	/**
	 * cfg is ignored; a reload always rereads storage and checks the service, even when update
	 * checks are off.
	 */
	public void reload(ConfigValues cfg) {
		_load(null, true);
	}
	
	public void reload(ConfigValues cfg, CSAUpdateListener<T> csaUpdateListener) {
		_load(csaUpdateListener, true);
	}
	
	public T loadCSAObject(ConfigValues cfg, CSAUpdateListener<T> csaUpdateListener) {
		return _load(csaUpdateListener, false);
	}

	private T _load(final CSAUpdateListener<T> csaUpdateListener,
			boolean forceReload) {
		// When a document is already held and no reload is forced, the cached object is returned
		// with no disk or network work and no listener call.
		if (csaObject == null || forceReload) {
			// first load from disk
			// check if we should load doc from disk
			if (shouldStoreDocs()) {
				try {
					csaObject = store.load();
					if (csaObject != null) {
						docState = DocStateEnum.LOADED_FROM_STORE;
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			

			// load defaults if not already loaded
			if (csaObject == null) {
				csaObject = store.loadFromDefaultXML();
				if (csaObject != null) {
					docState = DocStateEnum.DEFAULT_LOADED;
				}
				// Saves the defaults so that the next load finds them in storage.
				if (shouldStoreDocs()) {
					asyncStoreCSAObject();
				}
			}
			
			try {
				if (shouldCheckUpdate() || forceReload) {
					String md5Value = null;
					// With always-update, the MD5 stays null because asyncValidate skips the
					// comparison anyway.
					if (!shouldAlwaysUpdate()) {
						md5Value = Config.getConfigValue(getMD5Key());
					}
					// Returns at once; the listener hears back later on the worker thread, so the
					// value returned below may still be the stored or default copy.
					asyncValidate(md5Value, csaUpdateListener);
				} else if (csaUpdateListener != null){
					csaUpdateListener.noUpdateFromWS(csaObject);
				}
			} catch (ConfigNotFetchedException e) {
				Log.e("gd", getClass().getSimpleName() + ": Config not loaded yet (will wait) :" + getMD5Key());
				// The MD5 is not available yet, so validation waits until the config delivers the
				// value, while the local copy is still returned now.
				Config.receiveConfigValue(getMD5Key(), new ConfigValueReceiver(){

					@Override
					public void onConfigNotLoaded(String configKey) {
						Log.e("gd", getClass().getSimpleName() + ": big problem loading config: " + getMD5Key());
					}

					@Override
					public void onConfigLoaded(String configKey,
							String configValue) {
						asyncValidate(configValue, csaUpdateListener);
					}});
			}
		}
		return csaObject;
	}

	private void asyncStoreCSAObject() {
		new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					store.save(csaObject);
				} catch (PersistenceException e) {
					Log.e("gd","error storing " + csaObject + " e: " + e);
				}
			}}, "store_" + store.key).start();
	}

	private void asyncValidate(final String md5, 
			final CSAUpdateListener<T> csaUpdateListener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Fetches when always-update is on, or when the held document's MD5 differs from
				// the config value, including when either is null.
				if (shouldAlwaysUpdate() || !validateCSADocObject(md5)) {
					try {
						T newcsaObject = getFromService();
						// csaObject is replaced even when the service yields null, and the
						// listener then receives null.
						csaObject = newcsaObject;
						if (newcsaObject != null) {
							docState = DocStateEnum.LOADED_FROM_SERVICE;
						}
						if (csaUpdateListener != null) {
							csaUpdateListener.updatedFromWS(newcsaObject);
						}
						if (shouldStoreDocs()) {
							asyncStoreCSAObject();
						}
					} catch (Exception e) {
						e.printStackTrace();
					} 
				} else {
					if (csaUpdateListener != null) {
						csaUpdateListener.noUpdateFromWS(csaObject);
					}
				}
			}
		}).start();
		
	}

	protected abstract String getMD5Key();
	
	protected abstract String getWSResponse() throws WebServicesException;
	
	protected abstract boolean shouldCheckUpdate();
	
	protected boolean shouldAlwaysUpdate() {
		return false;
	}
	
	protected boolean shouldStoreDocs() {
		return true;
	}
	
	protected T getFromService() throws WebServicesException {
		String result = getWSResponse();
		T doc;
		try {
			// The broadcast goes out only after parsing succeeds; any parse or broadcast failure
			// is wrapped as a WebServicesException.
			doc = GDCSAClient.instance().parseCSADoc(result, store.getHandler());
			Intent foldersLoadedIntent = new Intent();
			foldersLoadedIntent.setAction(CSADocManager.serviceLoadIntentFilter(this.getClass()));
			GDAndroidApp.getInstance().sendBroadcast(foldersLoadedIntent);
		} catch (Exception e) {
			throw new WebServicesException(e);
		}
		return doc;
	}

	protected boolean validateCSADocObject(String md5) {
		// A null md5 never matches, so a missing config value forces a fetch.
		return (csaObject != null && 
				csaObject.getMD5() != null &&
				csaObject.getMD5().equals(md5));
	}
	
	public void loadStore(CSADocObjectHandler<T> handler, String fileName) {
		store = new BaseLocalStore<T>(handler, fileName);
		// Clearing happens at setup, before any load reads from this store.
		if (GDAndroidApp.getInstance().shouldClearStoredCSADocs()) {
			clearDataStore();
		}
	}
}
