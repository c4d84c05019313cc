/*
 * Shows one row per stored camera, with a thumbnail and the count of its recorded video files, and
 * lets the user open either the local recordings or remote card playback for a camera. onCreate
 * loads the camera names and ids from the database into the static list that backs the adapter.
 * Each resume without a preceding row tap starts a background thread that builds the thumbnails
 * and counts. That thread posts messages to the handler so the list refreshes on the UI thread. A
 * broadcast receiver keeps the same list and the adapter in step with camera status changes and
 * with cameras being added, edited or removed.
 */
package eu.zenvetec.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import object.p2pipcam.adapter.VideoActivityAdapter;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.nativecaller.NativeCaller;
import object.p2pipcam.utils.DatabaseUtil;

public class VideoActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener {
	private Button bntPhone;
	private Button bntRemote;
	private ListView listView;
	private VideoActivityAdapter mAdapter;
	private static ArrayList<CameraParamsBean> arrayList;
	private MyStatusBroadCast broadcast;
	/**
	 * 和生成图片的宽高相关，宽=高=wh
	 */
	private int wh;
	private DatabaseUtil dbUtil;
	/**
	 * Set false by a row tap so that the next onResume skips one thumbnail reload when the user
	 * comes back from the opened screen.
	 */
	private boolean isTab=true;
	/**
	 * Shared by the loader loop: reset for each camera so that only its first existing file is
	 * decoded into a thumbnail.
	 */
	private boolean isFirst=true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pictureactivity);
		int w=this.getWindowManager().getDefaultDisplay().getWidth();
		int h=this.getWindowManager().getDefaultDisplay().getHeight();
		// For example, a 1080 by 1920 display gives wh = 1080 / 5 = 216.
		if(w>h){
			wh=h/5;
		}else{
			wh=w/5;
		}
		findView();
		setListener();
		dbUtil=new DatabaseUtil(this);
		arrayList=new ArrayList<CameraParamsBean>();
		initCamera();
		mAdapter=new VideoActivityAdapter(VideoActivity.this, arrayList);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		// Message 3 reaches the handler one second later and sends the "other" broadcast.
		handler.sendEmptyMessageDelayed(3, 1000);
		broadcast = new MyStatusBroadCast();
		IntentFilter filter = new IntentFilter();
		filter.addAction("camera_status_change");
		filter.addAction("del_add_modify_camera");
		registerReceiver(broadcast, filter);
	}
	/**
	 * Only columns 1 and 2 (name and did) are read, so the beans built here carry no user,
	 * password or status.
	 */
	private void initCamera() {
		dbUtil.open();
		Cursor cursor=dbUtil.fetchAllCameras();
		if(cursor!=null){
			while(cursor.moveToNext()){
				CameraParamsBean bean=new CameraParamsBean();
				String name=cursor.getString(1);
				String did=cursor.getString(2);
				bean.setName(name);
				bean.setDid(did);
				arrayList.add(bean);
			}
			cursor.close();
		}
		dbUtil.close();
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(isTab){
			Log.d("tag", "isTab==true");
			initBmpAndSum();	
		}else {
			Log.d("tag", "isTab==false");
			isTab=true;
		}
	}

	private void initBmpAndSum() {
		// The loop walks a snapshot, so the receiver can add or remove entries in arrayList
		// meanwhile. The beans themselves are shared, so setBmp and setSum show up in the
		// adapter's rows.
		final ArrayList<CameraParamsBean> list=new ArrayList<CameraParamsBean>(arrayList);
		new Thread(){
			public void run() {
				// Locking on the activity keeps two loads, from two quick resumes, from running at
				// once over the same dbUtil.
				synchronized(VideoActivity.this){
				dbUtil.open();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				for(int i=0;i<list.size();i++){
					CameraParamsBean bean=list.get(i);
					String did=bean.getDid();
					Cursor cursor=dbUtil.queryAllVideo(did);
					Bitmap bitmap=null;
					// Starts from every database row; each row whose file is gone lowers the count
					// by one below.
					int sum=cursor.getCount();
					isFirst=true;
					while(cursor.moveToNext()){
						String filePath = cursor.getString(cursor.getColumnIndex("filepath"));
						File file=new File(filePath);
						if(file!=null&&file.exists()){	
							if(isFirst){isFirst=false;
								FileInputStream fi=null;
								try {
									fi = new FileInputStream(file);
									byte[] buff=new byte[4];
									fi.read(buff);
									// The first four bytes pick the layout: 1 is an H.264 frame
									// record (size, type, time, payload) and 2 is an encoded image
									// record (size, time, payload). Any other value leaves bitmap
									// null.
									int flag=byteToInt(buff);
									switch (flag) {
									case 1:
										byte[] buff_size=new byte[4];
										byte[] buff_type=new byte[4];
										byte[] buff_time=new byte[4];
										//分别读取frameSize,frameType,time
										fi.read(buff_size);
										fi.read(buff_type);
										fi.read(buff_time);
										
										int  frameSize=byteToInt(buff_size);
										int  type=byteToInt(buff_type);
										int  time=byteToInt(buff_time);
										//关键帧需要解码成位图显示
										//读取h264码流
										byte[] h264 = new byte[frameSize];
										fi.read(h264);
										
										//解析h264
										byte[] yuv=new byte[1280*720*3/2];
										int[] width_height=new int[2];
										int result=NativeCaller.DecodeH264Frame(h264,1, yuv, frameSize, width_height);
										if(result>0){
											Log.d("tag", "h264解析成功");
											int videoW = width_height[0];
											int videoH = width_height[1];
											Log.d("tag", "width:"+videoW+" height:"+ videoH);
											// RGB 565 uses two bytes per pixel, so a 640 by 480
											// frame needs 614400 bytes.
											byte[] rgb565=new byte[videoW*videoH*2];  
											NativeCaller.YUV4202RGB565(yuv, rgb565, videoW, videoH);
											//由得到的rgb565数据生成位图，显示到图像上
											ByteBuffer bb=ByteBuffer.wrap(rgb565);  
											bitmap=Bitmap.createBitmap(videoW, videoH, Bitmap.Config.RGB_565);  
											bitmap.copyPixelsFromBuffer(bb);
											Matrix matrix = new Matrix(); 
											float scaleWidth = ((float)wh)/bitmap.getWidth();
											float scaleHeight = ((float)wh)/bitmap.getHeight();
											// The two scale factors differ when the frame is not
											// square, so the thumbnail is stretched to exactly wh
											// by wh.
											matrix.postScale(scaleWidth, scaleHeight); 		        
											bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);	
										}else{
											Log.d("tag", "h264解析失败");
										}
										break;
									case 2:
										//位图
										byte[] buff_stime=new byte[4];
										byte[] buff_jsize=new byte[4];
										// The size field comes before the time field in this
										// layout, which is why buff_jsize is read first.
										fi.read(buff_jsize);
										fi.read(buff_stime);
										int sec=byteToInt(buff_stime);
										int imgSize=byteToInt(buff_jsize);
										byte[] imgcontent=new byte[imgSize];
										fi.read(imgcontent);
										bitmap=BitmapFactory.decodeByteArray(imgcontent,0,imgcontent.length);
										if(bitmap!=null){
											Matrix matrix = new Matrix(); 
											float scaleWidth = ((float)wh)/bitmap.getWidth();
											float scaleHeight = ((float)wh)/bitmap.getHeight();
											matrix.postScale(scaleWidth, scaleHeight); 		        
											bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
										}
										break;
									default:
										break;
									}
								} catch (Exception e) {
									Log.d("tag", "解析图片是异常:"+e.getMessage());
								}finally{
									if(fi!=null){
										try {
											fi.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								}
							}
						}else{
							// A row whose file no longer exists is deleted from the database, so
							// it is not counted again later.
							--sum;
							boolean delResult=dbUtil.deleteVideoOrPicture(did, filePath, "video");
							Log.d("tag", "delResult:"+delResult);
						}
					}
					cursor.close();
					bean.setBmp(bitmap);
					bean.setSum(sum);
					// Message 1 refreshes the list after each camera, so thumbnails appear one by
					// one.
					handler.sendEmptyMessage(1);
				}			
				// Message 2 marks the adapter as finished once all cameras are done.
				handler.sendEmptyMessage(2);
				dbUtil.close();
			}			
			}
		}.start();
	}
	
	private void setListener() {
		bntPhone.setOnClickListener(this);
		bntRemote.setOnClickListener(this);
		
	}
	private void findView() {
		bntPhone=(Button) findViewById(R.id.picture_phone);
		bntRemote=(Button) findViewById(R.id.picture_remote);
		listView=(ListView) findViewById(R.id.piclistview);
	}
	/**
	 * Runs on the UI thread. Message 2 falls through into default, so setting the finished flag
	 * also triggers a refresh. Any other value, including 1, only refreshes.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				Intent intent = new Intent("other");  
		        sendBroadcast(intent);
				break;
			case 2:				
				mAdapter.setOver(true);
			default:					
				mAdapter.notifyDataSetChanged();
			}
		};
	};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.picture_phone:
			bntPhone.setBackgroundResource(R.drawable.checktopleft_pressed);
			bntRemote.setBackgroundResource(R.drawable.checkright_normal);
			mAdapter.setMode(1);
			break;
		case R.id.picture_remote:
			bntRemote.setBackgroundResource(R.drawable.checkright_pressed);
			bntPhone.setBackgroundResource(R.drawable.checkleft_normal);         
			mAdapter.setMode(2);
			break;
		}
		mAdapter.notifyDataSetChanged();	
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Clears the flag so that onResume after the launched screen closes does not rescan the
		// files.
		isTab=false;
		CameraParamsBean bean=arrayList.get(position);
		String did=bean.getDid();
		String name=bean.getName();
		String pwd=bean.getPwd();
		String user=bean.getUser();
		int status=bean.getStatus();
		int mode= mAdapter.getMode();
		switch (mode) {
		case 1:
			Intent intentpic=new Intent(VideoActivity.this,LocalVideoListActivity.class);		
			intentpic.putExtra("camera_name", name);
			intentpic.putExtra("cameraid", did);
			startActivity(intentpic);	
			break;
		case 2:
			// Remote playback opens only for status 2; any other status, including -1 from a
			// status broadcast without the extra, shows the offline message.
			if(status==2){
				Intent intentVid=new Intent(VideoActivity.this,PlayBackTFActivity.class);
				intentVid.putExtra("camera_name", name);
				intentVid.putExtra("cameraid", did);
				intentVid.putExtra("camera_pwd", pwd);
				intentVid.putExtra("camera_user", user);
				startActivity(intentVid);
			}else{
				showToast(R.string.remote_video_offline);
			}
			break;
		}					
	}
	/**
	 * Joins four bytes with the least significant byte first, so {0x10, 0x01, 0x00, 0x00} gives
	 * 0x0110 = 272. Masking with 0xFF stops negative bytes from sign-extending.
	 */
	public static int byteToInt(byte[] res) {
		return res[0] & 0xFF | (res[1] & 0xFF) << 8
				| (res[2] & 0xFF) << 16 | (res[3] & 0xFF) << 24;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcast);
		// The list is static, so it is cleared and dropped here so that the next instance starts
		// empty.
		if(arrayList != null){
			arrayList.clear();
			arrayList = null;
		}
	}
	private class MyStatusBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("camera_status_change".equals(action)){
				String did = intent.getStringExtra("cameraid");
				// A missing status extra becomes -1.
				int status = intent.getIntExtra("pppp_status", -1);
				mAdapter.changeCameraStatus(did, status);
				mAdapter.notifyDataSetChanged();
				Log.d("tag", "camera_status_change");
			}
			if("del_add_modify_camera".equals(action)){
				int type = intent.getIntExtra("type", 0);
				CameraParamsBean bean = null;
				String did = intent.getStringExtra("cameraid");
				// Type 1 appends a camera, type 2 renames it and changes its id by looking up
				// olddid, and type 4 removes the matching id. Any other type only refreshes the
				// list.
				switch (type) {
				case 1:	
					String name = intent.getStringExtra("name");
					bean = new CameraParamsBean();
					bean.setDid(did);
					bean.setName(name);
					arrayList.add(bean);
					break;
				case 2:	
					String oldDid = intent.getStringExtra("olddid");
					String name1 = intent.getStringExtra("name");
					int size1 = arrayList.size();
					for(int i=0; i<size1; i++){
						bean = arrayList.get(i);
						if(oldDid.equals(bean.getDid())){
							bean.setDid(did);
							bean.setName(name1);
							break;
						}
					}
					break;
				case 4:						
					int size2 = arrayList.size();
					for(int i=0; i<size2; i++){
						bean = arrayList.get(i);
						if(did.equals(bean.getDid())){
							arrayList.remove(i);
							break;
						}
					}
					break;
				}
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
