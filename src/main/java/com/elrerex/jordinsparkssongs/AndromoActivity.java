/*
 * Base class for the app's screens. Subclasses supply their layout and flags through the abstract
 * hooks, and onCreate and onPostCreate call those hooks in a fixed order. onCreate sets the layout
 * first and then installs the toolbar and the Up arrow, which depend on it. onPostCreate passes
 * the toolbar colour, then posts the banner hook to run after what the main thread has already
 * queued. Up navigation finishes the screen rather than starting a parent.
 */
package com.elrerex.jordinsparkssongs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Frame of the app's screens: each screen gives its content view and its answers through the
 * hooks below. The frame puts the layout's support Toolbar in place of the action bar, hands the
 * toolbar's colour to onToolbarSwatchReady once the screen has built its views, and calls
 * onDelayedAdLoad once the screen has been laid out.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether one of the parent screens that a screen names in getParentClassNamesArray is
	 * an activity of this app, so that the toolbar's Up arrow can lead back to it.
	 */
	public static class AndromoReachabilityChecker {
		/**
		 * @param navigationStyle the frame's navigation style; this app has the one style, so the
		 *        answer rests on the parent class names alone
		 */
		public boolean isReachable(AndromoActivity activity, String navigationStyle) {
			// The names are checked in order, and the first one that resolves ends the search. A
			// name equal to the screen's own class is skipped. Example: parents {the screen
			// itself, Other}, with Other in the manifest, give true at the second name.
			for (String className : activity.getParentClassNamesArray()) {
				// setClassName with a Context takes that context's package, so only activities of
				// this app are tried.
				Intent intent = new Intent().setClassName(activity, className);
				if (!className.equals(activity.getClass().getName()) && activity.getPackageManager().resolveActivity(intent, 0) != null) {
					return true;
				}
			}
			return false;
		}
	}

	/** Sets the screen's layout, which holds the Toolbar with the id toolbar. */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	/** A detail screen, like a screen with a reachable parent, shows the Up arrow. */
	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/**
	 * Called with the toolbar's colour as base, or -1 when it has none, and -1 as inverse, which
	 * leaves the colour of the views on it to the toolbar theme.
	 */
	protected abstract void onToolbarSwatchReady(int base, int inverse);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConnectivityUtils.setContext(this);
		// The layout must be set before the lookup below, because the Toolbar with id toolbar
		// comes from it.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			// Up shows for a detail screen or for one whose parent is reachable. Pressing it
			// reaches onSupportNavigateUp.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			// ThemeUtils reads colorPrimary from this screen's theme. The hook runs only after
			// onCreate has built the views.
			onToolbarSwatchReady(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary), -1);
		}
		// Posting to the decor view runs the banner hook after the main thread handles what is
		// already queued, such as the first layout, instead of during creation.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public final void run() {
				onDelayedAdLoad();
			}
		});
	}

	/** Called once the screen has been laid out; the screen loads its banner then. */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * Ends the menu that the screen has inflated with inflater.
	 * @param addFrameItems whether the frame adds items of its own; it has none here
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addFrameItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up always finishes this screen, which returns to whatever screen lies below it in the
		// task rather than to a named parent. Returning true marks the event as handled.
		finish();
		return true;
	}
}
