#!/usr/bin/env bash
# Starts what the push server needs on this machine, each only if it is not running yet:
# MariaDB with the push server's database (schema.sql loaded), an ActiveMQ broker, and the
# GCM and APNS stand-ins of stubs/.
set -e
cd "$(dirname "$0")/.."
mkdir -p target

if ! mysqladmin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
  (nohup mysqld_safe >target/mariadb.log 2>&1 &)
  for i in $(seq 60); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -e "CREATE DATABASE IF NOT EXISTS pushserver;
  CREATE USER IF NOT EXISTS 'push'@'localhost' IDENTIFIED BY 'push';
  CREATE USER IF NOT EXISTS 'push'@'127.0.0.1' IDENTIFIED BY 'push';
  GRANT ALL ON pushserver.* TO 'push'@'localhost';
  GRANT ALL ON pushserver.* TO 'push'@'127.0.0.1';"
mysql pushserver < src/main/resources/schema.sql

if ! (exec 3<>/dev/tcp/127.0.0.1/61616) 2>/dev/null; then
  (nohup java -Dactivemq.home=/usr/share/activemq -Dactivemq.base=/usr/share/activemq \
    -Dactivemq.conf=/etc/activemq -Dactivemq.data=target/activemq-data \
    -jar /usr/share/activemq/bin/activemq.jar start \
    "broker:(tcp://127.0.0.1:61616)?persistent=false&useJmx=false" >target/activemq.log 2>&1 &)
  for i in $(seq 60); do (exec 3<>/dev/tcp/127.0.0.1/61616) 2>/dev/null && break; sleep 1; done
fi

bash stubs/run-standins.sh > target/standin-jvm-flags
