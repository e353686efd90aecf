/*
 * Read-only Gson target for the payload of the createHouseTask reply, holding the created task's
 * ids, state, name, bucket and times. The times stay as unparsed strings.
 */
package com.telveza.vrhouse.capture.network.bean;

public class HouseBean {

    private String id;
    private String userBalanceId;
    private String billOwnerId;
    private String userId;
    private String customerHouseId;
    private String houseId;
    private String productId;
    private int taskState;
    private String houseName;
    private String bucket;
    /**
     * Bound from the JSON key isFreeze, the same as the field name; the getter of that name
     * returns it.
     */
    private boolean isFreeze;
    /**
     * Untyped, so Gson builds a map, list, string, double or boolean from whatever JSON it holds,
     * and callers must check the runtime type.
     */
    private Object additionalData;
    private String createTime;
    private String lastModifyTime;

    public String getId() {
        return id;
    }

    public String getUserBalanceId() {
        return userBalanceId;
    }

    public String getBillOwnerId() {
        return billOwnerId;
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

    public boolean isFreeze() {
        return isFreeze;
    }

    public Object getAdditionalData() {
        return additionalData;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getLastModifyTime() {
        return lastModifyTime;
    }
}
