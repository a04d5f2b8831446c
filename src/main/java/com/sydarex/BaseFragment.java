/*
 * Fragment base that inflates its layout only once, through a ViewInit set by a subclass, and
 * keeps that view across later onCreateView calls. Each time the view is returned, it sets the
 * hosting activity's title and hides the activity's left action.
 */
package com.sydarex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BaseFragment extends Fragment {
    protected View mRootView = null;
    private int mFragmentResource = 0;
    private String mTitleResource = "";
    protected BaseActivity mActivity = null;
    protected ViewInit mViewInit = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and the onCreatedView hook run only on the first pass; later passes reuse
        // mRootView and call onReCreatedView instead.
        if(mRootView == null && mViewInit != null) {
            mFragmentResource = mViewInit.fragmentResource();
            mTitleResource = mViewInit.titleResource();

            mRootView = inflater.inflate(mFragmentResource, container, false);
            mActivity = (BaseActivity)getActivity();
            mViewInit.onCreatedView();
        }
        else {
            mViewInit.onReCreatedView();
        }
        // A reused view may still be attached to the container from an earlier pass, so it is
        // detached here so the framework can add it again.
        ViewGroup parent = (ViewGroup)mRootView.getParent();
        if(parent != null) parent.removeView(mRootView);
        setActionBar();
        return mRootView;
    }

    public void setActionBar() {
        mActivity.setActivityTitle(mTitleResource);
        mActivity.setLeftActionShow(false);
    }

    public boolean handleKeyBack() {
        return false;
    }

    protected void showToast(String content) {
        mActivity.showToast(content);
    }

    protected void showToast(int contentResId) {
        showToast(getString(contentResId));
    }

    public interface ViewInit {
        int fragmentResource();
        String titleResource();
        void onCreatedView();
        void onReCreatedView();
    }
}
