/*
 * Process-wide client that talks to NotificationService through Messengers for login, logout,
 * login-status and message-read requests. doStartService starts and binds the service. On
 * connection, the service binder is wrapped in a Messenger, and CLIENT_BIND_MSG is sent with a
 * replyTo Messenger built on a main-thread Handler. The service's reply to that message sets the
 * bound flag. Each request stores the caller's callback and sends a message code, and the Handler
 * routes each reply by code to the stored callback and then clears it. Anything sent before the
 * connection exists, or after stopping, is dropped.
 */
package com.welvelix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.sydarex.BaseApplication;

/**
 * Built only through getInstance, so all callers share one connection and one callback slot.
 */
public class NotificationClient {
    private static final String TAG = "NotificationClient";

    /**
     * Set in onServiceConnected and cleared on disconnect or stop; while null, requests are
     * dropped.
     */
    private Messenger serMessenger = null;
    private static final Object lock = new Object();

    private static NotificationClient instance = null;
    private boolean mIsBind = false;
    /**
     * The context used to bind; non-null means an unbindService call is still owed.
     */
    private Context context = null;
    /**
     * One pending callback: each request replaces it, and a reply to any login, logout or status
     * request delivers to it and clears it. Two overlapping requests therefore get only one
     * callback.
     */
    private CallbackFunctions callbackFunctions = null;

    /**
     * Built on the main looper, so callbacks and mIsBind updates run on the main thread.
     */
    private Handler handler = null;

    private ServiceConnection serConn = null;


    /**
     * loginFinished receives the int result of both a login reply and an is-login reply.
     */
    public interface CallbackFunctions{
        void loginFinished(int type);
        void isDoingLogin(boolean res);
        void logoutFinished(boolean res);
    }

    private NotificationClient() {
        // Requests use NotificationService's *_MSG codes. Replies reuse the request's code and
        // return their result under the "res" key.
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case NotificationService.CLOUD_ISLOGIN_MSG: {
                        Log.d(TAG, "NotificationService.CLOUD_ISLOGIN_MSG");
                        Bundle b = msg.getData();
                        int type = b.getInt("res");
                        if (callbackFunctions != null) {
                            callbackFunctions.loginFinished(type);
                        }
                        // Cleared after delivery so that a later reply cannot reach this caller a
                        // second time.
                        callbackFunctions = null;
                    }
                    break;
                    case NotificationService.CLOUD_LOGIN_MSG: {
                        Log.d(TAG, "NotificationService.CLOUD_LOGIN_MSG");
                        Bundle b = msg.getData();
                        int res = b.getInt("res");
                        if (callbackFunctions != null) {
                            callbackFunctions.loginFinished(res);
                        }
                        callbackFunctions = null;

                    }
                    break;
                    case NotificationService.CLIENT_BIND_MSG: {
                        Log.d(TAG, "NotificationService.CLIENT_BIND_MSG");
                        Bundle b = msg.getData();
                        // Bound state comes from the service's reply to CLIENT_BIND_MSG, not from the
                        // connection alone.
                        mIsBind = b.getBoolean("res");
                    }
                    break;
                    case NotificationService.CLOUD_LOGOUT_MSG: {
                        Log.d(TAG, "NotificationService.CLOUD_LOGOUT_MSG");
                        Bundle b = msg.getData();
                        boolean res = b.getBoolean("res");
                        if (callbackFunctions != null) {
                            callbackFunctions.logoutFinished(res);
                        }
                        callbackFunctions = null;
                    }
                    break;
                    case NotificationService.CLOUD_ISDOINGLOGIN_MSG: {
                        Log.d(TAG, "NotificationService.CLOUD_ISDOINGLOGIN_MSG");
                        Bundle b = msg.getData();
                        boolean res = b.getBoolean("res");
                        if (callbackFunctions != null) {
                            callbackFunctions.isDoingLogin(res);
                        }
                        callbackFunctions = null;
                    }
                    break;
                }
                // Every message is claimed, including unknown codes, which are ignored.
                return true;
            }
        });

        serConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, "onServiceDisconnected()...");
                // The binding stays registered after a disconnect, so if the service comes back,
                // onServiceConnected runs again and repeats the bind handshake.
                mIsBind = false;
                serMessenger = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, "onServiceConnected()...");
                serMessenger = new Messenger(service);

                // Request messages carry no replyTo of their own; the Messenger sent in this
                // handshake is the only return address the client gives the service.
                sendBindMessage();
            }
        };
    }

    public static NotificationClient getInstance() {
        // Lazy creation under a static lock, so concurrent first calls still build only one
        // instance.
        synchronized (lock) {
            if (instance == null) {
                instance = new NotificationClient();
            }
            return instance;
        }
    }

    /**
     * If the Messenger is absent, nothing is sent, and the callback stays stored until another
     * request replaces it.
     */
    public void doLogin(CallbackFunctions callbackFunctions) {
        this.callbackFunctions = callbackFunctions;
        sendMessageToService(NotificationService.CLOUD_LOGIN_MSG);
    }

    public void isLogin(CallbackFunctions callbackFunctions) {
        this.callbackFunctions = callbackFunctions;
        sendMessageToService(NotificationService.CLOUD_ISLOGIN_MSG);
    }

    public void isDoingLogin(CallbackFunctions callbackFunctions) {
        this.callbackFunctions = callbackFunctions;
        sendMessageToService(NotificationService.CLOUD_ISDOINGLOGIN_MSG);
    }


    /**
     * No callback is stored; the service receives the id under MESSAGE_ID.
     */
    public void doReadMessage(int id) {
        Message msg = Message.obtain(null, NotificationService.CLIENT_READ_MSG);
        Bundle b = new Bundle();
        b.putInt(NotificationService.MESSAGE_ID, id);
        msg.setData(b);
        sendMessageToService(msg);
    }

    public void doReadAllMessage() {
        Message msg = Message.obtain(null, NotificationService.CLIENT_READALL_MSG);
        sendMessageToService(msg);
    }

    public void doLogout(CallbackFunctions callbackFunctions) {
        this.callbackFunctions = callbackFunctions;
        sendMessageToService(NotificationService.CLOUD_LOGOUT_MSG);
    }


    /**
     * Starting the service before binding keeps it running after an unbind, until doStopService
     * stops it.
     */
    public void doStartService(){
        Intent serIntent = new Intent(BaseApplication.getInstance(), NotificationService.class);
        BaseApplication.getInstance().startService(serIntent);
        doBindService();
    }

    public void doStopService(){
        // The unbind only happens if a bind was started, because context is set only by
        // doBindService and cleared here. An unbind brings no onServiceDisconnected, so the bound
        // state and the Messenger are dropped here too.
        if (context != null) {
            context.unbindService(serConn);
            context = null;
        }
        mIsBind = false;
        serMessenger = null;
        Intent serIntent = new Intent(BaseApplication.getInstance(), NotificationService.class);
        BaseApplication.getInstance().stopService(serIntent);
    }


    public boolean isBind(){
        return mIsBind;
    }


    private void sendMessageToService(int msgType) {
        // Obtains a pooled Message that carries only the code and no data.
        Message msg = Message.obtain(null, msgType);
        sendMessageToService(msg);
    }

    /**
     * Sending is silently skipped until onServiceConnected has set the Messenger, and again after
     * a disconnect or doStopService.
     */
    private void sendMessageToService(Message msg) {
        if (serMessenger != null) {
            try {
                serMessenger.send(msg);
            } catch (RemoteException e) {
                // A failed send is only logged, so no reply comes and the stored callback is never
                // called.
                e.printStackTrace();
            }
        }
    }

    private void sendBindMessage() {
        Message msg = Message.obtain(null, NotificationService.CLIENT_BIND_MSG);
        // The service answers through this Messenger, which wraps the main-looper handler.
        msg.replyTo = new Messenger(handler);
        sendMessageToService(msg);
    }


    private void doBindService() {
        Log.i(TAG, "doBindService()...");
        // Uses the application context, so the binding is not tied to any activity; it is kept for
        // the later unbindService.
        context = BaseApplication.getInstance();
        Intent iService = new Intent(context, NotificationService.class);
        // The result only tells whether binding began; the connection itself arrives later through
        // onServiceConnected.
        boolean isBound = context.bindService(iService, serConn, Context.BIND_AUTO_CREATE);
        Log.i(TAG, "Is bind: " + isBound);
    }

}
