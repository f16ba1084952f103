#!/usr/bin/env bash
# Stand-in for the MySQL source: installs MariaDB from Debian if it is missing, turns on the
# row-format binlog that Canal reads, starts it and creates the user `canal` (password `canal`)
# that the Canal server and the connector's jdbc.url use, and the database `canal_test`.
set -euo pipefail
if ! command -v mariadbd >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
cat > /etc/mysql/mariadb.conf.d/60-canal.cnf <<'CNF'
[mysqld]
server_id = 1
log_bin = mysql-bin
binlog_format = ROW
bind-address = 127.0.0.1
CNF
service mariadb restart >/dev/null
mariadb -uroot <<'SQL'
CREATE USER IF NOT EXISTS 'canal'@'localhost' IDENTIFIED BY 'canal';
CREATE USER IF NOT EXISTS 'canal'@'127.0.0.1' IDENTIFIED BY 'canal';
GRANT SELECT, REPLICATION SLAVE, REPLICATION CLIENT ON *.* TO 'canal'@'localhost', 'canal'@'127.0.0.1';
CREATE DATABASE IF NOT EXISTS canal_test;
GRANT ALL ON canal_test.* TO 'canal'@'localhost', 'canal'@'127.0.0.1';
SQL
