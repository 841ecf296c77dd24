/*
 * Serializable holder for one row of budget figures: a map of dimension values plus budget,
 * occupied, executed, initial actual and budget-occupied amounts. It has only plain getters and
 * setters, so every amount stays null until a caller sets it.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

class RowDataEntity  implements Serializable {

    /**
     * Starts as an empty map rather than null, so callers can put into it without setting it
     * first; the setter swaps in the caller's map by reference.
     */
    private Map<String, String> dimMemberValueMap =new HashMap<>();

    /**
     * Null means unset; unlike BizRowDataEntity there are no add methods here, so callers combine
     * values and handle null themselves.
     */
    private BigDecimal budget=null;
    private BigDecimal occupy=null;

    private BigDecimal execute=null;

    private BigDecimal initActual=null;

    private BigDecimal budOccupy =null;

    public RowDataEntity() {
    }

    public Map<String, String> getDimMemberValueMap() {
        return dimMemberValueMap;
    }

    public void setDimMemberValueMap(Map<String, String> dimMemberValueMap) {
        this.dimMemberValueMap = dimMemberValueMap;
    }

    public BigDecimal getBudget() {
        return budget;
    }

    public void setBudget(BigDecimal budget) {
        this.budget = budget;
    }

    public BigDecimal getOccupy() {
        return occupy;
    }

    public void setOccupy(BigDecimal occupy) {
        this.occupy = occupy;
    }

    public BigDecimal getExecute() {
        return execute;
    }

    public void setExecute(BigDecimal execute) {
        this.execute = execute;
    }

    public BigDecimal getInitActual() {
        return initActual;
    }

    public void setInitActual(BigDecimal initActual) {
        this.initActual = initActual;
    }

    public BigDecimal getBudOccupy() {
        return budOccupy;
    }

    public void setBudOccupy(BigDecimal budOccupy) {
        this.budOccupy = budOccupy;
    }
}
