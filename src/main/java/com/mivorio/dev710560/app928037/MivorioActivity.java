package com.mivorio.dev710560.app928037;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate sets the screen's layout through the setContentView() hook and
 * sets up the action bar, with Up to the first class of getParentClassNamesArray() that this app
 * can open. Once the screen is built it gets the toolbar's colours (onToolbarSwatchReady), and
 * the ad slot is loaded again through onDelayedAdLoad() once the screen is up.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	/** Sets the screen's layout; called by onCreate before it returns. */
	protected abstract void setContentView();

	protected abstract boolean isParentReachable();

	/** Class names of the screens that Up may return to, the first that opens wins. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// getSupportActionBar is read next, so the layout must be in place first.
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		// Null when the screen's theme has no action bar; then there is nothing to set up.
		if (actionBar != null)
		{
			if (isToolbarEnabled())
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			else
				actionBar.hide();
		}

		// Posting defers the ad load until after onCreate and the first pass of the message queue.
		getWindow().getDecorView().post(new Runnable()
		{
			@Override
			public void run()
			{
				// A screen that finished during creation loads no ad.
				if (!isFinishing())
					onDelayedAdLoad();
			}
		});
	}

	/** Once the screen is built, hands it the toolbar's colour and the toolbar's text colour. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled())
		{
			// 0 when the theme lacks the attribute; the text colour is then -1.
			int toolbarTheme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
			int textColor = toolbarTheme != 0
					? ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme)) : -1;
			onToolbarSwatchReady(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary), textColor);
		}
	}

	protected void setToolbarTitle(int titleRes)
	{
		setTitle(titleRes);
	}

	/** Inflates nothing itself; adds the base's share item when addShareItem is true. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShareItem)
	{
		if (addShareItem)
			menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.share);

		// Nothing is inflated here; the share item, when asked for, is the only item added.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// Null when no listed parent opens; Up still closes the screen.
			Intent parent = ParentChecker.findParent(this);
			if (parent != null)
				startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			// Runs with or without a parent, so Up always leaves this screen.
			finish();
			return true;
		}

		if (item.getItemId() == R.id.share)
		{
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			// Only the screen's title is shared, as plain text.
			share.putExtra(Intent.EXTRA_TEXT, getTitle());
			startActivity(Intent.createChooser(share, getString(R.string.share)));
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/** Called once the screen is up, to load any ad still outstanding. */
	public void onDelayedAdLoad()
	{
	}

	/** Called with the toolbar's colour and its text colour; -1 (white) means none. */
	protected void onToolbarSwatchReady(int swatchRgb, int textColor)
	{
	}

	/** Tells whether a screen has a parent that Up can open. */
	public static class ParentChecker
	{
		/** navigationStyle is the style of Up; "material", the action bar's arrow, is the one drawn. */
		public boolean isReachable(MivorioActivity activity, String navigationStyle)
		{
			return findParent(activity) != null;
		}

		static Intent findParent(MivorioActivity activity)
		{
			for (String className : activity.getParentClassNamesArray())
			{
				Intent intent = new Intent().setClassName(activity, className);
				// The screen's own class and names the app cannot open are skipped, so Up never
				// reopens this screen.
				if (!className.equals(activity.getClass().getName())
						&& activity.getPackageManager().resolveActivity(intent, 0) != null)
					return intent;
			}
			return null;
		}
	}
}
