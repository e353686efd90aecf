/*
 * Camera-failure event that adds a free-form error text, which stays null until setErrorText is
 * called.
 */
package insta360.arashivision.com.sdk.support.camera;

public class CameraOperationFailEvent extends BaseEvent {
	private String mErrorText;

	public CameraOperationFailEvent(int eventId) {
		super(eventId);
	}

	public void setErrorText(String mErrorText) {
		this.mErrorText = mErrorText;
	}

	public String getErrorText() {
		return mErrorText;
	}

}
