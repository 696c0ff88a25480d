-- Stand-in for the prs Oracle database: the table and columns that DataManager reads, and a few rows.
create table if not exists T_PRS_RESOURCE (RES_ID varchar(32) primary key, RES_PKG_ID varchar(32),
    RES_LOCAL_TABLE_NAME varchar(64));
merge into T_PRS_RESOURCE values ('R1', 'G1', 'TAB_R1'), ('R2', 'G1', 'TAB_R2'), ('R3', 'G2', 'TAB_R3'),
    ('R4', 'G3', 'TAB_R4');
