/*
 * STAND-IN for the ScrollableTabActivity widget library (com.mobyfactory.uiwidgets), which no
 * registry serves. A small working replacement: a scrolling row of tab buttons above the content
 * of the selected tab, whose activity runs inside this one through LocalActivityManager.
 */
package com.mobyfactory.uiwidgets;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ScrollableTabActivity extends ActivityGroup {
	private static final int SELECTED_COLOR = 0xFF2D4F7C;
	private static final int UNSELECTED_COLOR = 0xFFDDE4EE;

	private final ArrayList<String> titles = new ArrayList<String>();
	private final ArrayList<Integer> icons = new ArrayList<Integer>();
	private final ArrayList<Intent> intents = new ArrayList<Intent>();
	private LinearLayout tabBar;
	private FrameLayout content;
	private SliderBarActivityDelegate delegate;

	/** Told when another tab is selected. */
	public abstract static class SliderBarActivityDelegate {
		protected abstract void onTabChanged(int index);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		HorizontalScrollView scroller = new HorizontalScrollView(this);
		tabBar = new LinearLayout(this);
		scroller.addView(tabBar);
		root.addView(scroller);
		content = new FrameLayout(this);
		root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
		setContentView(root);
	}

	public void setDelegate(SliderBarActivityDelegate delegate) {
		this.delegate = delegate;
	}

	/** Adds a tab; it shows once commit() runs. The two int arguments are not used here. */
	public void addTab(String title, int icon, int unusedA, int unusedB, Intent intent) {
		titles.add(title);
		icons.add(icon);
		intents.add(intent);
	}

	public void removeAllTabs() {
		titles.clear();
		icons.clear();
		intents.clear();
		tabBar.removeAllViews();
		content.removeAllViews();
		getLocalActivityManager().removeAllActivities();
	}

	/** Shows the added tabs and selects the first. */
	public void commit() {
		tabBar.removeAllViews();
		for (int i = 0; i < titles.size(); i++) {
			final int index = i;
			Button tab = new Button(this);
			tab.setText(titles.get(i));
			tab.setCompoundDrawablesWithIntrinsicBounds(0, icons.get(i), 0, 0);
			tab.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setCurrentTab(index);
				}
			});
			tabBar.addView(tab);
		}
		setCurrentTab(0);
	}

	public void setCurrentTab(int index) {
		if (index < 0 || index >= intents.size()) {
			return;
		}
		View tabContent = getLocalActivityManager().startActivity("tab" + index, intents.get(index)).getDecorView();
		content.removeAllViews();
		content.addView(tabContent);
		for (int i = 0; i < tabBar.getChildCount(); i++) {
			Button tab = (Button) tabBar.getChildAt(i);
			tab.setBackgroundColor(i == index ? SELECTED_COLOR : UNSELECTED_COLOR);
			tab.setTextColor(i == index ? Color.WHITE : Color.BLACK);
		}
		if (delegate != null) {
			delegate.onTabChanged(index);
		}
	}
}
