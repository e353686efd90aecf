/*
 * Callback for a finished save, with the work and an error code.
 */
package insta360.arashivision.com.sdk.support.work;

import insta360.arashivision.com.sdk.support.IWork;

public interface IWorkSaveListener {
    void onSaveResult(IWork work, int errorCode);
}
