/*
 * Status-change event that also records the camera's previous One2Camera.CameraStatus, which stays
 * null until setOldCameraStatus is called.
 */
package insta360.arashivision.com.sdk.support.camera;

public class CameraStatusChangeEvent extends BaseEvent {

	/**
	 * Package-private, so classes in this package can also assign it directly.
	 */
	One2Camera.CameraStatus mOldCameraStatus;

	public CameraStatusChangeEvent(int eventId) {
		super(eventId);
	}

	public One2Camera.CameraStatus getOldCameraStatus() {
		return mOldCameraStatus;
	}

	public void setOldCameraStatus(One2Camera.CameraStatus mOldCameraStatus) {
		this.mOldCameraStatus = mOldCameraStatus;
	}
}
