/*
 * Fragment base that holds an optional Bundle and NestFragment given through setters, and shows
 * the activity's left action after the base action-bar setup unless mNeedsBackAction is cleared.
 */
package com.sydarex;

import android.os.Bundle;

public class IndependentFragment extends BaseFragment {
    protected Bundle mData = null;
    protected NestFragment mNestFragment = null;
    protected boolean mNeedsBackAction = true;

    public void setNestFragment(NestFragment f) {
        mNestFragment = f;
    }
    public void setData(Bundle data) {
        mData = data;
    }
    @Override
    public void setActionBar() {
        super.setActionBar();
        if(mNeedsBackAction) mActivity.setLeftActionShow(true);
    }
}
