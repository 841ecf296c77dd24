-- Tables that the EB code reads and writes with SQL (route epm), in H2.
create table t_eb_template (
    fid bigint primary key,
    fnumber varchar(100),
    fname varchar(200),
    fmodelid bigint,
    frunrulewhenopen char(1) default '0',
    fsynccalcrule char(1) default '0'
);
-- Member permissions of users (DimMembPermHelper): fpermval = DimMembPermType bits.
create table t_eb_dimmembperm (
    fmodelid bigint,
    fbizmodelid bigint,
    fviewid bigint,
    fdimnumber varchar(50),
    fuserid bigint,
    fmemberid bigint,
    fpermval smallint
);
-- Members of a dimension (model cache, member checks): one struct table per system dimension
-- (SysDimensionEnum.getMemberTreetable()), t_eb_structofdefined for the others. fparentid: parent member (0 at the root),
-- flongnumber: numbers from the root joined by '!', flevel: 1 at the root, fisleaf/fdisable '1'/'0', fdatasetid: of an account,
-- fisagg: a metric that aggregates ('1', rules compute its leaves).
create table t_eb_structofent (fid bigint primary key, fmodelid bigint, fdimensionid bigint, fnumber varchar(100), fname varchar(200), fparentid bigint default 0, flongnumber varchar(1000), flevel int default 1, fisleaf char(1) default '1', fdisable char(1) default '0', fdseq int default 0);
create table t_eb_structofaccount (fid bigint primary key, fmodelid bigint, fdimensionid bigint, fnumber varchar(100), fname varchar(200), fparentid bigint default 0, flongnumber varchar(1000), flevel int default 1, fisleaf char(1) default '1', fdisable char(1) default '0', fdseq int default 0, fdatasetid bigint);
create table t_eb_structofperiod (fid bigint primary key, fmodelid bigint, fdimensionid bigint, fnumber varchar(100), fname varchar(200), fparentid bigint default 0, flongnumber varchar(1000), flevel int default 1, fisleaf char(1) default '1', fdisable char(1) default '0', fdseq int default 0);
create table t_eb_structofversion (fid bigint primary key, fmodelid bigint, fdimensionid bigint, fnumber varchar(100), fname varchar(200), fparentid bigint default 0, flongnumber varchar(1000), flevel int default 1, fisleaf char(1) default '1', fdisable char(1) default '0', fdseq int default 0);
create table t_eb_structofdatatype (fid bigint primary key, fmodelid bigint, fdimensionid bigint, fnumber varchar(100), fname varchar(200), fparentid bigint default 0, flongnumber varchar(1000), flevel int default 1, fisleaf char(1) default '1', fdisable char(1) default '0', fdseq int default 0);
create table t_eb_structofcurrency (fid bigint primary key, fmodelid bigint, fdimensionid bigint, fnumber varchar(100), fname varchar(200), fparentid bigint default 0, flongnumber varchar(1000), flevel int default 1, fisleaf char(1) default '1', fdisable char(1) default '0', fdseq int default 0);
create table t_eb_structofmetric (fid bigint primary key, fmodelid bigint, fdimensionid bigint, fnumber varchar(100), fname varchar(200), fparentid bigint default 0, flongnumber varchar(1000), flevel int default 1, fisleaf char(1) default '1', fdisable char(1) default '0', fdseq int default 0, fisagg char(1) default '1');
create table t_eb_structofdefined (fid bigint primary key, fmodelid bigint, fdimensionid bigint, fnumber varchar(100), fname varchar(200), fparentid bigint default 0, flongnumber varchar(1000), flevel int default 1, fisleaf char(1) default '1', fdisable char(1) default '0', fdseq int default 0);
-- Views of a dimension (fparentid 0 = root view) and the members placed in each view (fparentid = parent member id).
create table t_eb_dimensionview (fid bigint primary key, fmodelid bigint, fdimensionid bigint, fnumber varchar(100), fname varchar(200), fparentid bigint default 0);
create table t_eb_viewmember (fmodelid bigint, fdimensionid bigint, fviewid bigint, fmemberid bigint, fparentid bigint default 0, flongnumber varchar(1000), flevel int default 1, fisleaf char(1) default '1', fdseq int default 0);
-- Member references (MemberQuote): fresourcetype = MemberQuoteResourceEnum.getType(), fresourceid = the quoting object.
create table t_eb_memberquote (fmodelid bigint, fdimensionid bigint, fdatasetid bigint, fmemberid bigint, fresourcetype varchar(50), fresourceid bigint);
-- Adjust bills and their detail rows (member ids per dimension, fcustomdimN = N-th user-defined dimension).
create table t_eb_adjustbill (fid bigint primary key, fmodel bigint, fbizmodelid bigint);
create table t_eb_adjdetail (fid bigint, fentity bigint, faccount bigint, fcustomdim1 bigint, fcustomdim2 bigint);
-- Budget-control member mappings (fdim = dimension number) and the control records of an EB-type model,
-- a business-model model has one control table per business model (BgControlUtils.getBgControlRecordTable).
create table t_eb_dimmembermapping (fid bigint primary key, fmodel bigint, fdim varchar(50), fbussmodelid bigint);
create table t_eb_membermapping (fid bigint, fdimmemberid bigint);
create table t_eb_bgcontrolrecord (fmodelid bigint, forgunitid bigint, faccountid bigint, fuserdefinedid1 bigint, fuserdefinedid2 bigint);
-- Permission dimension groups of a model (DimMembPermHelper.getPermDimGroupWithData): fdimnumbers = dimension numbers joined
-- by ','. The member combinations granted in a group to a user: fmemberids = member ids in the group's dimension order
-- joined by ',', fpermval = DimMembPermType bits.
create table t_eb_permdimgroup (fid bigint primary key, fmodelid bigint, fdimnumbers varchar(1000));
create table t_eb_permdimgroupmemb (fgroupid bigint, fuserid bigint, fmemberids varchar(2000), fpermval smallint);
-- Member source (MemberSourceEnum index) of structure members, and the view a view member is referenced from (0: its own).
alter table t_eb_structofent add column fsource varchar(10);
alter table t_eb_structofdefined add column fsource varchar(10);
alter table t_eb_viewmember add column frefviewid bigint default 0;
-- Metric data type (DataTypeEnum oIndex) of a metric member.
alter table t_eb_structofmetric add column fdatatype varchar(10);
-- Rule execution cases (entity eb_ruleexeccase): the list turns off fallowdisable ('1'/'0') of RANGE cases with SQL.
create table t_eb_ruleexeccase (fid bigint primary key, fallowdisable char(1) default '0');
-- Export (and import) logs: fstatus ExportFileStatusEnum index, furl the download, fprogress "NN%", forder the queue order (0: not queued).
create table t_eb_exportfilelist (fid bigint primary key, fstatus varchar(10), furl varchar(1000), fprogress varchar(10), ferrormsg varchar(4000), fmodifydate timestamp, ffinishtime varchar(50), forder int default 0);
