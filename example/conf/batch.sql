create table if not exists TDBatchInfo (
	BatchID varchar(100),
	BatchNam varchar(100),
	StartTime varchar(14),
	EndTime varchar(14),
	State varchar(2),
	appName varchar(100),
	data varchar(1000000)
);
create table if not exists TDJobInfo (
	BatchID varchar(100),
	JobNam varchar(100),
	PreJobNam varchar(1000),
	StartTime varchar(14),
	flag varchar(1),
	EndTime varchar(14),
	State varchar(2),
	data varchar(1000000)
);
