package com.mivorio.dev722938.app833312;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of every screen: sets the screen's layout, its toolbar (themed by R.attr.toolbar_theme),
 * the up button, the menu entries that open the other screens, the delayed ad load and the
 * analytics and window hooks.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	private static final String TAG = "MivorioActivity";

	/** Time after the screen is created before onDelayedAdLoad runs. */
	private static final long AD_LOAD_DELAY_MS = 1000;

	/** Menu group of the entries that open the other screens. */
	private static final int NAVIGATION_GROUP = 1000;

	private final Handler handler = new Handler();

	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Tells whether a screen can navigate up to the screen it was opened from.
	 */
	public static class NavigationChecker {
		/**
		 * True when the activity was opened from another screen of its task. The style names the
		 * up indicator; the app has only the "material" one.
		 */
		public boolean isReachable(Activity activity, String style) {
			return !activity.isTaskRoot();
		}
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	/** When true, the status bar takes the toolbar's color. */
	protected abstract boolean getHandleCustomWindowColor();

	/** Class names of the screens the user can open from this one. */
	public abstract String[] getParentClassNamesArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			if (isToolbarEnabled()) {
				setSupportActionBar(toolbar);
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				toolbar.setVisibility(View.GONE);
			}
		}

		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
	}

	/** Once the screen has built its views, hands them the toolbar's color. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled()) {
			int color = -1;
			Drawable background = toolbar.getBackground();
			if (background instanceof ColorDrawable) {
				color = ((ColorDrawable) background).getColor();
			}
			if (color != -1 && getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
				getWindow().setStatusBarColor(color);
			}
			onToolbarSwatchReady(color, -1);
		}
	}

	/** Sets the title shown in the toolbar. */
	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
		setTitle(resId);
	}

	/**
	 * Called once the toolbar's color is known; -1 for a color that could not be read. The theme
	 * color is -1 when it is to be taken from the toolbar theme.
	 */
	protected void onToolbarSwatchReady(int color, int themeColor) {
	}

	/** Called a while after the screen is created, when its ads may load. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "screen view: " + getActivityTypeForAnalytics() + " / " + getActivityTitleForAnalytics());
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return onCreateOptionsMenu(getMenuInflater(), menu, isDetailActivity());
	}

	/**
	 * Adds one entry for each other screen of getParentClassNamesArray() that the app holds,
	 * titled with its label; a detail screen gets none.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
		if (!detail) {
			PackageManager pm = getPackageManager();
			String[] classNames = getParentClassNamesArray();
			for (int i = 0; i < classNames.length; i++) {
				if (classNames[i].equals(getClass().getName())) {
					continue;
				}
				try {
					ActivityInfo info = pm.getActivityInfo(new ComponentName(this, classNames[i]), 0);
					menu.add(NAVIGATION_GROUP, Menu.FIRST + i, Menu.CATEGORY_SECONDARY + i, info.loadLabel(pm))
							.setIntent(new Intent().setClassName(this, classNames[i]));
				} catch (PackageManager.NameNotFoundException e) {
					// Not a screen of this build
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		if (item.getGroupId() == NAVIGATION_GROUP && item.getIntent() != null) {
			startActivity(item.getIntent());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
