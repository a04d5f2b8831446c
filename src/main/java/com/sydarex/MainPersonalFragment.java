/*
 * Nest fragment for the personal screen. It uses the fragment_nest layout and the
 * title_activity_personal title, and on first view creation it calls addFragment for a
 * UserInfoFragment under "userinfo_tag" with no arguments. A re-created view does nothing.
 */
package com.sydarex;

public class MainPersonalFragment extends NestFragment {
    public MainPersonalFragment() {
        mViewInit = new ViewInit() {
            @Override
            public int fragmentResource() {
                return R.layout.fragment_nest;
            }

            @Override
            public String titleResource() {
                return getString(R.string.title_activity_personal);
            }

            @Override
            public void onReCreatedView() {

            }

            @Override
            public void onCreatedView() {
                addFragment(UserInfoFragment.class, "userinfo_tag", null);
            }
        };
    }
}
