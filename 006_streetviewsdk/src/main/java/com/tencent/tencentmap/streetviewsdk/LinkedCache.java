/*
 * Static helpers for a panorama street-view renderer: a six-plane visibility test, quadratic
 * easing, cube-face tile meshes, bitmap decoding and power-of-two padding for GL textures,
 * reflective JSON-to-field copying, a file cache with pruning, network and free-space checks,
 * coordinate conversions, and byte and buffer utilities. All cache helpers resolve paths through
 * getCacheDir, so they share one root folder. saveToCache prunes that root and checks free space
 * before writing. loadTexture relies on createTexture leaving the new texture bound. The generic
 * part keeps a key-to-node map plus head and tail references for a doubly linked chain of
 * CacheNode objects.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLUtils;
import android.os.Environment;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkedCache<Key, Value> {
    /**
     * Maps each key to its node so a lookup need not walk the linked chain.
     */
    public HashMap<Key, CacheNode> nodes = new HashMap<>();
    public int capacity = 5;
    /**
     * First and last nodes of the doubly linked chain; both are null while it is empty.
     */
    public CacheNode head = null;
    public CacheNode tail = null;

    public LinkedCache(int maxSize) {
    }

    /**
     * Chain node holding one key/value pair and links to both neighbours.
     */
    public class CacheNode {
        public Key key;
        public CacheNode next;
        public CacheNode prev;
        public Value value;

        private CacheNode(Key key, Value value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Casts the untyped arguments to Key and Value without a check, so a wrong type only fails
         * later where the value is used.
         */
        public CacheNode(Object key, Object value, byte marker) {
            this((Key) key, (Value) value);
        }

        /**
         * Null, empty and whitespace-only text all count as blank, e.g. "  " gives true.
         */
        public static boolean isBlank(String text) {
            return text == null || text.trim().length() == 0;
        }
    }

    /**
     * Each row of planes holds (a, b, c, d), and points holds packed x, y, z triples. The result
     * is false once any of the first six planes has every point on or below a*x + b*y + c*z + d =
     * 0; otherwise it is true. An empty points array gives false, and trailing values beyond a
     * multiple of three are ignored.
     */
    public static boolean isInFrustum(float[][] planes, float[] points) {
        int pointCount = points.length / 3;
        int plane = 0;
        while (plane < 6) {
            int point = 0;
            while (point < pointCount) {
                int offset = point * 3;
                // One point strictly on the positive side is enough for this plane not to reject
                // the shape.
                if (planes[plane][0] * points[offset] + planes[plane][1] * points[offset + 1] + planes[plane][2] * points[offset + 2] + planes[plane][3] > 0.0f) {
                    break;
                }
                point++;
            }
            // Every point lay on or behind this plane, so the whole shape is outside.
            if (point == pointCount) {
                return false;
            }
            plane++;
        }
        return true;
    }

    /**
     * Returns start + change * (elapsed / duration)^2, e.g. elapsed 50, duration 100, start 0,
     * change 10 gives 2.5. A duration of 0 makes the float division give Infinity or NaN.
     */
    public static double quadraticEase(long elapsed, float start, float change, long duration) {
        float progress = ((float) elapsed) / ((float) duration);
        return start + (change * progress * progress);
    }

    /**
     * Builds one vertex grid per tile. Tiles are appended face by face, then row by row, then
     * column by column, so a tile's list index is face * rows * columns + row * columns + column,
     * which getPoint inverts. Each tile has (stepsX + 1) * (stepsY + 1) vertices in row-major
     * order. All tiles share one index array and one local texture-coordinate array.
     */
    public static MeshSource buildCubeMesh(int size, int columns, int rows, int stepsX, int stepsY) {
        int tileCount = 6 * columns * rows;
        int vertexCount = (stepsX + 1) * (stepsY + 1);
        ArrayList<float[]> vertexList = new ArrayList<>();
        // size / 2 is integer division, so an odd size such as 5 gives half = 2.0.
        float half = size / 2;
        float min = -half;
        // Spacing between neighbouring vertices is the face edge divided by the total subdivisions
        // across it. For example, size 2, columns 2 and stepsX 4 give 2 / 8 = 0.25. stepZ equals
        // stepX and is used on faces that advance along z.
        float stepX = Math.abs(min - half) / (columns * stepsX);
        float stepY = Math.abs(half - min) / (rows * stepsY);
        float stepZ = Math.abs(half - min) / (columns * stepsX);
        float tileWidth = (float) size / columns;
        float tileHeight = (float) size / rows;
        // one vertex grid per tile on each of the six cube faces
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                float[] tile = new float[vertexCount * 3];
                vertexList.add(tile);
                int n = 0;
                float columnStart = min + column * tileWidth;
                float rowStart = half - row * tileHeight;
                for (int y = 0; y <= stepsY; y++) {
                    for (int x = 0; x <= stepsX; x++) {
                        tile[n++] = columnStart + x * stepX;
                        tile[n++] = rowStart - y * stepY;
                        tile[n++] = min;
                    }
                }
            }
        }
        // Face at x = half: rows run down y and columns advance along +z.
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                float[] tile = new float[vertexCount * 3];
                vertexList.add(tile);
                int n = 0;
                float columnStart = min + column * tileWidth;
                float rowStart = half - row * tileHeight;
                for (int y = 0; y <= stepsY; y++) {
                    for (int x = 0; x <= stepsX; x++) {
                        tile[n++] = half;
                        tile[n++] = rowStart - y * stepY;
                        tile[n++] = columnStart + x * stepZ;
                    }
                }
            }
        }
        // Face at z = half: columns advance along -x.
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                float[] tile = new float[vertexCount * 3];
                vertexList.add(tile);
                int n = 0;
                float columnStart = half - column * tileWidth;
                float rowStart = half - row * tileHeight;
                for (int y = 0; y <= stepsY; y++) {
                    for (int x = 0; x <= stepsX; x++) {
                        tile[n++] = columnStart - x * stepX;
                        tile[n++] = rowStart - y * stepY;
                        tile[n++] = half;
                    }
                }
            }
        }
        // Face at x = min: columns advance along -z.
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                float[] tile = new float[vertexCount * 3];
                vertexList.add(tile);
                int n = 0;
                float columnStart = half - column * tileWidth;
                float rowStart = half - row * tileHeight;
                for (int y = 0; y <= stepsY; y++) {
                    for (int x = 0; x <= stepsX; x++) {
                        tile[n++] = min;
                        tile[n++] = rowStart - y * stepY;
                        tile[n++] = columnStart - x * stepZ;
                    }
                }
            }
        }
        // Face at y = half: rows advance along -z from half.
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                float[] tile = new float[vertexCount * 3];
                vertexList.add(tile);
                int n = 0;
                float columnStart = min + column * tileWidth;
                float rowStart = half - row * tileHeight;
                for (int y = 0; y <= stepsY; y++) {
                    for (int x = 0; x <= stepsX; x++) {
                        tile[n++] = columnStart + x * stepX;
                        tile[n++] = half;
                        tile[n++] = rowStart - y * stepY;
                    }
                }
            }
        }
        // Face at y = min: rows advance along +z from min, the opposite direction to the previous
        // face.
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                float[] tile = new float[vertexCount * 3];
                vertexList.add(tile);
                int n = 0;
                float columnStart = min + column * tileWidth;
                float rowStart = min + row * tileHeight;
                for (int y = 0; y <= stepsY; y++) {
                    for (int x = 0; x <= stepsX; x++) {
                        tile[n++] = columnStart + x * stepX;
                        tile[n++] = min;
                        tile[n++] = rowStart + y * stepY;
                    }
                }
            }
        }
        // Two triangles per grid cell, valid for every tile because all tiles share the same
        // vertex layout. With stepsX = stepsY = 1 this gives {1, 0, 2, 2, 3, 1}. Indices are cast
        // to short, so vertexCount must stay at or below 32768.
        short[] indices = new short[stepsY * stepsX * 6];
        int indexPos = 0;
        for (int y = 0; y < stepsY; y++) {
            for (int x = 0; x < stepsX; x++) {
                int topLeft = y * (stepsX + 1) + x;
                int topRight = topLeft + 1;
                int bottomLeft = (y + 1) * (stepsX + 1) + x;
                int bottomRight = bottomLeft + 1;
                indices[indexPos++] = (short) topRight;
                indices[indexPos++] = (short) topLeft;
                indices[indexPos++] = (short) bottomLeft;
                indices[indexPos++] = (short) bottomLeft;
                indices[indexPos++] = (short) bottomRight;
                indices[indexPos++] = (short) topRight;
            }
        }
        // Per-tile coordinates run 0 to 1 across one tile, e.g. with stepsX 4 the x values are 0,
        // 0.25, 0.5, 0.75 and 1.
        float[] textureCoords = new float[vertexCount * 2];
        int coordPos = 0;
        for (int y = 0; y <= stepsY; y++) {
            for (int x = 0; x <= stepsX; x++) {
                textureCoords[coordPos++] = (float) x / stepsX;
                textureCoords[coordPos++] = (float) y / stepsY;
            }
        }
        // Atlas coordinates lay the six faces side by side horizontally in one texture. u = (x +
        // column * stepsX + face * columns * stepsX) / (6 * columns * stepsX), and v = (y + row *
        // stepsY) / (rows * stepsY). For example, columns 1, stepsX 1, face 2 and x 1 give u = 3 /
        // 6 = 0.5.
        int faceSteps = columns * stepsX;
        float totalRowSteps = rows * stepsY;
        float totalColumnSteps = 6 * faceSteps;
        ArrayList<float[]> tileTextureCoords = new ArrayList<>();
        for (int face = 0; face < 6; face++) {
            int faceOffset = face * faceSteps;
            for (int row = 0; row < rows; row++) {
                float rowOffset = row * stepsY;
                for (int column = 0; column < columns; column++) {
                    float columnOffset = column * stepsX + faceOffset;
                    int n = 0;
                    float[] coords = new float[vertexCount * 2];
                    tileTextureCoords.add(coords);
                    for (int y = 0; y <= stepsY; y++) {
                        for (int x = 0; x <= stepsX; x++) {
                            coords[n++] = (x + columnOffset) / totalColumnSteps;
                            coords[n++] = (y + rowOffset) / totalRowSteps;
                        }
                    }
                }
            }
        }
        return new MeshSource() {
            private ArrayList faceNormals;
            private float[] textureCoordData;
            private ArrayList faceVertexList = null;
            private short[] indexData = null;
            private int columnCount = 0;
            private int rowCount = 0;
            private int faceCount = 0;

            {
                this.columnCount = columns;
                this.rowCount = rows;
                this.faceVertexList = vertexList;
                this.faceCount = tileCount;
                this.faceNormals = tileTextureCoords;
                this.textureCoordData = textureCoords;
                this.indexData = indices;
            }

            @Override
            public final ModelType getBounds() {
                return ModelType.CUBE;
            }

            // Turns a tile index into a cell of a strip where faces sit side by side: x = face *
            // columns + column and y = row. With columns 2, rows 2 and index 5, the face is 1, so
            // x = 3 and y = 0.
            @Override
            public final Point getPoint(int index) {
                int tilesPerFace = this.columnCount * this.rowCount;
                int face = index / tilesPerFace;
                int x = face * this.columnCount + index % this.columnCount;
                int y = index % tilesPerFace / this.columnCount;
                new StringBuilder("point key:").append(x).append(",").append(y);
                return new Point(x, y);
            }

            @Override
            public final float[] getVertices(int index) {
                return (float[]) this.faceVertexList.get(index);
            }

            // Returns the tile count, 6 * columns * rows, which is the valid index range for
            // getVertices and getNormals.
            @Override
            public final int getVertexCount() {
                return this.faceCount;
            }

            // Returns the per-tile atlas coordinates built into tileTextureCoords.
            @Override
            public final float[] getNormals(int index) {
                return (float[]) this.faceNormals.get(index);
            }

            // The index is ignored, and every tile receives the same array instance, so callers
            // must not modify it.
            @Override
            public final float[] getTextureCoords(int index) {
                return this.textureCoordData;
            }

            @Override
            public final short[] getIndices(int index) {
                return this.indexData;
            }
        };
    }

    /**
     * Each side becomes the smallest power of two at or above it, with a minimum of 2, e.g. 300 x
     * 1 becomes 512 x 2. The source is drawn unscaled at the top-left and the remaining area stays
     * transparent. The source bitmap is not recycled.
     */
    public static Bitmap padToPowerOfTwo(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int paddedWidth = 2;
        while (paddedWidth < width) {
            paddedWidth <<= 1;
        }
        int paddedHeight = 2;
        while (paddedHeight < height) {
            paddedHeight <<= 1;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        Bitmap createBitmap = Bitmap.createBitmap(paddedWidth, paddedHeight, Bitmap.Config.ARGB_8888);
        // A density of 0 stops the canvas from rescaling the source by screen density while
        // drawing.
        createBitmap.setDensity(0);
        Canvas canvas = new Canvas(createBitmap);
        canvas.setDensity(0);
        createBitmap.eraseColor(0);
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
        return createBitmap;
    }

    public static Bitmap decodeStream(InputStream inputStream) {
        return BitmapFactory.decodeStream(inputStream, null, decodeOptions());
    }

    public static Bitmap decodeBytes(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions());
    }

    /**
     * Forces 32-bit ARGB decoding and marks the pixel data purgeable and input-shareable.
     */
    public static BitmapFactory.Options decodeOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        options.inInputShareable = true;
        return options;
    }

    /**
     * Uploads the bitmap to mip level 0 of the texture that createTexture just generated and
     * bound.
     */
    public static int loadTexture(GL10 gl, Bitmap bitmap) {
        int createTexture = createTexture(gl);
        GLUtils.texImage2D(3553, 0, bitmap, 0);
        return createTexture;
    }

    /**
     * Scales by the camera's pixel scale and rounds half up through the +0.5 and int cast, e.g. 17
     * at scale 1.5 gives 26.0.
     */
    public static float dipToPx(float dip) {
        return (int) ((dip * CameraController.getInstance().getPixelScale()) + 0.5f);
    }

    /**
     * Generates one texture name, binds it, sets four sampling parameters on it and leaves it
     * bound for the caller's upload.
     */
    public static int createTexture(GL10 gl) {
        int[] textures = new int[1];
        gl.glGenTextures(1, textures, 0);
        int texture = textures[0];
        gl.glBindTexture(3553, texture);
        gl.glTexParameterf(3553, 10241, 9729.0f);
        gl.glTexParameterf(3553, 10240, 9729.0f);
        gl.glTexParameterf(3553, 10242, 33071.0f);
        gl.glTexParameterf(3553, 10243, 33071.0f);
        return texture;
    }

    /**
     * The type needs an accessible no-argument constructor. If instantiation throws, the error is
     * printed and null is passed on, and fillFromJson then throws NullPointerException at
     * target.getClass().
     */
    public static Object parseObject(JSONObject json, Class<?> type) throws JSONException {
        Object target = null;
        try {
            target = type.newInstance();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        fillFromJson(json, target);
        return target;
    }

    /**
     * For every public field, including inherited ones, scans all JSON keys and matches names
     * ignoring case. Each value is read as text and parsed into primitive or boxed boolean, byte,
     * int, long, float, double or into String; other field types are skipped. A parse or access
     * failure leaves that field unchanged. If two keys differ only in case, the later one in
     * names() order wins. Cost is fields times keys.
     */
    public static void fillFromJson(JSONObject json, Object target) throws JSONException {
        for (Field field : target.getClass().getFields()) {
            String typeName = field.getType().getName();
            String fieldName = field.getName();
            int length = json.length();
            JSONArray names = json.names();
            for (int i = 0; i < length; i++) {
                String key = names.getString(i);
                String value = json.getString(key);
                if (key.equalsIgnoreCase(fieldName)) {
                    try {
                        if (typeName.equals("boolean")) {
                            field.setBoolean(target, Boolean.parseBoolean(value));
                        } else if (typeName.equals(Boolean.class.getName())) {
                            field.set(target, new Boolean(value));
                        } else if (typeName.equals("byte")) {
                            field.setByte(target, Byte.parseByte(value));
                        } else if (typeName.equals("int")) {
                            field.setInt(target, Integer.parseInt(value));
                        } else if (typeName.equals(Byte.class.getName())) {
                            field.set(target, new Byte(value));
                        } else if (typeName.equals(Integer.class.getName())) {
                            field.set(target, new Integer(value));
                        } else if (typeName.equals(String.class.getName())) {
                            field.set(target, value);
                        } else if (typeName.equals("double")) {
                            field.setDouble(target, Double.parseDouble(value));
                        } else if (typeName.equals("float")) {
                            field.setFloat(target, Float.parseFloat(value));
                        } else if (typeName.equals(Float.class.getName())) {
                            field.set(target, new Float(value));
                        } else if (typeName.equals(Double.class.getName())) {
                            field.set(target, new Double(value));
                        } else if (typeName.equals("long")) {
                            field.setLong(target, Long.parseLong(value));
                        } else if (typeName.equals(Long.class.getName())) {
                            field.set(target, new Long(value));
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Returns true only after the whole array is written. It returns false with no cache root, a
     * null dirName, too little space or a write failure.
     */
    public static boolean saveToCache(String dirName, String fileName, byte[] data) {
        File cacheFile = getCacheFile(dirName, fileName);
        if (cacheFile == null) {
            return false;
        }
        File cacheDir = getCacheDir();
        if (cacheDir != null) {
            File[] listFiles = cacheDir.listFiles();
            // Top-level entries are the per-dirName subfolders, so pruning removes whole folders,
            // oldest modified first. For example, 1200 entries leads to 800 deletions.
            if (listFiles != null && listFiles.length >= 1000) {
                // drop the oldest two thirds of the cache
                Arrays.sort(listFiles, new Comparator() {
                    @Override
                    public final int compare(Object first, Object second) {
                        long firstModified = ((File) first).lastModified();
                        long secondModified = ((File) second).lastModified();
                        return firstModified < secondModified ? -1 : firstModified == secondModified ? 0 : 1;
                    }
                });
                for (int i = 0; i < (listFiles.length * 2) / 3; i++) {
                    deleteRecursive(listFiles[i]);
                }
            }
        }
        String parent = cacheFile.getParent();
        // Refuses to write with under 5,242,880 bytes free; availableBytes returns 0 on error,
        // which also blocks the write.
        if (parent != null && availableBytes(parent) < 5242880L) {
            return false;
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(cacheFile);
            fileOutputStream.write(data);
            return true;
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns null when there is no cache root, dirName is null or the file is absent. The caller
     * must close the stream.
     */
    public static InputStream openCacheStream(String dirName, String fileName) {
        File cacheFile = getCacheFile(dirName, fileName);
        if (cacheFile == null) {
            return null;
        }
        try {
            return new FileInputStream(cacheFile);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Children are deleted first so the directory is empty by the time its own delete runs. Failed
     * deletes are not reported.
     */
    public static void deleteRecursive(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /**
     * Creates the single subfolder level if it is missing, but not the file itself.
     */
    public static File getCacheFile(String dirName, String fileName) {
        File cacheDir = getCacheDir();
        if (cacheDir == null || dirName == null) {
            return null;
        }
        File file = new File(cacheDir, dirName);
        if (!file.exists()) {
            file.mkdir();
        }
        return new File(file, fileName);
    }

    /**
     * Prefers a "street" folder on external storage when its state is "mounted", otherwise falls
     * back to a fixed path under the data directory. The mkdirs result is not checked.
     */
    public static File getCacheDir() {
        File file;
        if (Environment.getExternalStorageState() == null || !Environment.getExternalStorageState().equals("mounted") || Environment.getExternalStorageDirectory() == null) {
            file = null;
        } else {
            file = new File(Environment.getExternalStorageDirectory(), "street");
        }
        if (file == null) {
            file = Environment.getDataDirectory() == null ? null : new File(new File(Environment.getDataDirectory(), "/data/com.tencent.map/files"), "street");
        }
        if (file == null) {
            return null;
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Returns true only for an active network that reports itself available. Any exception, such
     * as a null context, gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
            return (activeNetworkInfo == null || !activeNetworkInfo.isAvailable()) ? false : true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Linear scale of degrees plus an offset, truncated toward zero. Longitude 0 gives 20037508,
     * and mercatorXToLng(20037508) returns 0.0.
     */
    public static int lngToMercatorX(double lng) {
        return (int) (lng * 111319.49077777778d + 2.0037508E7d);
    }

    /**
     * Latitude 0 gives 30240971, and mercatorYToLat(30240971) returns 0.0. The int truncation
     * makes round trips approximate.
     */
    public static int latToMercatorY(double lat) {
        return (int) ((Math.log(Math.tan((90.0d + lat) * 0.008726646259971648d)) / 0.017453292519943295d) * 111319.49077777778d + 3.0240971E7d);
    }

    public static double mercatorXToLng(int x) {
        return (x - 20037508) / 111319.49077777778d;
    }

    public static double mercatorYToLat(int y) {
        return Math.atan(Math.exp(((y - 30240971) / 111319.49077777778d) * 0.017453292519943295d)) * 114.59155902616465d - 90.0d;
    }

    /**
     * The cast to long before multiplying keeps the product from overflowing int on large volumes.
     */
    public static long availableBytes(String path) {
        try {
            StatFs statFs = new StatFs(path);
            return (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Reads in 10,240-byte chunks until the stream ends. An EOFException returns what was read so
     * far, and other IOExceptions propagate. The input stream is left open for the caller to
     * close.
     */
    public static byte[] readAll(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[10240];
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, read);
            }
        } catch (EOFException e) {
            return byteArrayOutputStream.toByteArray();
        } finally {
            byteArrayOutputStream.close();
        }
        return byteArrayOutputStream.toByteArray();
    }

    public static NinePatchDrawable toNinePatch(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // Padding comes from an empty Rect, and the nine-patch layout from the bitmap's own chunk.
        return new NinePatchDrawable(bitmap, bitmap.getNinePatchChunk(), new Rect(), null);
    }

    /**
     * Reads data[offset..offset+3] as unsigned little-endian bytes. Example at offset 0: {1, 0, 0,
     * 0} gives 1, and {-1, 0, 0, 0} gives 255.
     */
    public static int bytesToInt(byte[] data, int offset) {
        int byte0 = data[offset] >= 0 ? data[offset] : data[offset] + 256;
        int byte1 = data[offset + 1] >= 0 ? data[offset + 1] : data[offset + 1] + 256;
        int byte2 = data[offset + 2] >= 0 ? data[offset + 2] : data[offset + 2] + 256;
        int byte3 = data[offset + 3] >= 0 ? data[offset + 3] : data[offset + 3] + 256;
        // Byte 3 can set the sign bit, e.g. {0, 0, 0, -128} gives Integer.MIN_VALUE. offset + 3
        // must be inside data.
        return (byte3 << 24) + (byte2 << 16) + (byte1 << 8) + (byte0 << 0);
    }

    /**
     * Needs StreetViewContainer.getViewContext() to be non-null. It creates the folder but not the
     * named file.
     */
    public static File getAppFile(String name) {
        String path = "/data/" + StreetViewContainer.getViewContext().getPackageName() + "/files";
        File file = new File(Environment.getDataDirectory(), path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return new File(file, name);
    }

    /**
     * A direct buffer in native byte order with 4 bytes per float, rewound so reading starts at
     * element 0.
     */
    public static FloatBuffer toFloatBuffer(float[] values) {
        ByteBuffer allocateDirect = ByteBuffer.allocateDirect(values.length * 4);
        allocateDirect.order(ByteOrder.nativeOrder());
        FloatBuffer asFloatBuffer = allocateDirect.asFloatBuffer();
        asFloatBuffer.put(values);
        asFloatBuffer.rewind();
        return asFloatBuffer;
    }

    /**
     * A null context gives 0. Otherwise the value is scaled by display density and rounded half
     * up, e.g. 17 dp at density 1.5 gives 26.
     */
    public static int dpToPx(Context context, float dp) {
        if (context == null) {
            return 0;
        }
        return (int) ((dp * context.getResources().getDisplayMetrics().density) + 0.5f);
    }
}
