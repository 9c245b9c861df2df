/*
 * Plain record of one purchase order, with its total fee held in cents.
 */
package com.aldevia.gaozhonghuaxue.model;

public class OrderInfo {
    public String goodsId;
    public String goodsDesc;
    public String tradeNum;
    public String tradeTime;
    public int totalFeeInCent;
    public int payType;
}
