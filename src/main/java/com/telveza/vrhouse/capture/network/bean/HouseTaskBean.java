/*
 * Read-only Gson target for the getHouseTaskById payload: the task's house record plus a list of
 * file strings. The nested HouseBean is a different type from the top-level HouseBean in the same
 * package, and HouseTaskCallBackBean reuses this nested one. Missing keys leave fields null or 0.
 */
package com.telveza.vrhouse.capture.network.bean;

import java.util.List;

public class HouseTaskBean {

    /**
     * Resolves to the nested HouseBean below, not to the top-level class.
     */
    private HouseBean house;
    /**
     * Null when the key is absent; otherwise Gson builds a list of the JSON strings.
     */
    private List<String> files;

    public HouseBean getHouse() {
        return house;
    }

    public List<String> getFiles() {
        return files;
    }

    public static class HouseBean {

        private String id;
        private String userId;
        private String customerHouseId;
        private String houseId;
        private String productId;
        private int taskState;
        private String houseName;
        private String bucket;
        private String createTime;
        private String lastModifyTime;
        /**
         * Unlike the text fields of HouseListBean, rooms, floors, area and productType are ints,
         * so a fractional or out-of-range number makes Gson reject the reply.
         */
        private int rooms;
        private int floors;
        private int area;
        /**
         * Untyped, so Gson picks the runtime type from the JSON value.
         */
        private Object houseTypeInfo;
        private int productType;
        private String lockedBy;
        private String lockUntil;

        public String getId() {
            return id;
        }

        public String getUserId() {
            return userId;
        }

        public String getCustomerHouseId() {
            return customerHouseId;
        }

        public String getHouseId() {
            return houseId;
        }

        public String getProductId() {
            return productId;
        }

        public int getTaskState() {
            return taskState;
        }

        public String getHouseName() {
            return houseName;
        }

        public String getBucket() {
            return bucket;
        }

        public String getCreateTime() {
            return createTime;
        }

        public String getLastModifyTime() {
            return lastModifyTime;
        }

        public int getRooms() {
            return rooms;
        }

        public int getFloors() {
            return floors;
        }

        public int getArea() {
            return area;
        }

        public Object getHouseTypeInfo() {
            return houseTypeInfo;
        }

        public int getProductType() {
            return productType;
        }

        public String getLockedBy() {
            return lockedBy;
        }

        public String getLockUntil() {
            return lockUntil;
        }
    }
}
