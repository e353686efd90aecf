/*
 * Event naming an updated IWork, which stays null until setWork is called.
 */
package insta360.arashivision.com.sdk.support.camera;

import insta360.arashivision.com.sdk.support.IWork;

public class WorkUpdateEvent extends BaseEvent {
	private IWork mWork;
	public WorkUpdateEvent(int eventId) {
		super(eventId);
	}

	public void setWork(IWork mWork) {
		this.mWork = mWork;
	}

	public IWork getWork() {
		return mWork;
	}
}
