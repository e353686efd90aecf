/*
 * Read-only Gson target for one entry of the list that getUserBalance returns: a product
 * description plus a remaining count. Fields bind to the JSON key equal to the field name; a key
 * absent from the reply leaves an object field null and a numeric or boolean field at 0 or false.
 */
package com.telveza.vrhouse.capture.network.bean;

public class BalanceBean {

    private ProductBean product;
    /**
     * Parsed as an int, so a fractional or out-of-range number makes Gson reject the whole reply.
     */
    private int remainCount;

    public ProductBean getProduct() {
        return product;
    }

    public int getRemainCount() {
        return remainCount;
    }

    /**
     * Same field set as UserInfoBean.ProductsBean, except that regex is a String here, so an
     * object or array value for regex fails parsing here but not there.
     */
    public static class ProductBean {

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
        private String regex;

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

        public String getRegex() {
            return regex;
        }
    }
}
