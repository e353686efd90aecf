/*
 * Base for the camera events: an id fixed at construction plus an error code that starts at 0 and
 * can be set later.
 */
package insta360.arashivision.com.sdk.support.camera;

public class BaseEvent {
	private int mEventId = -1;
	private int mErrorCode = 0;
	
	public BaseEvent(int eventId) {
		mEventId = eventId;
	}

	public int getEventId() {
		return mEventId;
	}

	public void setErrorCode(int mErrorCode) {
		this.mErrorCode = mErrorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
	
	
}
