/*
 * Form for adding a server site, or for viewing, editing or deleting one held by
 * ServerSiteService. The SERVERSITE_INDEX extra chooses the mode: -1 or absent means a new entry,
 * and any other value loads that entry; remote entries are locked and get no save action. A
 * TextWatcher records whether any field changed, which handleBackKey uses to offer saving in edit
 * mode. The right action and the save dialog both go through saveSite, which checks the name, IPv4
 * address and both ports, then either inserts the new site at the front and selects it, or
 * replaces the entry at its index.
 */
package com.sydarex;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.sydarex.cloud.CloudServer;
import com.sydarex.service.ServerSiteService;
import com.sydarex.util.AlertDialogCustom;

/**
 * start mode: add new server site
 * start mode: change server site
 */
public class ServerSiteModifyActivity extends BaseActivity{

    /**
     * Intent extra holding the site's position in ServerSiteService; when it is absent the screen
     * opens in add mode.
     */
    public static final String SERVERSITE_INDEX = "SERVERSITE_INDEX";

    private EditText serverName;
    private EditText serverIp;
    private EditText serverPort;
    private EditText serverHttpPort;

    /**
     * -1 marks add mode throughout; any other value is the index that is loaded, updated or
     * removed.
     */
    private int serverSiteIndex = -1;
    /**
     * Set by any edit in a watched field and never cleared; it only matters in edit mode, where it
     * triggers the save prompt on back.
     */
    private boolean textChanged = false;
    /**
     * Copied from the loaded site; when true the fields are locked and no save or delete is
     * offered.
     */
    private boolean isRemote = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.server_adding_dialog);

        TextWatcher textWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any change marks the form dirty, even one that restores the original text.
                textChanged = true;
            }
        };

        this.serverName = (EditText)this.findViewById(R.id.serverName);
        this.serverIp = (EditText)this.findViewById(R.id.serverIp);
        this.serverPort = (EditText)this.findViewById(R.id.serverPort);
        this.serverHttpPort = (EditText)this.findViewById(R.id.httpPort);
        this.setRightActionTextColor(true);
        this.setRightActionEnable(true);

        this.serverSiteIndex = this.getIntent().getIntExtra(SERVERSITE_INDEX, -1);

        //新建
        if (this.serverSiteIndex == -1) {
            this.setActivityTitle(R.string.title_activity_newserversite);

            this.setLeftActionText(this.getString(R.string.cancel));
            this.setLeftActionShow(true);

            this.setRightActionText(this.getString(R.string.complete));
            this.setActionItemClickedCallback(this.actionItemClickedCallback);
            this.setRightActionShow(true);

            serverName.addTextChangedListener(textWatcher);
            serverIp.addTextChangedListener(textWatcher);
            serverPort.addTextChangedListener(textWatcher);
            serverHttpPort.addTextChangedListener(textWatcher);
        } else {
            //修改或查看
            this.setActivityTitle(R.string.title_activity_serversiteinfo);
            this.setLeftActionShow(true);

            // In edit mode the index must be valid for getServerSite.
            CloudServer.ServerSite serverSite = ServerSiteService.getInstance().getServerSite(this.serverSiteIndex);

            this.isRemote = serverSite.isRemote;

            serverName.setText(serverSite.name);
            serverIp.setText(serverSite.ip);
            serverPort.setText(serverSite.port);
            serverHttpPort.setText(serverSite.httpport);

            // Clearing both focusable flags blocks editing of a remote site; with no right action
            // or watchers set, nothing can be saved.
            if (this.isRemote) {
                serverName.setFocusable(false);
                serverIp.setFocusable(false);
                serverPort.setFocusable(false);
                serverHttpPort.setFocusable(false);
                serverName.setFocusableInTouchMode(false);
                serverIp.setFocusableInTouchMode(false);
                serverPort.setFocusableInTouchMode(false);
                serverHttpPort.setFocusableInTouchMode(false);
            } else {
                this.setRightActionText(this.getString(R.string.save));
                this.setActionItemClickedCallback(this.actionItemClickedCallback);
                this.setRightActionShow(true);

                // Watchers are attached only after the setText calls above, so loading the stored
                // values does not count as an edit.
                serverName.addTextChangedListener(textWatcher);
                serverIp.addTextChangedListener(textWatcher);
                serverPort.addTextChangedListener(textWatcher);
                serverHttpPort.addTextChangedListener(textWatcher);

                //修改情况下支持删除功能
                View deleteBtn = this.findViewById(R.id.delete);
                // Delete is shown only for non-remote sites.
                deleteBtn.setVisibility(View.VISIBLE);
                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialogCustom dlg = new AlertDialogCustom(ServerSiteModifyActivity.this, new AlertDialogCustom.AlertDialogButtonClicked() {
                            @Override
                            public void canceled() {
                                // Cancelling the delete dialog closes only the dialog; the edits
                                // stay on the screen.
                            }

                            @Override
                            public void confirmed() {
                                // Removes the entry by the index this screen was opened with, then
                                // closes without the save prompt.
                                ServerSiteService.getInstance().removeServerSite(ServerSiteModifyActivity.this.serverSiteIndex);
                                ServerSiteModifyActivity.this.finish();
                            }
                        });

                        dlg.setConfirmTextColor(getResources().getColor(R.color.alert_confirm_color_red));
                        dlg.setButtonText(ServerSiteModifyActivity.this.getString(R.string.cancel), ServerSiteModifyActivity.this.getString(R.string.delete));
                        dlg.setBody(ServerSiteModifyActivity.this.getString(R.string.serversite_delete_warning));
                        dlg.show();

                    }
                });

               // Places the cursor after the loaded name.
               this.serverName.setSelection(serverSite.name.length());
            }
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * Reached only from handleBackKey. "Don't save" closes and discards the edits; "save" closes
     * only when validation passes, otherwise the form stays open with the error toast.
     */
    private void showSaveDlg() {
        AlertDialogCustom dlg = new AlertDialogCustom(this, new AlertDialogCustom.AlertDialogButtonClicked() {
            @Override
            public void canceled() {
                ServerSiteModifyActivity.this.finish();
            }

            @Override
            public void confirmed() {
                if (ServerSiteModifyActivity.this.saveSite()) {
                    ServerSiteModifyActivity.this.finish();
                }
            }
        });

        dlg.setConfirmTextColor(getResources().getColor(R.color.alert_confirm_color_green));
        dlg.setButtonText(this.getString(R.string.dontsave), this.getString(R.string.save));
        dlg.setBody(this.getString(R.string.save_edit_message));
        dlg.show();
    }

    @Override
    public boolean handleBackKey()
    {
        // Add mode never prompts, so back leaves without saving even after typing. True is
        // returned only when the dialog has been shown.
        if (this.serverSiteIndex != -1 && this.textChanged) {
            this.showSaveDlg();

            return true;
        }

        return false;
    }

    private BaseActivity.ActionItemClickedCallback actionItemClickedCallback = new BaseActivity.ActionItemClickedCallback()
    {
        @Override
        public boolean rightActionClicked()
        {
            // The screen stays open when validation fails; true is returned in both cases.
            if (saveSite()) {
                finish();
            }

            return true;
        }
    };

    private boolean saveSite()
    {
        String name = serverName.getText().toString();
        String ip = serverIp.getText().toString();
        String port = serverPort.getText().toString();
        String httpport = serverHttpPort.getText().toString();

        // A name that is blank after trimming is rejected, but the untrimmed text is what gets
        // stored.
        if (name.trim().isEmpty()) {
            this.showToast(R.string.new_serversite_name_null);

            return false;
        }
        if (ip.isEmpty() || !this.verifyIPString(ip)) {
            this.showToast(R.string.new_serversite_ip_error);

            return false;
        }
        // Both ports must be present before parsing.
        if (port.isEmpty() || httpport.isEmpty()) {
            this.showToast(R.string.new_serversite_port_error);

            return false;
        }

        try {
            // Non-numeric text such as "80a" throws and reaches the catch with the same port
            // error. Values outside 1 to 65535, such as 0 or 70000, are rejected by the range
            // check.
            int iport = Integer.valueOf(port);
            int ihttpport = Integer.valueOf(httpport);
            if (1 > iport || iport > 65535 || 1 > ihttpport || ihttpport > 65535) {
                this.showToast(R.string.new_serversite_port_error);

                return false;
            }
        } catch (Exception e) {
            this.showToast(R.string.new_serversite_port_error);

            return false;
        }

        // The port strings are stored as typed, not as the parsed numbers, so "080" passes the
        // range check as 80 but is saved as "080".
        CloudServer.ServerSite serverSite = new CloudServer.ServerSite("", name, ip, port, httpport);
        if (this.serverSiteIndex == -1){
            // A new site is inserted at position 0 and selected, which shifts existing entries
            // down by one.
            ServerSiteService.getInstance().addServerSite(0, serverSite);
            ServerSiteService.getInstance().setSelected(0);
        } else
            ServerSiteService.getInstance().updateServerSite(this.serverSiteIndex, serverSite);

        return true;
    }

    private boolean verifyIPString(String ipString)
    {
        boolean bValidFlag = false;
        // Splits on a literal dot, so "1.2.3" yields three parts and fails.
        String[] ipStringSeg = ipString.split("\\.");
        if (ipStringSeg.length != 4) {
            return false;
        }

        for (int index = 0; index < 4; index++) {
            try {
                Integer iVal = Integer.valueOf(ipStringSeg[index]);
                // Comparing the number back to its text rejects leading zeros and signs: "01" and
                // "+1" both parse to 1 and fail. "256" parses but exceeds 255.
                if (iVal.toString().contentEquals(ipStringSeg[index]) && iVal >= 0 && iVal <= 255){
                    bValidFlag = true;
                } else {
                    bValidFlag = false;
                    break;
                }
            } catch (Exception e) {
                return false;
            }
        }

        // True only if all four segments passed, because any failure breaks out with the flag
        // false.
        return bValidFlag;
    }
}
