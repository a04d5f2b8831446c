/*
 * Collects a username and password, keeps them and the save-password choice in ServerSiteService,
 * and starts a login through NotificationClient. When no server site is selected yet, the site
 * list is first fetched from CloudServer for that username: one site is selected and logged into
 * directly, and several send the user to LoginSettingActivity to pick one. With a site already
 * selected, the user's online state is checked first, and a dialog asks before logging in over an
 * existing session. The login result arrives in callbackFunctions, which opens MainActivity on
 * success or shows an error and hides the progress view.
 */
package com.sydarex;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sydarex.cloud.CloudServer;
import com.sydarex.service.ServerSiteService;
import com.sydarex.util.AlertDialogCustom;
import com.welvelix.NotificationClient;
import com.welvelix.NotificationService;

import java.util.ArrayList;

public class LoginActivity extends BaseActivity {

    private static final String TAG = "LoginActivity";

    private EditText mUsernameView;
    private EditText mPasswordView;
    private View mProgressView;
    private Button mSignInButton;
    private CheckBox mSavePassView;
    private TextWatcher mTextWatcher;

    private boolean userOnlineState = false;

    //握手是否成功后的动作
    private NotificationClient.CallbackFunctions callbackFunctions = new NotificationClient.CallbackFunctions() {

        // Maps the login result code to the next step: LOGIN_SUCCEED opens MainActivity,
        // LOGIN_ERROR_TIMEOUT shows login_timeout, LOGIN_ERROR_USERNAME shows login_failed, and
        // any other code falls back to login_net_error. In each case the pre-login flag is stored
        // and saved, and only a success closes this activity, after that flag is saved.
        @Override
        public void loginFinished(int result)  {
            boolean success = false;

            if (result == NotificationService.LOGIN_SUCCEED) {
                success = true;
            }

            if (success) {
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
            } else {
                int resID = R.string.login_net_error;
                //-4:超时，-2:失败
                if (result == NotificationService.LOGIN_ERROR_TIMEOUT) {
                    resID = R.string.login_timeout;
                } else if (result == NotificationService.LOGIN_ERROR_USERNAME) {
                    resID = R.string.login_failed;
                }
                showToast(resID);
                showProgress(false);

            }
            // Saving the flag on failure too keeps it false, matching the reset done in onCreate.
            ServerSiteService.getInstance().setPreLogined(success);
            ServerSiteService.getInstance().saveUserInfo();
            if (success) {//登录成功后关闭自身
                finish();
            }
        }

        @Override
        public void logoutFinished(boolean success) {
            showProgress(false);
        }

        @Override
        public void isDoingLogin(boolean isDoing) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        setActivityTitle(R.string.action_sign_in);

        boolean savePass = ServerSiteService.getInstance().isSavePassword();

        mUsernameView = (EditText) findViewById(R.id.username);
        mPasswordView = (EditText) findViewById(R.id.password);

        mSignInButton = (Button) findViewById(R.id.email_sign_in_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) LoginActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(LoginActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                attemptLogin();
            }
        });


        mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String name = mUsernameView.getText().toString().trim();
                String pass = mPasswordView.getText().toString();
                // Sign-in is enabled only when the trimmed username and the untrimmed password are
                // both non-empty; a username of three spaces keeps the button disabled, while a
                // password of one space enables it.
                if (name.trim().length() == 0 || pass.length() == 0) {
                    mSignInButton.setEnabled(false);
                } else {
                    mSignInButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };

        // Both fields share one watcher because the button state depends on both, and they are
        // registered before the fields are prefilled so the restored values also set the button
        // state.
        mUsernameView.addTextChangedListener(mTextWatcher);
        mPasswordView.addTextChangedListener(mTextWatcher);

        String userName = ServerSiteService.getInstance().getUserName();
        mUsernameView.setText(userName);

        // The saved password is restored only when the user chose to save it; the checkbox below
        // is set from the same flag.
        if (savePass) {
            mPasswordView.setText(ServerSiteService.getInstance().getOriginPassword());
        }

        mProgressView = findViewById(R.id.login_progress);
        TextView progressTextView = (TextView)mProgressView.findViewById(R.id.progressText);
        progressTextView.setText(R.string.login_loading);
        mSavePassView = (CheckBox) findViewById(R.id.savePassword);
        mSavePassView.setChecked(savePass);

        setRightActionTextColor(true);
        setRightActionText(R.string.service_site);
        setRightActionShow(true);
        setActionItemClickedCallback(actionItemClickedCallback);

        // Places the cursor after the restored username.
        mUsernameView.setSelection(userName.length());
        //初始化用户状态为未登录
        ServerSiteService.getInstance().setPreLogined(false);
        // Opening the login screen resets the stored pre-login flag to false and persists it at
        // once; loginFinished sets it true only after a successful login.
        ServerSiteService.getInstance().saveUserInfo();
    }

    private ActionItemClickedCallback actionItemClickedCallback = new ActionItemClickedCallback() {
        @Override
        public boolean rightActionClicked() {
            // The typed credentials are stored before leaving, so they persist while the user
            // edits the server sites.
            saveUserInfo();
            Intent intent = new Intent(LoginActivity.this, LoginSettingActivity.class);
            startActivity(intent);

            return true;
        }
    };

    /**
     * Attempts to sign in with the account specified by the login form.
     * If there are form errors, the errors are presented and no actual
     * login attempt is made.
     */
    public void attemptLogin() {
        // Clears errors left from a previous attempt before the fields are checked again.
        mUsernameView.setError(null);
        mPasswordView.setError(null);

        String username = mUsernameView.getText().toString();
        String password = mPasswordView.getText().toString();

        // The fields are stored before validation, so even a cancelled attempt keeps what was
        // typed.
        saveUserInfo();

        boolean cancel = false;
        View focusView = null;

        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // isUserNameValid returns true, so this cancels exactly when the username is empty. This
        // check runs after the password check, so if both fail the username field gets the focus.
        if (TextUtils.isEmpty(username) && isUserNameValid(username)) {
            mUsernameView.setError(getString(R.string.error_invalid_username));
            focusView = mUsernameView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            if (mSavePassView.isChecked()) {
                Log.d(TAG, "checked save password");
            }
            // The progress view stays visible until a result, an error, a cancelled dialog or
            // onResume hides it.
            showProgress(true);

            // A negative selected index means no server site is chosen yet, so the site list for
            // this username is fetched first.
            if (ServerSiteService.getInstance().getSelectedIndex() < 0) {
                CloudServer cloudServer = new CloudServer(username);
                cloudServer.getServerSiteList(new CloudServer.ServerSiteListCallback() {

                    @Override
                    public void serverSiteListReady(final ArrayList<CloudServer.ServerSite> serverSiteList, final boolean timeout) {
                        // The callback's handling is moved to the UI thread because it shows
                        // toasts, hides views and starts activities.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (timeout) {
                                    showToast(R.string.serversite_timeout);
                                    showProgress(false);
                                } else {

                                    int count = serverSiteList.size();

                                    if (count == 0) {
                                        showToast(R.string.serversite_none);
                                        showProgress(false);
                                    } else {
                                        for (int i = 0; i < count; i++) {
                                            ServerSiteService.getInstance().addServerSite(serverSiteList.get(i));
                                        }

                                        // With several sites the user must pick one in
                                        // LoginSettingActivity, and the progress view is left
                                        // visible until onResume hides it on return. With exactly
                                        // one site it becomes the selection, is saved, and login
                                        // starts at once.
                                        if (count != 1) {
                                            Intent intent = new Intent(LoginActivity.this, LoginSettingActivity.class);
                                            startActivity(intent);
                                        } else {
                                            ServerSiteService.getInstance().setSelected(0);
                                            ServerSiteService.getInstance().saveServerSite();
                                            NotificationClient.getInstance().doLogin(callbackFunctions);
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
            }  else {

                CloudServer cloudServer = CloudServer.getInstance();

                cloudServer.getUserState(new CloudServer.UserStateCallback() {

                    @Override
                    public void userStateFinished(boolean onLine, boolean timeout) {
                        // When onLine is false, including after a timeout, login starts directly;
                        // an online user is asked first.
                        if (onLine) {
                            showUserOnlineDialog();
                        } else {
                            NotificationClient.getInstance().doLogin(callbackFunctions);
                        }
                    }
                });
            }
        }
    }

    private void showUserOnlineDialog() {
        // Posting through the button's view runs the dialog on the UI thread, whatever thread
        // userStateFinished was called on.
        mSignInButton.post(new Runnable() {
            @Override
            public void run() {
                AlertDialogCustom alertDlg = new AlertDialogCustom(LoginActivity.this, new AlertDialogCustom.AlertDialogButtonClicked(){

                    @Override
                    public void canceled() {
                        // Cancelling leaves the user on this screen with the progress view hidden;
                        // confirming logs in anyway.
                        showProgress(false);
                    }

                    @Override
                    public void confirmed() {
                        //用户已登陆
                        NotificationClient.getInstance().doLogin(callbackFunctions);
                    }
                });
                alertDlg.setConfirmTextColor(getResources().getColor(
                        R.color.alert_confirm_color_black));
                alertDlg.setButtonText(getString(R.string.cancel), getString(R.string.action_sign_in));
                alertDlg.setBody(getString(R.string.login_user_online_warning));
                alertDlg.show();
            }
        });
    }

    private boolean isUserNameValid(String username) {
        return true;
    }

    private boolean isPasswordValid(String password) {
        return password.length() > 0;
    }

    protected void showProgress(final boolean show) {
        // GONE rather than INVISIBLE, so the hidden progress view takes no layout space.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Hides the progress view when the user comes back, such as from LoginSettingActivity
        // after the site list was fetched.
        showProgress(false);
    }

    /**
     * 储存输入的用户名、密码信息
     */
    private void saveUserInfo() {
        // The text is stored as typed, without trimming, together with the checkbox state, and all
        // of it is persisted through ServerSiteService.
        String username = mUsernameView.getText().toString();
        String password = mPasswordView.getText().toString();

        ServerSiteService.getInstance().setUserName(username);
        ServerSiteService.getInstance().setPassWord(password);
        ServerSiteService.getInstance().setSavePassword(mSavePassView.isChecked());
        ServerSiteService.getInstance().saveUserInfo();
    }

}
