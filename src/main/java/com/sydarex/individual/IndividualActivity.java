/*
 * Landscape screen that streams the camera over RTMP to the selected server site, under the
 * current user's name. One button toggles publishing. A click shows a progress view and starts
 * connecting, and the started flag becomes true only when the publisher reports a connection and
 * false when it reports a stop, so the button's role follows those callbacks. Every publisher,
 * recorder and network event goes through runOnUiThread before it touches a view. While the screen
 * exists it replaces the process-wide uncaught-exception handler so that a crash off the main
 * thread stops publishing and shows a message, and onDestroy restores the earlier handler.
 */
package com.sydarex.individual;

import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sydarex.BaseLandActivity;
import com.sydarex.R;
import com.sydarex.individual.rtmp.RtmpPublisher;
import com.sydarex.service.ServerSiteService;

public class IndividualActivity extends BaseLandActivity {

    /**
     * Replaced in onCreate with an address built from the selected site, before any publish can
     * start.
     */
    private String rtmpUrl = "rtmp://203.0.113.10/live/user";
    private SrsPublisher mPublisher;
    /**
     * True only from onRtmpConnected until the next onRtmpStopped or crash handling. It is read by
     * both buttons and by onConfigurationChanged.
     */
    private boolean started = false;
    /** The process's uncaught-exception handler before this screen's own; put back in onDestroy. */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    private Button btnPublish;
    private Button btnSwitch;

    private View mProgressView;
    private TextView progressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_individual);

        setLeftActionShow(true);
        setRightActionEnable(false);
        setActivityTitle(R.string.individual);

        ServerSiteService serverSiteService=ServerSiteService.getInstance();
        // Publish to the selected site under the logged-in user's name
        rtmpUrl = "rtmp://" + serverSiteService.getSelectedSite().ip + "/live/" + serverSiteService.getUserName();

        mPublisher = new SrsPublisher((SrsCameraView) findViewById(R.id.glsurfaceview_camera));
        // Set once before any publish: hardware encoder, 1280x720 preview, landscape with no
        // preview rotation. onConfigurationChanged later changes rotation and orientation.
        mPublisher.swithToHardEncoder();
        mPublisher.setPreviewResolution(1280, 720);
        mPublisher.setVideoHDMode();
        mPublisher.setVideoSmoothMode();
        mPublisher.setPreviewRotation(0);
        mPublisher.setScreenOrientation(Configuration.ORIENTATION_LANDSCAPE);

        btnPublish = (Button) findViewById(R.id.publishBtn);
        // mProgressView and progressText are assigned a few lines below. That order works because
        // the click listener cannot fire until onCreate has returned.
        btnPublish.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // started turns true only in onRtmpConnected; while the progress view shows
                        // the first attempt is still connecting, so a click then is ignored.
                        if (mProgressView.getVisibility() == View.VISIBLE) {
                            return;
                        }
                        if (!started) {
                            mProgressView.setVisibility(View.VISIBLE);
                            progressText.setText(R.string.indivivual_connecting);
                            startPublish();
                        } else {
                            // A click while connected stops publishing and recording; started is
                            // cleared later, by onRtmpStopped.
                            stopPublish();
                        }
                    }
                });

        mProgressView = findViewById(R.id.individ_progress);
        progressText=mProgressView.findViewById(R.id.progressText);

        btnSwitch = (Button) findViewById(R.id.switch_camera);
        btnSwitch.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Camera.getNumberOfCameras() > 0 && started) {
                            // Steps to the next camera id and wraps, e.g. with 2 cameras id 1 goes
                            // to (1+1)%2 = 0. Switching is only allowed while connected.
                            mPublisher.switchCameraFace((mPublisher.getCamraId() + 1) % Camera.getNumberOfCameras());
                        }
                    }
                });

        mPublisher.setPublishEventHandler(new RtmpPublisher.EventHandler() {
            @Override
            public void onRtmpConnecting(String msg) {
                // Posts an empty task, so the connecting event changes nothing on screen; the
                // click has already set the progress text.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onRtmpConnected(String msg) {
                runOnUiThread(
                        new Runnable() {
                        @Override
                        public void run() {
                            // Hides the progress view, swaps the button to the pause icon and only
                            // now marks the stream started, so the next click stops it.
                            progressText.setText(R.string.indivivual_connected);
                            showProgress(false);
                            btnPublish.setBackgroundResource(R.mipmap.pause);
                            started = true;
                        }
                    });
            }

            @Override
            public void onRtmpVideoStreaming(String msg) {

            }

            @Override
            public void onRtmpAudioStreaming(String msg) {

            }

            @Override
            public void onRtmpStopped(String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Resets the button to the play icon and clears started, so the next click
                        // opens a new connection.
                        showProgress(false);
                        showToast(R.string.indivivual_connect_stop);
                        btnPublish.setBackgroundResource(R.mipmap.play);
                        started = false;
                    }
                });
            }

            @Override
            public void onRtmpDisconnected(String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hides progress and tells the user, but leaves started and the button
                        // icon unchanged.
                        showProgress(false);
                        showToast(R.string.indivivual_connect_disconnected);
                    }
                });
            }

            @Override
            public void onRtmpOutputFps(double fps) {

            }
        });

        // Each recording event only shows its message as a short toast on the UI thread, with a
        // prefix for the start and finish events.
        mPublisher.setRecordEventHandler(new SrsMp4Muxer.EventHandler() {
            @Override
            public void onRecordPause(String msg) {
                runOnUiThread(
                        new Runnable() {
                        @Override
                        public void run() {
                              Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        }
                    });
            }

            @Override
            public void onRecordResume(String msg) {
                runOnUiThread(
                        new Runnable() {
                        @Override
                        public void run() {
                              Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        }
                    });
            }

            @Override
            public void onRecordStarted(String msg) {
                runOnUiThread(
                        new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Recording file: " + msg, Toast.LENGTH_SHORT).show();
                        }
                    });
            }

            @Override
            public void onRecordFinished(String msg) {
                runOnUiThread(
                        new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "MP4 file saved: " + msg, Toast.LENGTH_SHORT).show();
                        }
                    });
            }
        });

        // Network changes are only reported to the user; nothing here changes the publishing
        // state.
        mPublisher.setNetworkEventHandler(new SrsEncoder.EventHandler() {
            @Override
            public void onNetworkResume(String msg) {
                runOnUiThread(
                        new Runnable() {
                        @Override
                        public void run() {
                              Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        }
                    });
            }

            @Override
            public void onNetworkWeak(String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        //系统异常捕获
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // The main thread cannot go on after an uncaught exception, so its crash goes to the
                // handler this one replaced.
                if (thread == getMainLooper().getThread() && defaultExceptionHandler != null) {
                    defaultExceptionHandler.uncaughtException(thread, ex);
                    return;
                }
                // Crashes on other threads land here, and so do main-thread crashes when there was
                // no earlier handler. The message is shown and publishing is stopped on the UI
                // thread.
                final String msg = ex.getMessage();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                        // Cleared before stopPublish so the UI counts as stopped even if no
                        // onRtmpStopped event follows.
                        started = false;
                        stopPublish();
                    }
                });
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void startPublish(){
        // The output size is set again on every start, just before connecting.
        mPublisher.setOutputResolution(384, 640);
        mPublisher.startPublish(rtmpUrl);
    }

    private void stopPublish(){
        // Called by the button and the crash handler. The button icon is reset by onRtmpStopped,
        // not here.
        mPublisher.stopPublish();
        mPublisher.stopRecord();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only recording is paused when the screen leaves the foreground; the RTMP stream keeps
        // running.
        mPublisher.pauseRecord();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops publishing and recording, then restores the earlier crash handler so the replaced
        // one, which refers to this activity, gets no more crashes.
        mPublisher.stopPublish();
        mPublisher.stopRecord();
        Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
    }

    /**
     * Shows or hides the progress UI.
     */
    protected void showProgress(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape/Portrait
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait needs the preview turned 90 degrees. Orientations other than portrait and
            // landscape keep the current rotation.
            mPublisher.setPreviewRotation(90);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mPublisher.setPreviewRotation(0);
        }

        // Encoding and recording stop so the new orientation takes effect. Encoding restarts only
        // if a stream was connected, and recording is not restarted here.
        mPublisher.stopEncode();
        mPublisher.stopRecord();
        mPublisher.setScreenOrientation(newConfig.orientation);
        if (started) {
            mPublisher.startEncode();
        }
    }
}
