/*
 * Event that carries only the inherited id and error code.
 */
package insta360.arashivision.com.sdk.support.camera;

public class CameraStopCaptureWithoutListenerEvent extends BaseEvent {

	public CameraStopCaptureWithoutListenerEvent(int eventId) {
		super(eventId);
	}

}
