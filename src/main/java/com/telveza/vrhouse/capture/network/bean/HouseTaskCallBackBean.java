/*
 * Write-only holder pairing a HouseTaskBean.HouseBean with a FilesBean of three URL strings; it
 * has setters and no getters. If it is serialized with Gson, the JSON keys copy the field names
 * exactly, including the capital first letter of SingleViewDataURL and PanoramaDataURL.
 */
package com.telveza.vrhouse.capture.network.bean;

public class HouseTaskCallBackBean {

    private HouseTaskBean.HouseBean house;
    private FilesBean files;

    public void setHouse(HouseTaskBean.HouseBean house) {
        this.house = house;
    }

    public void setFiles(FilesBean files) {
        this.files = files;
    }


    public static class FilesBean {

        private String viewDataURL;
        private String SingleViewDataURL;
        private String PanoramaDataURL;

        public void setViewDataURL(String viewDataURL) {
            this.viewDataURL = viewDataURL;
        }

        public void setSingleViewDataURL(String SingleViewDataURL) {
            this.SingleViewDataURL = SingleViewDataURL;
        }

        public void setPanoramaDataURL(String PanoramaDataURL) {
            this.PanoramaDataURL = PanoramaDataURL;
        }
    }
}
