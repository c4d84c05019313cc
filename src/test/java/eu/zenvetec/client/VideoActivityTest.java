/*
 * Robolectric tests drive VideoActivity, which lists the cameras stored in camera.db. Helpers seed
 * the database, write recording files, start the activity and wait for its background loading,
 * then build fresh row views from the list's adapter. The cases cover thumbnails decoded from
 * H.264 and JPEG, deletion of rows whose files are missing, mode buttons, row taps, and status and
 * camera-change broadcasts.
 */
package eu.zenvetec.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import java.io.*;
import java.nio.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import object.p2pipcam.utils.DatabaseUtil;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoActivityTest {
	private VideoActivity activity;
	private ListView list;

	/**
	 * Opening a DatabaseUtil first lets its helper create both tables. The same file is then
	 * opened directly for raw inserts, each path typed video so that queryAllVideo sees it.
	 */
	private void camera(String name, String did, String... files) {
		new DatabaseUtil(RuntimeEnvironment.getApplication()).open();
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("camera.db", 0, null);
		db.execSQL("insert into camera (name, did) values (?, ?)", new Object[] {name, did});
		for (String file : files) {
			db.execSQL("insert into video (did, filepath, type) values (?, ?, 'video')", new Object[] {did, file});
		}
	}

	/**
	 * Writes a little-endian int flag and the data length, then leaves headerInts zeroed ints
	 * before the data. For example, recording(1, 2, h264) puts the frame at byte 16 of a file 16 +
	 * h264.length long.
	 */
	private String recording(int flag, int headerInts, byte[] data) throws IOException {
		File file = File.createTempFile("rec", null);
		Files.write(file.toPath(), ByteBuffer.allocate(8 + 4 * headerInts + data.length).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(flag).putInt(data.length).position(8 + 4 * headerInts).put(data).array());
		return file.getPath();
	}

	private void start() throws InterruptedException { // and waits until the counts are loaded
		activity = Robolectric.setupActivity(VideoActivity.class);
		list = (ListView) activity.findViewById(R.id.piclistview);
		// Gives up after 100 tries of 50 ms, about five seconds, idling the main looper each time
		// so that results posted from the loading thread get applied.
		for (int i = 0; i < 100 && text(0, R.id.videoitem_info).isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private View row(int position, int id) {
		// Passing no recycled view builds a new row from the adapter's current data, apart from
		// whatever the ListView has laid out.
		return list.getAdapter().getView(position, null, list).findViewById(id);
	}

	private String text(int position, int id) {
		return ((TextView) row(position, id)).getText().toString();
	}

	private Bitmap thumbnail(int position) {
		Bitmap bmp = ((BitmapDrawable) ((ImageView) row(position, R.id.videoitem_img)).getDrawable()).getBitmap();
		// Every thumbnail is expected at 64x64 whatever the source size, which here is 64x48 and
		// 40x30.
		assertEquals("64x64", bmp.getWidth() + "x" + bmp.getHeight());
		return bmp;
	}

	private void broadcast(Intent intent) {
		activity.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent tap(int position) {
		list.performItemClick(null, position, position);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void startListsStoredCamerasAndBroadcastsOther() throws Exception {
		camera("Door", "CAM-1");
		camera("Garden", "CAM-2");
		start();
		assertEquals(2, list.getCount());
		assertEquals("Garden", text(1, R.id.videoitem_name));
		// Advances the clock a second so that a delayed broadcast has gone out; its action is
		// expected to be other.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("other", shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void firstExistingRecordingGivesThumbnailAndMissingOnesAreDeleted() throws Exception {
		Picture green = Picture.create(64, 48, ColorSpace.YUV420J);
		// jcodec stores samples offset by -128, so this sets Y, U and V all to zero, which
		// YUV-to-RGB conversion turns into a dark green.
		green.fill(-128);
		ByteBuffer frame = H264Encoder.createH264Encoder().encodeFrame(green, ByteBuffer.allocate(99999)).getData();
		byte[] h264 = Arrays.copyOfRange(frame.array(), frame.position(), frame.limit());
		// The missing path comes first, so the thumbnail has to come from the second, existing
		// recording, and the missing path's row is expected to be deleted.
		camera("Door", "CAM-1", "/no/such/file", recording(1, 2, h264));
		Bitmap blue = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		blue.eraseColor(0xFF0000FF);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		blue.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		camera("Garden", "CAM-2", recording(2, 1, jpeg.toByteArray()));
		start();
		int pixel = thumbnail(0).getPixel(32, 32);
		assertTrue((pixel >> 16 & 0xFF) < 40 && (pixel >> 8 & 0xFF) > 100 && (pixel & 0xFF) < 40);
		assertTrue((thumbnail(1).getPixel(32, 32) & 0xFF) > 200);
		// The count is one, not two, because the missing file's row is gone, as the query below
		// confirms.
		assertEquals("1 videos", text(0, R.id.videoitem_info));
		DatabaseUtil dbUtil = new DatabaseUtil(activity);
		dbUtil.open();
		assertEquals(1, dbUtil.queryAllVideo("CAM-1").getCount());
	}

	@Test
	public void loadingGoesOnWhenDestroyedMeanwhile() throws Exception {
		camera("Door", "CAM-1", "/no/such/file");
		var controller = Robolectric.buildActivity(VideoActivity.class);
		synchronized (controller.get()) { // holds the loading back until the screen is gone
			controller.setup().destroy();
		}
		// The row is expected to be deleted even though the activity was destroyed before loading
		// ran.
		Thread.sleep(1500);
		DatabaseUtil dbUtil = new DatabaseUtil(controller.get());
		dbUtil.open();
		assertEquals(0, dbUtil.queryAllVideo("CAM-1").getCount());
	}

	@Test
	public void modeButtonsSwitchModeAndBackgrounds() throws Exception {
		camera("Door", "CAM-1");
		start();
		Button phone = (Button) activity.findViewById(R.id.picture_phone);
		Button remote = (Button) activity.findViewById(R.id.picture_remote);
		remote.performClick();
		// No status broadcast has arrived, so remote mode shows the camera offline.
		assertEquals("Offline", text(0, R.id.videoitem_info));
		assertBackground(R.drawable.checkright_pressed, remote);
		assertBackground(R.drawable.checkleft_normal, phone);
		phone.performClick();
		assertEquals("0 videos", text(0, R.id.videoitem_info));
		assertBackground(R.drawable.checktopleft_pressed, phone);
		assertBackground(R.drawable.checkright_normal, remote);
	}

	private void assertBackground(int drawable, Button button) {
		// getDrawable returns a new object on each call, so the check compares the constant state
		// that drawables of one resource share.
		assertEquals(activity.getDrawable(drawable).getConstantState(), button.getBackground().getConstantState());
	}

	@Test
	public void phoneTapOpensLocalVideoListOfTheCamera() throws Exception {
		// Both recordings are empty; the local list counts table rows, not file contents.
		camera("Door", "CAM-1", recording(0, 0, new byte[0]), recording(0, 0, new byte[0]));
		start();
		Intent intent = tap(0);
		assertEquals("Door", intent.getStringExtra("camera_name"));
		assertEquals("CAM-1", intent.getStringExtra("cameraid"));
		LocalVideoListActivity local = Robolectric.buildActivity(LocalVideoListActivity.class, intent).setup().get();
		assertEquals("Door", local.getTitle());
		assertEquals(2, ((ListView) ((ViewGroup) local.findViewById(android.R.id.content)).getChildAt(0)).getCount());
	}

	@Test
	public void remoteTapOpensPlaybackOnlyOnceCameraIsOnline() throws Exception {
		camera("Door", "CAM-1");
		start();
		activity.findViewById(R.id.picture_remote).performClick();
		// The status is still offline, so the tap starts nothing and only shows a toast.
		assertNull(tap(0));
		assertEquals(activity.getString(R.string.remote_video_offline), ShadowToast.getTextOfLatestToast());
		broadcast(new Intent("camera_status_change").putExtra("cameraid", "CAM-1").putExtra("pppp_status", 2));
		Intent intent = tap(0);
		assertEquals(PlayBackTFActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("CAM-1", intent.getStringExtra("cameraid"));
		assertTrue(intent.hasExtra("camera_pwd") && intent.hasExtra("camera_user"));
	}

	@Test
	public void delAddModifyCameraAddsRenamesAndRemoves() throws Exception {
		camera("Door", "CAM-1");
		start();
		Intent intent = new Intent("del_add_modify_camera");
		broadcast(intent.putExtra("type", 1).putExtra("cameraid", "CAM-2").putExtra("name", "Garden"));
		assertEquals("Garden", text(1, R.id.videoitem_name));
		broadcast(intent.putExtra("type", 2).putExtra("olddid", "CAM-1").putExtra("cameraid", "CAM-3").putExtra("name", "Gate"));
		assertEquals("Gate", text(0, R.id.videoitem_name));
		// Extras pile up on the reused intent, so this broadcast still carries cameraid CAM-3 and
		// removes the renamed camera, leaving Garden.
		broadcast(intent.putExtra("type", 4));
		assertEquals(1, list.getCount());
		assertEquals("Garden", text(0, R.id.videoitem_name));
	}
}
