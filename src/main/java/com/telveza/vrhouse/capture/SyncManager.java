/*
 * Uploads a captured house's local files to an Alibaba Cloud OSS bucket. init picks the bucket and
 * endpoint for the current region and builds one shared OSSClient, and checkAvailablity probes
 * that bucket. uploadHouse gathers the files that exist on disk, depending on the mode, and issues
 * one asynchronous put per file, keyed by its path relative to the storage root. Success callbacks
 * share a counter guarded by a lock, which drives progress reports and the final success report.
 */
package com.telveza.vrhouse.capture;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.telveza.vrhouse.capture.model.FishEyeSection;
import com.telveza.vrhouse.capture.model.Floor;
import com.telveza.vrhouse.capture.model.HouseModel;
import com.telveza.vrhouse.capture.model.PanoramaImage;
import com.telveza.vrhouse.capture.model.Room;
import com.telveza.vrhouse.capture.utils.HousePath;
import com.telveza.vrhouse.capture.utils.Region;
import com.telveza.vrhouse.capture.utils.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// 阿里云OSS上传数据
class SyncManager {
    private static String BucketName;
    private static String EndPoint;

    private static final String AccessKeyId = "YOUR_ACCESS_KEY_ID";
    private static final String AccessKeySecret = "YOUR_ACCESS_KEY_SECRET";

    /**
     * Only sets the static bucket and endpoint, each endpoint overridable by a system property; a
     * region without its own case gets the CHINA values.
     */
    public static void setRemoteServer(Region region) {
        switch (region) {
            case EUROPE:
                BucketName = "vrhouse-eu";
                EndPoint = System.getProperty("vrhouse.oss.eu", "oss-eu-central-1.aliyuncs.com");
                break;
            case CHINA:
                BucketName = "vrhouse";
                EndPoint = System.getProperty("vrhouse.oss.cn", "oss-cn-shanghai.aliyuncs.com");
                break;
            case JAPAN:
                BucketName = "vrhouse-jp";
                EndPoint = System.getProperty("vrhouse.oss.jp", "oss-ap-northeast-1.aliyuncs.com");
                break;
            default:
                BucketName = "vrhouse";
                EndPoint = System.getProperty("vrhouse.oss.cn", "oss-cn-shanghai.aliyuncs.com");
                break;
        }
        Log.e("SyncManager :", "setRemoteServer: BucketName =" + BucketName + "EndPoint = " + EndPoint);
    }

    private static OSSClient oss;

    /**
     * The region is applied on every call, but the client is built only on the first call, so it
     * keeps its original endpoint until setOssClient runs again.
     */
    static void init(Context context) {

        Region region = Region.getCurrentRegion();
        setRemoteServer(region);

        if (oss != null) return;

        setOssClient(context);
    }

    /**
     * Reads EndPoint, so setRemoteServer must run first; replaces any existing client.
     */
    public static void setOssClient(Context context) {
        oss = null;
        OSSPlainTextAKSKCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(AccessKeyId, AccessKeySecret);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
        conf.setSocketTimeout(15 * 1000); // socket超时15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
        conf.setMaxErrorRetry(2); // 失败后最大重试次数2次
        conf.setIpWithHeader(EndPoint); // the Host header the SDK sends where the endpoint setting is an IP
        oss = new OSSClient(context, EndPoint, credentialProvider, conf);
    }

    /**
     * Needs init first and blocks until the request returns. With at most one key asked for, the
     * result is true only when the bucket holds at least one object; an empty bucket or any client
     * or service error gives false.
     */
    static boolean checkAvailablity() {
        ListObjectsRequest listObjects = new ListObjectsRequest(BucketName);
        // 只列举一个object
        listObjects.setMaxKeys(1);
        try {
            ListObjectsResult listObjectsResult = oss.listObjects(listObjects);
            return listObjectsResult.getObjectSummaries().size() == 1;
        } catch (ClientException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * In a measurement build with measurement set, only the view data and panorama data go up.
     * Otherwise, if a house model can be read, the files are listed per panorama image; with no
     * model, every entry in the four image folders is sent. Paths that do not exist on disk are
     * skipped.
     */
    static void uploadHouse(final String houseId, boolean measurement, final VRHouse.OnUploadListener listener) {
        List<String> uploadFiles = new ArrayList<String>();

        // Puts can complete on several SDK threads at once, up to 5 concurrent requests; the lock
        // keeps increments from being lost, so one callback sees the full count.
        final Lock locker = new ReentrantLock();
        if (measurement && Version.currentVersion == Version.MEASUREMENT) {
            String viewDataPath = HousePath.getViewDataPath(houseId);
            if (new File(viewDataPath).exists()) uploadFiles.add(viewDataPath);

            String panoramaDataPath = HousePath.getPanoramaDataPath(houseId);
            if (new File(panoramaDataPath).exists()) uploadFiles.add(panoramaDataPath);
        } else {
            String singleViewDataPath = HousePath.getSingleViewDataPath(houseId);
            if (new File(singleViewDataPath).exists()) uploadFiles.add(singleViewDataPath);
            HouseModel houseModel = null;
            String panoramaDataPath = HousePath.getPanoramaDataPath(houseId);
            if (new File(panoramaDataPath).exists()) {
                uploadFiles.add(panoramaDataPath);
                houseModel = HousePath.readHouse(houseId);
            }
            if (houseModel != null) {
                String panoramaImagesPath = HousePath.getPanoramaImagesPath(houseId);
                String fishEyeImagesPath = HousePath.getFishEyeImagesPath(houseId);
                String panoramaTileImagesPath = HousePath.getPanoramaTileImagesPath(houseId);
                String thumbnailImagesPath = HousePath.getThumbnailImagesPath(houseId);
                for (Floor floor : houseModel.Floors)
                    for (Room room : floor.Rooms)
                        for (PanoramaImage panoramaImage : room.PanoramaImages) {
                            String panoramaImageFilePath = panoramaImagesPath + panoramaImage.FileName;
                            if (new File(panoramaImageFilePath).exists()) uploadFiles.add(panoramaImageFilePath);

                            String thumbnailImageFilePath = thumbnailImagesPath + panoramaImage.FileName;
                            if (new File(thumbnailImageFilePath).exists()) uploadFiles.add(thumbnailImageFilePath);

                            if (panoramaImage.FishEyeImage != null && !panoramaImage.FishEyeImage.Sections.isEmpty()) {
                                Iterator sectionIterator = panoramaImage.FishEyeImage.Sections.iterator();
                                while (sectionIterator.hasNext()) {
                                    FishEyeSection section = (FishEyeSection) sectionIterator.next();
                                    String fishEyeImageFilePath = fishEyeImagesPath + section.FileName;
                                    if (new File(fishEyeImageFilePath).exists()) uploadFiles.add(fishEyeImageFilePath);
                                }
                            }

                            // Expects a '.' in FileName, since the six suffixes go before the
                            // extension: room1.jpg yields room1_l.jpg, room1_r.jpg and so on.
                            int index = panoramaImage.FileName.lastIndexOf('.');
                            String tilePathPrefix = panoramaTileImagesPath + panoramaImage.FileName.substring(0, index);
                            String tilePathPostfix = panoramaImage.FileName.substring(index);
                            for (String d : new String[]{"_l", "_r", "_f", "_b", "_u", "_d"}) {
                                String tilePath = tilePathPrefix + d + tilePathPostfix;
                                if (new File(tilePath).exists()) uploadFiles.add(tilePath);
                            }
                        }
            } else {
                appendUploadFiles(uploadFiles, HousePath.getPanoramaImagesPath(houseId));
                appendUploadFiles(uploadFiles, HousePath.getFishEyeImagesPath(houseId));
                appendUploadFiles(uploadFiles, HousePath.getPanoramaTileImagesPath(houseId));
                appendUploadFiles(uploadFiles, HousePath.getThumbnailImagesPath(houseId));
            }
        }

        // A single-element array lets the callbacks change the count. With an empty file list no
        // put is issued, so the listener gets neither progress nor a result.
        final int[] uploadCount = {0};
        final int totalCount = uploadFiles.size();
        final String prefix = HousePath.getRootPath() + "/";
        for (final String uploadFilePath : uploadFiles) {
            // The key is the path below the storage root: with root /data/h and file
            // /data/h/42/pano/a.jpg, the key is 42/pano/a.jpg.
            final String objectKey = uploadFilePath.replace(prefix, "");
            PutObjectRequest put = new PutObjectRequest(BucketName, objectKey, uploadFilePath);
            oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    locker.lock();

                    uploadCount[0]++;
                    if (listener != null) {
                        // Integer percentage: 3 of 8 gives 300 / 8 = 37; onUpload(true) fires only
                        // once every file has succeeded.
                        listener.onProgress(houseId, uploadCount[0] * 100 / totalCount);
                        if (uploadCount[0] == totalCount) {
                            listener.onUpload(houseId, true);
                        }
                    }
                    locker.unlock();
                }

                // Each failed file reports false separately, so several failures give several
                // calls; failures are not counted, so the success report then never follows.
                @Override
                public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                    // 请求异常
                    if (clientExcepion != null) {
                        // 本地异常如网络异常等
                        clientExcepion.printStackTrace();
                    }
                    if (serviceException != null) {
                        // 服务异常
                        Log.e("ErrorCode", serviceException.getErrorCode());
                        Log.e("RequestId", serviceException.getRequestId());
                        Log.e("HostId", serviceException.getHostId());
                        Log.e("RawMessage", serviceException.getRawMessage());
                    }

                    if (listener != null) {
                        listener.onUpload(houseId, false);
                    }
                }
            });
        }
    }

    /**
     * listFiles gives null for a missing path or a non-directory, which adds nothing. Otherwise
     * every entry is added, subfolders included as paths, without going into them.
     */
    private static void appendUploadFiles(List<String> uploadFiles, String path) {
        File[] files = new File(path).listFiles();
        if (files == null) return;

        for (File file : files) uploadFiles.add(file.getAbsolutePath());
    }
}
