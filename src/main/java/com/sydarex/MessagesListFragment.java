/*
 * Shows the message list kept by the MessageService singleton, reading rows by position straight
 * from the service. Tapping a row opens a detail activity with that message serialized into a
 * Bundle. A long press remembers the message id and opens an activity-level panel that marks it
 * read or deletes it. Service change events and camera snapshot arrivals are posted to the main
 * thread to refresh the unread count in the title, the edit action and the rows. Callbacks
 * registered in onCreatedView are removed in onDestroy, while onStart and onStop set up and tear
 * down the right action button.
 */
package com.sydarex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydarex.service.CameraPicturesService;
import com.sydarex.service.MessageService;
import com.sydarex.util.ScaleImageLoader;
import com.welvelix.NotificationClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MessagesListFragment extends IndependentFragment {
    private final static String TAG = "MessagesListFragment";
    private ListViewAdapter adapter;
    private ListView listView;
    /**
     * Id of the message picked by a long press; -1 means no message is picked.
     */
    private long optMessageId = -1;

    public MessagesListFragment() {
        mNeedsBackAction = false;
        // The ViewInit hooks supply the layout and title; onCreatedView registers the service
        // callbacks and wires up the list, while onReCreatedView only refreshes the title.
        mViewInit = new BaseFragment.ViewInit() {
            @Override
            public int fragmentResource() {
                return R.layout.fragment_messageslist;
            }

            @Override
            public String titleResource() {
                return getString(R.string.title_activity_message);
            }

            @Override
            public void onCreatedView() {
                // updateTitle only posts a runnable, so when this runs on the main thread the
                // adapter assigned below is already set by the time the runnable reads it.
                MessageService.getInstance().addEventCallback(callback);
                updateTitle();

                listView = (ListView) mRootView.findViewById(R.id.listView);
                adapter = new ListViewAdapter(mActivity);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        Intent intent = new Intent(mActivity, MessageShowActivity.class);
                        // Row position is used directly as the service index, matching the
                        // adapter, which reads the same service by index.
                        MessageService.MessageInfo info = MessageService.getInstance().getMessageByIndex(position);
                        Bundle msgInfo = new Bundle();
                        // The message travels as a Serializable under "MESSAGE_INFO", nested in a
                        // Bundle that is itself the intent extra.
                        msgInfo.putSerializable("MESSAGE_INFO", info);
                        intent.putExtra("com.welvelix.washi.EXTRA_MESSAGE", msgInfo);
                        mActivity.startActivity(intent);
                    }
                });
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // Remember the pressed row's message so the read and delete options act
                        // on it even if the list shifts while the panel is open.
                        optMessageId = MessageService.getInstance().getMessageByIndex(position).getId();
                        showItemOptView(true);
                        return true;
                    }
                });
                // When a snapshot URL arrives, the rows are redrawn so they can show the new
                // picture.
                CameraPicturesService.getInstance().addCameraSnapshotCallback(snapshotCallback);
                initItemOptView();
            }

            @Override
            public void onReCreatedView() {
                updateTitle();
            }
        };
    }

    private void initItemOptView() {
        // The panel is looked up in the activity's views, not in mRootView; tapping its backdrop
        // just closes it.
        itemOperator = mActivity.findViewById(R.id.itemOperater);
        itemOperator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showItemOptView(false);
            }
        });
        View itemRead = itemOperator.findViewById(R.id.itemRead);
        itemRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // optMessageId is -1 when no row was long-pressed; showItemOptView(false) resets
                // it, so the option panel acts on one row at a time.
                if (optMessageId != -1) {
                    MessageService.getInstance().makeMessageReadById(optMessageId);
                }
                showItemOptView(false);
            }
        });

        View itemDelete = itemOperator.findViewById(R.id.itemDelete);
        itemDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (optMessageId != -1) {
                    // Deletion goes by id, not by position, so it removes the pressed message even
                    // if rows moved meanwhile.
                    MessageService.getInstance().deleteMessageById(optMessageId);
                }
                showItemOptView(false);
            }
        });
    }

    private View itemOperator;

    /**
     * Hiding the panel always clears the selected message.
     */
    private void showItemOptView(boolean show) {
        // Both the outer panel and its inner messageOptView are toggled together, so neither is
        // left visible alone.
        itemOperator.setVisibility(show ? View.VISIBLE : View.GONE);
        View messageOptView = itemOperator.findViewById(R.id.messageOptView);
        messageOptView.setVisibility(show? View.VISIBLE: View.GONE);
        if (!show) {
            optMessageId = -1;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Opening the list marks all messages read through NotificationClient, then turns the
        // right action into a coloured "edit" button wired to this fragment.
        NotificationClient.getInstance().doReadAllMessage();
        mActivity.setRightActionTextColor(true);
        mActivity.setRightActionText(R.string.message_edit);
        mActivity.setRightActionShow(true);
        mActivity.setActionItemClickedCallback(actionItemClickedCallback);
    }

    @Override
    public void onStop() {
        // Hiding the panel here also clears optMessageId; the right action is re-enabled because
        // updateTitle disables it while the list is empty, and that state must not leak to other
        // screens.
        showItemOptView(false);
        mActivity.setRightActionShow(false);
        mActivity.setActionItemClickedCallback(null);
        mActivity.setRightActionEnable(true);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registrations in onCreatedView so the services stop calling into a
        // destroyed fragment.
        MessageService.getInstance().removeEventCallback(callback);
        CameraPicturesService.getInstance().removeCameraSnapshotCallback(snapshotCallback);
    }

    private BaseActivity.ActionItemClickedCallback actionItemClickedCallback = new BaseActivity.ActionItemClickedCallback() {
        @Override
        public boolean rightActionClicked() {
            // The right action opens the message editor.
            Intent intent = new Intent(mActivity, MessageEditActivity.class);
            startActivity(intent);
            return true;
        }
    };

    /**
     * Every kind of change refreshes the title, the edit action and the list the same way; the
     * message id is not used.
     */
    MessageService.EventChangedCallback callback = new MessageService.EventChangedCallback() {
        @Override
        public void eventAdded(long messageId) {
            updateTitle();
        }

        @Override
        public void eventRemoved(long messageId) {
            updateTitle();
        }

        @Override
        public void eventModified(long messageId) {
            updateTitle();
        }
    };

    private void updateTitle() {
        // Service events may arrive on any thread, so the work is posted to the main-looper
        // handler; when the fragment is not visible nothing is updated.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isVisible()) {
                    // With no messages there is nothing to edit, so the edit action is disabled.
                    if (MessageService.getInstance().count() == 0)
                        mActivity.setRightActionEnable(false);
                    else
                        mActivity.setRightActionEnable(true);
                    int count = MessageService.getInstance().unReadCount();
                    String title = getString(R.string.title_activity_message);
                    // With 3 unread messages the title becomes the base title followed by "(3)";
                    // with none it stays unchanged.
                    if (count > 0)
                        title += "(" + count + ")";
                    mActivity.setActivityTitle(title);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private CameraPicturesService.CameraSnapshotCallback snapshotCallback = new CameraPicturesService.CameraSnapshotCallback() {
        @Override
        public void cameraSnapshotUrlReady(String devChnId, String url) {
            // adapter is null until onCreatedView runs, and snapshots arriving before then are
            // ignored; the refresh is posted to the list view so it runs on the UI thread.
            if (adapter != null) {
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    };

    /**
     * Adapter whose count and items come live from MessageService, plus an optional select mode
     * that tracks chosen rows by position.
     */
    public static class ListViewAdapter extends BaseAdapter {

        private Context context;
        private boolean selectMode = false;
        /**
         * Holds row positions, not message ids.
         */
        private List<Integer> selectedList = new ArrayList<>();
        private SelectedCallback callback;

        public interface SelectedCallback {
            void selectedCountChanged(int selectCount);
        }

        public void setCallback(SelectedCallback callback) {
            this.callback = callback;
        }

        public ListViewAdapter(Context context) {
            this.context = context;
        }

        public void setSelectMode(boolean value) {
            selectMode = value;
        }

        /**
         * Selecting all fills positions 0 to count-1, for example [0, 1, 2, 3] for four messages;
         * deselecting empties the list, and either way the rows and the callback are told the new
         * count.
         */
        public void setSelectAll(boolean selected) {
            selectedList.clear();
            if (selected) {
                int count = getCount();
                for (int i = 0; i < count; i++)
                    selectedList.add(i);
            }
            notifyDataSetChanged();
            if (callback != null)
                callback.selectedCountChanged(selectedList.size());
        }

        public boolean isSelected(int index) {
            return selectedList.contains(index);
        }

        public void setSelected(int index, boolean select) {
            if (select)
                selectedList.add(index);
            else
                selectedList.remove((Integer) index);
            notifyDataSetChanged();
            if (callback != null)
                callback.selectedCountChanged(selectedList.size());
        }

        public int selectedCount() {
            return selectedList.size();
        }

        public List<Integer> getSelectedList() {
            return selectedList;
        }

        public boolean allSelected() {
            // True when the number of selected positions equals the current message count, which
            // includes an empty list with nothing selected.
            return selectedList.size() == getCount();
        }

        @Override
        public int getCount() {
            return MessageService.getInstance().count();
        }

        @Override
        public Object getItem(int position) {
            return MessageService.getInstance().getMessageByIndex(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it does not follow a message if rows shift.
            return position;
        }

        private class ViewHolder {
            private View unreadFlag;
            private TextView title;
            private TextView time;
            private TextView chnName;
            private ImageView camPic;
            private View segmentEnd;
            private View segment;
            private CheckBox checkView;
        }

        /**
         * Shared field reassigned on every getView call; it only holds the holder of the row being
         * bound.
         */
        private ViewHolder holder;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MessageService.MessageInfo info = MessageService.getInstance().getMessageByIndex(position);
            LayoutInflater inflater = LayoutInflater.from(context);
            // New rows are inflated and their child views cached in a ViewHolder stored as the
            // tag; recycled rows take the holder back from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_message, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.chnName = (TextView) convertView.findViewById(R.id.chnName);
                holder.unreadFlag = convertView.findViewById(R.id.unreadFlag);
                holder.camPic = (ImageView) convertView.findViewById(R.id.camPic);
                holder.segmentEnd = convertView.findViewById(R.id.segmentEnd);
                holder.segment = convertView.findViewById(R.id.segment);
                holder.checkView = (CheckBox) convertView.findViewById(R.id.item_cb);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // INVISIBLE keeps the flag's space, so read and unread rows stay aligned.
            holder.unreadFlag.setVisibility(info.getIsRead() ? View.INVISIBLE : View.VISIBLE);
            holder.title.setText(info.getSource());
            holder.chnName.setText(info.getChnName());
            holder.time.setText(formatDateTime(info.getEventTime()));
            // With three rows, row 0 hides the top separator, and only row 2 shows the end
            // separator.
            if (position == MessageService.getInstance().count() - 1)
                holder.segmentEnd.setVisibility(View.VISIBLE);
            else
                holder.segmentEnd.setVisibility(View.GONE);
            if (position == 0)
                holder.segment.setVisibility(View.GONE);
            else
                holder.segment.setVisibility(View.VISIBLE);
            // Snapshot lookup is keyed by the message's device channel id; an empty string means
            // no picture is known yet.
            final String camPic = CameraPicturesService.getInstance().getSnapshot(
                    info.getTarChn().getDevChnId());
            if (!camPic.isEmpty()) {
                final ImageView imgView = holder.camPic;
                // Layout params are read when the runnable runs, 10 ms later, and the image is
                // loaded scaled to that width and height.
                imgView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final ViewGroup.LayoutParams params = imgView
                                .getLayoutParams();
                        ScaleImageLoader.DisplayImage(camPic,
                                imgView, params.width, params.height);
                    }
                }, 10);
            } else {
                // No picture yet: the row does not keep the one of the message it showed before.
                holder.camPic.setImageDrawable(null);
            }
            // In select mode the checkbox mirrors whether this position is in selectedList;
            // otherwise it is hidden and takes no space.
            if (selectMode) {
                holder.checkView.setVisibility(View.VISIBLE);
                holder.checkView.setChecked(isSelected(position));
            } else
                holder.checkView.setVisibility(View.GONE);
            return convertView;
        }

        /**
         * Formats an event time relative to the current date: today gives "HH:mm", yesterday gives
         * the localized word plus time, earlier days within the last week give the weekday name
         * plus time, and anything else gives the full date.
         */
        private String formatDateTime(long milTime) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(milTime);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            // Calendar numbers weekdays Sunday = 1 to Saturday = 7.
            int week = cal.get(Calendar.DAY_OF_WEEK);
            // DAY_OF_WEEK is Sunday = 1 .. Saturday = 7; map to Monday = 1 .. Sunday = 7
            week = week - 1;
            // Sunday becomes 0 after the shift, so it wraps to 7.
            if (week == 0)
                week = 7;
            Calendar cur = Calendar.getInstance();
            cur.setTimeInMillis(System.currentTimeMillis());
            int curyear = cur.get(Calendar.YEAR);
            int curmonth = cur.get(Calendar.MONTH) + 1;
            int curday = cur.get(Calendar.DAY_OF_MONTH);
            String dateStr = "";
            // Only the same year and month count as recent, and then only days after curday - 7;
            // with today the 15th, the 9th is shown as a weekday but the 8th as a full date, and
            // any day of the previous month always gets a full date.
            if (year == curyear && (month == curmonth)
                    && day > (curday - 7)) {
                if (day == curday)
                    dateStr = String.format("%02d", hour) + ":"
                            + String.format("%02d", minute);
                else if (day == (curday - 1)) {
                    dateStr = context.getString(R.string.yesterday)
                            + String.format(" %02d", hour) + ":"
                            + String.format("%02d", minute);
                } else {
                    // week is always between 1 and 7 here, so one of the cases sets weekRes.
                    int weekRes = 0;
                    switch (week) {
                        case 1:
                            weekRes = R.string.monday;
                            break;
                        case 2:
                            weekRes = R.string.tuesday;
                            break;
                        case 3:
                            weekRes = R.string.wednesday;
                            break;
                        case 4:
                            weekRes = R.string.thursday;
                            break;
                        case 5:
                            weekRes = R.string.friday;
                            break;
                        case 6:
                            weekRes = R.string.saturday;
                            break;
                        case 7:
                            weekRes = R.string.sunday;
                            break;
                    }
                    String weekStr = context.getString(weekRes);
                    dateStr = weekStr + String.format(" %02d", hour) + ":"
                            + String.format("%02d", minute);
                }
            } else {
                // Month 3, day 8, 14:05 gives the year followed by "/03/08 14:05".
                dateStr = year + String.format("/%02d", month)
                        + String.format("/%02d", day)
                        + String.format(" %02d", hour) + ":"
                        + String.format("%02d", minute);
            }
            return dateStr;
        }
    }

    /**
     * Main-looper handler used by updateTitle; it is a field initializer, so it exists before the
     * constructor body or any callback runs.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
}
