-- Stand-in for the mdp Oracle database: the tables and columns that DataManager reads, and a few rows.
create table if not exists T_APP (APP_ID varchar(32) primary key, SERVER_IP varchar(64), RES_STATUS char(1));
create table if not exists T_TMP_APP (APP_ID varchar(32) primary key, SERVER_IP varchar(64), RES_STATUS char(1),
    PUBLISH_STATUS char(1), APPLY_STATUS char(1));
create table if not exists T_APP_RES (APP_ID varchar(32), RES_GROUP_ID varchar(32), primary key (APP_ID, RES_GROUP_ID));
create table if not exists T_TMP_APP_RES (APP_ID varchar(32), RES_GROUP_ID varchar(32), primary key (APP_ID, RES_GROUP_ID));
create table if not exists T_APP_USE_AREA (APP_ID varchar(32), TYPE varchar(16), AREA_ID varchar(32),
    primary key (APP_ID, TYPE, AREA_ID));
create table if not exists T_TMP_APP_USE_AREA (APP_ID varchar(32), TYPE varchar(16), AREA_ID varchar(32),
    primary key (APP_ID, TYPE, AREA_ID));
-- A1 live with a server IP, A2 without one, A3 with RES_STATUS '0'; T1 unpublished, T2 published.
merge into T_APP values ('A1', '192.0.2.1', '1'), ('A2', null, '1'), ('A3', '192.0.2.3', '0');
merge into T_TMP_APP values ('T1', '192.0.2.2', '1', '0', '1'), ('T2', '192.0.2.9', '1', '1', '1');
merge into T_APP_RES values ('A1', 'G1'), ('A1', 'G2'), ('A2', 'G3'), ('A3', 'G1');
merge into T_TMP_APP_RES values ('T1', 'G3'), ('T2', 'G2');
-- A4 mixes two filters; A5's filter matches nobody.
merge into T_APP_USE_AREA values ('A1', 'person', 'P7'), ('A2', 'dep', 'D3'), ('A3', 'dep', 'D6'),
    ('A4', 'police', 'Y'), ('A4', 'sex', 'M'), ('A5', 'sex', 'X');
merge into T_TMP_APP_USE_AREA values ('T1', 'person', 'P1'), ('T2', 'police', 'N');
