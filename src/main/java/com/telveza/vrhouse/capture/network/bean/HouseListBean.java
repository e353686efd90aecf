/*
 * Read-only Gson target for one item of a getHouseTaskList page. Every field is a String: Gson
 * stores JSON numbers and booleans as their text, so a numeric taskState arrives as digits such as
 * "2", while a nested object or array under any key fails parsing.
 */
package com.telveza.vrhouse.capture.network.bean;

public class HouseListBean {

    private String houseTaskDemands;

    private String id;
    private String userId;
    private String customerHouseId;
    private String houseId;
    private String productId;
    private String taskState;
    private String houseName;
    private String bucket;
    private String additionalData;
    private String createTime;
    private String lastModifyTime;
    /**
     * Rooms, floors and area are text here, unlike the int fields of HouseTaskBean.HouseBean, so
     * they need parsing before any arithmetic.
     */
    private String rooms;
    private String floors;
    private String area;
    private String houseTypeInfo;
    private String productType;
    private String lockedBy;
    private String lockUntil;

    public String getHouseTaskDemands() {
        return houseTaskDemands;
    }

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

    public String getTaskState() {
        return taskState;
    }

    public String getHouseName() {
        return houseName;
    }

    public String getBucket() {
        return bucket;
    }

    /**
     * Returns the String field typed as Object, as getHouseTypeInfo does; callers cast the result
     * to String.
     */
    public Object getAdditionalData() {
        return additionalData;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getLastModifyTime() {
        return lastModifyTime;
    }

    public String getRooms() {
        return rooms;
    }

    public String getFloors() {
        return floors;
    }

    public String getArea() {
        return area;
    }

    public Object getHouseTypeInfo() {
        return houseTypeInfo;
    }

    public String getProductType() {
        return productType;
    }

    public String getLockedBy() {
        return lockedBy;
    }

    public String getLockUntil() {
        return lockUntil;
    }
}
