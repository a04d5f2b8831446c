/*
 * Decodes an H.264 byte stream on a pooled worker thread and delivers each decoded picture as an
 * I420 frame, together with the audio received since the previous frame. putData and putAudioData
 * append bytes to a byte pool and a size/timestamp entry to a list, both under the list's lock, so
 * entries and bytes stay in the same order. The worker, started by start and ended by stop, takes
 * one video packet at a time, splits it at 00 00 00 01 start codes through MergeBuffer and the
 * shared lastFourBytes register, and passes each complete NAL unit to the decoder. When no video
 * arrives within the timeout, it reports once and waits on lock until putData or stop notifies it.
 */
package com.io;

import android.util.Log;

import com.common.ThreadPoolManager;
import com.common.YUV420Frame;
import com.sydarex.h264module.H264Decoder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stream source that decodes H.264 video data into I420 frames and attaches the queued audio data.
 */
public class H264Streams implements StreamsFactory.Streams{
    private static final String TAG = "H264Streams";
    /**
     * Decoded sizes outside 1..1280 in either dimension are dropped without delivery.
     */
    private int mMaxWidth = 1280;
    private int mMaxHeight = 1280;
    /**
     * Last size reported by the decoder; width() and height() return these, and they stay 0 until
     * a first frame has been decoded.
     */
    private int mFrameWidth = 0;
    private int mFrameHeight = 0;
    private final int H264FrameType_SPS = 7;
    private Thread mThread;
    /**
     * Each pool keeps the bytes of its queued chunks back to back, and its list holds one entry
     * per chunk with the size to read back, in the same order.
     */
    private StreamDataPool dataPool = new StreamDataPool(1024*1024);        // 1M
    private StreamDataPool audioDataPool = new StreamDataPool(1024*512);    // 512k
    private H264Decoder decoder = new H264Decoder();
    /**
     * Wake-up channel for the worker: putData and stop notify it, and the worker waits on it after
     * a timeout.
     */
    private Object lock = new Object();
    private volatile boolean decoderRunning = false;
    private int timeout = 3;                        // seconds without data before a timeout event
    /**
     * Time of the last video packet taken by the worker, reset by start so a fresh start does not
     * time out at once.
     */
    private long lastReceivedTime = -1;
    private int playId = 0;
    /**
     * Keeps start from submitting the worker a second time while it is running; the worker clears
     * it on exit.
     */
    private boolean threadRunning = false;
    StreamsFactory.StreamsCallback callback = null;

    private List<StreamsFactory.StreamDataInfo> videoStreamDataList = new ArrayList<StreamsFactory.StreamDataInfo>();
    private List<StreamsFactory.StreamDataInfo> audioStreamDataList = new ArrayList<StreamsFactory.StreamDataInfo>();

    @Override
    public void setId(int id) {
        playId = id;
    }

    @Override
    public void start() {
        decoderRunning = true;
        lastReceivedTime = System.currentTimeMillis();
        if(!threadRunning) {
            threadRunning = true;
            ThreadPoolManager.getInstance().execute(mThread);
        }
    }

    @Override
    public void stop() {
        decoderRunning = false;
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public  void setStreamCallback(StreamsFactory.StreamsCallback callback) {
        this.callback = callback;
    }

    @Override
    public int width() {
        return mFrameWidth;
    }

    @Override
    public int height() {
        return mFrameHeight;
    }

    @Override
    public int putData(byte[]data, long timestamp) {
        int len = addVideoStreamInfo(data, timestamp);
        synchronized (lock) {
            lock.notify();
        }
        return len;
    }

    @Override
    public int putAudioData(byte[]data, int size, long timestamp) {
        return addAudioStreamInfo(data, size, timestamp);
    }

    @Override
    public void clearData() {

    }

    @Override
    public void clearBuffer() {
        synchronized (videoStreamDataList) {
            videoStreamDataList.clear();
            dataPool.clearBuffer();
        }
        synchronized (audioStreamDataList) {
            audioStreamDataList.clear();
            audioDataPool.clearBuffer();
        }
    }

    @Override
    public int getSessionId() {
        return -1;
    }

    @Override
    public void setEffectSessionId(int sessionId) {

    }

    public H264Streams() {
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                threadRun();
            }
        });
        // Seeded with non-zero bytes so a lone 0x01 byte at the very start gives 0x0F0F0F01, not a
        // false start code.
        lastFourBytes = 0x0F0F0F0F;
    }

    private int addAudioStreamInfo(byte[] data, int size, long timestamp) {
        synchronized (audioStreamDataList) {
            // The pool stores the whole chunk or nothing; on 0 no entry is added, so the chunk is
            // dropped.
            int ret = audioDataPool.putBytes(data, size);
            if (ret > 0) {
                StreamsFactory.StreamDataInfo info = new StreamsFactory.StreamDataInfo(ret, timestamp);
                audioStreamDataList.add(info);
            }
            return ret;
        }
    }

    private int addVideoStreamInfo(byte[] data, long timestamp) {
        synchronized (videoStreamDataList) {
            int ret = dataPool.putBytes(data);
            if (ret > 0) {
                StreamsFactory.StreamDataInfo info = new StreamsFactory.StreamDataInfo(ret, timestamp);
                videoStreamDataList.add(info);
            }
            return ret;
        }
    }

    /**
     * Takes the oldest video packet into data and removes its entry; returns null when the queue
     * is empty or the pool returned fewer bytes than recorded.
     */
    public StreamsFactory.StreamDataInfo getVideoHeaderStreamDataInfo(byte[] data) {
        synchronized (videoStreamDataList) {
            StreamsFactory.StreamDataInfo info = null;
            if (videoStreamDataList.size() > 0) {
                int len = 0;
                info = videoStreamDataList.get(0);
                videoStreamDataList.remove(0);
                len = dataPool.getBytes(data, info.getSize());
                if (len != info.getSize()) {
                    info = null;
                }
            }
            return info;
        }
    }

    /**
     * Gathers, in one array, the queued audio stamped from preTimestamp to timestamp and throws
     * away older chunks. Example: previous frame 100, current 140, chunks at 90 (10 bytes), 110
     * (20), 130 (20), 150 (20): 90 counts as offSize 10, 110 and 130 give dataSize 40, 150 stops
     * the scan with i = 3; 10 bytes are dropped, 40 returned, and 3 entries removed.
     */
    public byte[] getAudioData(long timestamp, long preTimestamp) {
        synchronized (audioStreamDataList) {
            byte[] data = null;
            int dataSize = 0;
            int offSize = 0;
            int i = 0;
            int count = audioStreamDataList.size();
            for (; i < count ; i++) {
                StreamsFactory.StreamDataInfo info =  audioStreamDataList.get(i);
                // Chunks are assumed in timestamp order, so the first later chunk ends the scan;
                // if nothing matched yet, null is returned and the list and pool stay as they
                // were.
                if (info.getTimestamp() > timestamp) {
                    if (dataSize == 0) {
                        return null;
                    }
                    break;
                }
                // every chunk since the previous video frame is attached, not just the first
                if ((info.getTimestamp() == timestamp) || ((info.getTimestamp() >= preTimestamp) &&
                        (info.getTimestamp() <= timestamp))) {
                    dataSize += info.getSize();
                } else if (info.getTimestamp() < preTimestamp) {
                    offSize += info.getSize();
                }
            }
            // drop audio older than the previous video frame
            audioDataPool.clearBuffer(offSize);
            if (dataSize > 0) {
                data = new byte[dataSize];
                audioDataPool.getBytes(data, dataSize);
            }
            // Every scanned entry is removed, matched or dropped, since the bytes of both were
            // taken out of the pool.
            for (; i > 0; i--) {
                audioStreamDataList.remove(0);
            }
            return data;
        }
    }

    private void threadRun() {
        Log.d("H264Streams", "Decoder thread start. playId: " + playId);
        boolean bFirst = true;
        boolean bFindSPS = true;
        int NalBufUsed = 0;
        // Starts at 200 KB and is doubled whenever a NAL unit fills it.
        int bufferSize = 200 * 1024;
        byte[] NalBuf = new byte[bufferSize];
        // as large as the data pool, so that any packet the pool took (a large keyframe too) fits
        byte[] SockBuf = new byte[1024 * 1024];
        // I420 layout: Y plane followed by the U and V planes
        int width = mFrameWidth;
        int height = mFrameHeight;
        // For 640x480 the Y plane is 307200 bytes at 0, U is 76800 at 307200, V is 76800 at
        // 384000, 460800 in all; at start the size is 0x0, so the buffers are empty until the
        // first size is learned.
        byte[] yuvBuf = new byte[width * height * 3 / 2];
        int[] yuv420_wh = new int[2];
        int bufLen = width * height / 4;
        int y_offset = 0;
        int u_offset = bufLen * 4;
        int v_offset = u_offset + bufLen;
        int[] yuvStrides = new int[] { width, width / 2, width / 2 };
        ByteBuffer[] yuvPlanes = new ByteBuffer[] {
                ByteBuffer.wrap(yuvBuf, y_offset, bufLen * 4),
                ByteBuffer.wrap(yuvBuf, u_offset, bufLen),
                ByteBuffer.wrap(yuvBuf, v_offset, bufLen)};
        YUV420Frame i420 = new YUV420Frame(width, height, yuvStrides, null);

        int len = 0;
        StreamsFactory.StreamDataInfo lastVideoStreamInfo = null;
        // The handle from initDecoder is passed to every decode call and released when the loop
        // ends.
        long id = decoder.initDecoder();
        Log.d("H264Streams", "initDecoder id:" + id);
        while (!Thread.currentThread().isInterrupted() && decoderRunning)
        {
            StreamsFactory.StreamDataInfo videoStreamInfo = getVideoHeaderStreamDataInfo(SockBuf);
            long now = System.currentTimeMillis();
            if (videoStreamInfo == null) {
                // timeout is in seconds, so with 3 the event fires once more than 3000 ms pass
                // without a video packet.
                if (now - lastReceivedTime > timeout * 1000) {
                    // timeout event
                    Log.d("H264Streams", "Received data timeout: " + timeout + "s" + " playId: " + playId);
                    // Clearing the previous frame means the next delivered frame carries no audio,
                    // since its starting point is unknown.
                    lastVideoStreamInfo = null;
                    if (callback != null) {
                        callback.receivedTimeout();
                    }
                    synchronized (lock) {
                        try {
                            // stop may have run since the loop's check; its notify is then gone
                            if (decoderRunning) {
                                lock.wait();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    continue;
                } else {
                    try {
                        // No data but no timeout yet: poll again after 10 ms.
                        Thread.sleep(10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    continue;
                }
            }

            len = videoStreamInfo.getSize();

            lastReceivedTime = now;
            int SockBufUsed = 0;
            while (len - SockBufUsed > 0 && decoderRunning) {
                // Copies until a start code has just been written or the packet ends, so one
                // packet can yield several NAL units in this loop and a unit can span packets.
                int copied = MergeBuffer(NalBuf, NalBufUsed, SockBuf, SockBufUsed, len - SockBufUsed);
                NalBufUsed += copied;
                SockBufUsed += copied;
                // a NAL unit larger than the buffer (a large keyframe): the buffer grows to hold it
                if (NalBufUsed == NalBuf.length) {
                    NalBuf = Arrays.copyOf(NalBuf, 2 * NalBuf.length);
                }

                // a start code was found: NalBuf holds one complete NAL unit plus the next start code
                while (lastFourBytes == 0x1) {
                    // Setting a value other than 1 makes this inner loop run once per start code
                    // found.
                    lastFourBytes = 0xFFFFFFFF;
                    // At the first start code nothing precedes it worth decoding, so the buffer is
                    // just reset to hold the start code.
                    if (bFirst) {
                        bFirst = false;
                    } else {
                        if (bFindSPS) {
                            // NalBuf[4] is the NAL header after the 4-byte start code, and its low
                            // five bits are the unit type; units before the first SPS (type 7) are
                            // discarded so decoding begins with the parameter sets.
                            if ((NalBuf[4] & 0x1F) != H264FrameType_SPS) {
                                NalBuf[0] = 0;
                                NalBuf[1] = 0;
                                NalBuf[2] = 0;
                                NalBuf[3] = 1;
                                NalBufUsed = 4;
                                break;
                            } else {
                                bFindSPS = false;
                            }
                        }
                        // The length excludes the 4 trailing bytes, which are the start code of
                        // the next unit.
                        if (decoder.dalDecoder(id, NalBuf, NalBufUsed - 4, yuvBuf, yuv420_wh) > 0
                                && yuv420_wh[0] > 0 && yuv420_wh[1] > 0
                                && yuv420_wh[0] <= mMaxWidth && yuv420_wh[1] <= mMaxHeight) {
                            // A frame is delivered only when its size equals the one recorded from
                            // an earlier frame; the first frame at a new size only records it.
                            if (yuv420_wh[0] == mFrameWidth && yuv420_wh[1] == mFrameHeight) {
                                // Local layout values follow the recorded size only when it
                                // changes, so steady streams reuse the same frame object.
                                if(mFrameWidth != width || mFrameHeight != height) {
                                    width = mFrameWidth;
                                    height = mFrameHeight;
                                    bufLen = width * height / 4;
                                    y_offset = 0;
                                    u_offset = bufLen * 4;
                                    v_offset = u_offset + bufLen;
                                    yuvStrides = new int[]{width, width / 2, width / 2};
                                    yuvPlanes = new ByteBuffer[3];
                                    i420 = new YUV420Frame(width, height, yuvStrides, null);
                                }
                                // Plane views are rebuilt each frame because yuvBuf may have been
                                // replaced after a size change.
                                yuvPlanes[0] = ByteBuffer.wrap(yuvBuf, y_offset, bufLen * 4);
                                yuvPlanes[1] = ByteBuffer.wrap(yuvBuf, u_offset, bufLen);
                                yuvPlanes[2] = ByteBuffer.wrap(yuvBuf, v_offset, bufLen);
                                for (int i = 0; i < 3; i++) {
                                    YUV420Frame.copyPlane(yuvPlanes[i], i420.yuvPlanes[i]);
                                }
                                i420.setTimestamp(videoStreamInfo.getTimestamp());
                                // Audio is attached only when a previous frame exists, using its
                                // timestamp as the lower bound.
                                if (lastVideoStreamInfo != null) {
                                    byte[] audioData = getAudioData(videoStreamInfo.getTimestamp(), lastVideoStreamInfo.getTimestamp());
                                    i420.setAudioData(audioData);
                                }
                                if (callback != null) {
                                    callback.onStreamReceived(i420);
                                }
                                lastVideoStreamInfo = videoStreamInfo;
                            } else {
                                // Example: with 0x0 recorded and 640x480 decoded, 307200 > 0, so
                                // yuvBuf grows to 460800 bytes; the next 640x480 frame is then
                                // delivered.
                                if((yuv420_wh[0] * yuv420_wh[1]) > (mFrameWidth * mFrameHeight)) {
                                    yuvBuf = new byte[yuv420_wh[0] * yuv420_wh[1] * 3 / 2];
                                }
                                mFrameWidth = yuv420_wh[0];
                                mFrameHeight = yuv420_wh[1];
                            }
                        }
                    }
                    // The start code just found becomes the first four bytes of the next NAL unit.
                    NalBuf[0] = 0;
                    NalBuf[1] = 0;
                    NalBuf[2] = 0;
                    NalBuf[3] = 1;
                    NalBufUsed = 4;
                }
            }
        }
        // Reached after stop or interruption; threadRunning is cleared last so a later start can
        // submit the worker again.
        decoder.releaseDecoder(id);
        threadRunning = false;
        Log.d("H264Streams", "Decoder thread stop. playId: " + playId);
    }

    /**
     * Rolling register of the last four bytes copied, kept across calls and packets so a start
     * code split between packets is still found.
     */
    private int lastFourBytes;

    /**
     * Copies bytes from SockBuf at SockBufUsed into NalBuf at NalBufUsed and returns the count
     * copied. It stops after the last byte of a start code, when SockRemain bytes are copied, or
     * when either array is full.
     */
    int MergeBuffer(byte[] NalBuf, int NalBufUsed, byte[] SockBuf, int SockBufUsed, int SockRemain) {
        int i = 0;
        byte Temp;
        for (i = 0; i < SockRemain; i++) {
            if ((i + SockBufUsed) >= SockBuf.length || (i + NalBufUsed) >= NalBuf.length) {
                break;
            }

            Temp = SockBuf[i + SockBufUsed];
            NalBuf[i + NalBufUsed] = Temp;

            // Each byte shifts into the low end, so the value is 1 exactly when the last four
            // bytes were 00 00 00 01.
            lastFourBytes <<= 8;
            lastFourBytes |= Temp;
            if (lastFourBytes == 0x1) {
                // The start code byte was already copied, so it is counted before leaving the
                // loop.
                i++;
                break;
            }
        }

        return i;
    }
}
