/*
 * Splash screen that waits for the notification client to finish logging in, then moves on to
 * MainActivity or LoginActivity. Entered with enter_type "inner", it only shows its layout.
 * Otherwise it either asks a bound client to log in, when the server site service reports a prior
 * login, or starts the client's service. It then polls every 500 ms: task asks isDoingLogin while
 * the last answer said a login was running, and isLogin after that. The isDoingLogin reply stores
 * that flag and schedules the next poll, and loginFinished ends the screen.
 */
package com.sydarex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.sydarex.service.ServerSiteService;
import com.welvelix.NotificationClient;
import com.welvelix.NotificationService;

public class WelcomeActivity extends Activity
{
	private static final String TAG = "WelcomeActivity";

    public final static String General_enter_type = "enter_type";
	public final static String General_inner = "inner";
	
    private Handler handler;
    private Runnable task = null;
    NotificationClient.CallbackFunctions callBack = null;
    /**
     * Starts true, so the first poll asks whether a login is in progress.
     */
    private boolean isDoingLogin = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate......");
        String info = getIntent().getStringExtra(General_enter_type);
        // Inner entry sets up no callback, task or handler; handler stays null, which onDestroy
        // checks.
        if(info != null && info.equalsIgnoreCase(General_inner)) {
            setContentView(R.layout.activity_welcome);
        }else{
            setContentView(R.layout.activity_welcome);

            callBack = new NotificationClient.CallbackFunctions(){

                @Override
                public void loginFinished(int loginResult) {
                    Log.d(TAG,"loginFinished......"+loginResult);
                    // A user who left this screen is not taken to another one.
                    if (isFinishing()) {
                        return;
                    }
                    Intent intent = null;
                    // Any result other than LOGIN_SUCCEED leads to LoginActivity.
                    if(loginResult != NotificationService.LOGIN_SUCCEED) {
                        intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                    }else{
                        intent = new Intent(WelcomeActivity.this, MainActivity.class);
                    }
                    // CLEAR_TOP removes activities above an existing instance of the target, and
                    // finish() drops this screen so back does not return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    WelcomeActivity.this.finish();
                }

                @Override
                public void logoutFinished(boolean success) {

                }

                @Override
                public void isDoingLogin(boolean isDoingLogin){
                    Log.d(TAG,"isDoingLogin......"+isDoingLogin);
                    WelcomeActivity.this.isDoingLogin = isDoingLogin;
                    // Polls again after 500 ms, unless the user left this screen; task then asks
                    // about the login state or the ongoing login, depending on the flag just stored.
                    if (!isFinishing()) {
                        handler.postDelayed(task, 500);
                    }
                }
            };

            task = new Runnable() {
                @Override
                public void run() {

                    Log.d(TAG,"TimerTask run......");
                    if(isDoingLogin){
                        NotificationClient.getInstance().isDoingLogin(callBack);
                    }else {
                        NotificationClient.getInstance().isLogin(callBack);
                    }
                }
            };

            if(NotificationClient.getInstance().isBind())
        	{	
 
            	// A bound client is asked to log in only after a prior login; otherwise polling
            	// alone runs.
            	if(ServerSiteService.getInstance().isPreLogined())
      	  		{
            		NotificationClient.getInstance().doLogin(null);
      	  		}
            }
        	else
        	{

	      		 NotificationClient.getInstance().doStartService();
        	}

            handler=new Handler();
            // First poll; later ones are scheduled only from the isDoingLogin callback, so the
            // loop stops once the client stops calling it.
            handler.postDelayed(task, 500);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The next poll is dropped with the screen, so it cannot take the client's callback from a
        // later welcome screen.
        if (handler != null) {
            handler.removeCallbacks(task);
        }
    }
}
