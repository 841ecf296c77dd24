/*
 * Holds the tuning settings for one rule execution run as plain mutable fields: paging sizes,
 * count limits, a maximum execution time and several on/off switches. Each getter returns its
 * field as stored, and each setter overwrites it with no range or consistency check, so zero or
 * negative values pass straight through. Fields keep their declared defaults until a setter is
 * called.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

public class ExecuteRuleConfig {
    /*****
     * 成员单次分页量
     */
    private int orgPageSize;
    /******
     * 单次执行数据量
     */
    private int pageSize = 10000000;
    /********
     *  校验中断
     */
    private int checkCancelSize = 3;
    /*********
     * 规则执行方案
     **************/
    private boolean caseToExecution = false;
    /****
     * 最大执行时长
     */
    private int maxExecuteTime = 30;
    /*****
     * 收集非0数据量
     */
    private boolean collectResult = false;
    /********
     * 外部打开模板范围
     */
    private boolean templateScopeOpen = false;

    /*******
     * 计算成员限量--指标，组织，场景
     */
    private int memberCalcLimit = 1000000;

    /****
     * 自定义快照分页量
     */
    private int customShrekPage = 1;

    /*****
     * 剔除单元分页量
     */
    private int rightCheckCart = 1000000;

    /***********
     * 分页模式 0 不分页 1 自定义
     */
    private int shrekPageType = 0;
    /*****
     * 自定义截取sql分页量
     */
    private int customShrekCartPage = 1000000;

    /**
     * orgPageSize has no initializer, so it reads as 0 until setOrgPageSize is called, unlike the
     * other sizes, which start at nonzero defaults.
     */
    public int getOrgPageSize() {
        return orgPageSize;
    }

    public void setOrgPageSize(int orgPageSize) {
        this.orgPageSize = orgPageSize;
    }

    /**
     * Starts at 10,000,000 unless replaced by setPageSize.
     */
    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
    /**
     * Starts at 3 unless replaced.
     */
    public int getCheckCancelSize() {
        return checkCancelSize;
    }

    public void setCheckCancelSize(int checkCancelSize) {
        this.checkCancelSize = checkCancelSize;
    }

    public void setCaseToExecution(boolean caseToExecution){
        this.caseToExecution = caseToExecution;
    }

    /**
     * Uses the get prefix although the field is a boolean, unlike isCollectResult and
     * isTemplateScopeOpen; it starts as false.
     */
    public boolean getCaseToExecution(){
        return this.caseToExecution;
    }

    /**
     * Starts at 30.
     */
    public int getMaxExecuteTime() {
        return maxExecuteTime;
    }

    public void setMaxExecuteTime(int maxExecuteTime) {
        this.maxExecuteTime = maxExecuteTime;
    }

    public boolean isCollectResult() {
        return collectResult;
    }

    public void setCollectResult(boolean collectResult) {
        this.collectResult = collectResult;
    }

    public int getCustomShrekPage() {
        return customShrekPage;
    }

    /**
     * Starts at 1 unless replaced.
     */
    public void setCustomShrekPage(int customShrekPage) {
        this.customShrekPage = customShrekPage;
    }

    public int getRightCheckCart() {
        return rightCheckCart;
    }

    public void setRightCheckCart(int rightCheckCart) {
        this.rightCheckCart = rightCheckCart;
    }

    /**
     * Per the field comment, 0 means no paging and 1 means custom; the setter also accepts any
     * other int.
     */
    public int getShrekPageType() {
        return shrekPageType;
    }

    public void setShrekPageType(int shrekPageType) {
        this.shrekPageType = shrekPageType;
    }

    public int getCustomShrekCartPage() {
        return customShrekCartPage;
    }

    /**
     * Starts at 1,000,000, the same default as rightCheckCart and memberCalcLimit.
     */
    public void setCustomShrekCartPage(int customShrekCartPage) {
        this.customShrekCartPage = customShrekCartPage;
    }

    public boolean isTemplateScopeOpen() {
        return templateScopeOpen;
    }

    public void setTemplateScopeOpen(boolean templateScopeOpen) {
        this.templateScopeOpen = templateScopeOpen;
    }

    public int getMemberCalcLimit() {
        return memberCalcLimit;
    }

    public void setMemberCalcLimit(int memberCalcLimit) {
        this.memberCalcLimit = memberCalcLimit;
    }
}
