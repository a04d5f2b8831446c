/*
 * Password change screen. Three fields are checked as the user types to enable the confirm button,
 * and a click validates them and sends MD5 hashes of the old and new passwords to CloudServer. The
 * server's answer comes back through callback. On success, the stored password and login state are
 * cleared, the notification client is logged out, settings are cleared, and a fresh LoginActivity
 * replaces the whole task.
 */
package com.sydarex;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sydarex.cloud.CloudServer;
import com.sydarex.service.ServerSiteService;
import com.sydarex.service.SettingService;
import com.welvelix.NotificationClient;

public class ChangePasswordActivity extends BaseActivity {
    /**
     * Inclusive bounds for the new and confirmation passwords, checked in onTextChanged; the old
     * password only needs to be non-empty.
     */
    private static final int MAX_LENGTH = 15;

    private static final int MIN_LENGTH = 6;
    private static final String TAG = "ChangePassword";

    Button confirmBtn;
    EditText oldPassword;
    EditText newPassword;
    EditText confirmPassword;
    View progressView;

    CloudServer.ChangedPasswordCallback callback = new CloudServer.ChangedPasswordCallback() {
        @Override
        public void changedPassword(final int res, final boolean net_timeout) {
            // Posting to the button runs the result handling on the UI thread, where the progress
            // view and toast may be touched.
            confirmBtn.post(new Runnable() {
                @Override
                public void run() {
                    progressView.setVisibility(View.GONE);
                    // Without a timeout, res 0 means success, 2 selects the second error message,
                    // and any other value keeps the first error message; a timeout overrides res
                    // with the timeout message.
                    int resourceId = R.string.changed_password_error_1;
                    if(!net_timeout) {
                        switch (res) {
                            case 0:
                            resourceId = R.string.changed_password_succeed;
                            break;

                            case 2:
                            resourceId = R.string.changed_password_error_2;
                            break;
                        }
                    }
                    else {
                        resourceId = R.string.server_timeout;
                    }
                    Toast.makeText(ChangePasswordActivity.this, resourceId, Toast.LENGTH_SHORT).show();
                    // The logout steps run only on success without a timeout; saveUserInfo
                    // persists the emptied password and the cleared pre-login flag before the
                    // notification client logs out.
                    if(res == 0 && !net_timeout) {
                        ServerSiteService.getInstance().setPassWord("");
                        ServerSiteService.getInstance().setPreLogined(false);
                        ServerSiteService.getInstance().saveUserInfo();
                        NotificationClient.getInstance().doLogout(null);
                        NotificationClient.getInstance().doReadAllMessage();
                        SettingService.getInstance().clear();

                        Intent intent = new Intent(ChangePasswordActivity.this, LoginActivity.class);
                        // CLEAR_TASK together with NEW_TASK removes every activity in the current
                        // task, so back cannot return to screens of the old session.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_changepassword);
        this.setLeftActionShow(true);
        this.setActivityTitle(R.string.change_password);
        confirmBtn = (Button)findViewById(R.id.confirmBtn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldpas = oldPassword.getText().toString();
                String newpas = newPassword.getText().toString();
                String conpas = confirmPassword.getText().toString();

                // The new and confirmation fields are compared first; only matching passwords that
                // differ from the old one reach the server, and the progress view stays up until
                // callback hides it.
                if (!newpas.equals(conpas)) {
                    Toast.makeText(ChangePasswordActivity.this, R.string.password_confirm_different, Toast.LENGTH_SHORT).show();
                } else {
                    if (newpas.equals(oldpas)) {
                        Toast.makeText(ChangePasswordActivity.this, R.string.password_new_old_different, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        progressView.setVisibility(View.VISIBLE);
                        CloudServer cloudServer = CloudServer.getInstance();
                        cloudServer.changedPassword(ServerSiteService.md5(oldpas), ServerSiteService.md5(newpas), callback);
                    }
                }
            }
        });

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String oldpas = oldPassword.getText().toString();
                String newpas = newPassword.getText().toString();
                String conpas = confirmPassword.getText().toString();
                // Example: old "abc" with new and confirm both "secret12" (8 characters) enables
                // the button, while a 5- or 16-character new password disables it. Equality of the
                // fields is checked on click, not here.
                if(oldpas.length() == 0 || conpas.length() < MIN_LENGTH || conpas.length() > MAX_LENGTH
                        || newpas.length() < MIN_LENGTH || newpas.length() > MAX_LENGTH) {
                    confirmBtn.setEnabled(false);
                }
                else {
                    confirmBtn.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        // The same watcher is attached to all three fields, so a change in any one of them
        // re-evaluates the button state.
        oldPassword = (EditText) findViewById(R.id.oldPasswordEdit);
        oldPassword.addTextChangedListener(textWatcher);
        newPassword = (EditText)findViewById(R.id.passwordEdit);
        newPassword.addTextChangedListener(textWatcher);
        confirmPassword = (EditText)findViewById(R.id.passwordConfirm);
        confirmPassword.addTextChangedListener(textWatcher);
        progressView = findViewById(R.id.progress);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
