-- The SQL start: a cnch table written by INSERT and read by a lookup join (see README).
CREATE TABLE items (
  id BIGINT, item STRING, price DECIMAL(10, 2), PRIMARY KEY (id) NOT ENFORCED
) WITH ('connector' = 'cnch', 'database' = 'shop', 'table-name' = 'items', 'sink.mode' = 'UPSERT');

INSERT INTO items VALUES (1, 'pen', 1.50), (2, 'ink', 4.00), (3, 'nib', 0.75), (2, 'ink', 3.50);

CREATE TEMPORARY VIEW orders AS
  SELECT order_id, item_id, qty, PROCTIME() AS pt FROM (VALUES (10, 1, 2), (11, 2, 1), (12, 9, 5)) AS o (order_id, item_id, qty);

SELECT o.order_id, i.item, o.qty * i.price AS total
  FROM orders AS o JOIN items FOR SYSTEM_TIME AS OF o.pt AS i ON o.item_id = i.id;

SELECT * FROM items;
