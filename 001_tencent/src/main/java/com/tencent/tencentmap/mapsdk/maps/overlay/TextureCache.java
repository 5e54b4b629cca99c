/*
 * Keeps GL texture names by tile key and defers their deletion: removeTexture moves a name from
 * the table into a direct int buffer, and deleteTextures deletes everything queued in one GL call.
 * releaseAll queues every remaining name, flushing whenever the buffer fills.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Hashtable;
import java.util.Iterator;

import javax.microedition.khronos.opengles.GL10;

public class TextureCache {
    private Hashtable<String,Integer> textureIds;
    private IntBuffer idBuffer;
    public TextureCache(){
        textureIds=new Hashtable<String,Integer>();
        allocateBuffer();
    }

    private void allocateBuffer(){
        if(idBuffer==null){
            // 1200 bytes hold 300 texture names; glDeleteTextures reads them from this
            // native-order direct buffer.
            ByteBuffer bb = ByteBuffer.allocateDirect(1200);
            // use the device hardware's native byte order
            bb.order(ByteOrder.nativeOrder());
            // create an int buffer from the ByteBuffer
            idBuffer = bb.asIntBuffer();
        }
    }
    public void addTexture(String id,int texName){
        textureIds.put(id,texName);
    }

    public void deleteTextures(GL10 gl){
        if(idBuffer==null){
            return;
        }
        // position counts the names queued since the last flush; rewind lets GL read from index 0,
        // and clear resets the buffer for the next batch.
        int toBeDeleteNum=idBuffer.position();
        if(toBeDeleteNum>0){
            idBuffer.rewind();
            gl.glDeleteTextures(toBeDeleteNum,idBuffer);
            idBuffer.clear();
        }
    }

    public void releaseAll(GL10 gl){
        if(idBuffer!=null) {
            Iterator<String> keys = textureIds.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                int texName = textureIds.get(key);
                // Flushing when full lets releaseAll handle any number of textures.
                if (!idBuffer.hasRemaining()) {
                    deleteTextures(gl);
                }
                idBuffer.put(texName);
            }
            deleteTextures(gl);
        }
        textureIds.clear();
    }

    public void removeTexture(String id){
        Integer removeTex= textureIds.remove(id);
        // Unknown keys queue nothing, so removing a tile twice deletes its texture once.
        if(removeTex!=null){
            idBuffer.put(removeTex);
        }
    }
}
