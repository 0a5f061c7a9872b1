/*
 * Lists the station activities by their manifest labels and starts the one tapped. Titles are
 * built in the same order as STATIONS, so a list position is also an index into that array.
 */
package com.mivorio.dev889414.app1043743;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the stations by their titles and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity
{
	/**
	 * The order here is the order shown on screen, and a tapped row's position picks its class
	 * from this array.
	 */
	static final Class<?>[] STATIONS = {
		Radio264755.class,
		Radio264756.class,
		Radio264757.class,
		Radio264774.class,
		Radio264775.class,
		Radio264776.class,
		Radio264817.class,
		Radio264819.class,
		Radio264826.class,
		Radio264827.class,
		Radio264882.class,
		Radio264884.class,
		Radio264886.class,
		Radio264887.class,
		Radio264953.class,
		Radio264955.class,
		Radio264954.class,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String[] titles = new String[STATIONS.length];
		for ( int i = 0; i < STATIONS.length; i++ )
		{
			try
			{
				// loadLabel reads the label that the manifest gives this activity.
				titles[i] = getPackageManager().getActivityInfo(new ComponentName(this, STATIONS[i]), 0).loadLabel(getPackageManager()).toString();
			}
			catch ( PackageManager.NameNotFoundException e )
			{
				// An activity that the package manager cannot find is shown by its class's simple
				// name, for example Radio264755.
				titles[i] = STATIONS[i].getSimpleName();
			}
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The position indexes STATIONS directly because titles[i] belongs to STATIONS[i].
				startActivity(new Intent(MainActivity.this, STATIONS[position]));
			}
		});
		setContentView(list);
	}
}
