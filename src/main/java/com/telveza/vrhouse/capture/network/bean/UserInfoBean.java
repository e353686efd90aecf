/*
 * Read-only Gson target for the getUserInfo payload: account ids and contact details, one group
 * and a list of products. Fields bind to the JSON key equal to the field name, and absent keys
 * leave fields null, 0 or false.
 */
package com.telveza.vrhouse.capture.network.bean;

import java.util.List;

/**
 * 获取用户信息
 */
public class UserInfoBean {

    private String id;
    private String parentId;
    private String regionId;
    private String userName;
    private String phone;
    private String email;
    /**
     * Null when the reply has no group key; getGroup returns this same instance.
     */
    private GroupBean group;
    /**
     * Bound from the JSON key services yet exposed through getProducts; renaming the field changes
     * which key Gson reads.
     */
    private List<ProductsBean> services;

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getUserName() {
        return userName;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public GroupBean getGroup() {
        return group;
    }

    /**
     * Returns the services list itself, so changes a caller makes show in this object; null when
     * the reply lacks services.
     */
    public List<ProductsBean> getProducts() {
        return services;
    }

    /**
     * Group record nested in the user reply; groupType is an int, so a non-integer value makes the
     * parse fail.
     */
    public static class GroupBean {

        private String id;
        private int groupType;
        private String groupName;
        private String ownerId;
        private String code;

        public String getId() {
            return id;
        }

        public int getGroupType() {
            return groupType;
        }

        public String getGroupName() {
            return groupName;
        }

        public String getOwnerId() {
            return ownerId;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Mirrors BalanceBean.ProductBean field for field, but regex is Object here, so any JSON value
     * is accepted for it.
     */
    public static class ProductsBean {

        private String id;
        private String name;
        private boolean disabled;
        private int billType;
        private int price;
        private int monetaryUnit;
        private int serviceType;
        private int settlementUnit;
        private int limitCount;
        private int newTaskMethod;
        private String terminalTypes;
        private String bucket;
        private String supportDemands;
        /**
         * Gson yields a String, Double, Boolean, map or list here, depending on the JSON value.
         */
        private Object regex;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isDisabled() {
            return disabled;
        }

        public int getBillType() {
            return billType;
        }

        public int getPrice() {
            return price;
        }

        public int getMonetaryUnit() {
            return monetaryUnit;
        }

        public int getServiceType() {
            return serviceType;
        }

        public int getSettlementUnit() {
            return settlementUnit;
        }

        public int getLimitCount() {
            return limitCount;
        }

        public int getNewTaskMethod() {
            return newTaskMethod;
        }

        public String getTerminalTypes() {
            return terminalTypes;
        }

        public String getBucket() {
            return bucket;
        }

        public String getSupportDemands() {
            return supportDemands;
        }

        public Object getRegex() {
            return regex;
        }
    }
}
