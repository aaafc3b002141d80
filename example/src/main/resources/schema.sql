-- tables of the example app
create table if not exists demo_user (
    id bigint auto_increment primary key,
    user_name varchar(50) not null,
    age int,
    email varchar(100)
);
