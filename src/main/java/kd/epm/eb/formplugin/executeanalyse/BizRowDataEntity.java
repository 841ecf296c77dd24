/*
 * Holds one budget-related bill record for execution analysis: the dimension values (organization,
 * account, period, currency), the bill's identity and operator details, and its occupied,
 * written-off, remaining, executed and reversed amounts. The amount fields start as null, and
 * addOccupy/addExecute treat null as zero only once a non-null value arrives, so an untouched
 * amount stays distinguishable from a zero one. A row marked as collected can hold detail rows via
 * addDetailRecord. getGroupKey joins identifying fields into one string for grouping rows, and
 * clone produces a shallow copy.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.exception.KDBizException;

class BizRowDataEntity implements Serializable, Cloneable {

	private String orgunit;// 预算组织
	private String account;// 预算科目
	private String period;// 预算期间
	private String currency;// 币别
	private String entitynumber;// 单据实体
	private String billTypeName;

	private String bizId;
	private String changeTypeMemNumber;
	private String biznumber;// 单据编号
	private Long userId;// 操作人
	private String userName;// 操作人名
	private Date createtime;// 操作时间
	private String operation;// 操作行为
	private String relBillNumber;

	/**
	 * Amounts stay null until a setter or an add call with a non-null value runs, so readers must
	 * check for null before arithmetic.
	 */
	private BigDecimal occupy = null;// 占用数
	private BigDecimal nwriteoff = null;// 核销数
	private BigDecimal nleftoccupy = null;// 剩余占用数

	private BigDecimal execute = null;// 执行数
	private BigDecimal nwriteexecute = null;// 冲销数

	private boolean isCollect = false;
	/**
	 * Null until the first addDetailRecord call, so getDetailRecord can return null.
	 */
	private List<BizRowDataEntity> detailRecord;

	/**
	 * Defaults to false and changes only through setDiffPeriod.
	 */
	private boolean isDiffPeriod = false;

	private String memberKey;
	 
	/**
	 * The setter keeps the caller's array reference and the getter returns that same array, so
	 * edits on either side are visible to both.
	 */
	private String[] billShowFiledValue;
	 
	public BizRowDataEntity() {
	}


	public String getOrgunit() {
		return orgunit;
	}

	public void setOrgunit(String orgunit) {
		this.orgunit = orgunit;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getEntityNumber() {
		return entitynumber;
	}

	public void setEntitynumber(String entitynumber) {
		this.entitynumber = entitynumber;
	}

	public String getBiznumber() {
		return biznumber;
	}

	public void setBiznumber(String biznumber) {
		this.biznumber = biznumber;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getRelBillNumber() {
		return relBillNumber;
	}

	public void setRelBillNumber(String relBillNumber) {
		this.relBillNumber = relBillNumber;
	}

	public BigDecimal getOccupy() {
		return occupy;
	}

	public void setOccupy(BigDecimal occupy) {
		this.occupy = occupy;
	}

	public BigDecimal getNwriteoff() {
		return nwriteoff;
	}

	public void setNwriteoff(BigDecimal nwriteoff) {
		this.nwriteoff = nwriteoff;
	}

	public BigDecimal getNleftoccupy() {
		return nleftoccupy;
	}

	public void setNleftoccupy(BigDecimal nleftoccupy) {
		this.nleftoccupy = nleftoccupy;
	}

	public BigDecimal getExecute() {
		return execute;
	}

	public void setExecute(BigDecimal execute) {
		this.execute = execute;
	}

	public BigDecimal getNwriteexecute() {
		return nwriteexecute;
	}

	public void setNwriteexecute(BigDecimal nwriteexecute) {
		this.nwriteexecute = nwriteexecute;
	}

	public String getBizId() {
		return bizId;
	}

	public void setBizId(String bizId) {
		this.bizId = bizId;
	}

	public String getChangeTypeMemNumber() {
		return changeTypeMemNumber;
	}

	public void setChangeTypeMemNumber(String changeTypeMemNumber) {
		this.changeTypeMemNumber = changeTypeMemNumber;
	}

	public String getBillTypeName() {
		return billTypeName;
	}

	public void setBillTypeName(String billTypeName) {
		this.billTypeName = billTypeName;
	}

	public boolean isCollect() {
		return isCollect;
	}

	public void setCollect(boolean collect) {
		isCollect = collect;
	}

	public List<BizRowDataEntity> getDetailRecord() {
		return detailRecord;
	}

	/**
	 * Creates the list lazily with initial capacity 10 and appends in call order; the argument is
	 * added without any check.
	 */
	public void addDetailRecord(BizRowDataEntity detailRecord) {
		if (this.detailRecord == null) {
			this.detailRecord = new ArrayList<>(10);
		}
		this.detailRecord.add(detailRecord);
	}

	/**
	 * A null argument is ignored, so it never turns a null total into zero; e.g. occupy null,
	 * addOccupy(5) gives 0 + 5 = 5, then addOccupy(null) leaves 5 and addOccupy(3) gives 8.
	 */
	public void addOccupy(BigDecimal occupy) {
		if (occupy != null) {
			if (this.occupy == null) {
				this.occupy = BigDecimal.ZERO;
			}
			this.occupy = this.occupy.add(occupy);
		}
	}

	/**
	 * Same rule as addOccupy: execute null, addExecute(2) gives 2, and a later null argument
	 * leaves it at 2.
	 */
	public void addExecute(BigDecimal execute) {
		if (execute != null) {
			if (this.execute == null) {
				this.execute = BigDecimal.ZERO;
			}
			this.execute = this.execute.add(execute);
		}
	}

	public String getMemberKey() {
		return memberKey;
	}

	public void setMemberKey(String memberKey) {
		this.memberKey = memberKey;
	}


	public String[] getBillShowFiledValue() {
		return billShowFiledValue;
	}

	public void setBillShowFiledValue(String[] billShowFiledValue) {
		this.billShowFiledValue = billShowFiledValue;
	}

	public boolean isDiffPeriod() {
		return isDiffPeriod;
	}

	public void setDiffPeriod(boolean diffPeriod) {
		isDiffPeriod = diffPeriod;
	}

	/**
	 * Shallow copy via Object.clone: the detailRecord list and billShowFiledValue array are shared
	 * with the original, so adding a detail to one shows up in the other; the checked exception is
	 * rethrown as KDBizException.
	 */
	@Override
	protected BizRowDataEntity clone() {
		BizRowDataEntity o = null;
		try {
			o = (BizRowDataEntity)super.clone();
		} catch(CloneNotSupportedException e) {
			throw new KDBizException("BizRowDataEntity clone not support");
		}
		return o;
	}

	/**
	 * key = memberKey + 预算期间 + 币别 + 单据实体 + 单据编号 + relBillNumber
	 */
	public String getGroupKey() {
		// Plain concatenation with no separator, and a null field turns into the text "null"; e.g.
		// memberKey "M1", period "P1", currency "CNY", entitynumber "E", biznumber "B1",
		// relBillNumber null gives "M1P1CNYEB1null".
		return memberKey + period + currency + entitynumber + biznumber + relBillNumber;
	}

}
