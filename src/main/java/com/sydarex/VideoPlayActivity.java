/*
 * Plays up to four camera channels side by side, each in its own YUVView with a frame-rate label
 * over it. onCreate reads the channels from the launching intent's videoInfo bundle and builds the
 * views, rebuilding them on the streams kept by onRetainCustomNonConfigurationInstance after a
 * configuration change. onResume configures the views and posts a start or recover-start message,
 * while onPause, Back and a kick-out stop them. Video callbacks are routed through mFPSHandler,
 * which also checks every two seconds until all views show video and then hides the action bar.
 * Tapping a view stops playback and opens SingleVideoPlayActivity for that one channel.
 */
package com.sydarex;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydarex.cloud.CloudStructs.STREAM_INDEX;
import com.sydarex.cloud.CloudStructs.STREAM_TYPE;
import com.sydarex.cloud.CloudStructs.TALKBACK_RESAULT;
import com.sydarex.cloud.CloudStructs.TAR_CHANNEL;
import com.sydarex.render.RGBView;
import com.sydarex.render.YUVView;
import com.sydarex.render.YUVView.VideoViewEventCallback;
import com.sydarex.render.YUVViewStream;

import java.util.ArrayList;

public class VideoPlayActivity extends BaseLandActivity {


    private static final String TAG = "VideoPlayActivity";

    /**
     * Four fixed slots in the layout; onCreate caps the parsed channel list at four to match.
     */
    private int[] videoLayout = new int[] {R.id.videoLayout0, R.id.videoLayout1, R.id.videoLayout2, R.id.videoLayout3,  };

    private int[] videoNameText = new int[] { R.id.videoName0, R.id.videoName1, R.id.videoName2, R.id.videoName3, };

    private TextView[] FPSText;
    private TextView[] videoNameTextView;

    /**
     * mVideoView, FPSText, videoViewLayout and videoNameTextView are parallel arrays sized to
     * chnList, index i meaning the same channel in each.
     */
    private YUVView mVideoView[];

    private FrameLayout videoViewLayout[];

    private final int HANDLE_FPS = 0;
    private final int HANDLE_START = 1;
    private final int HANDLE_TOAST = 2;
    private final int HANDLE_RECOVER_START = 3;
    private final int HANDLE_HIDE_ACTIONBAR = 4;
    /**
     * True while the action-bar check is still waiting for some view to show video.
     */
    private boolean waitingForVideo = true;
    /**
     * Background thread whose looper each view gets as its control loop in onResume; it is quit in
     * onDestroy.
     */
    private HandlerThread handlerThread  = null ;


    /**
     * A Handler built without a looper binds to the thread that creates the activity, so
     * handleMessage runs there; the video callbacks send messages here instead of touching views
     * directly.
     */
    private Handler mFPSHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_FPS: {
                    // arg1 is the slot index set by FPSChanged; an FPS of 24.5, for example, shows
                    // as "24.50 FPS".
                    if (msg.arg1 < mVideoView.length) {
                        FPSText[msg.arg1].setText(String.format("%.2f", mVideoView[msg.arg1].FPS()) + " FPS");
                    }
                    break;
                }
                case HANDLE_START: {

                    int len = chnList.size();
                    for (int i = 0; i < len; i++) {
                        mVideoView[i].startView(chnList.get(i));
                    }
                    break;
                }
                case HANDLE_TOAST: {
                    int i = msg.arg1;
                    // arg1 is the index of the failed channel, used to name it in the message.
                    String msgHint = String.format(getString(R.string.camera_open_failed), nameList.get(i));
                    Toast.makeText(VideoPlayActivity.this, msgHint, Toast.LENGTH_SHORT).show();
                    break;
                }
                case HANDLE_RECOVER_START: {
                    int len = chnList.size();
                    for (int i = 0; i < len; i++) {
                        mVideoView[i].recoverStartView();
                    }
                    break;
                }
                case HANDLE_HIDE_ACTIONBAR: {
                    // Trace: two seconds after onCreate, if any view is not yet showing, the flag
                    // returns to true and the check repeats two seconds later. Once all views show
                    // video the flag stays false and one more message is scheduled; that message
                    // hides the action bar and ends the checks.
                    if(waitingForVideo) {
                        waitingForVideo = false;
                        for(int i = 0 ; i < mVideoView.length; i ++) {
                            if(!mVideoView[i].isVideoShowing()) {
                                waitingForVideo = true;
                            }
                        }
                        sendHideActionbarMsg();
                    } else {
                        if(isActionbarShowing()) {
                            actionBarHide();
                        }
                    }
                    break;
                }
            }
            return true;
        }
    });


    private  ArrayList<String> nameList = new ArrayList<String>();
    /**
     * Channels to play, in slot order; its size sets how many views are built.
     */
    private ArrayList<TAR_CHANNEL> chnList = new ArrayList<TAR_CHANNEL>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoplay);

        setLeftActionShow(true);


        String title = "";
        Bundle videoInfo = getIntent().getBundleExtra("videoInfo");
        // Without a non-empty videoInfo bundle chnList stays empty, so no views are built and the
        // title stays blank.
        if(videoInfo != null &&  !videoInfo.isEmpty()) {

            ArrayList<String> devIdList = videoInfo.getStringArrayList("devIdList");
            ArrayList<String> chnIdList = videoInfo.getStringArrayList("chnIdList");

            nameList = videoInfo.getStringArrayList("nameList");

            // Only pairs present in both lists are used, at most four: 5 device ids and 3 channel
            // ids give 3 channels. Each id must parse as an integer, or parseInt throws, and
            // nameList needs an entry for each used pair.
            int len = Math.min(devIdList.size(),chnIdList.size());
            for(int i = 0; i < len   &&  i < 4; i++) {
                int did = Integer.parseInt(devIdList.get(i));
                int chanId  = Integer.parseInt(chnIdList.get(i));

                chnList.add(new TAR_CHANNEL(did, chanId));
            }

            title = videoInfo.getString("title");
        }

        handlerThread = new HandlerThread("video control " + title);
        handlerThread.start();

        int len = chnList.size();
        mVideoView = new YUVView[len];

        FPSText = new TextView[len];

        // Non-null after a configuration change: it is the BackupObject from
        // onRetainCustomNonConfigurationInstance, whose streams are matched by index to the
        // rebuilt views.
        BackupObject backupObject = (BackupObject) getLastCustomNonConfigurationInstance();


        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        videoViewLayout = new FrameLayout[len];
        videoNameTextView = new TextView[len];
        for(int i=0; i<len; i++) {
            if(backupObject != null) {
                // isRecover makes onResume post HANDLE_RECOVER_START instead of HANDLE_START.
                isRecover = true;
                mVideoView[i] = new YUVView(this, backupObject.yuvViewStreams[i]);
            } else {
                mVideoView[i] = new YUVView(this);
            }

            FPSText[i] = new TextView(this);
            videoNameTextView[i] = (TextView)findViewById(videoNameText[i]);
            videoNameTextView[i].setText(nameList.get(i));

            FrameLayout vl = (FrameLayout)findViewById(videoLayout[i]);
            videoViewLayout[i] = vl;
            mVideoView[i].setLayoutParams(vlp);
            vl.addView(mVideoView[i]);

            mVideoView[i].setMainLayout(vl);
            mVideoView[i].setProgressBackgroundEnable(false);

            // The FPS label sits in the slot's top-right corner over the video, on a translucent
            // gray background (alpha 100 of 255).
            TextView text = FPSText[i];

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
            lp.setMargins(5, 5, 5, 5);
            text.setLayoutParams(lp);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            text.setBackgroundColor(Color.argb(100, 196, 196, 196));
            text.setTextColor(Color.BLACK);
            vl.addView(text);
        }

        FrameLayout rootLayout = (FrameLayout)findViewById(R.id.rootLayout);
        setActionViewRootView(rootLayout);
        // Starts the checks that hide the action bar once every view shows video.
        sendHideActionbarMsg();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Callbacks, the control looper and stream settings are set before the start message is
        // posted, so each view is configured when handleMessage starts it: sub stream, ST_TS_MUX
        // type, full view, with video control and audio decoding off.
        for (int i = 0; i < mVideoView.length; i++) {
            mVideoView[i].setVideoCallback(callback);
            mVideoView[i].setViewClickListening(viewClickListening);
            mVideoView[i].setControlLoop(handlerThread.getLooper());
            mVideoView[i].setStreamIndex(STREAM_INDEX.SI_SUB, STREAM_TYPE.ST_TS_MUX);
            mVideoView[i].setFullView(true);
            mVideoView[i].videoControlEnable(false);
            mVideoView[i].setAudioDecoderEnable(false);
        }

        // isRecover is set only in onCreate, when preserved streams were handed over.
        if (isRecover) {
            Message msg = mFPSHandler.obtainMessage(HANDLE_RECOVER_START);
            mFPSHandler.sendMessage(msg);
        } else {
            Message msg = mFPSHandler.obtainMessage(HANDLE_START);
            mFPSHandler.sendMessage(msg);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here pairs with the start posted from onResume.
        stopVideo();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages already due on the control thread run before its looper ends.
        if(handlerThread != null) handlerThread.getLooper().quitSafely();
    }

    private void sendHideActionbarMsg() {
        Message msg = mFPSHandler.obtainMessage(HANDLE_HIDE_ACTIONBAR);
        // Two seconds between action-bar checks.
        mFPSHandler.sendMessageDelayed(msg, 2000);
    }


    @Override
    public void perBackKey() {
        stopVideo();
    }

    /**
     * chnList's size equals mVideoView's length, as both are set from it in onCreate.
     */
    private void stopVideo() {
        int len = chnList.size();
        for (int i = 0; i < len; i++) {
            mVideoView[i].stopView();
        }
    }

    private boolean isRecover = false;

    public class BackupObject {
        public YUVViewStream[] yuvViewStreams = null;

        public BackupObject(YUVViewStream[] yuvViewStreams) {
            this.yuvViewStreams = yuvViewStreams;
        }
    }

    /**
     * Each view is removed from its slot so the old layout lets go of it, and only the streams are
     * passed on; onCreate of the new instance wraps them in new YUVViews.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {


        YUVViewStream[] yuvViewStreams = new YUVViewStream[mVideoView.length];
        for (int i = 0; i < mVideoView.length; i++) {
            videoViewLayout[i].removeAllViews();
            yuvViewStreams[i] = mVideoView[i].yuvViewStream;

        }
        return new BackupObject(yuvViewStreams);
    }


    /**
     * The callbacks below find the slot by matching device id and channel id, stop at the first
     * match, and send the index to mFPSHandler in arg1.
     */
    RGBView.VideoCallback callback = new RGBView.VideoCallback() {
        @Override
        public void FPSChanged(TAR_CHANNEL chnInfo, double FPS) {
            int len = chnList.size();
            for(int i = 0; i < len; i ++) {
                if(chnList.get(i).getUnDID() == chnInfo.getUnDID()              &&
                        chnList.get(i).getUnChannelID() == chnInfo.getUnChannelID()  ) {
                    Message msg = mFPSHandler.obtainMessage(HANDLE_FPS);
                    msg.arg1 = i;
                    mFPSHandler.sendMessage(msg);
                    break;
                }
            }
        }

        @Override
        public boolean videoSessionClosed(TAR_CHANNEL chnInfo) {
            return false;
        }

        @Override
        public void startVideoFinished(TAR_CHANNEL chnInfo, int resCode) {
            // A nonzero result code is taken as failure and shows a toast naming that camera; zero
            // shows nothing.
            if (resCode != 0) {
                int len = chnList.size();
                for(int i = 0; i < len; i ++) {
                    if(chnList.get(i).getUnDID() == chnInfo.getUnDID()              &&
                            chnList.get(i).getUnChannelID() == chnInfo.getUnChannelID()  ) {
                        Message msg = mFPSHandler.obtainMessage(HANDLE_TOAST);
                        msg.arg1 = i;
                        mFPSHandler.sendMessage(msg);
                        break;
                    }
                }
            }
        }
    };


    /**
     * Builds a videoInfo bundle in the shape onCreate reads, with one device id, one channel id,
     * the matching name and an empty title. All views are stopped before the new activity starts.
     */
    private void gotoSingleVideoView(TAR_CHANNEL touchChannel) {
        for(int i = 0; i < mVideoView.length; i++) {
            // Only the first slot whose channel matches is used; with no match nothing opens.
            if(!touchChannel.isSameChannel(chnList.get(i))) {
                continue;
            }

            stopVideo();
            Bundle extras = new Bundle();
            ArrayList<String> devIdList = new ArrayList<String>();
            ArrayList<String> chnIdList = new ArrayList<String>();
            ArrayList<String> nameList = new ArrayList<String>();
            devIdList.add(touchChannel.getUnDID() + "");
            chnIdList.add(touchChannel.getUnChannelID() + "");
            nameList.add(this.nameList.get(i));

            extras.putStringArrayList("devIdList", devIdList);
            extras.putStringArrayList("chnIdList", chnIdList);
            extras.putStringArrayList("nameList", nameList);

            String title = "";
            extras.putString("title", title);
            Intent intent = new Intent(this, SingleVideoPlayActivity.class);
            intent.putExtra("videoInfo", extras);

            startActivity(intent);
            break;
        }

    }

    private VideoViewEventCallback viewClickListening = new VideoViewEventCallback() {

        @Override
        public void touchBegin(TAR_CHANNEL target) {

        }

        // A finished touch on any view opens that view's channel alone; the other events are
        // ignored here.
        @Override
        public void touchFinished(TAR_CHANNEL target) {
            gotoSingleVideoView(target);

        }

        @Override
        public void videoDataTimeout(TAR_CHANNEL target) {

        }


        @Override
        public void videoDataReceived(TAR_CHANNEL target) {

        }


        @Override
        public void recordPauseFinished(TAR_CHANNEL target, boolean pause, boolean succeed) {

        }


        @Override
        public void recordPlayEnd(TAR_CHANNEL target) {

        }


        @Override
        public void recordJumpEnd(TAR_CHANNEL target) {

        }

        @Override
        public void talkbackOpenFinished(TAR_CHANNEL target, TALKBACK_RESAULT result) {

        }
    };

    @Override
    protected void onUserKickOut() {
        // Stopping is posted to mFPSHandler so it runs on the handler's thread, in turn with its
        // other messages.
        mFPSHandler.post(new Runnable() {
            @Override
            public void run() {
                stopVideo();
            }
        });
    }
}
