#!/usr/bin/env bash
# Starts the MariaDB that the tests and the example use, on 127.0.0.1:${DB_PORT:-3306}, with the
# database rolibdata and the user rolib/rolib. Installs Debian's mariadb-server when it is missing.
# Running it again while the server runs does no harm.
set -eu
port=${DB_PORT:-3306}
dir=${DB_DIR:-/tmp/rolib-mariadb}
sock=$dir/mysqld.sock

if ! command -v mariadbd >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi

if ! mariadb-admin --socket="$sock" -uroot ping >/dev/null 2>&1; then
    if [ ! -d "$dir/data/mysql" ]; then
        mkdir -p "$dir"
        mariadb-install-db --user=root --datadir="$dir/data" >/dev/null 2>&1
    fi
    setsid mariadbd --user=root --datadir="$dir/data" --socket="$sock" --port="$port" \
        --bind-address=127.0.0.1 </dev/null >"$dir/server.log" 2>&1 &
    for _ in $(seq 60); do
        mariadb-admin --socket="$sock" -uroot ping >/dev/null 2>&1 && break
        sleep 1
    done
fi

mariadb --socket="$sock" -uroot -e "
    CREATE DATABASE IF NOT EXISTS rolibdata;
    CREATE USER IF NOT EXISTS 'rolib'@'localhost' IDENTIFIED BY 'rolib';
    CREATE USER IF NOT EXISTS 'rolib'@'%' IDENTIFIED BY 'rolib';
    GRANT ALL ON rolibdata.* TO 'rolib'@'localhost', 'rolib'@'%';"
echo "MariaDB answers on 127.0.0.1:$port"
