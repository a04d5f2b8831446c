/*
 * Nest fragment for the message screen. It uses the fragment_nest layout and the
 * title_activity_message title, and on first view creation it calls addFragment for a
 * MessagesListFragment under the tag "messageslist_tag" with no arguments. A re-created view does
 * nothing.
 */
package com.sydarex;

public class MainMessageFragment extends NestFragment {
    private final static String TAG = "MainMessageFragment";

    public MainMessageFragment() {
        mViewInit = new ViewInit() {
            @Override
            public int fragmentResource() {
                return R.layout.fragment_nest;
            }

            @Override
            public String titleResource() {
                return getString(R.string.title_activity_message);
            }

            @Override
            public void onReCreatedView() {

            }

            @Override
            public void onCreatedView() {
                addFragment(MessagesListFragment.class, "messageslist_tag", null);
            }
        };
    }
}
