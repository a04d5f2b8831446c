/*
 * Builds the personal-account screen: it shows the signed-in user name and nickname, a logout
 * button guarded by a confirmation dialog, and a four-row menu that opens other activities. The
 * layout is wired in the ViewInit callbacks set by the constructor, so the view fields are filled
 * only once onCreatedView has run. onStart asks SettingService for user info and passes a matching
 * nickname to refNickname, both from the value returned at once and from the later callback. The
 * menu rows come from ListViewAdapter over parallel resource arrays, and a row tap reports its
 * position back through ItemButtonClicked.
 */
package com.sydarex;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydarex.cloud.CloudServer;
import com.sydarex.service.CameraPicturesService;
import com.sydarex.service.ServerSiteService;
import com.sydarex.service.SettingService;
import com.sydarex.util.AlertDialogCustom;
import com.welvelix.NotificationClient;

public class UserInfoFragment extends IndependentFragment {
    private static final String TAG = UserInfoFragment.class.getSimpleName();



    private Button logoutBtn;
    private TextView nickname;

    public UserInfoFragment() {
        mNeedsBackAction = false;
        // These callbacks are held by the base fragment; onCreatedView relies on mRootView and
        // mActivity already being set when it runs.
        mViewInit = new ViewInit() {
            @Override
            public int fragmentResource() {
                return R.layout.fragment_main_personal;
            }

            @Override
            public String titleResource() {
                return getString(R.string.title_activity_personal);
            }

            @Override
            public void onCreatedView() {
                TextView username = (TextView) mRootView.findViewById(R.id.username);
                username.setText(ServerSiteService.getInstance().getUserName());
                nickname = (TextView) mRootView.findViewById(R.id.nickname);
                // A null nickname leaves the label with the text the layout gives it; onStart may
                // fill it later through refNickname.
                String strnickname = ServerSiteService.getInstance().getNickName();
                if(strnickname != null) {
                    nickname.setText(strnickname);
                }
                logoutBtn = (Button)mRootView.findViewById(R.id.logoutBtn);
                logoutBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialogCustom dialog = new AlertDialogCustom(mActivity, new AlertDialogCustom.AlertDialogButtonClicked() {
                            @Override
                            public void canceled() {

                            }

                            @Override
                            public void confirmed() {
                                // When the password is not to be remembered it is blanked and the
                                // user info saved, so the stored copy is cleared too. After that,
                                // the pre-login flag, notification session, picture fetch flag and
                                // settings are reset before the login screen opens.
                                if (!ServerSiteService.getInstance().isSavePassword()) {
                                    ServerSiteService.getInstance().setPassWord("");
                                    ServerSiteService.getInstance().saveUserInfo();
                                }
                                ServerSiteService.getInstance().setPreLogined(false);

                                NotificationClient.getInstance().doLogout(null);

                                CameraPicturesService.getInstance().setForceFetch(true);

                                NotificationClient.getInstance().doReadAllMessage();

                                SettingService.getInstance().clear();
                                // Finishing the host activity after starting LoginActivity takes
                                // it off the back stack, so Back from the login screen does not
                                // return to this signed-out page.
                                Intent intent = new Intent(mActivity, LoginActivity.class);
                                startActivity(intent);
                                mActivity.finish();
                            }
                        });
                        // The dialog is configured after construction and shown last; the second
                        // button text belongs to the confirm action, and canceled() does nothing.
                        dialog.setConfirmTextColor(getResources().getColor(R.color.alert_confirm_color_black));
                        dialog.setButtonText(getString(R.string.cancel), getString(R.string.logout_confirm));
                        dialog.setBody(getString(R.string.logout_warning));
                        dialog.show();

                    }
                });

                ListView listView = (ListView) mRootView.findViewById(R.id.listView);
                // The adapter reads the text and icon arrays by the same position, and listTextId
                // alone sets the row count.
                ListViewAdapter adapter = new ListViewAdapter(mActivity, listTextId, listIconId);
                listView.setAdapter(adapter);

                adapter.setItemButtonClicked(new ItemButtonClicked() {
                    @Override
                    public void buttonItemClicked(int pos) {
                        // pos indexes listClass directly, so row 0 opens ChangePasswordActivity
                        // and row 3 opens HelpActivity.
                        Intent intent = new Intent(mActivity, listClass[pos]);
                        startActivity(intent);
                    }
                });
            }

            @Override
            public void onReCreatedView() {

            }
        };
    }


    /**
     * These three arrays must keep the same length and order: getCount uses listTextId's length,
     * so a longer text array would make getView or the row click index past listIconId or
     * listClass.
     */
    private int[] listTextId = new int[] {R.string.change_password, R.string.settings, R.string.about, R.string.help};
    private int[] listIconId = new int[] {R.drawable.icon_changeworld, R.drawable.icon_settings, R.drawable.icon_about, R.drawable.icon_help};
    private Class<?>[] listClass = new Class<?>[] {ChangePasswordActivity.class, SettingActivity.class, AboutActivity.class, HelpActivity.class};

    @Override
    public void onStart() {
        super.onStart();
        // The returned value and the callback are handled alike, so the nickname is shown from
        // whichever arrives; a null return just leaves it to the callback.
        CloudServer.UserInfo userInfo = SettingService.getInstance().getUserInfo(new CloudServer.UserInfoCallback() {
            @Override
            public void userInfo(CloudServer.UserInfo info, boolean isTimeout) {
                // The reply is used only if it belongs to the user shown now, as the line below.
                if(info != null  &&  info.UserName != null  &&  info.UserName.contentEquals(ServerSiteService.getInstance().getUserName())) {
                    refNickname(info.NickName);
                }
            }
        });

        if(userInfo != null &&  userInfo.UserName != null  &&  userInfo.UserName.contentEquals(ServerSiteService.getInstance().getUserName())) {
            refNickname(userInfo.NickName);
        }
    }

    /**
     * Posting to logoutBtn's queue runs the update on the UI thread, so this may be called from
     * the callback's thread. It needs logoutBtn, which only onCreatedView sets.
     */
    private void refNickname(final String name) {
        logoutBtn.post(new Runnable() {
            @Override
            public void run() {
                nickname = (TextView) mRootView.findViewById(R.id.nickname);
                nickname.setText(name);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Reports which menu row was tapped; pos is the adapter position, 0 to 3 with the arrays
     * above.
     */
    public interface ItemButtonClicked {
        void buttonItemClicked(int pos);
    }

    /**
     * Supplies one row per entry of listTextId with its label and icon, and forwards row taps to
     * the callback set through setItemButtonClicked.
     */
    class ListViewAdapter extends BaseAdapter {

        private int[] listTextId;
        private int[] listIconId;
        private Context context;

        public ListViewAdapter(Context context, int[] listTextId, int[] listIconId) {
            this.listTextId = listTextId;
            this.listIconId = listIconId;
            this.context = context;
        }

        private ItemButtonClicked callback = null;

        public void setItemButtonClicked (ItemButtonClicked callback) {
            this.callback = callback;
        }

        @Override
        public int getCount() {
            return listTextId.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the boxed string resource id, not the resolved text.
            return listTextId[position] ;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Every row reports disabled, so the ListView does not treat rows as selectable items;
         * taps reach the callback only through the click listener that getView sets on each row
         * view.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // getString and getResources here come from the enclosing fragment, since this is an
            // inner class.
            String bean = getString(listTextId[position]);
            LayoutInflater inflater = LayoutInflater.from(context);
            final ViewHolder viewHolder;
            if (convertView == null) {
                // A null convertView means there is no row to recycle: one is inflated and its
                // child views are cached in a ViewHolder on its tag, so recycled rows skip the
                // findViewById calls.
                convertView = inflater.inflate(R.layout.list_item_button, null);
                viewHolder = new ViewHolder();
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.item_tv);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);

                viewHolder.topLine = (FrameLayout)convertView.findViewById(R.id.segment);
                viewHolder.bottomLine = (FrameLayout)convertView.findViewById(R.id.segmentEnd);

                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // A row layout without item_tv leaves tvName null; text, icon and dividers then stay
            // as inflated.
            if (viewHolder.tvName != null) {
                viewHolder.tvName.setText(bean);
                viewHolder.icon.setImageDrawable(getResources().getDrawable(listIconId[position]));
                // Both dividers are set on every bind, so a recycled row does not keep what an
                // earlier position set.
                if(position == 0) {
                    viewHolder.topLine.setVisibility(View.GONE);
                } else {
                    viewHolder.topLine.setVisibility(View.VISIBLE);
                }
                // Trace for four rows: row 0 hides its top line, rows 1 to 3 show it, and only row
                // 3 (length minus one) shows the bottom line.
                if(position == listTextId.length - 1  ) {
                    viewHolder.bottomLine.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.bottomLine.setVisibility(View.GONE);
                }
            }

            // A new listener is set on each bind, so a recycled view reports its current position
            // rather than the one it was created for; with no callback set, a tap does nothing.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(callback != null) {
                        callback.buttonItemClicked(position);
                    }
                }
            });

            return convertView;
        }

        /**
         * Holds a row's child views on the row's tag for reuse.
         */
        class ViewHolder {
            TextView tvName;
            ImageView icon;
            FrameLayout topLine;
            FrameLayout bottomLine;
        }

    }

}
