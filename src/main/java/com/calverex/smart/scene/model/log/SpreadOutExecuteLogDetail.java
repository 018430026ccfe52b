/*
 * Holds one execution-log entry: an executor string, a display string and an integer status.
 * Equality covers all three fields, so entries can be compared or deduplicated in hash-based
 * collections.
 */
package com.calverex.smart.scene.model.log;

import java.io.Serializable;
import java.util.Objects;

public class SpreadOutExecuteLogDetail implements Serializable {

    /*
     * 执行对象的executor
     * */
    private String actionExecutor;
    /*
     * 执行的内容
     * */
    private String actionDisplay;
    /*
     * 执行状态
     * */
    private int execStatus;

    public String getActionExecutor() {
        return actionExecutor;
    }

    public void setActionExecutor(String actionExecutor) {
        this.actionExecutor = actionExecutor;
    }

    public String getActionDisplay() {
        return actionDisplay;
    }

    public void setActionDisplay(String actionDisplay) {
        this.actionDisplay = actionDisplay;
    }

    public int getExecStatus() {
        return execStatus;
    }

    public void setExecStatus(int execStatus) {
        this.execStatus = execStatus;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;
        if(!(obj instanceof SpreadOutExecuteLogDetail)) return false;

        SpreadOutExecuteLogDetail other = (SpreadOutExecuteLogDetail)obj;
        // Entries are equal only when status, display text and executor all match; Objects.equals
        // treats two null strings as equal.
        return this.execStatus == other.execStatus
                && Objects.equals(this.actionDisplay, other.actionDisplay)
                && Objects.equals(this.actionExecutor, other.actionExecutor);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal entries always share a hash
        // code.
        return Objects.hash(actionDisplay, execStatus, actionExecutor);
    }
}
