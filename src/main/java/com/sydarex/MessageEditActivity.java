/*
 * A select-mode screen over the message list: the user picks messages, then marks them read or
 * deletes them, and the activity closes. The left action toggles select-all and the right action
 * cancels. A MessageService event callback, added in onCreate and removed in onDestroy, refreshes
 * the unread count in the title, the list and the button state on any add, remove or modify.
 * Selection changes reported by the adapter drive the enable state of both buttons and the left
 * action's label.
 */
package com.sydarex;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydarex.service.MessageService;

import java.util.List;

public class MessageEditActivity extends BaseActivity {
    private static final String TAG = "MessageEditActivity";
    /**
     * All three events do the same full refresh; the message id is not used.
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
    private ActionItemClickedCallback actionItemClickedCallback = new ActionItemClickedCallback() {
        @Override
        public boolean rightActionClicked() {
            finish();
            return true;
        }
    };

    private View progressView;
    private ListView listView;
    private MessagesListFragment.ListViewAdapter adapter;
    View makeRead, makeDelete;
    /**
     * Bound to the main looper; title refreshes and the read and delete work are posted here.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message_edit);
        setLeftActionShow(true);
        setLeftActionText(R.string.message_opt_selectAll);

        // updateTitle runs before the adapter exists below. It only posts its work, and the post
        // runs after onCreate has assigned adapter.
        MessageService.getInstance().addEventCallback(callback);
        updateTitle();

        setRightActionTextColor(true);
        setRightActionText(R.string.cancel);
        setRightActionShow(true);
        setActionItemClickedCallback(actionItemClickedCallback);

        listView = (ListView) findViewById(R.id.listView);
        adapter = new MessagesListFragment.ListViewAdapter(this);
        adapter.setSelectMode(true);
        adapter.setCallback(new MessagesListFragment.ListViewAdapter.SelectedCallback() {
            @Override
            public void selectedCountChanged(int count) {
                refBtnStatus();
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row flips its selection; the adapter reports the new count through
                // selectedCountChanged.
                adapter.setSelected(position, !adapter.isSelected(position));
            }
        });

        makeRead = findViewById(R.id.makeRead);
        makeRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The progress text is set first and the work is posted to run after this click
                // returns; the activity then finishes without waiting for any reply.
                showProgressView(R.string.message_opt_read_tip);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        makeMessageRead();
                        finish();
                    }
                });
            }
        });

        makeDelete = findViewById(R.id.makeDelete);
        makeDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressView(R.string.message_opt_delete_tip);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deleteMessage();
                        finish();
                    }
                });
            }
        });

        progressView = findViewById(R.id.progressView);
    }

    private void showProgressView(int id) {
        TextView textView = (TextView) progressView.findViewById(R.id.progressText);
        textView.setText(id);
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MessageService.getInstance().removeEventCallback(callback);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Selects everything unless everything is already selected, in which case it clears the
     * selection.
     */
    @Override
    public boolean leftActionClicked() {
        adapter.setSelectAll(!adapter.allSelected());
        return true;
    }

    /**
     * Both buttons are enabled only with at least one selection. The label offers "cancel select
     * all" only when the list is non-empty and fully selected, so an empty list keeps the plain
     * label.
     */
    private void refBtnStatus() {
        if (adapter.selectedCount() > 0) {
            makeRead.setEnabled(true);
            makeDelete.setEnabled(true);
        } else {
            makeRead.setEnabled(false);
            makeDelete.setEnabled(false);
        }

        if (adapter.getCount() != 0 && adapter.allSelected())
            setLeftActionText(R.string.message_opt_selectAll_cancel);
        else
            setLeftActionText(R.string.message_opt_selectAll);
    }

    /**
     * With three unread messages the title becomes the message title followed by "(3)"; with none
     * it stays plain.
     */
    private void updateTitle() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int unReadNum = MessageService.getInstance().unReadCount();
                String title = MessageEditActivity.this.getString(R.string.title_activity_message);
                if (unReadNum > 0)
                    title = title + "(" + unReadNum + ")";
                MessageEditActivity.this.setActivityTitle(title);

                adapter.notifyDataSetChanged();
                refBtnStatus();
            }
        });
    }

    /**
     * A full selection uses the single delete-all call; otherwise the adapter's selected list is
     * passed on.
     */
    private void deleteMessage() {
        if (adapter.allSelected())
            MessageService.getInstance().deleteAllMessages();
        else {
            List<Integer> selectedList = adapter.getSelectedList();
            MessageService.getInstance().deleteMessageList(selectedList);
        }
    }

    /**
     * Same split as deleteMessage: select-all uses makeAllMessagesRead, otherwise only the
     * selected list is marked.
     */
    private void makeMessageRead() {
        if (adapter.allSelected())
            MessageService.getInstance().makeAllMessagesRead();
        else {
            List<Integer> selectedList = adapter.getSelectedList();
            MessageService.getInstance().makeMessageListRead(selectedList);
        }
    }
}
