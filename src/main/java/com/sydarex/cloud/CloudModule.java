/*
 * Wraps a native cloud video library behind a process-wide singleton and fans its events out to
 * Java listeners. The first getInstance call loads the two native libraries and hands a
 * CallbackBridge to CLOUD_Init; the bridge's methods, which no Java code here calls, are where the
 * native side reports logs, session closes, link state, stream data, events and kick-outs. Each
 * report goes to one of three listener lists, each guarded by its own monitor, which the add and
 * remove methods also take. The remaining native methods are called directly on the instance for
 * login, sessions, record playback, camera control and talkback.
 */
package com.sydarex.cloud;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;

public class CloudModule {

    /**
     * Receives log lines, session closes and link-state changes.
     */
    public interface CallbackFunctions {
        public void logReceived(int level, String log);

        public void cloudSessionClosed(int playId);

        public void cloudLinkStateChanged(int emLinkRole, boolean bOnline);
    }

    /**
     * Receives audio or video data per play id.
     */
    public interface StreamCallback {
        public void streamDataReceived(int playId, byte[] data, int size, boolean isVideo, long pts);
    }

    public interface EventCallback {
        public void cloudKickOut(CloudStructs.KICK_OUT_TYPE type);

        public void talkbackKickOut(int playId, String sOwner);

        public void cloudReportEventReceived(CloudStructs.TAR_CHANNEL stTarChn, CloudStructs.EVENT_INFO event);
    }

    /**
     * Its create methods build CloudStructs objects from plain values, so the native side can hand
     * over channels, events and record entries as Java objects.
     */
    private class CallbackBridge {
        public CloudStructs.TAR_CHANNEL createChannelObj(int dId, int chnId) {
            return new CloudStructs.TAR_CHANNEL(dId, chnId);
        }

        public CloudStructs.EVENT_INFO createEventObj(long id, int role, int type, long time, String szDevName, String szChnName, String szEventName) {
            return new CloudStructs.EVENT_INFO(id, role, type, time, szDevName, szChnName, szEventName);
        }

        public CloudStructs.RECORD_INFO createRecordInfoObj(String sStartTime, String sEndTime, int emRecordType, int emRecordSource) {
            return new CloudStructs.RECORD_INFO(sStartTime, sEndTime, emRecordType, emRecordSource);
        }

        public void CLOUD_OUTPUT_LOG(int level, String s) {
            Log.d(TAG, "Level:" + String.valueOf(level) + " log:" + s);
            // Listeners are called while the list lock is held, so a listener that adds or removes
            // itself from another thread waits until delivery ends. Delivery runs over a copy, so
            // one that does so from inside the callback on the same thread does not upset the loop.
            synchronized (callbackFunctionsList) {
                for (CallbackFunctions callback : new ArrayList<CallbackFunctions>(callbackFunctionsList)) {
                    callback.logReceived(level, s);
                }
            }
        }

        public void ClientCloudSessionCloseCallback(int unPlayID) {
            Log.d(TAG, "ClientCloudSessionClosed:" + String.valueOf(unPlayID));
            synchronized (callbackFunctionsList) {
                for (CallbackFunctions callback : new ArrayList<CallbackFunctions>(callbackFunctionsList)) {
                    callback.cloudSessionClosed(unPlayID);
                }
            }
        }

        /**
         * Goes to the event listeners rather than to CallbackFunctions, after logging the channel
         * and event fields.
         */
        public void CloudReportEventCallback(CloudStructs.TAR_CHANNEL stTarChn, CloudStructs.EVENT_INFO event) {
            Log.d(TAG, "CloudReportEventReceived  ID:" + stTarChn.getUnDID() + " chn:" + stTarChn.getUnChannelID()
                    + " EventType:" + event.emEventType + " role:" + event.emEventRole + " devName:" + event.szDevName + " chnName:"
                    + event.szChnName + " eventName:" + event.szEventName);
            synchronized (eventCallbackList) {
                for (EventCallback callback : new ArrayList<EventCallback>(eventCallbackList)) {
                    callback.cloudReportEventReceived(stTarChn, event);
                }
            }
        }

        public void CloudKickOut(int emKickOutType) {
            // The native integer is taken as the enum's ordinal: 0 maps to the first constant
            // declared in KICK_OUT_TYPE, and a value outside the declared range throws
            // ArrayIndexOutOfBoundsException before any listener runs.
            CloudStructs.KICK_OUT_TYPE type = CloudStructs.KICK_OUT_TYPE.values()[emKickOutType];
            Log.d(TAG, "CloudKickOut  type:" + type);
            synchronized (eventCallbackList) {
                int size = eventCallbackList.size();
                // Unlike the copy-based loops, this walks the live list from the last index down
                // while holding the lock; with three listeners it calls indices 2, 1, 0, so the
                // most recently added runs first.
                for (int i = size - 1; i >= 0; i--) {
                    eventCallbackList.get(i).cloudKickOut(type);
                }
            }
        }

        public void TalkbackCloudKickOut(int nPlayID, String sOwner) {
            Log.d(TAG, "CloudKickOut  playId:" + nPlayID + " sOwner:" + sOwner);
            synchronized (eventCallbackList) {
                int size = eventCallbackList.size();
                for (int i = size - 1; i >= 0; i--) {
                    eventCallbackList.get(i).talkbackKickOut(nPlayID, sOwner);
                }
            }
        }

        public void CloudLinkStateCallback(int emLinkRole, boolean bOnline) {
            synchronized (callbackFunctionsList) {
                for (CallbackFunctions callback : new ArrayList<CallbackFunctions>(callbackFunctionsList)) {
                    callback.cloudLinkStateChanged(emLinkRole, bOnline);
                }
            }
        }

        public void CloudStreamReceive(int playId, byte[] data, int size, boolean isVideo, long pts) {
            // Called for each chunk of media, so every stream listener runs on the delivering
            // thread while the lock is held, and adding or removing a stream listener elsewhere
            // waits for it.
            synchronized (streamCallbackList) {
                for (StreamCallback callback : new ArrayList<StreamCallback>(streamCallbackList)) {
                    callback.streamDataReceived(playId, data, size, isVideo, pts);
                }
            }
        }
    }

    private static final String TAG = "CloudModule";
    private CallbackBridge callbackBridge = new CallbackBridge();
    private final LinkedList<CallbackFunctions> callbackFunctionsList = new LinkedList<CallbackFunctions>();
    private final LinkedList<StreamCallback> streamCallbackList = new LinkedList<StreamCallback>();
    private final LinkedList<EventCallback> eventCallbackList = new LinkedList<EventCallback>();
    /**
     * Static, so singleton creation is serialised across all callers, independently of the three
     * per-list monitors.
     */
    private static final Object lock = new Object();
    private static CloudModule instance = null;

    private CloudModule() {
        // If either library fails to load, the UnsatisfiedLinkError leaves instance null, so the
        // next getInstance tries again.
        java.lang.System.loadLibrary("VorxCloudModule");
        java.lang.System.loadLibrary("CloudModule-jni");
        // Must follow both loadLibrary calls, because the native method is bound only once its
        // library is loaded.
        CLOUD_Init(callbackBridge);
    }

    public void addStreamCallback(StreamCallback callbackFunction) {
        synchronized (streamCallbackList) {
            streamCallbackList.add(callbackFunction);
        }
    }

    public void removeStreamCallback(StreamCallback callbackFunction) {
        synchronized (streamCallbackList) {
            streamCallbackList.remove(callbackFunction);
        }
    }

    public void addCallbackFunction(CallbackFunctions callbackFunction) {
        synchronized (callbackFunctionsList) {
            callbackFunctionsList.add(callbackFunction);
        }
    }

    public void removeCallbackFunction(CallbackFunctions callbackFunction) {
        synchronized (callbackFunctionsList) {
            callbackFunctionsList.remove(callbackFunction);
        }
    }

    public void addEventCallback(EventCallback eventCallback) {
        synchronized (eventCallbackList) {
            eventCallbackList.add(eventCallback);
        }
    }

    public void removeEventCallback(EventCallback eventCallback) {
        synchronized (eventCallbackList) {
            eventCallbackList.remove(eventCallback);
        }
    }

    public static CloudModule getInstance() {
        synchronized (lock) {
            // Checked and assigned under lock, so concurrent first callers create one instance and
            // load the libraries once.
            if (instance == null) {
                instance = new CloudModule();
            }
            return instance;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Runs only when the garbage collector finalizes this object; the parameter is always 0
        // here.
        CLOUD_Destroy(0);
    }


    /**
     * JNI bridge
     */
    private native void CLOUD_Init(CallbackBridge callbackBridge);

    public native int CLOUD_Startup(int flags, String SYSConfig, String ServerIP, int nServerPort);

    public native void CLOUD_Destroy(int nParam);

    public native String CLOUD_GetVersion();

    public native String CLOUD_ErrorDescription(int nErrorID);

    public native int CLOUD_ClientLogin(String sUserName, String sPassword, String sDeviceID, int nWaitMs);

    public native void CLOUD_ClientLogout(int nParam);

    /**
     * int[] arguments such as pnPlayID and nRecordCount are arrays, so the native side can write
     * results into them for the caller to read after the call.
     */
    public native int CLOUD_InviteSession(CloudStructs.TAR_CHANNEL target, CloudStructs.INVITE_SESSION_PAR Param, int[] pnPlayID, int nWaitMs);

    public native int CLOUD_SearchRecordInfo(CloudStructs.TAR_CHANNEL target, CloudStructs.RECORD_INFO datePar, CloudStructs.RECORD_INFO[] pstRecordInfo, int[] nRecordCount, int nWaitMs);

    public native int CLOUD_PlayRecord(CloudStructs.TAR_CHANNEL target, CloudStructs.INVITE_SESSION_PAR sessionPar, CloudStructs.RECORD_PLAY_INFO RecordInfo, int[] pnPlayID, int nWaitMs);

    public native int CLOUD_RecordJump(int nPlayID, CloudStructs.RECORD_JUMP_INFO jumpInfo, int nWaitMs);

    public native int CLOUD_RecordSpeed(int nPlayID, int nSpeed, int nParam, int nWaitMs);

    public native int CLOUD_RecordPause(int nPlayID, int bPause, int nWaitMs);

    public native int CLOUD_StopRecord(int nPlayID);

    public native int CLOUD_CloseSession(int nPlayID);

    public native int CLOUD_ControlCamera(int nPlayID, int ControlCmd, int nParam);

    public native int CLOUD_StartTowWaySession(int nPlayID, CloudStructs.TALKBACK_INFO talkbackInfo, String sOwner, int nWaitMs);

    public native int CLOUD_StopTowWaySession(int nPlayID, int nWaitMs);

    public native int CLOUD_TALKBACK_SEND(int nPlayID, byte[] pBuffer, int nSize);

}
