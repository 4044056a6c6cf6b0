/*
 * Holds three string values for one product: its id, count and name, each set and read only
 * through a plain setter and getter.
 */
package com.melsavan.mi.mode.json;

public class ErrMsg {



    private String product_id;
    /**
     * The count is kept as text, so a caller that needs arithmetic must parse it first.
     */
    private String product_count;
    private String product_name;

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public void setProduct_count(String product_count) {
        this.product_count = product_count;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public String getProduct_id() {
        return product_id;
    }

    public String getProduct_count() {
        return product_count;
    }

    public String getProduct_name() {
        return product_name;
    }
}
