package com.melsavan.mi.mode;

/**
 * 传递折扣信息的实体类
 *
 */
public class Discount {

    /**折扣ID**/
    public String id;
    /**折扣名**/
    public String discountName;
    /**类型（满减，满折，抵用）**/
    public int type;
    /**使用条件**/
    public String description;
    /**产品id(折扣左右到该产品上面)**/
    public String productId;
    /**过期时间**/
    public String endTime;
    /**创建时间**/
    public String createTime;
    /**优惠券id**/
    public String couponId;

}
