/*
 * Download result event naming the IWork concerned, null until setWork is called, next to the
 * inherited error code.
 */
package insta360.arashivision.com.sdk.support.camera;

import insta360.arashivision.com.sdk.support.IWork;

public class WorkDownloadResultEvent extends BaseEvent {
	public WorkDownloadResultEvent(int eventId) {
		super(eventId);
	}

	private IWork mWork;

	public IWork getWork() {
		return mWork;
	}

	public void setWork(IWork mWork) {
		this.mWork = mWork;
	}
}
