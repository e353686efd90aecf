/*
 * Wraps IWork's extra-data load so that the listener also receives the OneWork it was loaded for,
 * letting one listener serve many works.
 */
package insta360.arashivision.com.sdk.support.thumbnail;

import insta360.arashivision.com.sdk.support.IWork;
import insta360.arashivision.com.sdk.support.work.OneWork;

public class WorkExtraDataHelper {

    public interface ILoadExtraDataListener {
        /**
         * 加载 extraData回调
         * @param oneWork 对应的one work
         * @param errorCode 错误码
         * @param extraData 返回的extraData 数据
         */
        void onExtraDataLoadFinish(OneWork oneWork, int errorCode, byte[] extraData);
    }


    /**
     * Starts the load even if the listener is null; in that case the result is dropped.
     */
    public static void loadExtraData(OneWork oneWork, ILoadExtraDataListener listener) {
        oneWork.loadExtraData(new IWork.ILoadExtraDataListener() {
            @Override
            public void onExtraDataLoadFinish(int errorCode, byte[] extraData) {
                if (listener != null) {
                    listener.onExtraDataLoadFinish(oneWork, errorCode, extraData);
                }
            }
        });
    }
}
