package com.sydarex;

import android.os.Bundle;

public class MainVideoFragment extends NestFragment {
    public MainVideoFragment() {
        mViewInit = new ViewInit() {
            @Override
            public int fragmentResource() {
                return R.layout.fragment_nest;
            }

            @Override
            public String titleResource() {
                return getString(R.string.title_activity_video);
            }

            @Override
            public void onReCreatedView() {

            }

            @Override
            public void onCreatedView() {
                // The same title string is passed on to the nested site fragment through its
                // "title" argument, next to the root site type.
                String title = getString(R.string.title_activity_video);
                Bundle bundle = new Bundle();
                bundle.putInt(VideoSiteFragment.Bundle_Key_siteType, VideoSiteFragment.VideoSite_Type_Root);
                bundle.putString(VideoSiteFragment.Bundle_Key_title, title);
                addFragment(VideoSiteFragment.class, "videoSite_tag", bundle);
            }
        };
    }
}
