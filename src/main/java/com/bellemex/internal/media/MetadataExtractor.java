/*
 * Reads media metadata from a URL off the calling thread and hands the result to a listener. The
 * constructor builds a map from output names to MediaMetadataRetriever keys, with a nested
 * "allData" map for the secondary fields. run() opens the source, walks that map recursively
 * through extractMetadata, and then calls the listener with a map of the same shape. If any step
 * throws, the stack trace is printed and the listener is not called.
 */
package com.bellemex.internal.media;

import android.media.MediaMetadataRetriever;

import com.bellemex.internal.interfaces.MediaMetadataListener;

import java.util.HashMap;
import java.util.Map;

public class MetadataExtractor implements Runnable {

    /**
     * Values are either an Integer retriever key or a nested HashMap of the same form;
     * extractMetadata relies on these being the only two kinds.
     */
    private HashMap<String,Object> metadataKeyMap;
    private String url;
    private MediaMetadataListener mediaMetadataListener;


    public MetadataExtractor(String url, MediaMetadataListener mediaMetadataListener) {
        this.url = url;
        this.mediaMetadataListener = mediaMetadataListener;
        constructMetadataKeyMap();
    }

    private void constructMetadataKeyMap() {
        metadataKeyMap = new HashMap<String,Object>();
        metadataKeyMap.put("title",MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadataKeyMap.put("artist",MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadataKeyMap.put("album",MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadataKeyMap.put("composer",MediaMetadataRetriever.METADATA_KEY_COMPOSER);
        metadataKeyMap.put("url",23); // raw metadata key number
        // Secondary fields go in their own map so the result puts them under the single "allData"
        // key rather than beside title, artist and the other top-level names.
        HashMap<String,Object> otherMetadataKeyMap = new HashMap<String,Object>();
        otherMetadataKeyMap.put("bitrate",MediaMetadataRetriever.METADATA_KEY_BITRATE);
        otherMetadataKeyMap.put("duration",MediaMetadataRetriever.METADATA_KEY_DURATION);
        otherMetadataKeyMap.put("mimetype",MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        otherMetadataKeyMap.put("video_width",MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        otherMetadataKeyMap.put("video_height",MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        otherMetadataKeyMap.put("album_artist",MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        otherMetadataKeyMap.put("genre",MediaMetadataRetriever.METADATA_KEY_GENRE);
        otherMetadataKeyMap.put("date",MediaMetadataRetriever.METADATA_KEY_DATE);
        otherMetadataKeyMap.put("num_tracks",MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS);
        otherMetadataKeyMap.put("video_rotation",24); // 24 is METADATA_KEY_VIDEO_ROTATION, which is api 17, so the number is hard coded
        otherMetadataKeyMap.put("writer",MediaMetadataRetriever.METADATA_KEY_WRITER);
        otherMetadataKeyMap.put("year",MediaMetadataRetriever.METADATA_KEY_YEAR);
        otherMetadataKeyMap.put("has_video",MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
        otherMetadataKeyMap.put("has_audio",MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
        otherMetadataKeyMap.put("disc_number",MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);
        otherMetadataKeyMap.put("compilation",MediaMetadataRetriever.METADATA_KEY_COMPILATION);
        otherMetadataKeyMap.put("cd_track_number",MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
        metadataKeyMap.put("allData",otherMetadataKeyMap);
    }

    @Override
    public void run() {

        try {
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            HashMap<String,Object> metaData;
            try {
                // An empty header map is passed, so the source is opened with no extra request
                // headers.
                metadataRetriever.setDataSource(url,new HashMap<String,String>());
                metaData = extractMetadata(metadataRetriever,metadataKeyMap);
            } finally {
                // The retriever is released in finally, so it is freed even when setDataSource or
                // extraction throws; the exception still reaches the outer catch.
                metadataRetriever.release();
            }
            // The listener is called only after release, and only when extraction finished; a null
            // listener just drops the result.
            if(mediaMetadataListener != null) {
                mediaMetadataListener.onMetadataAvailable(metaData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 
     * @param metadataRetriver - {@link MediaMetadataRetriever} instance
     * @param metadataKeyMap - {@link HashMap} of metadatakey
     * @return {@link HashMap} of metadatakey and their corresponding metadata value
     */
    private HashMap<String,Object> extractMetadata(MediaMetadataRetriever metadataRetriver,
            HashMap<String,Object> metadataKeyMap) {
        HashMap<String,Object> metaData = new HashMap<String,Object>();
        for (Map.Entry<String,Object> entry : metadataKeyMap.entrySet()) {
            // Nested maps recurse, so {"title": key, "allData": {"genre": key}} yields {"title":
            // value, "allData": {"genre": value}}. A key the source lacks is stored with a null
            // value.
            if (entry.getValue() instanceof HashMap) {
                metaData.put(entry.getKey(),
                        extractMetadata(metadataRetriver, (HashMap) entry.getValue()));
            } else {
                int metadataKey = (Integer) entry.getValue();
                metaData.put(entry.getKey(), metadataRetriver.extractMetadata(metadataKey));
            }
        }
        return metaData;
    }
}
