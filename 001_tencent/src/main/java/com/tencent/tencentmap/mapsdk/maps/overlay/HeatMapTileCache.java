/*
 * Caches heat map tiles as PNG files on external storage, in a folder named after the app's
 * package, with one file per tile named by the tile's toString. loadTile decodes a cached file
 * into the tile, saveTile writes a bitmap out, and clearSdkCache deletes what this package has
 * stored. These three report failure by returning false instead of throwing.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

class HeatMapTileCache {
    private static String cacheSubDir = "/TencentMapSDK/HeatMap";

    private String packageName;

    public HeatMapTileCache(Context ctx){
        packageName = ctx.getPackageName();
    }

    /**
     * Creates the package folder on demand, so both loading and saving go through this path: <heat
     * map dir>/<package>/<tile>.
     */
    private String getTilePath(HeatTile tile) {
        File dir = new File(getHeatMapDir() + File.separator +
                packageName);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir.getPath() + File.separator + tile.toString();
    }

    /**
     * Returns false when the file is absent, cannot be decoded, or reading throws; the tile's
     * bitmap is set only on success.
     */
    public boolean loadTile(HeatTile tile){
        Bitmap bitmap = null;
        try {
            String strFile = getTilePath(tile);
            File f = new File(strFile);
            if(!f.exists()) {
                return false;
            }
            bitmap = BitmapFactory.decodeFile(strFile);
            if (bitmap == null) {
                return false;
            }
            tile.setBitmap(bitmap);
            return true;
        }  catch (Exception oom) {
            return false;
        }
    }



    public boolean saveTile(HeatTile tile, Bitmap bitmap){
        try{
            String strFile = getTilePath(tile);
            FileOutputStream fos = new FileOutputStream(strFile);
            try {
                // PNG is lossless, so the quality value 100 does not change the output. The
                // finally block closes the stream even if compress throws.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                fos.close();
            }
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }



    /**
     * 获取根目录
     */
    public static String getExternalRootDir(){
        // Returns the storage root itself, not the cache folder, but creates the cache folder as a
        // side effect. Returns null when storage is not mounted or the lookup throws.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            return null;
        }
        try {
            String dir = Environment.getExternalStorageDirectory().getPath();
            File f = new File(dir+cacheSubDir);
            if (!f.exists()){
                f.mkdirs();
            }
            return dir;
        } catch (Exception ex){
            return null;
        }
    }

    public static String getHeatMapDir(){
        String rootDir = getExternalRootDir();
        if (rootDir == null){
            return null;
        }
        return rootDir+cacheSubDir;
    }


    /**
     * 清理缓存数据
     */
    public synchronized boolean clearSdkCache() {
        // Returns true only when the package folder exists and deleteRecursively empties it.
        String path = Environment.getExternalStorageDirectory().getPath() + cacheSubDir + "/" + packageName;
        try {
            File sdkDir = new File(path);
            if(sdkDir.isDirectory()){
                if(deleteRecursively(sdkDir)){
                    return true;
                }else{
                    return false;
                }
            }else{
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes everything inside dir, depth first, but not dir itself, and stops at the first entry
     * that cannot be deleted. An empty directory yields true and a plain file yields false.
     */
    private static boolean deleteRecursively(File dir) {
        if (dir.isDirectory()) {
            for (File f : dir.listFiles()) {
                if (f.isDirectory()) {
                    deleteRecursively(f);
                }
                if (f.delete()) {
                    continue;
                } else {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

}
