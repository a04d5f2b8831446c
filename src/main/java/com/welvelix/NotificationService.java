/*
 * Runs a long-lived Android service that keeps a cloud client session and turns its events into
 * system notifications. Clients bind and talk to it through a Messenger whose Handler runs on the
 * looper of the thread that constructs the service. That handler shows notifications, answers
 * status queries and turns login or logout requests into tasks. A worker loop on a pooled thread
 * takes tasks from a shared FIFO list and makes the blocking cloud calls: login, logout and
 * storing incoming events. It hands stored events back to the handler as NOTIFICATION_MSG when
 * notification warnings are enabled. Login state lives in isLogin and isDoingLogin, which the
 * handler, the worker and a delayed watchdog all read and write.
 */
package com.welvelix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.common.ThreadPoolManager;
import com.sydarex.MessageShowActivity;
import com.sydarex.R;
import com.sydarex.cloud.CloudModule;
import com.sydarex.cloud.CloudServer;
import com.sydarex.cloud.CloudStructs;
import com.sydarex.service.MessageService;
import com.sydarex.service.ServerSiteService;
import com.sydarex.service.SettingService;
import com.sydarex.service.SubscribeService;

import java.util.ArrayList;

public class NotificationService extends Service {

    /**
     * Login results returned by cloudLogin and stored in isLogin; clients receive them as the int
     * "res" of CLOUD_LOGIN_MSG and CLOUD_ISLOGIN_MSG replies. Only LOGIN_SUCCEED is zero, and
     * LOGIN_DISCONNECTED also tells cloudLogout that there is no session to tear down.
     */
    public static final int LOGIN_DISCONNECTED = -1;
    public static final int LOGIN_SUCCEED = 0;
    public static final int LOGIN_ERROR_USERNAME = -2;
    public static final int LOGIN_ERROR_TIMEOUT = -4;
    public static final int LOGIN_ERROR_SERVER_NOT_RECEIVED = -8;
    public static final int LOGIN_ERROR_PARAMS = -16;

    /**
     * Message codes shared by the client protocol and the internal task queue. CLOUD_NEWEVENT_MSG
     * is only queued for the worker; the handler's switch has no case for it.
     */
    public final static int NOTIFICATION_MSG = 100;
    public final static int CLIENT_BIND_MSG = 101;
    public final static int CLIENT_READ_MSG = 102;
    public final static int CLOUD_LOGIN_MSG = 103;
    public final static int CLOUD_LOGOUT_MSG = 104;
    public final static int CLOUD_ISLOGIN_MSG = 105;
    public final static int CLOUD_ISDOINGLOGIN_MSG = 106;
    public final static int CLOUD_NEWEVENT_MSG = 107;
    public final static int CLIENT_READALL_MSG = 108;

    /**
     * Intent extra under which the whole notification Bundle, including its MESSAGE_INFO entry, is
     * handed to MessageShowActivity.
     */
    public final static String EXTRA_MESSAGE = "com.welvelix.washi.EXTRA_MESSAGE";

    /**
     * Bundle keys; the int under MESSAGE_ID for CLIENT_READ_MSG must equal the notification id,
     * which is the message id cast to int.
     */
    public final static String MESSAGE_ID = "ID";
    public final static String MESSAGE_TITLE = "TITLE";
    public final static String MESSAGE_BODY = "BODY";
    public final static String MESSAGE_INFO = "MESSAGE_INFO";

    public final static String SERVICE_NAME = "com.welvelix.washi.NotificationService";

    /**
     * In seconds; the watchdog is posted with LOGIN_TIMEOUT * 1000 = 30000 ms.
     */
    public final static int LOGIN_TIMEOUT = 30;

    private static final String TAG = "NotificationService";

    private NotificationManager notificationManager = null;

    /**
     * Reply channel of the last client that sent CLIENT_BIND_MSG; it is null before that and after
     * onUnbind, and replies are dropped while it is null.
     */
    private Messenger clientMessenger = null;
    private Thread notificationThread = null;
    /**
     * Last login result, written by the worker and the watchdog and read by the handler for
     * CLOUD_ISLOGIN_MSG and by cloudLogout.
     */
    private int isLogin = LOGIN_DISCONNECTED;

    /**
     * Held for the whole of cloudLogin, so logins run one at a time.
     */
    private Object loginLock = new Object();
    /**
     * Monitor the worker waits on; addTask and onDestroy notify it.
     */
    private Object threadLock = new Object();

    /**
     * FIFO task queue guarded by its own monitor, filled by addTask and drained by getTask on the
     * worker.
     */
    private ArrayList<Message> threadTaskList = new ArrayList<Message>();
    private boolean threadRunning = false;

    /**
     * True from the moment a login is requested until the worker finishes it, the watchdog fires,
     * or a second CLOUD_LOGIN_MSG cancels it.
     */
    private boolean isDoingLogin = false;
    private Runnable loginWatchdog = null;

    private Bitmap icon;

    private CloudModule.EventCallback eventCallback = null;

    /**
     * These cases only touch notifications, flags and replies; slow cloud work is passed to the
     * worker with addTask, so this thread never waits on the network. Every message is reported as
     * handled.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case NOTIFICATION_MSG: {
                    Bundle bundleData = msg.getData();
                    if (bundleData != null) {
                        // MESSAGE_INFO is expected to be present, since this bundle comes from the
                        // worker's CLOUD_NEWEVENT_MSG path.
                        MessageService.MessageInfo messageInfo = (MessageService.MessageInfo) bundleData.getSerializable(MESSAGE_INFO);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(NotificationService.this);
                        builder.setTicker(getString(messageInfo.getEventTitle())).setContentTitle(getString(messageInfo.getEventTitle())).setContentText(messageInfo.getSource())
                                .setSmallIcon(R.mipmap.smalllogo).setLargeIcon(icon).setWhen(messageInfo.getEventTime());
                        Notification notification = builder.build();
                        // Tapping the notification dismisses it. Assigning rather than OR-ing
                        // replaces any flags the builder set.
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        String soundPath = SettingService.getInstance().getSoundPath();
                        // A non-empty user sound path replaces the system sound but keeps default
                        // vibration and lights; an empty path uses all defaults, sound included.
                        if (!soundPath.isEmpty()) {
                            notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
                            notification.sound = Uri.parse(soundPath);
                        } else {
                            notification.defaults = Notification.DEFAULT_ALL;
                        }
                        Intent resultIntent = new Intent(NotificationService.this, MessageShowActivity.class);
                        resultIntent.putExtra(EXTRA_MESSAGE, bundleData);
                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The message id cast to int is both the PendingIntent request code and
                        // the notification id. Each message therefore gets its own intent, and a
                        // later message with the same id replaces the notification and, through
                        // FLAG_UPDATE_CURRENT, its extras.
                        PendingIntent resultPendingIntent = PendingIntent.getActivity(NotificationService.this, (int) messageInfo.getId(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        notification.contentIntent = resultPendingIntent;
                        notificationManager.notify((int) messageInfo.getId(), notification);
                    }
                }
                break;
                case CLIENT_BIND_MSG: {
                    Log.d(TAG, "CLIENT_BIND_MSG");
                    // A new bind replaces the previous client, and all later replies go only to
                    // this messenger.
                    clientMessenger = msg.replyTo;
                    Message responseMsg = Message.obtain(null, CLIENT_BIND_MSG);
                    Bundle bundleData = new Bundle();
                    bundleData.putBoolean("res", true);
                    responseMsg.setData(bundleData);
                    sendMessageToClient(CLIENT_BIND_MSG, true);
                }
                break;
                case CLIENT_READ_MSG: {
                    Bundle bundleData = msg.getData();
                    if (bundleData != null) {
                        int id = bundleData.getInt(MESSAGE_ID);
                        // The id must match the one used in notify; an id with no shown
                        // notification has no effect.
                        notificationManager.cancel(id);
                    }
                }
                break;
                case CLOUD_LOGIN_MSG: {
                    Log.d(TAG, "CLOUD_LOGIN_MSG");
                    // Acts as a toggle. A first request starts a login, and a request while one is
                    // in progress clears notifications and queues a logout instead. The blocking
                    // cloudLogin call is not interrupted: if it succeeds, the client gets
                    // CLOUD_LOGIN_MSG with 0 and then, from the queued logout, CLOUD_LOGOUT_MSG
                    // with true.
                    if (!isDoingLogin) {
                        isDoingLogin = true;
                        addTask(CLOUD_LOGIN_MSG);
                    } else {
                        isDoingLogin = false;
                        notificationManager.cancelAll();
                        addTask(CLOUD_LOGOUT_MSG);
                    }
                }
                break;
                case CLOUD_LOGOUT_MSG: {
                    Log.d(TAG, "CLOUD_LOGOUT_MSG");
                    // Notifications are cleared at once, while the session teardown waits its turn
                    // in the worker queue.
                    notificationManager.cancelAll();
                    addTask(CLOUD_LOGOUT_MSG);
                }
                break;
                case CLOUD_ISLOGIN_MSG: {
                    Log.d(TAG, "CLOUD_ISLOGIN_MSG");
                    // Replies with the int result, for example 0 after a successful login or -1
                    // when disconnected.
                    sendMessageToClient(CLOUD_ISLOGIN_MSG, isLogin);
                }
                break;
                case CLOUD_ISDOINGLOGIN_MSG: {
                    Log.d(TAG, "CLOUD_ISDOINGLOGIN_MSG");
                    sendMessageToClient(CLOUD_ISDOINGLOGIN_MSG, isDoingLogin);
                }
                break;
                case CLIENT_READALL_MSG: {
                    notificationManager.cancelAll();
                }
                break;
                default:
                    break;
            }
            return true;
        }
    });

    /**
     * Its binder is returned from onBind, so every client message arrives at handler.
     */
    private Messenger messenger = new Messenger(handler);

    /**
     * Tasks are queued in FIFO order under the list's own monitor, and the worker is then woken
     * through threadLock. A notify that comes before the worker waits is not lost, because the
     * worker looks at the queue under threadLock and waits only while it is empty.
     */
    void addTask(Message message) {
        synchronized (threadTaskList) {
            threadTaskList.add(message);
        }
        synchronized (threadLock) {
            threadLock.notify();
        }
    }

    /**
     * Same as addTask(Message) for a task that carries only a code; the Message is built inside
     * the queue lock.
     */
    void addTask(int what) {
        synchronized (threadTaskList) {
            Message message = new Message();
            message.what = what;
            threadTaskList.add(message);
        }
        synchronized (threadLock) {
            threadLock.notify();
        }
    }

    /**
     * Removes and returns the oldest task, or null when the queue is empty, which ends the
     * worker's draining loop.
     */
    Message getTask() {
        Message message = null;
        synchronized (threadTaskList) {
            if (threadTaskList.size() > 0) {
                message = threadTaskList.remove(0);
            }
        }
        return message;
    }

    /**
     * Replies carry their result under the key "res", as a boolean here and as an int in the
     * overload below.
     */
    private void sendMessageToClient(int what, boolean res) {
        Message msg = Message.obtain(null, what);
        Bundle bundleData = new Bundle();
        bundleData.putBoolean("res", res);
        msg.setData(bundleData);
        sendMessageToClient(msg);
    }

    private void sendMessageToClient(int what, int res) {
        Message msg = Message.obtain(null, what);
        Bundle bundleData = new Bundle();
        bundleData.putInt("res", res);
        msg.setData(bundleData);
        sendMessageToClient(msg);
    }

    /**
     * Without a bound client the message is dropped; a RemoteException from a dead client is only
     * printed.
     */
    private void sendMessageToClient(Message msg) {
        if (clientMessenger != null) {
            try {
                clientMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "NotificationService.onCreate()...");
        icon = BitmapFactory.decodeResource(getResources(), R.mipmap.middlelogo);
        // Server sites, user info and settings are loaded before autoLogin, because a queued login
        // reads the selected site and the stored credentials.
        initServerSite();
        initSettingService();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationThread = new NotificationThread(handler);
        // threadRunning must be true before the worker starts, or its loop would exit at once.
        threadRunning = true;
        // The pool runs the Thread object only as a Runnable, so the loop's interrupt check looks
        // at the pool thread and not at notificationThread.
        ThreadPoolManager.getInstance().execute(notificationThread);
        autoLogin();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // runs again, starting a new worker and auto-login.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "NotificationService.onBind()...");
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "NotificationService.onDestroy()...");
        super.onDestroy();
        // Clearing threadRunning and notifying under threadLock wakes the worker so its loop ends;
        // it still drains any queued tasks first.
        threadRunning = false;
        synchronized (threadLock) {
            threadLock.notify();
        }
        if (notificationThread != null) {
        }
        // This logout runs directly on the handler thread, not through the worker queue.
        CloudModule.getInstance().removeEventCallback(eventCallback);
        cloudLogout();
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "NotificationService.onRebind()...");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "NotificationService.onUnbind()...");
        clientMessenger = null;
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    private void initServerSite() {
        ServerSiteService.getInstance().initServerSite();
        ServerSiteService.getInstance().initUserInfo();
    }

    /**
     * Queues a login only if credentials were kept from an earlier session and no login is
     * running; the event callback is registered either way.
     */
    private void autoLogin() {
        boolean isPreLogined = ServerSiteService.getInstance().isPreLogined();
        if (isPreLogined && !isDoingLogin) {
            isDoingLogin = true;
            addTask(CLOUD_LOGIN_MSG);
        }

        // A new callback is registered each time onCreate runs, and removed in onDestroy.
        eventCallback = new CloudModule.EventCallback() {

            @Override
            public void cloudReportEventReceived(CloudStructs.TAR_CHANNEL stTarChn,
                                                 CloudStructs.EVENT_INFO event) {
                // Packs the target channel and event into a MessageInfo and queues it, so storing
                // the message and deciding on a notification happen on the worker.
                Log.d(TAG, "cloudReportEventReceived");
                Message msg = new Message();
                msg.what = CLOUD_NEWEVENT_MSG;
                MessageService.MessageInfo messageInfo = new MessageService.MessageInfo();
                messageInfo.setTarChn(stTarChn);
                messageInfo.setEventInfo(event);
                Bundle b = new Bundle();
                b.putSerializable(MESSAGE_INFO, messageInfo);
                msg.setData(b);
                addTask(msg);
            }

            @Override
            public void cloudKickOut(CloudStructs.KICK_OUT_TYPE type) {
                // Being kicked out queues the same teardown as a user logout, but notifications
                // already shown stay in place.
                addTask(CLOUD_LOGOUT_MSG);
            }

            @Override
            public void talkbackKickOut(int playId, String szUserName) {

            }

        };
        CloudModule.getInstance().addEventCallback(eventCallback);
    }

    private void initSettingService() {
        SettingService.getInstance().init();
    }

    private void cloudLogout() {
        Log.d(TAG, "cloudLogout");
        // Teardown is skipped only when already disconnected. After a failed login isLogin holds
        // the error code, for example -4, which is not -1, so the started client is still logged
        // out and destroyed.
        if (isLogin != LOGIN_DISCONNECTED) {
            CloudModule.getInstance().CLOUD_ClientLogout(0);
            Log.d(TAG, "CLOUD_ClientLogout finished");
            CloudModule.getInstance().CLOUD_Destroy(0);
        }
    }

    /**
     * Runs on the worker and blocks until the cloud login answers. It returns LOGIN_SUCCEED at
     * once if already logged in, without posting a watchdog. Otherwise it starts the client
     * against the selected site and logs in with the stored user name and password, reporting the
     * platform as "Android" plus the OS release.
     */
    private int cloudLogin() {
        // This default is kept if CLOUD_Startup returns nonzero or anything throws, for example
        // Integer.parseInt on a non-numeric port.
        int loginResult = LOGIN_ERROR_SERVER_NOT_RECEIVED;
        synchronized (loginLock) {
            Log.d(TAG, "cloudLogin");
            if (isLogin == LOGIN_SUCCEED) {
                loginResult = LOGIN_SUCCEED;
                isDoingLogin = false;
                return loginResult;
            }
            // Watchdog: if login is still marked in progress after LOGIN_TIMEOUT seconds, it
            // reports a timeout and queues a logout. The worker cancels it once the login
            // completes, so it cannot fire during a later login.
            loginWatchdog = new Runnable() {
                @Override
                public void run() {
                    if (isDoingLogin) {
                        isDoingLogin = false;
                        isLogin = LOGIN_ERROR_TIMEOUT;
                        addTask(CLOUD_LOGOUT_MSG);
                        sendMessageToClient(CLOUD_LOGIN_MSG, isLogin);
                    }
                }
            };
            handler.postDelayed(loginWatchdog, LOGIN_TIMEOUT * 1000);
            try {
                CloudServer.ServerSite site = ServerSiteService.getInstance().getSelectedSite();
                String ip = site.ip;
                int port = Integer.parseInt(site.port);
                int iInitErrType = CloudModule.getInstance().CLOUD_Startup(0, "", ip, port);
                Log.d(TAG, "CLOUD_Startup: " + iInitErrType + " " + CloudModule.getInstance().CLOUD_ErrorDescription(iInitErrType) + " " + ip + " " + port);
                if (iInitErrType == 0) {
                    String usrName = ServerSiteService.getInstance().getUserName();
                    String password = ServerSiteService.getInstance().getPassWord();
                    Log.d(TAG, "CLOUD_ClientLogin start");
                    int iRet = CloudModule.getInstance().CLOUD_ClientLogin(usrName, password, "Android" + Build.VERSION.RELEASE, 10 * 1000);
                    Log.d(TAG, "CLOUD_ClientLogin: " + iRet + " " + CloudModule.getInstance().CLOUD_ErrorDescription(iRet));
                    // Map the cloud error code to a login result
                    if (iRet == 0) {
                        loginResult = LOGIN_SUCCEED;
                    } else if (iRet == 260) {
                        loginResult = LOGIN_ERROR_TIMEOUT;
                    } else if (iRet == 40963) {
                        loginResult = LOGIN_ERROR_USERNAME;
                    } else {
                        // Any nonzero code other than the two listed is reported as
                        // LOGIN_ERROR_SERVER_NOT_RECEIVED.
                        loginResult = LOGIN_ERROR_SERVER_NOT_RECEIVED;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return loginResult;
    }

    /**
     * Holds the service Handler so stored events can be handed back as NOTIFICATION_MSG; its field
     * shadows the outer handler but refers to the same object.
     */
    private class NotificationThread extends Thread {

        private static final String TAG = "NotificationThread";

        private Handler handler;

        public NotificationThread(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            Log.d(TAG, "Thread running...");
            while (!Thread.currentThread().isInterrupted() && threadRunning) {
                Message msg;
                // Drain all queued tasks before waiting again
                while ((msg = getTask()) != null) {
                    switch (msg.what) {
                        case CLOUD_LOGIN_MSG: {
                            // isDoingLogin is cleared and the watchdog cancelled only after
                            // cloudLogin returns, so it can still fire while the blocking call is
                            // in progress.
                            isLogin = cloudLogin();
                            isDoingLogin = false;
                            handler.removeCallbacks(loginWatchdog);
                            // A failed login queues a logout, so the half-started client is torn
                            // down and isLogin returns to LOGIN_DISCONNECTED.
                            if (isLogin != LOGIN_SUCCEED) {
                                addTask(CLOUD_LOGOUT_MSG);
                            } else {
                                // On success the message and subscription stores are bound to the
                                // logged-in user and settings are reloaded, all before the client
                                // hears the result.
                                MessageService.getInstance().setContext(NotificationService.this, ServerSiteService.getInstance().getUserName());
                                SubscribeService.getInstance().setContext(NotificationService.this, ServerSiteService.getInstance().getUserName());
                                initSettingService();
                            }
                            // The client gets the int result: 0 on success or the negative error
                            // code.
                            sendMessageToClient(CLOUD_LOGIN_MSG, isLogin);
                        }
                        break;
                        case CLOUD_LOGOUT_MSG: {
                            cloudLogout();
                            // Reset after teardown, whatever isLogin held, so the next login
                            // starts from a disconnected state.
                            isLogin = LOGIN_DISCONNECTED;
                            MessageService.getInstance().close();
                            sendMessageToClient(CLOUD_LOGOUT_MSG, true);
                        }
                        break;
                        case CLOUD_NEWEVENT_MSG: {
                            Log.d(TAG, "CLOUD_NEWEVENT_MSG");
                            Bundle b = msg.getData();
                            if (b != null) {
                                MessageService.MessageInfo messageInfo = (MessageService.MessageInfo) b.getSerializable(MESSAGE_INFO);
                                MessageService.getInstance().addMessage(messageInfo);
                                // Every event is stored; a notification is posted only while
                                // notification warnings are enabled.
                                if (SettingService.getInstance().isNotificationWarning()) {
                                    b.putSerializable(MESSAGE_INFO, messageInfo);
                                    msg.what = NOTIFICATION_MSG;
                                    msg.setData(b);
                                    // The queued Message is reused: it never passed through a
                                    // Looper, so it can be sent once to the handler with its code
                                    // changed to NOTIFICATION_MSG.
                                    handler.sendMessage(msg);
                                }
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }
                synchronized (threadLock) {
                    try {
                        Log.d(TAG, "threadLock.wait()");
                        // Sleeps until addTask or onDestroy notifies. Both notify under threadLock
                        // after queueing or clearing threadRunning, so checking here first loses
                        // no wakeup. Any exception, including an interrupt, is only logged; the
                        // loop condition then decides whether to continue.
                        boolean idle;
                        synchronized (threadTaskList) {
                            idle = threadTaskList.isEmpty();
                        }
                        if (idle && threadRunning) {
                            threadLock.wait();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
