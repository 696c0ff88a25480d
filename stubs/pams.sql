-- Stand-in for the pams Oracle database: the tables and columns that DataManager reads, and a few rows.
create table if not exists T_DEPARTMENT (ID varchar(32) primary key, PARENT_ID varchar(32), FLAG int);
create table if not exists T_PERSON (ID varchar(32) primary key, DEP_ID varchar(32), POLICE varchar(8),
    SEX varchar(8), FLAG int);
create table if not exists T_DEVICE (SN varchar(32) primary key, PERSON_ID varchar(32), STATE int);
-- D3 -> D2 -> D1 is walked up; D5 has flag 1 and stops the walk from D6.
merge into T_DEPARTMENT values ('D1', null, 0), ('D2', 'D1', 0), ('D3', 'D2', 0), ('D5', 'D1', 1), ('D6', 'D5', 0);
merge into T_PERSON values ('P1', 'D1', 'Y', 'M', 0), ('P2', 'D3', 'Y', 'F', 0), ('P3', 'D2', 'Y', 'M', 1),
    ('P4', 'D5', 'N', 'M', 0), ('P5', 'D6', 'N', 'F', 0), ('P7', 'D1', 'Y', 'M', 1);
merge into T_DEVICE values ('S1', 'P1', 3), ('S2', 'P2', 3), ('S3', 'P2', 1), ('S4', 'P3', 3), ('S5', 'P4', 3),
    ('S6', 'P5', 3), ('S7', 'P7', 3);
