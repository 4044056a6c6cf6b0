/*
 * Groups two integer counts with a list of Cover entries, each value reached only through its own
 * setter and getter.
 */
package com.melsavan.mi.mode.json;

import java.util.List;

public class CoverBody {

    /**
     * The capitalised field name is kept as written, and the setter and getter use the same
     * spelling.
     */
    private int MaxEmptyBottleNum;
    private int recycleBox;
    private List<Cover> EmptyBottleRecoveryList;

    public void setMaxEmptyBottleNum(int MaxEmptyBottleNum) {
        this.MaxEmptyBottleNum = MaxEmptyBottleNum;
    }

    public void setRecycleBox(int recycleBox) {
        this.recycleBox = recycleBox;
    }

    public void setEmptyBottleRecoveryList(List<Cover> EmptyBottleRecoveryList) {
        this.EmptyBottleRecoveryList = EmptyBottleRecoveryList;
    }

    public int getMaxEmptyBottleNum() {
        return MaxEmptyBottleNum;
    }

    public int getRecycleBox() {
        return recycleBox;
    }

    /**
     * Returns the same list object that was set, or null if it was never set; changes made through
     * it show up in this object.
     */
    public List<Cover> getEmptyBottleRecoveryList() {
        return EmptyBottleRecoveryList;
    }
}
