/*
 * Feeds an Android list with one row per group and per camera, plus a block of favourite camera
 * rows when a favourite list is set. updateCameraListFilter turns the source lists into SortModel
 * rows, sorting them by pinyin and starring the favourites so they lead the list. getView binds
 * each row and sends its taps to the ItemButtonClicked callback with the row's index in its source
 * list. The selection, subscription and removal methods edit those rows in place and then post a
 * refresh to the main thread through dataChanged. The row list is rebuilt from scratch on each
 * filter update, so selection and enable flags set here do not survive it.
 */
package com.sydarex.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.sydarex.R;
import com.sydarex.cloud.CloudServer;
import com.sydarex.service.CameraPicturesService;
import com.sydarex.service.SettingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupOrCameraListAdapter extends BaseAdapter implements SectionIndexer
{
    private final static String			TAG    = "GroupCameraListAdapter";
    /**
     * Holds the views of the row most recently bound by getView. It is reassigned on every call,
     * so it is only valid inside that call.
     */
    private ViewHolder					holder = null;

    /**
     * Tells a listener, after a selection change, whether every eligible camera row is selected.
     */
    public interface ItemStateChanged
    {
        void allItemSelectedChanged(boolean allSelected);
    }
    private ItemStateChanged itemStateChanged = null;

    /**
     * Row actions. Each method gets the row's index in its source list (groupList, cameraList or
     * favoriteCameraList) and its position in the displayed list.
     */
    public interface ItemButtonClicked
    {
        void cameraLongPressed(int originalIndex, int indexInList);

        void liveButtonClicked(int originalIndex, int indexInList);

        void recordButtonClicked(int originalIndex, int indexInList);

        void subscribeButtonClicked(int originalIndex, int indexInList, boolean cancel);

        void groupNodeClicked(int originalIndex, int indexInList);
    }
    private ItemButtonClicked callback = null;

    /**
     * Null unless setFavoriteCameraList gave a list. isFavoriteMode and the star section depend on
     * this null check.
     */
    private List<CloudServer.CameraNode>	favoriteCameraList;
    private List<CloudServer.GroupNode>		groupList;
    private List<CloudServer.CameraNode>	cameraList;
    private PinyinComparator				pinyinComparator = new PinyinComparator();
    private Context							context;
    /**
     * When false, rows keep source order, no section headers appear and getPositionForSection
     * always returns -1.
     */
    private boolean							sectionEnable = true;
    /**
     * checkedEnable turns on the checkboxes and the all-selected logic. While it is on,
     * offLineEnable lets offline cameras count as selectable and stay enabled.
     */
    private boolean                         checkedEnable = false;
    private boolean							offLineEnable = true;
    private Handler                         handler = new Handler(Looper.getMainLooper());
    /**
     * Rows in display order: starred favourites first, then groups and cameras. Positions from
     * getView and the callbacks index this list.
     */
    private List<SortModel>					sortList = new ArrayList<SortModel>();
    /**
     * When true, the camera filter setting is ignored and every camera gets a row.
     */
    private boolean							ignoreFilter = false;
    /**
     * Whether favourite rows show their body; tapping the favourite section header toggles it.
     */
    private boolean                         favoriteItemShowing = true;

    /**
     * Both lists must be non-null because the first row build reads their sizes. Favourites are
     * null here, so the adapter starts outside favourite mode.
     */
    public GroupOrCameraListAdapter(Context context, List<CloudServer.GroupNode> groups, List<CloudServer.CameraNode> cameras, boolean enableSection, boolean isignoreFilter)
    {
        sectionEnable = enableSection;
        groupList = groups;
        cameraList = cameras;
        this.context = context;
        ignoreFilter=isignoreFilter;
        updateCameraListFilter();
    }

    /**
     * Neither flag triggers a refresh; the new state shows when rows are next bound.
     */
    public void setCheckedEnable(boolean checked, boolean offline)
    {
        checkedEnable = checked;
        offLineEnable = offline;
    }

    public void setItemStateChanged(ItemStateChanged callback)
    {
        itemStateChanged = callback;
    }

    public void setItemButtonClicked(ItemButtonClicked callback)
    {
        this.callback = callback;
    }

    public boolean isFavoriteMode()
    {
        return favoriteCameraList!=null;
    }

    /**
     * Passing null leaves favourite mode. The rows are rebuilt, but no refresh is posted here.
     */
    public void setFavoriteCameraList(List<CloudServer.CameraNode> favoriteCameras)
    {
        favoriteCameraList = favoriteCameras;
        updateCameraListFilter();
    }

    /**
     * Copies each row's subscribe flag into its selected flag without posting a refresh. If this
     * runs before makeSelectedStatus2Unenable, subscribed rows end up disabled.
     */
    public void makeSubscribeStatus2Selected()
    {
        for(int i=0;i<sortList.size();i++)
            sortList.get(i).setSelected(sortList.get(i).isSubscribe());
    }

    /**
     * Disables selected rows and enables the rest. getView greys out a disabled row's name, layout
     * and checkbox.
     */
    public void makeSelectedStatus2Unenable()
    {
        for(int i=0;i<sortList.size();i++)
            sortList.get(i).setEnable(!sortList.get(i).isSelected());
    }

    public boolean isSelected(int indexInList)
    {
        SortModel model = sortList.get(indexInList);
        return model.isSelected();
    }

    /**
     * After updating the row, reports whether every eligible camera is now selected. Eligible
     * means a camera row that is online, or any camera row when offLineEnable is set; group rows
     * are ignored. For example, with one unselected offline camera and offLineEnable false,
     * selecting the last online camera reports true.
     */
    public void setSelected(int indexInList, boolean checked)
    {
        SortModel model = sortList.get(indexInList);
        model.setSelected(checked);

        if (checkedEnable&&itemStateChanged!=null)
        {
            boolean allSelected = true;
            for(int i=0;i<sortList.size();i++)
            {
                if((sortList.get(i).isOnLine()||offLineEnable)&& sortList.get(i).isCamera()
                    && !sortList.get(i).isSelected())
                {
                    allSelected = false;
                    break;
                }
            }
            itemStateChanged.allItemSelectedChanged(allSelected);
        }

        dataChanged();
    }

    /**
     * Unlike the check in setSelected, this returns false when no row is eligible, so an empty or
     * all-group list never reads as all selected.
     */
    public boolean isAllSelected()
    {
        if(!checkedEnable)
        {
            return false;
        }
        boolean isHaveItem=false;
        for(int i=0;i<sortList.size();i++)
        {
            if((sortList.get(i).isOnLine()||offLineEnable)&& sortList.get(i).isCamera())
            {
                if (!sortList.get(i).isSelected())
                    return false;
                isHaveItem=true;
            }
        }
        return isHaveItem;
    }

    /**
     * Clears every row first, so groups and ineligible cameras end up unselected even when checked
     * is true. The listener gets true only if at least one row was selected. For example,
     * selecting all in a list of only offline cameras with offLineEnable false reports false.
     */
    public void setAllSelected(boolean checked)
    {
        if (!checkedEnable)
        {
            return;
        }
        int setCount=0;
        for(int i=0;i<sortList.size();i++)
        {
            sortList.get(i).setSelected(false);
            if((sortList.get(i).isOnLine()||offLineEnable)&& sortList.get(i).isCamera())
            {
                setCount++;
                sortList.get(i).setSelected(checked);
            }
        }
        if (itemStateChanged != null)
        {
            itemStateChanged.allItemSelectedChanged(checked?setCount>0:false);
        }
        dataChanged();
    }

    /**
     * Only the first matching row changes. Favourite rows come before the rest, so for a camera
     * that is both a favourite and a regular row, only the favourite copy is updated.
     */
    public void setSubscribe(CloudServer.CameraNode cameraNode, boolean checked)
    {
        for (int i = 0; i < sortList.size(); i++)
        {
            if(cameraNode.isSameCamera(sortList.get(i).devChnId, sortList.get(i).groupId))
            {
                sortList.get(i).setSubscribe(checked);
                break;
            }
        }
        dataChanged();
    }

    /**
     * Uses the same first-match rule as setSubscribe, then makes the same all-selected report as
     * setSelected by index.
     */
    public void setSelected(CloudServer.CameraNode cameraNode, boolean checked)
    {
        for (int i = 0; i < sortList.size(); i++)
        {
            if(cameraNode.isSameCamera(sortList.get(i).devChnId, sortList.get(i).groupId))
            {
                sortList.get(i).setSelected(checked);
                break;
            }
        }

        if (checkedEnable && itemStateChanged != null)
        {
            boolean allSelected=true;
            for(int i=0;i<sortList.size();i++)
            {
                if((sortList.get(i).isOnLine()||offLineEnable)&& sortList.get(i).isCamera()
                    && !sortList.get(i).isSelected())
                {
                    allSelected=false;
                    break;
                }
            }
            itemStateChanged.allItemSelectedChanged(allSelected);
        }

        dataChanged();
    }

    /**
     * Only the first matching row is removed. Rows from the same source list (cameras, or
     * favourites for a favourite row) with a larger originalIndex are then shifted down by one so
     * they still line up with that list once its entry is gone. Group rows and the other list's
     * rows keep their indices.
     */
    public void removeNode(CloudServer.CameraNode cameraNode)
    {
        SortModel model = null;

        for(int i=0;i<sortList.size();i++)
        {
            if(cameraNode.isSameCamera(sortList.get(i).devChnId, sortList.get(i).groupId))
            {
                model = sortList.get(i);
                sortList.remove(i);
                break;
            }
        }

        if (model != null)
        {
            for(int i=0;i<sortList.size();i++)
            {
                if(sortList.get(i).isCamera()&&sortList.get(i).originalIndex>model.originalIndex
                    &&sortList.get(i).getSortLetters().startsWith("\u2606")==model.getSortLetters().startsWith("\u2606"))
                    sortList.get(i).originalIndex--;
            }
        }
        dataChanged();
    }

    /**
     * Posts notifyDataSetChanged to the main looper so the mutators can be called from any thread.
     * The list redraws later, not before this returns.
     */
    private void dataChanged()
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Rebuilds every row, so selection and enable flags are reset while subscribe flags are
     * reloaded from the nodes. It posts no refresh, so callers must get the list notified.
     */
    public void updateCameraListFilter()
    {
        // The field is emptied here and refilled at the end. The local sortList below shadows it
        // and collects groups and cameras.
        this.sortList.clear();

        List<SortModel> sortList = new ArrayList<SortModel>();
        List<SortModel> favoriteSortList = new ArrayList<SortModel>();

        int size=groupList.size();
        for(int i=0;i<size;i++)
        {
            CloudServer.GroupNode group = groupList.get(i);
            SortModel sortModel=null;
            // A group's key is its first pinyin. If the uppercased first character is not A to Z,
            // the key becomes "#". An empty pinyin string would throw at substring.
            String sortString=HanziToPinyin.getInstance().getFirstPinYin(group.name);
            String firstLetter=sortString.substring(0, 1).toUpperCase();
            if (firstLetter.matches("[A-Z]"))
            {
                // The index i into groupList is kept as originalIndex and handed back through
                // groupNodeClicked.
                sortModel = new SortModel(group.name, sortString, i, false, "", "", "", "",
                    group.rootNode);
            } else
            {
                sortModel = new SortModel(group.name, "#", i, false, "", "", "", "",
                    group.rootNode);
            }
            sortList.add(sortModel);
        }

        SettingService.CAMERA_LIST_FILTER_TYPE camFilter = SettingService.getInstance().getCameraListFilterType();
        size=cameraList.size();
        for(int i=0;i<size;i++)
        {
            CloudServer.CameraNode cam = cameraList.get(i);

            // Cameras are keyed by full pinyin; unlike a group's, a key that does not start with a
            // letter keeps its pinyin after the "#" that SortModel puts in front.
            String sortString=HanziToPinyin.getInstance().getFullPinYin(cam.camName);

            // originalIndex is the index in cameraList even when the filter skips earlier cameras,
            // so it always points back into the source list.
            SortModel sortModel = new SortModel(cam.camName, sortString, i, true,
                cam.camState, cam.groupId, cam.groupName, cam.devChnId, false);
            sortModel.setSubscribe(cam.subscribe);
            if (ignoreFilter)
            {
                sortList.add(sortModel);
            }
            else
            {
                // SHOWING_OFFLINE keeps only offline cameras, SHOWING_ONLINE keeps only online
                // ones, and any other value keeps them all.
                switch (camFilter)
                {
                    default:
                        sortList.add(sortModel);
                        break;
                    case SHOWING_OFFLINE:
                        if (!cam.isOnline())
                        sortList.add(sortModel);
                        break;
                    case SHOWING_ONLINE:
                        if (cam.isOnline())
                        sortList.add(sortModel);
                        break;
                }
            }
        }

        // Favourites are never filtered, and their originalIndex points into favoriteCameraList
        // rather than cameraList.
        if(favoriteCameraList!=null)
        {
            size = favoriteCameraList.size();
            for(int i=0;i<size;i++)
            {
                CloudServer.CameraNode cam = favoriteCameraList.get(i);
                String sortString = HanziToPinyin.getInstance().getFullPinYin(cam.camName);
                SortModel sortModel = new SortModel(cam.camName, sortString, i, true,
                    cam.camState, cam.groupId, cam.groupName, cam.devChnId, false);
                sortModel.setSubscribe(cam.subscribe);

                favoriteSortList.add(sortModel);
            }
        }

        // 根据a-z进行排序源数据
        if (sectionEnable)
        {
            // Groups and cameras share one sort, so they interleave by key; favourites are sorted
            // only among themselves.
            Collections.sort(sortList, pinyinComparator);
            Collections.sort(favoriteSortList, pinyinComparator);
        }

        // The star prefix is added after sorting, so favourites form one section at the top
        // whatever their keys. removeNode and getView recognise favourites by this prefix.
        for (int i=0;i<favoriteSortList.size();i++)
        {
            favoriteSortList.get(i).sortLetters = "\u2606"+ favoriteSortList.get(i).sortLetters;
            this.sortList.add(favoriteSortList.get(i));
        }
        for (int i=0;i<sortList.size();i++)
        {
            this.sortList.add(sortList.get(i));
        }
    }

    @Override
    public int getCount() {
        return this.sortList.size();
    }

    @Override
    public Object getItem(int position) {
        return sortList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // An empty list yields a null view.
        if(sortList.size()==0)
        {
            return null;
        }
        final SortModel model = sortList.get(position);
        final String name = model.getName();
        boolean bCamera=model.isCamera();
        boolean bOnLine=true;
        if (bCamera)
        {
            bOnLine = model.isOnLine();
        }

        // Groups and cameras use different layouts. A recycled view is reused only when its
        // itemLayout tag records the same kind; otherwise a fresh view is inflated.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            holder=new ViewHolder();

            if (!bCamera)
                view = inflater.inflate(R.layout.listitem_videosite_group, null);
            else
                view = inflater.inflate(R.layout.listitem_videosite_camera, null);

            // 实例化ViewHolder
            holder.tvName = (TextView)view.findViewById(R.id.item_tv);
            holder.tvLetter = (TextView)view.findViewById(R.id.item_letter);
            holder.itemLayout = view.findViewById(R.id.itemLayout);
            holder.bodyLayout = view.findViewById(R.id.bodyLayout);
            holder.segmentEnd = view.findViewById(R.id.segmentEnd);
            holder.segment = view.findViewById(R.id.segment);
            holder.recordButton = view.findViewById(R.id.playback);
            if (bCamera)
            {
                holder.camStatus =(TextView)view.findViewById(R.id.camStatus);
                holder.groupName =(TextView)view.findViewById(R.id.item_group);
                holder.playIcon = view.findViewById(R.id.playIcon);
                holder.cameraStateFlag = view.findViewById(R.id.cameraStateFlag);
                holder.camPic = (ImageView) view.findViewById(R.id.camPic);
                holder.checkView = (CheckBox) view.findViewById(R.id.item_cb);
                holder.favoriteSectionView = view.findViewById(R.id.favoriteSectionView);
                holder.subscribeButton = view.findViewById(R.id.subscribe);
                holder.subscribeCancelButton = view.findViewById(R.id.subscribeCancel);
            }

            // A later call reads this tag to tell which layout the recycled view holds.
            holder.itemLayout.setTag(new Boolean(bCamera));

            view.setTag(holder);
            holder.sectionLayout = view.findViewById(R.id.item_letter_layout);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
            Boolean wasCamera = (Boolean) holder.itemLayout.getTag();
            //上次显示的是摄象头(群组)
            if(wasCamera.booleanValue()!=bCamera)
            {

                LayoutInflater inflater = LayoutInflater.from(context);
                holder=new ViewHolder();
                if (!bCamera)
                    view = inflater.inflate(R.layout.listitem_videosite_group, null);
                else
                    view = inflater.inflate(R.layout.listitem_videosite_camera, null);
                // 实例化ViewHolder
                holder.tvName = (TextView)view.findViewById(R.id.item_tv);
                holder.tvLetter = (TextView)view.findViewById(R.id.item_letter);
                holder.itemLayout = view.findViewById(R.id.itemLayout);
                holder.bodyLayout = view.findViewById(R.id.bodyLayout);
                holder.segmentEnd = view.findViewById(R.id.segmentEnd);
                holder.segment = view.findViewById(R.id.segment);
                holder.recordButton = view.findViewById(R.id.playback);
                if (bCamera)
                {
                    holder.camStatus =(TextView)view.findViewById(R.id.camStatus);
                    holder.groupName =(TextView)view.findViewById(R.id.item_group);
                    holder.playIcon = view.findViewById(R.id.playIcon);
                    holder.cameraStateFlag = view.findViewById(R.id.cameraStateFlag);
                    holder.camPic = (ImageView) view.findViewById(R.id.camPic);
                    holder.checkView = (CheckBox) view.findViewById(R.id.item_cb);
                    holder.favoriteSectionView = view.findViewById(R.id.favoriteSectionView);
                    holder.subscribeButton = view.findViewById(R.id.subscribe);
                    holder.subscribeCancelButton = view.findViewById(R.id.subscribeCancel);
                }
                holder.itemLayout.setTag(new Boolean(bCamera));
                view.setTag(holder);
                holder.sectionLayout = view.findViewById(R.id.item_letter_layout);
            }
        }

        // Listeners are set on every bind and look up sortList by the captured position when
        // clicked. A click therefore reports whatever row sits at that position at tap time.
        if (bCamera)
        {
            holder.itemLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (callback != null)
                    {
                        callback.liveButtonClicked(sortList.get(position).getOriginalIndex(), position);
                    }
                }
            });

            holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (callback != null)
                    {
                        callback.cameraLongPressed(sortList.get(position).getOriginalIndex(), position);
                    }
                    return true;
                }
            });

            holder.recordButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (callback != null)
                    {
                        callback.recordButtonClicked(sortList.get(position).getOriginalIndex(), position);
                    }
                }
            });

            // The subscribe buttons update the row's flag but post no refresh, so their visibility
            // swaps only when the row is bound again.
            holder.subscribeButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (callback != null)
                        callback.subscribeButtonClicked(sortList.get(position).getOriginalIndex(), position, false);
                    sortList.get(position).setSubscribe(true);
                }
            });

            holder.subscribeCancelButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (callback != null)
                        callback.subscribeButtonClicked(sortList.get(position).getOriginalIndex(), position, true);
                    sortList.get(position).setSubscribe(false);
                }
            });
        }
        else
        {
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null)
                        callback.groupNodeClicked(sortList.get(position).getOriginalIndex(), position);
                }
            });
            // These icons are looked up on each bind rather than kept in the ViewHolder. Root
            // groups show one icon, other groups the other.
            View rootImageView = view.findViewById(R.id.rootImageView);
            rootImageView.setVisibility(model.rootGroup?View.VISIBLE:View.GONE);
            View subImageView = view.findViewById(R.id.subImageView);
            subImageView.setVisibility(model.rootGroup?View.GONE:View.VISIBLE);
        }

        // Only camera layouts fill groupName, so this guard also skips group rows.
        if(bCamera&&holder.groupName!=null)
        {
            holder.camStatus.setText(bOnLine ? R.string.camera_online : R.string.camera_notonline);
            holder.groupName.setText(model.getGroupName());
            holder.camStatus.setEnabled(bOnLine);
            holder.cameraStateFlag.setEnabled(bOnLine);
            holder.playIcon.setVisibility(bOnLine?View.VISIBLE:View.INVISIBLE);
            holder.subscribeButton.setVisibility(model.isSubscribe()?View.GONE:View.VISIBLE);
            holder.subscribeCancelButton.setVisibility(model.isSubscribe()?View.VISIBLE:View.GONE);
            holder.recordButton.setEnabled(bOnLine);

            // An empty snapshot path hides the picture with INVISIBLE, which keeps its space.
            // Otherwise the picture is loaded at the view's laid-out size.
            String snapShot = CameraPicturesService.getInstance().getSnapshot(model.getDevChnId());
            if (!snapShot.isEmpty()) {
                holder.camPic.setVisibility(View.VISIBLE);
                ImageView imgView = holder.camPic;
                ViewGroup.LayoutParams params = imgView.getLayoutParams();
                ScaleImageLoader.DisplayImage(snapShot, imgView, params.width, params.height);
            }
            else
            {
                holder.camPic.setVisibility(View.INVISIBLE);
            }
        }

        // segmentEnd is shown only on the last row.
        if (position==sortList.size()-1)
        {
            holder.segmentEnd.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.segmentEnd.setVisibility(View.GONE);
        }

        // A row heads its section when it is the first row with the same uppercased first key
        // character. With sections off, getPositionForSection returns -1, so no header shows and
        // segment shows on every row.
        int section = getSectionForPosition(position);
        if (position==getPositionForSection(section)&&sectionEnable)
        {
            holder.sectionLayout.setVisibility(View.VISIBLE);
            holder.tvLetter.setText(model.getSortLetters().substring(0,1));
            holder.tvLetter.setVisibility(View.VISIBLE);

            // In the star section the letter is replaced by a toggle view that flips
            // favoriteItemShowing and redraws the list.
            if (isFavoriteMode()&&model.getSortLetters().substring(0,1).contentEquals("\u2606"))
            {
                holder.tvLetter.setVisibility(View.GONE);
                holder.favoriteSectionView.setVisibility(View.VISIBLE);
                holder.favoriteSectionView.findViewById(R.id.subscribeSectionFlag).setEnabled(favoriteItemShowing);

                holder.favoriteSectionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        favoriteItemShowing=!favoriteItemShowing;
                        dataChanged();
                    }
                });
            }
            else if (holder.favoriteSectionView != null)
            {
                holder.favoriteSectionView.setVisibility(View.GONE);
            }
        }
        else
        {
            holder.sectionLayout.setVisibility(View.GONE);
        }

        // Hiding favourites collapses only their bodies. The header row stays visible so the
        // section can be opened again.
        if (isFavoriteMode()&&!favoriteItemShowing&&model.getSortLetters().substring(0,1).contentEquals("\u2606"))
            holder.bodyLayout.setVisibility(View.GONE);
        else
            holder.bodyLayout.setVisibility(View.VISIBLE);

        //handle segment
        if(position==getPositionForSection(section))
            holder.segment.setVisibility(View.GONE);
        else
            holder.segment.setVisibility(View.VISIBLE);

        // A row is enabled when its own flag allows it and, in check mode with offline items
        // excluded, the camera is online; group rows count as online. For example, with
        // checkedEnable true and offLineEnable false, an offline camera is greyed out and its
        // checkbox disabled.
        boolean enable = model.isEnable() && (!checkedEnable || offLineEnable || bOnLine);
        //Set check status
        if (checkedEnable && holder.checkView != null)
        {
            holder.checkView.setVisibility(View.VISIBLE);
            holder.checkView.setChecked(model.isSelected());
            holder.checkView.setEnabled(enable);
        }

        holder.tvName.setText(name);
        holder.tvName.setEnabled(enable);
        holder.itemLayout.setEnabled(enable);
        return view;
    }

    @Override
    public Object[] getSections() {
        // Returns no section objects; sections here are plain character codes from
        // getSectionForPosition.
        return null;
    }

    /**
     * Compares the uppercased first char of each row with the section code, which
     * getSectionForPosition also gives uppercased, so a lowercase-led key matches its own section.
     */
    @Override
    public int getPositionForSection(int section) {
        if (!sectionEnable)
        {
            return -1;
        }
        // Scans in list order, so it returns the first row of the section, or -1 if no row
        // matches.
        for (int i = 0; i < getCount(); i++)
        {
            String sortStr = sortList.get(i).getSortLetters();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section)
            {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // The section is the uppercased first char as an int. For example, "Beta" and "beta" give
        // 66 and a favourite row gives the star's code point, 9734. An empty sortLetters string
        // would throw here.
        return sortList.size()==0?-1:(int)sortList.get(position).getSortLetters().toUpperCase().charAt(0);
    }


    /**
     * Caches a row's child views. The camera-only fields stay null for group layouts, which is why
     * getView checks groupName, checkView and favoriteSectionView for null.
     */
    private class ViewHolder
    {
        private TextView	tvLetter = null;
        private TextView	tvName = null;
        private TextView	groupName = null;
        private TextView	camStatus = null;
        private View		itemLayout = null;
        private View        playIcon = null;
        private View        cameraStateFlag = null;
        private ImageView   camPic = null;
        private View		segment = null;
        private View		segmentEnd = null;
        private View        recordButton = null;
        private View        subscribeButton = null;
        private View        subscribeCancelButton = null;
        private CheckBox    checkView = null;
        private View        sectionLayout = null;
        private View        favoriteSectionView = null;
        private View        bodyLayout=null;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Every row reports itself disabled, so the ListView dispatches no item clicks. Taps reach
     * rows only through the listeners getView sets on itemLayout.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
