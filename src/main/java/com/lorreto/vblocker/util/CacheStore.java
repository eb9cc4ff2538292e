/*
 * Persists the contact name cache and the photo URI cache as files under a VBlocker/Cache folder
 * on external storage, and reads them back into VBlockerUtils. For each map entry, a save writes
 * the key as raw bytes followed by a serialized SingleValue holding the value's string form. Each
 * load opens the file through openCacheStream, which rejects classes outside SingleValue's
 * hierarchy, and rebuilds the map pair by pair. CacheTask runs the loaders off the main thread
 * through BackgroundTask, and runCacheTask on an instance picks which caches to load by mode.
 */
package com.lorreto.vblocker.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.lorreto.vblocker.model.SingleValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CacheStore {

    /**
     * Created lazily by getInstance. An instance is needed because CacheTask is an inner class and
     * requires an enclosing instance.
     */
    private static CacheStore instance = null;

    /**
     * Return an Instance of CacheStore
     *
     * @return instance
     */
    public static CacheStore getInstance() {
        if (instance == null) {
            instance = new CacheStore();
        }
        return instance;
    }

    /**
     * Open an object stream over a cache file that only resolves the cache entry type.
     * @param fileInputStream
     * @return object input stream
     */
    private static ObjectInputStream openCacheStream(FileInputStream fileInputStream) throws IOException {
        // Only resolveClass is overridden; every other read behaves as in a plain
        // ObjectInputStream.
        return new ObjectInputStream(fileInputStream) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Walks from SingleValue up to java.lang.Object and accepts only those class
                // names. Any other class in the stream raises InvalidClassException, which both
                // loaders catch and log.
                for (Class<?> c = SingleValue.class; c != null; c = c.getSuperclass()) {
                    if (c.getName().equals(desc.getName())) {
                        return super.resolveClass(desc);
                    }
                }
                throw new InvalidClassException(desc.getName(), "Unexpected class in cache file");
            }
        };
    }

    /**
     * Function to store Photo Cache data to disk by converting it to serialised format.
     * @param mContext
     * @param photoUriMap
     */
    public static void savePhotoCache(Context mContext,HashMap<String,Uri> photoUriMap)
    {
        try
        {
            // Nothing is written unless external storage is mounted with read/write access. Apart
            // from logging, the method gives up silently on any exception.
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                // Both save methods and both loaders build this same folder path, so a change here
                // must be repeated in all four.
                File dufaSDDir=new File(Environment.getExternalStorageDirectory() + "/VBlocker");

                if(!dufaSDDir.exists())
                {
                    dufaSDDir.mkdirs();
                }

                if(dufaSDDir.exists())
                {
                    File dufaCacheData = new File(dufaSDDir, "Cache");

                    if(!dufaCacheData.exists())
                    {
                        dufaCacheData.mkdir();
                    }

                    File cacheTempData = new File(dufaCacheData, "vblocker_photo_cache.data");
                    boolean fileExists=cacheTempData.createNewFile();

                    if(fileExists)
                        cacheTempData.createNewFile();

                    // FileOutputStream truncates any earlier file, so each save replaces the whole
                    // cache rather than appending to it.
                    FileOutputStream fileOutputStream = new FileOutputStream(cacheTempData);

                    ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);

                    SingleValue singleValue;
                    Set<Map.Entry<String,Uri>> set = photoUriMap.entrySet();
                    for (Map.Entry<String,Uri> cacheEntry : set) {
                        // writeBytes keeps only the low eight bits of each char and adds no
                        // separator before the object that follows.
                        objectOutputStream.writeBytes(cacheEntry.getKey());
                        // String.valueOf turns a null Uri into the text "null", which
                        // loadPhotoCache later parses back into a Uri.
                        String value=String.valueOf(cacheEntry.getValue());
                        singleValue = new SingleValue();
                        singleValue.setValue(value);
                        objectOutputStream.writeObject(singleValue);
                    }

                    objectOutputStream.flush();
                    objectOutputStream.close();
                    fileOutputStream.close();
                    fileOutputStream.flush();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            DebugLog.log("saveMapToPhoneMemory ERR->" + e.getMessage());
        }
    }

    /**
     * Save name cache to Disk
     * @param mContext
     * @param nameCache
     */
    public static void saveNameCache(Context mContext,HashMap<String,String> nameCache)
    {
        try
        {
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                File dufaSDDir=new File(Environment.getExternalStorageDirectory()+ "/VBlocker");

                if(!dufaSDDir.exists())
                {
                    dufaSDDir.mkdirs();
                }

                if(dufaSDDir.exists())
                {
                    File dufaCacheData = new File(dufaSDDir, "Cache");

                    if(!dufaCacheData.exists())
                    {
                        dufaCacheData.mkdir();
                    }

                    File cacheTempData = new File(dufaCacheData, "vblocker_name_cache.data");
                    boolean fileExists=cacheTempData.createNewFile();

                    if(fileExists)
                        cacheTempData.createNewFile();

                    FileOutputStream fileOutputStream = new FileOutputStream(cacheTempData);

                    ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);

                    SingleValue singleValue;
                    Set<HashMap.Entry<String,String>>  set = nameCache.entrySet();
                    for(Map.Entry<String,String> cacheEntry : set){
                        // Same key-then-object layout as savePhotoCache; a null name is stored as
                        // the string "null".
                        objectOutputStream.writeBytes(cacheEntry.getKey());
                        String value=String.valueOf(cacheEntry.getValue());
                        singleValue = new SingleValue();
                        singleValue.setValue(value);
                        objectOutputStream.writeObject(singleValue);
                    }

                    objectOutputStream.flush();
                    objectOutputStream.close();
                    fileOutputStream.close();
                    fileOutputStream.flush();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            DebugLog.log("saveContactNameMapToPhoneMemory ERR->" + e.getMessage());
        }
    }

    /**
     * Fetch name cache from Disk
     * @param mContext
     * @return
     */
    public static HashMap<String,String> loadNameCache(Context mContext){
        // Stays null when the folders or the file are missing, since FileNotFoundException is
        // thrown before the map is created.
        HashMap<String,String> nameCache=null;
        try
        {
            File dufaSDDir=new File(Environment.getExternalStorageDirectory()+ "/VBlocker");
            if(dufaSDDir.exists())
            {
                File dufaCacheData = new File(dufaSDDir, "Cache");

                if(dufaCacheData.exists())
                {
                    File cacheTempData = new File(dufaCacheData, "vblocker_name_cache.data");
                    FileInputStream fileInputStream = new FileInputStream(cacheTempData);
                    ObjectInputStream objectInputStream = openCacheStream(fileInputStream);

                    nameCache = new HashMap<String, String>();

                    // Reads pairs until available() reports no more buffered bytes. If a read
                    // fails midway, the entries already read are kept and still published below.
                    while(objectInputStream.available() > 0) {
                        // Each key is read with readLine, which stops at a line break or the end
                        // of the stream; the next object is then cast to SingleValue.
                        nameCache.put(objectInputStream.readLine(), ((SingleValue) objectInputStream.readObject()).getValue());
                    }

                    fileInputStream.close();
                    objectInputStream.close();
                }
            }

        }catch (Exception e){
            DebugLog.log("fetchMapFromPhoneMemory Err->"+e.getLocalizedMessage());
        }

        // Only a non-empty result replaces the shared name cache, so a missing or empty file
        // leaves VBlockerUtils holding whatever it had.
        if(nameCache!=null && nameCache.size()>0)
            VBlockerUtils.setNameCache(nameCache);

        return nameCache;
    }

    /**
     * Fetch Photo Cache from Disk
     * @param mContext
     * @return
     */
    public static HashMap<String,Uri> loadPhotoCache(Context mContext){
        HashMap<String,Uri> photoUriMap = null;
        try
        {
            File dufaSDDir=new File(Environment.getExternalStorageDirectory()+ "/VBlocker");
            if(dufaSDDir.exists())
            {
                File dufaCacheData = new File(dufaSDDir, "Cache");

                if(dufaCacheData.exists())
                {
                    File cacheTempData = new File(dufaCacheData, "vblocker_photo_cache.data");
                    FileInputStream fileInputStream = new FileInputStream(cacheTempData);
                    ObjectInputStream objectInputStream = openCacheStream(fileInputStream);

                    photoUriMap=new HashMap<String, Uri>();

                    // Each value is parsed with Uri.parse. A key with no SingleValue after it ends
                    // the loop through the exception handler.
                    while(objectInputStream.available() > 0)
                        photoUriMap.put(objectInputStream.readLine(), Uri.parse(((SingleValue)objectInputStream.readObject()).getValue()));

                    fileInputStream.close();
                    objectInputStream.close();
                }
            }

        }catch (Exception e){
            DebugLog.log("fetchMapFromPhoneMemory Err->"+e.getLocalizedMessage());
        }

        // Same rule as loadNameCache: a null or empty map leaves the URI cache in VBlockerUtils
        // untouched.
        if(photoUriMap!=null && photoUriMap.size()>0)
            VBlockerUtils.setUriCache(photoUriMap);

        return photoUriMap;
    }

    /**
     * Class to perform Asyntask for loading cach from Disk
     */
    public class CacheTask extends BackgroundTask<Void, Void, Boolean> {

        Context context;
        boolean result;
        /**
         * Selects the caches to load: 1 loads both, 2 names only, 3 photos only; any other value
         * loads nothing.
         */
        int mode;

        /** Constructor :
         *
         * @param mContext
         * @param pMode
         */
        public CacheTask(Context mContext,int pMode){
            context=mContext;
            mode=pMode;
        }

        @Override
        protected Boolean doInBackground2(Void... params) {

            try{
                // The loaders catch their own exceptions, so this catch only sees errors thrown
                // outside their try blocks.
                switch (mode){

                    case 1:
                        CacheStore.loadNameCache(context);
                        CacheStore.loadPhotoCache(context);
                        break;

                    case 2:
                        CacheStore.loadNameCache(context);
                        break;

                    case 3:
                        CacheStore.loadPhotoCache(context);
                        break;
                }
            }

            catch (Exception e){

            }

            // Returns the result field, which starts false and is not assigned in this class; the
            // loaded maps reach the app only through VBlockerUtils.
            return result;
        }
    }

    /**
     * Run Asynctask to load Cache
     * @param context
     * @param mode
     *  Mode 1 - load both name and Photo Cache
     *  Mode 2 - load Name Cache
     *  Mode 3 - Load Photo Cache
     */
    public void runCacheTask(Context context,int mode){

        CacheTask cacheTask=new CacheTask(context,mode);
        // The task is not kept, so it cannot be cancelled later. Loading starts on the pool and
        // the method returns at once.
        cacheTask.execute2();
    }

}
