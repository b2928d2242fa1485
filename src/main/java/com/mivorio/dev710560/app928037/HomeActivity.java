package com.mivorio.dev710560.app928037;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen ("activity 000", named by R.array.activity_000_classes): lists every screen by
 * its title and opens the one tapped. Each screen's Up returns here.
 */
public class HomeActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_main);

		// The two arrays are matched by position and must have the same length and order. A title
		// without a class name throws when tapped.
		final String[] classNames = getResources().getStringArray(R.array.activity_000_screen_classes);
		String[] titles = getResources().getStringArray(R.array.activity_000_screen_titles);

		ListView list = (ListView) findViewById(R.id.screen_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The class is looked up in this app's package. A name not declared as an activity
				// in the manifest makes startActivity throw ActivityNotFoundException.
				startActivity(new Intent().setClassName(HomeActivity.this, classNames[position]));
			}
		});
	}
}
