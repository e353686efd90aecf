/*
 * Event that carries only the inherited id and error code.
 */
package insta360.arashivision.com.sdk.support.camera;

public class CameraStorageStateChangeEvent extends BaseEvent {

	public CameraStorageStateChangeEvent(int eventId) {
		super(eventId);
	}

}
