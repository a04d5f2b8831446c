/*
 * Drives a camera search panel inside a root view given to setRootView, which looks up every view
 * and so must run before the other methods. Submitting non-empty text disables the field, shows
 * progress and asks CloudServer for matching cameras. netWorkCallback stores the result, marks
 * each camera's subscribed flag from SubscribeService on the UI thread, and builds a new adapter
 * whose button clicks go to the owner's ItemButtonClicked. addSubscribeList and
 * removeSubscribeList let the owner flip those flags in the current results. A snapshot listener
 * redraws the list while the root view is attached.
 */
package com.sydarex.util;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sydarex.R;
import com.sydarex.cloud.CloudServer;
import com.sydarex.cloud.CloudServer.CameraNode;
import com.sydarex.cloud.CloudServer.GroupNode;
import com.sydarex.cloud.CloudServer.NetWorkCallback;
import com.sydarex.service.CameraPicturesService;
import com.sydarex.service.CameraPicturesService.CameraSnapshotCallback;
import com.sydarex.service.SubscribeService;
import com.sydarex.util.GroupOrCameraListAdapter.ItemButtonClicked;

import java.util.ArrayList;
import java.util.List;

public class CameraSearchView {
	private static final String TAG = "CameraSearchView";
	
	private View rootView;
	private View clearBtn;
	private View cancelBtn;
	private EditText searchText;
	private View progress;
	private View searchResualtView;
	private SwipeListView searchListView;
	private Context context;
	private CloudServer cloudServer = null;
	private GroupOrCameraListAdapter adapter;
	private CameraSearchCallback cameraSearchCallback;
	
	/**
	 * Replaced by each search result and null until the first one arrives, so addSubscribeList and
	 * removeSubscribeList need a result to have been delivered.
	 */
	private List<CameraNode> searchCameraList;
	private List<GroupNode> searchGroupNodeList;
	
	public CameraSearchView(Context c) {
		this.context = c;
	}
	
	public void setListItemSwipEnable(boolean enableSwipe) {
		searchListView.setSwipEnable(false);
	}
	
	public void setCameraSearchCallback(CameraSearchCallback callback) {
		cameraSearchCallback = callback;
	}
	
	public void setRootView(View root) {
		rootView = root;
		
		searchResualtView = rootView.findViewById(R.id.searchResualtView);
		progress = rootView.findViewById(R.id.searchProgress);
		
		cancelBtn = rootView.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hiddenKeyboard();
				if (cameraSearchCallback != null)
					cameraSearchCallback.cancelClicked();
			}
		});
		
		searchText = (EditText)rootView.findViewById(R.id.searchText);
		searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchText.setInputType(InputType.TYPE_CLASS_TEXT);
		searchText.setSingleLine(true);
		searchText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL covers an Enter key with no IME action. Empty text is ignored, and the
				// field, once disabled, is re-enabled in the result callback or by
				// requestSearchTextFocus.
				if(actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
					String searchStr = searchText.getText().toString();
					if (!searchStr.isEmpty()) {
						searchText.setEnabled(false);
						searchListView.resetSwipeItem();
						showProgressView(R.string.loading_text, true);
						cloudServer.getSearchCameraList(searchStr,"", netWorkCallback);
					}
				}
				
				return true;
			}
		});
		
		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {	
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable text) {
				// Any edit hides the previous results, so the list shown never lags behind a
				// changed query.
				searchResualtView.setVisibility(View.GONE);
			}	
		});
		
		clearBtn = rootView.findViewById(R.id.clearBtn);
		clearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Setting the text to "" also triggers afterTextChanged, which hides the results
				// before the keyboard is forced open.
				cleanSearchList();
				searchText.requestFocus();
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(searchText, InputMethodManager.SHOW_FORCED);
			}
		});
		
		searchListView = (SwipeListView)rootView.findViewById(R.id.searchListView);
		
		cloudServer = CloudServer.getInstance();
		// Registered while the root view is attached, so a closed screen is not kept by the
		// service; redraws the results when a snapshot URL arrives.
		rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				CameraPicturesService.getInstance().addCameraSnapshotCallback(snapshotCallback);
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				CameraPicturesService.getInstance().removeCameraSnapshotCallback(snapshotCallback);
			}
		});
	}
	
	public void cleanSearchList() {
		searchText.setText("");
	}
	
	/**
	 * Re-enables the field at once, but requests focus and the forced keyboard 200 ms later
	 * through the field's message queue.
	 */
	public void requestSearchTextFocus() {
		searchText.setEnabled(true);
		searchText.postDelayed(new Runnable() {
			@Override
			public void run() {
				searchText.requestFocus();
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(searchText, InputMethodManager.SHOW_FORCED);
			}
		}, 200);
	}
	
	/**
	 * Disabling the field is the only step taken here, with no call to the input method manager.
	 */
	public void hiddenKeyboard() {
		searchText.setEnabled(false);
	}
	
	public List<CameraNode> getSearchCameraList() {
		return searchCameraList;
	}
	
	public void setItemButtonClicked(ItemButtonClicked callback) {
		itemButtonClicked = callback;
	}
	
	/**
	 * For each given camera, clears the flag on the first matching search result, both on the node
	 * and in the adapter; the cost is the size of one list times the size of the other.
	 */
	public void removeSubscribeList(List<CameraNode> cameraList) {
		for(int i=0; i < cameraList.size(); i++) {
			CameraNode node = cameraList.get(i);
			for(int j=0; j < searchCameraList.size(); j++) {
				CameraNode tnode = searchCameraList.get(j);
				if (node.isSameCamera(tnode)) {
					tnode.setSubscribe(false);
					adapter.setSubscribe(tnode, false);
					break;
				}
			}
		}
	}
	
	public void addSubscribeList(List<CameraNode> cameraList) {
		for(int i=0; i < cameraList.size(); i++) {
			CameraNode node = cameraList.get(i);
			for(int j=0; j < searchCameraList.size(); j++) {
				CameraNode tnode = searchCameraList.get(j);
				if (node.isSameCamera(tnode)) {
					tnode.setSubscribe(true);
					adapter.setSubscribe(tnode, true);
					break;
				}
			}
		}
	}
	
	
	
	/**
	 * Posting to the progress view's queue lets network callbacks call this from any thread; the
	 * text is set even when hiding.
	 */
	public void showProgressView(final int resId, final boolean show) {
		progress.post(new Runnable() {
			@Override
			public void run() {
				TextView progressText = (TextView)progress.findViewById(R.id.progressText);
				progressText.setText(resId);
				progress.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
	}
	
	
	/**
	 * Any snapshot URL redraws the whole list on the UI thread, whatever devChnId it is for.
	 */
	private CameraSnapshotCallback snapshotCallback = new CameraSnapshotCallback() {
		@Override
		public void cameraSnapshotUrlReady(String devChnId, String url) {
			if (adapter != null) {
				searchListView.post(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}	
		}	
	};	
	
	private ItemButtonClicked itemButtonClicked = null;
	
	private NetWorkCallback netWorkCallback = new NetWorkCallback() {
		
		@Override
		public void groupNodeListReady(ArrayList<GroupNode> groupNodeList, boolean succed) {
		}
		
		@Override
		public void groupCameraListReady(final GroupNode gNode, final ArrayList<CameraNode> cameraList, 
				final ArrayList<GroupNode> groupNodeList, boolean pushable) {
			
			// The fields are assigned on the callback's thread, and the posted runnable reads them
			// when it runs, not the parameters.
			searchCameraList = cameraList;
			searchGroupNodeList = groupNodeList;
			
			searchText.post(new Runnable() {
				@Override
				public void run() {
				
					// Looks up each camera in SubscribeService by the same combined id used as its
					// map key, so the flags reflect the service's last fetched list.
					for(int i=0; i < searchCameraList.size(); i++) {
						String devChnId = searchCameraList.get(i).getDevChnIdAndGroupId();
						searchCameraList.get(i).setSubscribe(SubscribeService.getInstance().isSubscribe(devChnId));
					}
					
					showProgressView(R.string.loading_text, false);
					searchResualtView.setVisibility(View.VISIBLE);
					
					int size = searchCameraList.size();
					Log.d(TAG, "Search camera size: " + size);

					// A new adapter is built per non-empty result; an empty result hides the list
					// but leaves adapter pointing at the earlier one.
					if (size > 0) {
						searchListView.setVisibility(View.VISIBLE);
						adapter = new GroupOrCameraListAdapter(context, searchGroupNodeList, searchCameraList, false, true);
						adapter.setItemButtonClicked(new GroupOrCameraListAdapter.ItemButtonClicked() {

							@Override
							public void liveButtonClicked(int cameraPos, int itemPos) {
								// Each forwarded click first closes any open swipe item, while
								// group clicks are passed on without doing so.
								searchListView.resetSwipeItem();
								if (itemButtonClicked != null)
									itemButtonClicked.liveButtonClicked(cameraPos, itemPos);
							}

							@Override
							public void recordButtonClicked(int cameraPos,
									int itemPos) {
								searchListView.resetSwipeItem();
								if (itemButtonClicked != null)
									itemButtonClicked.recordButtonClicked(cameraPos, itemPos);
							}

							@Override
							public void subscribeButtonClicked(int cameraPos, int itemPos, boolean cancel) {
								searchListView.resetSwipeItem();
								if (itemButtonClicked != null)
									itemButtonClicked.subscribeButtonClicked(cameraPos, itemPos, cancel);
							}

							@Override
							public void groupNodeClicked(int groupPos, int itemPos) {
								if (itemButtonClicked != null)
									itemButtonClicked.groupNodeClicked(groupPos, itemPos);
							}

							// Long presses are consumed here and not forwarded.
							@Override
							public void cameraLongPressed(int cameraPos, int itemPos) {
								
							}
						});
						searchListView.setAdapter(adapter);
					} else {
						searchListView.setVisibility(View.GONE);
					}
					// Re-enables input only after the result has been applied, matching the
					// disable done when the search was submitted.
					searchText.setEnabled(true);
				}
			});
		}
	};

	public interface CameraSearchCallback {
		public void cancelClicked();
	}
}
