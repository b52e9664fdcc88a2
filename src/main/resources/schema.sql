create table if not exists accounts (id int identity primary key, account varchar(50) not null unique, password varchar(50) not null, name varchar(50));
insert into accounts (account, password, name) select 'admin', 'admin', 'Administrator' where not exists (select 1 from accounts where account = 'admin');
create table if not exists logs (id int identity primary key, content varchar(500), userName varchar(50), ip varchar(50), operation varchar(500), logTime datetime);
create table if not exists basedata (id int identity primary key, name varchar(100), code varchar(50), vorder varchar(50), isleaf int default 1, isEnable int default 1, categoryType varchar(50));
