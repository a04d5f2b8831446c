/*
 * Holds one entry of a sortable list of cameras and groups: display name, index letter key, camera
 * state and group identity. It also carries selection, subscription and enabled flags, which only
 * the setters change from their defaults of false, false and true.
 */
package com.sydarex.util;

public class SortModel {

    public String name = "";   //显示的数据
    public String sortLetters = "";  //显示数据拼音的首字母
    public boolean isCamera = false;
    public int originalIndex = -1;
    public String cameraState = "";
    public String groupName = "";
    public String devChnId = "";
    public String groupId = "";
    public boolean rootGroup = false;
    public boolean subscribe = false;
    public boolean selected = false;
    public boolean enable = true;


    public SortModel(String name, String sortLetters, int originalIndex, boolean isCamera,
                     String cameraState, String groupId, String groupName, String devChnId, boolean isRoot) {
        this.name = name;
        this.isCamera = isCamera;
        this.originalIndex = originalIndex;
        this.cameraState = cameraState;
        this.groupName = groupName;
        this.devChnId = devChnId;
        this.rootGroup = isRoot;
        this.groupId = groupId;

        // Keys whose first character is not a Latin letter get a "#" prefix, so "1abc" becomes
        // "#1abc" while "zhang" is kept. An empty key throws from substring.
        if (sortLetters.substring(0, 1).toUpperCase().matches("[A-Z]")) {
            this.sortLetters = sortLetters;
        } else {
            this.sortLetters = "#"+sortLetters;
        }
    }

    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
    public boolean isEnable() {
        return enable;
    }
    public boolean isSubscribe() {
        return subscribe;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getName(){
        return name;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public boolean isCamera() {
        return isCamera;
    }

    public int getOriginalIndex() {
        return originalIndex;
    }

    public String getCameraState() {
        return cameraState;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getDevChnId() {
        return devChnId;
    }

    /**
     * Online exactly when cameraState is "1"; any other value, including the default empty string,
     * counts as offline.
     */
    public boolean isOnLine() {
        return cameraState.equalsIgnoreCase("1");
    }
}
