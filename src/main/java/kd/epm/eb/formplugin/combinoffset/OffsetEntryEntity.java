/*
 * Holds one offset entry's grouping data: own and counterpart company, up to six custom dimension
 * members with a view id for each slot, plus grouping mode, order, entry name, account and dataset
 * id. It is a plain mutable bean with no validation, so any field may be null. getGroupTag and
 * getViewTag build "!"-joined string keys from these fields, so entries whose fields match yield
 * the same key. The first key covers member values and the second covers view ids.
 */
package kd.epm.eb.formplugin.combinoffset;

import java.util.Arrays;
import java.util.List;

/**
 * 抵消分录抽象辅助对象
 */
public class OffsetEntryEntity {

    /**
     * 本方单位
     */
    private String myCompany;
    /**
     * 对方内部单位
     */
    private String iCompany;
    /**
     * 本方单位视图Id
     */
    private Long myCompanyView;
    /**
     * 对方内部单位视图Id
     */
    private Long iCompanyView;

    /**
     * Member values for six custom dimension slots; getSelfDims, getGroupTag and toString all read
     * them in slot order 1 to 6.
     */
    private String selfdim1;
    private String selfdim2;
    private String selfdim3;
    private String selfdim4;
    private String selfdim5;
    private String selfdim6;

    /**
     * View ids paired with selfdim1 to selfdim6 by number; only the non-null ones are written into
     * getViewTag.
     */
    private Long selfdim1view;
    private Long selfdim2view;
    private Long selfdim3view;
    private Long selfdim4view;
    private Long selfdim5view;
    private Long selfdim6view;

    /**
     * 合并方式
     */
    private String groupby;
    /**
     * 顺序
     */
    private int seq;

    /**
     * 抵消分录名称
     */
    private String entryName;

    /**
     * 分录科目
     */
    private String account;

    /**
     * 数据集id
     */
    private Long dataSetId;

    /**
     * Always returns six elements in slot order, nulls included, so callers must not treat the
     * size as the number of dimensions in use. The list comes from Arrays.asList over a new
     * varargs array, so add or remove throws UnsupportedOperationException and set does not change
     * the fields.
     */
    public List<String> getSelfDims(){
        return Arrays.asList(selfdim1, selfdim2, selfdim3, selfdim4, selfdim5, selfdim6);
    }


    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getGroupby() {
        return groupby;
    }

    public void setGroupby(String groupby) {
        this.groupby = groupby;
    }

    public String getMyCompany() {
        return myCompany;
    }

    public void setMyCompany(String myCompany) {
        this.myCompany = myCompany;
    }

    public String getiCompany() {
        return iCompany;
    }

    public void setiCompany(String iCompany) {
        this.iCompany = iCompany;
    }

    public Long getMyCompanyView() {
        return myCompanyView;
    }

    public void setMyCompanyView(Long myCompanyView) {
        this.myCompanyView = myCompanyView;
    }

    public Long getiCompanyView() {
        return iCompanyView;
    }

    public void setiCompanyView(Long iCompanyView) {
        this.iCompanyView = iCompanyView;
    }

    public String getSelfdim1() {
        return selfdim1;
    }

    public void setSelfdim1(String selfdim1) {
        this.selfdim1 = selfdim1;
    }

    public String getSelfdim2() {
        return selfdim2;
    }

    public void setSelfdim2(String selfdim2) {
        this.selfdim2 = selfdim2;
    }

    public String getSelfdim3() {
        return selfdim3;
    }

    public void setSelfdim3(String selfdim3) {
        this.selfdim3 = selfdim3;
    }

    public String getSelfdim4() {
        return selfdim4;
    }

    public void setSelfdim4(String selfdim4) {
        this.selfdim4 = selfdim4;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getSelfdim5() {
        return selfdim5;
    }

    public void setSelfdim5(String selfdim5) {
        this.selfdim5 = selfdim5;
    }

    public String getSelfdim6() {
        return selfdim6;
    }

    public void setSelfdim6(String selfdim6) {
        this.selfdim6 = selfdim6;
    }

    public Long getSelfdim1view() {
        return selfdim1view;
    }

    public void setSelfdim1view(Long selfdim1view) {
        this.selfdim1view = selfdim1view;
    }

    public Long getSelfdim2view() {
        return selfdim2view;
    }

    public void setSelfdim2view(Long selfdim2view) {
        this.selfdim2view = selfdim2view;
    }

    public Long getSelfdim3view() {
        return selfdim3view;
    }

    public void setSelfdim3view(Long selfdim3view) {
        this.selfdim3view = selfdim3view;
    }

    public Long getSelfdim4view() {
        return selfdim4view;
    }

    public void setSelfdim4view(Long selfdim4view) {
        this.selfdim4view = selfdim4view;
    }

    public Long getSelfdim5view() {
        return selfdim5view;
    }

    public void setSelfdim5view(Long selfdim5view) {
        this.selfdim5view = selfdim5view;
    }

    public Long getSelfdim6view() {
        return selfdim6view;
    }

    public void setSelfdim6view(Long selfdim6view) {
        this.selfdim6view = selfdim6view;
    }


    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    /**
     * 获取合并标识
     * @return 合并标识
     */
    public String getGroupTag(){
        // Plain string concatenation writes a null field as "null", so every tag has eight parts.
        // For example myCompany "A", iCompany "B" and only selfdim1 "X" give
        // "A!B!X!null!null!null!null!null".
        return myCompany+"!"+iCompany+"!"+selfdim1+"!"+selfdim2+"!"+selfdim3+"!"+selfdim4+"!"+selfdim5+"!"+selfdim6;
    }

    /**
     * 获取视图区分展开数据标识
     * @return 视图标识
     */
    public String getViewTag(){
        // Unlike getGroupTag, null view ids are skipped entirely, so positions are not kept. For
        // example myCompanyView 10 and selfdim2view 7 give "10!7!", with each present id followed
        // by "!". When all views are null the result is "".
        StringBuilder sb=new StringBuilder();
        if(myCompanyView!=null)
        {
            sb.append(myCompanyView).append("!");
        }
        if(iCompanyView!=null){
            sb.append(iCompanyView).append("!");
        }
        if (selfdim1view!=null){
            sb.append(selfdim1view).append("!");
        }
        if (selfdim2view!=null){
            sb.append(selfdim2view).append("!");
        }
        if (selfdim3view!=null){
            sb.append(selfdim3view).append("!");
        }
        if (selfdim4view!=null){
            sb.append(selfdim4view).append("!");
        }
        if (selfdim5view!=null){
            sb.append(selfdim5view).append("!");
        }
        if (selfdim6view!=null){
            sb.append(selfdim6view).append("!");
        }
        return sb.toString();
    }

    /**
     * Shows only the two companies and the six member values; the views, account, dataset, name,
     * seq and groupby are left out.
     */
    @Override
    public String toString() {
        return "OffsetEntryEntity{" +
                "myCompany='" + myCompany + '\'' +
                ", iCompany='" + iCompany + '\'' +
                ", selfdim1='" + selfdim1 + '\'' +
                ", selfdim2='" + selfdim2 + '\'' +
                ", selfdim3='" + selfdim3 + '\'' +
                ", selfdim4='" + selfdim4 + '\'' +
                ", selfdim5='" + selfdim5 + '\'' +
                ", selfdim6='" + selfdim6 + '\'' +
                '}';
    }
}
