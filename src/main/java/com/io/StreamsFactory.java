/*
 * Defines the contract of a stream source and its event callback, a reflective factory that builds
 * a source from a class name, and the size/timestamp record for one queued chunk.
 */
package com.io;

import com.common.YUV420Frame;

public class StreamsFactory {
    public interface Streams {
        void setId(int id);
        void start();
        void stop();
        void setStreamCallback(StreamsCallback callback);
        int width();
        int height();
        int putData(byte[] data, long timestamp);
        int putAudioData(byte[] data, int size, long timestamp);
        void clearData();
        void clearBuffer();
        int getSessionId();
        void setEffectSessionId(int sessionId);
    }

    public interface StreamsCallback {
        /**
         * H264Streams invokes only this overload and receivedTimeout.
         */
        void onStreamReceived(YUV420Frame frame);       /*!< Receiving decoded frames*/
        void onStreamReceived(byte[] data, int size, int type);
        void onSourceStreamReceived(byte[] data, int size, double db);
        void receivedTimeout();
    }

    /**
     * A name not starting with "com.io." is prefixed, so "H264Streams" becomes
     * "com.io.H264Streams"; the class needs a public no-arg constructor. Any failure is printed
     * and null returned.
     */
    public static Streams getStreamsInstance(String className) {
        if(className.indexOf("com.io.") != 0) {
            className = "com.io." + className;
        }
        Streams stream = null;
        try{
            stream = (Streams)Class.forName(className).newInstance();
        } catch (Exception e) {
            System.out.println(e);
        }

        return stream;
    }

    /**
     * Records one chunk's byte count in a pool and its timestamp; the pool holds the bytes
     * themselves.
     */
    public static class StreamDataInfo {
        private int size;
        private long timestamp;
        public StreamDataInfo(int size, long timestamp) {
            this.size = size;
            this.timestamp = timestamp;
        }
        public int getSize() {
            return size;
        }
        public long getTimestamp() {
            return timestamp;
        }
    }
}
