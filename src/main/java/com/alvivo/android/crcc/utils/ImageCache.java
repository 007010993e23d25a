/*
 * Keeps up to 20 downloaded bitmaps as PNG files in the app's private storage, keyed by URL and
 * ordered from most to least recently used. A HashMap gives lookup by URL, while a doubly linked
 * list of the same nodes, from first to last, records recency, and the two must change together.
 * Adding an image writes its file, pushes a node to the front and evicts the tail file once the
 * count passes the limit. getImage moves a hit to the front. The URL-to-file index is saved as
 * JSON after adds and clears and reloaded in the constructor, so the cache survives restarts.
 */
package com.alvivo.android.crcc.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageCache {

    //Bitmap to reuse
    private Bitmap reused;

    /**
     * When an add makes the index hold 21 entries, the last node is evicted, bringing the size
     * back to 20.
     */
    private final int MAX_CAPACITY = 20;
    private final int MAX_ID = 9999999;
    private final String FILE_NAME = "imageCache";
    /**
     * Keys of the saved JSON: one object with a CACHE_INDEX array of entries, each holding URL and
     * FILE_NAME.
     */
    private final String INDEX_KEY = "CACHE_INDEX", URL_KEY = "URL", NAME_KEY = "FILE_NAME";

    //Last Used Logic
    private ImageNode first, last;

    //Cache Data
    private Context context;
    /**
     * Holds the same nodes that are linked from first to last.
     */
    private Map<String, ImageNode> index;

    //Last Used Node
    private class ImageNode {
        String url, fileName;
        ImageNode previous, next;

        public ImageNode(String url, String fileName) {
            this.url = url;
            this.fileName = fileName;
        }
    }

    public ImageCache(Context context) {
        this.context = context;
        first = null;
        last = null;
        index = new HashMap<String, ImageNode>();
        loadCache();
    }

    /**
     * Deletes every cached file, empties both structures and saves the empty index, so a later
     * constructor also starts empty.
     */
    public void clear() {
        for (ImageNode value : index.values()) {
            deleteBitmap(value.fileName);
        }

        index.clear();
        first = null;
        last = null;

        saveCache();
    }

    public boolean hasImage(String url) {
        return index.containsKey(url);
    }

    public Bitmap getImage(String url) {

        if (index.containsKey(url)) {
            // For a hit that is not already first, the node is unlinked and relinked at the front.
            // Because it is not first, its previous link is non-null, and if it was last the tail
            // moves back to its predecessor. The new order reaches disk only on the next add or
            // clear.
            ImageNode node = index.get(url);

            //Already on top
            if (first != node) {
                //Remove from list
                node.previous.next = node.next;
                if (node.next != null) {
                    node.next.previous = node.previous;
                } else {
                    last = node.previous;
                }

                //Add to top
                first.previous = node;
                node.next = first;
                node.previous = null;
                first = node;
            }

            // Null comes back if the file cannot be read or decoded, and the URL still stays in
            // the index.
            return getSavedBitmap(node.fileName);
        } else {
            return null;
        }
    }

    public void addImage(Bitmap bitmap, String url) {
        // A URL already present is ignored, so a new bitmap for the same URL does not replace the
        // stored one.
        if (!index.containsKey(url)) {
            ImageNode newNode = new ImageNode(url, createName());

            saveBitmap(bitmap, newNode.fileName);
            addNode(newNode);
            saveCache();
        }
    }

    /**
     * Pushes the node to the front and registers it in the index. The eviction step reads
     * last.previous, which is non-null whenever the size exceeds 20.
     */
    private void addNode(ImageNode newNode) {
        if (first != null) {
            newNode.next = first;
            first.previous = newNode;
        }

        first = newNode;

        if (last == null) {
            last = newNode;
        }

        index.put(newNode.url, newNode);

        //Remove oldest if over capacity
        if (index.size() > MAX_CAPACITY) {
            deleteBitmap(last.fileName);
            index.remove(last.url);
            last = last.previous;
            last.next = null;
        }
    }

    /**
     * Write failures are only printed, so addImage still adds the node.
     */
    public void saveBitmap(Bitmap mBitmap, String fileName) {
        try {
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);

            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteBitmap(String fileName) {
        //Delete old image
        context.deleteFile(fileName);
    }

    public Bitmap getSavedBitmap(String fileName) {

        try{
            FileInputStream inStream = context.openFileInput(fileName);

            byte[] bitmapBytes = new byte[inStream.available()];
            inStream.read(bitmapBytes);
            inStream.close();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inBitmap = reused;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inMutable = true;
            options.inSampleSize = 1;
            return BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length, options);
        }catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * nextInt(9999999) yields 0 to 9999998, so names run from 1.png to 9999999.png.
     */
    private String createName() {
        return (new Random().nextInt(MAX_ID) + 1) + ".png";
    }

    /**
     * Walks from first to last, so the saved array starts with the most recent entry. Any failure
     * is ignored.
     */
    private void saveCache() {
        try {
            JSONArray cacheIndexArray = new JSONArray();

            ImageNode iterator = first;
            while (iterator != null) {
                JSONObject cacheObject = new JSONObject();
                cacheObject.put(URL_KEY, iterator.url);
                cacheObject.put(NAME_KEY, iterator.fileName);
                cacheIndexArray.put(cacheObject);

                iterator = iterator.next;
            }

            JSONObject cacheJson = new JSONObject();
            cacheJson.put(INDEX_KEY, cacheIndexArray);

            FileOutputStream fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);

            fos.write(cacheJson.toString().getBytes());
            fos.close();
        } catch (Exception e) {

        }
    }

    /**
     * Rebuilds the list from the saved index, which runs newest first, so it is read from its end.
     * A missing or malformed file leaves the cache empty.
     */
    private void loadCache() {
        try {
            FileInputStream inStream = context.openFileInput(FILE_NAME);

            byte[] jsonBytes = new byte[inStream.available()];
            inStream.read(jsonBytes);
            inStream.close();
            String json = new String(jsonBytes, "UTF-8");

            JSONObject cacheJson = new JSONObject(json);
            JSONArray cacheIndexArray = cacheJson.getJSONArray(INDEX_KEY);

            // Each addNode pushes to the front, so reading backward restores the order. A saved
            // [A, B, C] adds C, then B, then A, which leaves A first and C last.
            for (int i = cacheIndexArray.length() - 1; i >= 0; --i) {
                JSONObject cacheNode = cacheIndexArray.getJSONObject(i);
                String nodeUrl = cacheNode.getString(URL_KEY);
                String nodeFile = cacheNode.getString(NAME_KEY);
                addNode(new ImageNode(nodeUrl, nodeFile));
            }
        } catch (Exception e) {}
    }
}
