/*
 * Download progress event pairing an IWork with an int progress; both are set after construction
 * and default to null and 0.
 */
package insta360.arashivision.com.sdk.support.camera;

import insta360.arashivision.com.sdk.support.IWork;

public class WorkDownloadProgressEvent extends BaseEvent {
	private IWork mWork;
	private int mProgress;

	public WorkDownloadProgressEvent(int eventId) {
		super(eventId);
	}

	public IWork getWork() {
		return mWork;
	}

	public void setWork(IWork mWork) {
		this.mWork = mWork;
	}

	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int mProgress) {
		this.mProgress = mProgress;
	}
}
