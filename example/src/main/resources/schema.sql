-- tables of the example app
create table if not exists demo_user (
    id bigint auto_increment primary key,
    user_name varchar(50) not null,
    age int,
    email varchar(100)
);
insert into demo_user (user_name, age, email) values ('seed-1', 21, 'seed@x'), ('seed-2', 22, 'seed@x');
