/*
 * Event that carries only the inherited id and error code.
 */
package insta360.arashivision.com.sdk.support.camera;

public class CameraStorageSpaceChangeEvent extends BaseEvent {

	public CameraStorageSpaceChangeEvent(int eventId) {
		super(eventId);
	}

}
