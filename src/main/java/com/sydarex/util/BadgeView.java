package com.sydarex.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small red count label drawn over the top-right corner of a target view. The target is moved
 * into a new FrameLayout that takes its place (and layout params) in the parent.
 */
public class BadgeView extends TextView {

	private FrameLayout.LayoutParams badgeParams;

	public BadgeView(Context context, View target) {
		super(context);

		float density = getResources().getDisplayMetrics().density;
		// 8 dp corners; at density 2 that is 16 px. The eight values are the x and y radii of the
		// four corners.
		float radius = 8 * density;
		float[] radii = new float[] {radius, radius, radius, radius, radius, radius, radius, radius};
		ShapeDrawable background = new ShapeDrawable(new RoundRectShape(radii, null, null));
		background.getPaint().setColor(Color.RED);
		setBackgroundDrawable(background);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		setTypeface(Typeface.DEFAULT_BOLD);
		setGravity(Gravity.CENTER);
		setMinWidth((int)(16 * density));
		int padding = (int)(4 * density);
		setPadding(padding, 0, padding, 0);
		// Hidden until show() is called.
		setVisibility(View.GONE);

		// The target must already be attached to a ViewGroup parent.
		ViewGroup parent = (ViewGroup)target.getParent();
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams targetParams = target.getLayoutParams();
		parent.removeView(target);

		FrameLayout container = new FrameLayout(context);
		// The container takes the target's index and layout params, so the parent lays it out
		// where the target was.
		parent.addView(container, index, targetParams);
		container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		badgeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.RIGHT);
		// badgeParams is kept so that setBadgeMargin can change the margins later.
		container.addView(this, badgeParams);
	}

	/**
	 * @param horizontal distance in px from the target's right edge
	 * @param vertical distance in px from the target's top edge
	 */
	public void setBadgeMargin(int horizontal, int vertical) {
		badgeParams.rightMargin = horizontal;
		badgeParams.topMargin = vertical;
		// Applying the params again makes the badge take the new margins.
		setLayoutParams(badgeParams);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
