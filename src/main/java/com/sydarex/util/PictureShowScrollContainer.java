/*
 * Shows a horizontal row of picture pages, each as wide as the screen, and snaps scrolling to
 * whole pages. setPicList inflates one item per URI string and places the items side by side in a
 * single LinearLayout child. curIndex tracks the page in view, and each page's offset is curIndex
 * times itemWidth. onInterceptTouchEvent records where a touch went down, and onTouchEvent
 * compares the release position with it to choose the previous, next or current page.
 */
package com.sydarex.util;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sydarex.R;

public class PictureShowScrollContainer extends HorizontalScrollView {
    private final static String TAG = "PictureShowScroll";

    /**
     * itemIndexChanged fires only when a drag moves to another page, not on scrollToIndex.
     * itemClicked carries no index.
     */
    public interface PictureShowScrollCallback {
        void itemClicked();
        void itemIndexChanged(int index);
    }

    private String[]        picList = null;
    /**
     * Page width in pixels, set to the display width when pages are built. It stays zero until
     * setPicList receives a non-null list.
     */
    private int             itemWidth = 0;
    private int             curIndex = 0;
    /**
     * X position of the last ACTION_DOWN in view coordinates, read when the finger is released.
     */
    private int             downX = 0;
    private PictureShowScrollCallback    callback = null;

    public PictureShowScrollContainer(Context context) {
        super(context);
    }

    public PictureShowScrollContainer(Context context, AttributeSet attr) {
        super(context, attr);
    }


    public void setCallback(PictureShowScrollCallback cb) {
        callback = cb;
    }

    public void setPicList(String[] list) {
        picList = list;
        setPictureContainer();
    }

    /**
     * The index is stored at once, but the scroll is posted so it runs after pending layout. A
     * call before setPicList, or with an index at or past the list length, does nothing.
     */
    public void scrollToIndex(int index) {
        if(picList != null && index < picList.length) {
            curIndex = index;
            post(new Runnable() {
                @Override
                public void run() {
                    scrollTo(curIndex * itemWidth, 0);
                }
            });
        }
    }

    private void setPictureContainer() {
        if(picList != null) {
            // Calling setPicList again replaces all previous pages. The current page is kept, or
            // becomes the last page when the new list is shorter, as the scroll position does on
            // the next layout.
            curIndex = Math.min(curIndex, Math.max(picList.length - 1, 0));
            this.removeAllViews();
            LinearLayout linearLayout = new LinearLayout(this.getContext());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            linearLayout.setLayoutParams(params);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Pages take the screen width, not this view's width.
            itemWidth = dm.widthPixels;
            for (int ii = 0; ii < picList.length; ++ii) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.listitem_message_picture, null);
                LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                view.setLayoutParams(para);
                // A null entry leaves the inflated layout's own image in place.
                if(picList[ii] != null) {
                    ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                    imageView.setImageURI(Uri.parse(picList[ii]));
                }
                linearLayout.addView(view);
                // A tap on any page reports itemClicked.
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(callback != null)
                            callback.itemClicked();
                    }
                });
            }

            addView(linearLayout);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean ret = false;
        // The release case does not call super, so HorizontalScrollView's own fling on release is
        // replaced by the page snap.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snap to the neighbouring page once the drag exceeds a fifth of the page width
                if (Math.abs(ev.getX() - downX) > itemWidth / 5) {
                    // A positive difference means the finger moved right, which brings in the
                    // previous page. For example, with itemWidth 1080 the threshold is 216
                    // (integer division), so releasing 300 px right of downX goes back one page.
                    if (ev.getX() - downX > 0) {
                        smoothScrollToPrePage();
                    } else {
                        smoothScrollToNextPage();
                    }
                } else {
                    smoothScrollToCurrent();
                }
                ret = true;
                break;
            default:
                ret = super.onTouchEvent(ev);
                break;
        }

        return ret;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The intercept hook sees every ACTION_DOWN, including ones a clickable page goes
                // on to handle, so downX is recorded here and not in onTouchEvent.
                downX = (int) ev.getX();
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    private void smoothScrollToCurrent() {
        smoothScrollTo(curIndex * itemWidth, 0);
    }

    /**
     * Advances only while a later page exists, then scrolls to it and reports the new index.
     */
    private void smoothScrollToNextPage() {
        if(picList != null && curIndex < (picList.length - 1)) {
            curIndex++;
            smoothScrollTo(curIndex * itemWidth, 0);
            if(callback != null)
                callback.itemIndexChanged(curIndex);
        }
    }

    /**
     * Moves back only from a page above 0.
     */
    private void smoothScrollToPrePage() {
        if(curIndex > 0) {
            curIndex--;
            smoothScrollTo(curIndex * itemWidth, 0);
            if(callback != null)
                callback.itemIndexChanged(curIndex);
        }
    }
}
