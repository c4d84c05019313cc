/*
 * Mutable holder for one camera's name, id, credentials, connection status, thumbnail and
 * recording count, read by the list adapter.
 */
package object.p2pipcam.bean;

import android.graphics.Bitmap;

public class CameraParamsBean {
	private String name;
	private String did;
	/**
	 * user and pwd have no setters, so through this class alone they stay null.
	 */
	private String user;
	private String pwd;
	private int status;
	private Bitmap bmp;
	private int sum;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public String getUser() {
		return user;
	}

	public String getPwd() {
		return pwd;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Bitmap getBmp() {
		return bmp;
	}

	public void setBmp(Bitmap bmp) {
		this.bmp = bmp;
	}

	public int getSum() {
		return sum;
	}

	public void setSum(int sum) {
		this.sum = sum;
	}
}
