/*
 * Shows the server sites held by ServerSiteService as a list, marks the selected one, and writes
 * the user's choice back to that service. Tapping a row selects it, its info button opens
 * ServerSiteModifyActivity for that index, and the add button opens the same screen without an
 * index. The right action drops the remote sites and fetches them again from CloudServer for the
 * stored username. initServerList rebuilds the list and a new adapter from the service on create,
 * on resume and after each refresh, and the selection is saved on resume and on destroy.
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sydarex.cloud.CloudServer;
import com.sydarex.service.ServerSiteService;

import java.util.ArrayList;

public class LoginSettingActivity extends BaseActivity {
	
	private static final String TAG = "LoginSettingActivity";
	
    /**
     * Caches a row's checkmark, divider and name views, so recycled rows skip the lookups.
     */
    private static class ViewHolder{
    	View cb;
    	View segment;
    	TextView tvName;
    } 

    private ListViewAdapter adapter;
	private ListView listView;
	private View addButton;
	private ArrayList<String> serverList = new ArrayList<String>();
	/**
	 * Main-looper handler used to rebuild the list after a cloud fetch, since the list view must
	 * be changed on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	
	private View mProgressView;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	setContentView(R.layout.activity_loginsetting);

    	setLeftActionShow(true);
    	setActivityTitle(R.string.title_activity_setting);

    	listView = (ListView) findViewById(R.id.listView);
    	addButton = findViewById(R.id.button);
    	mProgressView = findViewById(R.id.ref_progress);

    	addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(LoginSettingActivity.this, ServerSiteModifyActivity.class);
			    startActivity(intent);
			}
		});

    	initServerList();

    	setRightActionTextColor(true);
    	setRightActionText(R.string.update);
    	setRightActionShow(true);
    	setActionItemClickedCallback(actionItemClickedCallback);
    }
	
	private ActionItemClickedCallback actionItemClickedCallback = new ActionItemClickedCallback() {
		
		@Override
		public boolean rightActionClicked() {
			mProgressView.setVisibility(View.VISIBLE);
			// Remote sites are removed before the fetch, so the returned sites are not added on
			// top of the old remote ones.
			ServerSiteService.getInstance().removeAllRemoteSite();
            CloudServer cloudServer = new CloudServer(ServerSiteService.getInstance().getUserName());
            cloudServer.getServerSiteList(new CloudServer.ServerSiteListCallback() {
				
				@Override
				public void serverSiteListReady(ArrayList<CloudServer.ServerSite> serverSiteList, boolean timeout) {
					
					int count = serverSiteList.size();
					
					for (int i = 0; i < count; i++) {
						ServerSiteService.getInstance().addServerSite(serverSiteList.get(i));
					}
					
					// If nothing was selected and the fetch returned sites, the first one becomes
					// the selection; an existing selection is kept.
					if(count > 0 && ServerSiteService.getInstance().getSelectedIndex() < 0) {
						ServerSiteService.getInstance().setSelected(0);
					}
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							initServerList();
							mProgressView.setVisibility(View.GONE);
						}
					});
					if(timeout) {
						showToast(R.string.root_group_timeout);
					}
				}
			});
			
			return true;
		}
	};
	
	class ListViewAdapter extends BaseAdapter {

		private ArrayList<String> list;
		private int selectedIndex = -1;
		private Context context;
		
		public ListViewAdapter(Context context, ArrayList<String> list) {
		    this.list = list;
		    this.context = context;
		}
		
    	public int getSelected() {
    		return selectedIndex;
    	}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Rows are disabled for the list's own item clicks, and each row's click listener set in
		 * getView does the selecting instead.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		public boolean getChecked(int position) {
			return position == selectedIndex;
		}

		public void setChecked(int position) {
			// Redraws the rows so that only the row at position shows its checkmark; -1 shows
			// none.
			selectedIndex = position;
			
			notifyDataSetChanged();
		}


		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			String bean = list.get(position);
			ViewHolder holder;
			
			LayoutInflater inflater = LayoutInflater.from(context);
			
	        if (convertView == null){
	        	
	            convertView = inflater.inflate(R.layout.listitem_login_setting, null);
	            holder = new ViewHolder();
	            
	            holder.cb = convertView.findViewById(R.id.item_cb);
	            holder.tvName = (TextView) convertView.findViewById(R.id.item_tv);
	            holder.segment = convertView.findViewById(R.id.segment);

	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }

	        // recycled rows show a different position, so the listeners are bound on every call
	        convertView.findViewById(R.id.infoBtn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(LoginSettingActivity.this, ServerSiteModifyActivity.class);
					// The row position is passed as the site index, which matches because
					// initServerList builds the list in service order.
					intent.putExtra(ServerSiteModifyActivity.SERVERSITE_INDEX, position);
				    startActivity(intent);
				}
			});
	        convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The adapter shows the new checkmark at once and the service records the
					// choice, which is written to storage on the next resume or destroy.
					setChecked(position);
					ServerSiteService.getInstance().setSelected(position);
				}
			});
	        
	        holder.tvName.setText(bean);
	        
	        // The first row has no divider above it.
	        if(position == 0) {
	        	holder.segment.setVisibility(View.GONE);
	        } else {
	        	holder.segment.setVisibility(View.VISIBLE);
	        }

	        holder.cb.setVisibility(selectedIndex == position ? View.VISIBLE : View.INVISIBLE);

	        return convertView;
		}
	}
	
	private void saveServer() {
		
		ServerSiteService.getInstance().saveServerSite();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter holds the latest selection, including taps made after the last
		// initServerList, so it is written back before saving.
		int selected =adapter.getSelected();
		ServerSiteService.getInstance().setSelected(selected);

		saveServer();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding on resume picks up sites added or changed in ServerSiteModifyActivity.
		initServerList();
		saveServer();
	}

	private void initServerList() {
		serverList.clear();
		int selected = ServerSiteService.getInstance().getSelectedIndex();
		int length = ServerSiteService.getInstance().count();
		
		for (int i = 0; i < length; i++) {
			String name = ServerSiteService.getInstance().getServerSite(i).name;
			serverList.add(name);
		}
		
		// A new adapter is made over the reused serverList and then given the service's selection;
		// a negative index shows no checkmark.
		adapter = new ListViewAdapter(LoginSettingActivity.this, serverList);
		listView.setAdapter(adapter);
		adapter.setChecked(selected);
	}
}
