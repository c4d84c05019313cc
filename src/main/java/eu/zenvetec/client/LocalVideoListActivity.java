/*
 * Lists one camera's stored recordings, one file path per row, with the camera_name extra as the
 * title and the cameraid extra choosing which rows to show.
 */
package eu.zenvetec.client;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import object.p2pipcam.utils.DatabaseUtil;

public class LocalVideoListActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("camera_name"));
		DatabaseUtil dbUtil = new DatabaseUtil(this);
		dbUtil.open();
		ListView listView = new ListView(this);
		// SimpleCursorAdapter needs an _id column, which the video table's primary key provides.
		listView.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1,
				dbUtil.queryAllVideo(getIntent().getStringExtra("cameraid")),
				new String[] {"filepath"}, new int[] {android.R.id.text1}, 0));
		setContentView(listView);
	}
}
