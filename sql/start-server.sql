-- The tables of the SQL start, made in the stand-in CNCH server when it starts (CNCH_STUB_INIT).
CREATE DATABASE shop;
CREATE TABLE shop.items (id Int64, item String, price Decimal(10, 2)) ENGINE = CnchMergeTree ORDER BY id UNIQUE KEY id;
