/*
 * Turns a list of camera beans, owned by the caller, into rows that show each name. In mode 1 a
 * row also shows a thumbnail and a recording count; in any other mode it shows an online or
 * offline label. The setters and changeCameraStatus only change state and never notify observers,
 * so redrawing is left to the caller.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import eu.zenvetec.client.R;
import object.p2pipcam.bean.CameraParamsBean;

public class VideoActivityAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<CameraParamsBean> list;
	/**
	 * Until this is set true, mode 1 leaves the count text empty.
	 */
	private boolean over;
	private int mode = 1;

	public VideoActivityAdapter(Context context, ArrayList<CameraParamsBean> list) {
		this.context = context;
		this.list = list;
	}

	public void setOver(boolean over) {
		this.over = over;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	public void changeCameraStatus(String did, int status) {
		for (CameraParamsBean bean : list) {
			// Updates every bean with that id, not only the first; a bean with a null id throws
			// here.
			if (bean.getDid().equals(did)) {
				bean.setStatus(status);
			}
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.videoactivity_item, parent, false);
		CameraParamsBean bean = list.get(position);
		ImageView img = (ImageView) view.findViewById(R.id.videoitem_img);
		TextView info = (TextView) view.findViewById(R.id.videoitem_info);
		((TextView) view.findViewById(R.id.videoitem_name)).setText(bean.getName());
		if (mode == 1) {
			img.setImageBitmap(bean.getBmp());
			info.setText(over ? context.getString(R.string.video_sum, bean.getSum()) : "");
		} else {
			// Only status 2 reads as online, so the default 0 shows offline. This branch leaves
			// the image untouched, so a recycled row keeps its old thumbnail.
			info.setText(bean.getStatus() == 2 ? R.string.camera_online : R.string.camera_offline);
		}
		return view;
	}
}
