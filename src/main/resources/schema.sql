-- Tables that the EB code reads and writes with SQL (route epm), in H2.
create table t_eb_template (
    fid bigint primary key,
    fnumber varchar(100),
    fname varchar(200),
    fmodelid bigint,
    frunrulewhenopen char(1) default '0',
    fsynccalcrule char(1) default '0'
);
