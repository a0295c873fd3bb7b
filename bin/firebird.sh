#!/bin/bash
# Installs and starts the Firebird 3 server, then creates the database NAME from
# src/main/sql/schema.sql when it does not exist yet (with --fresh: always anew).
# Usage: bin/firebird.sh [--fresh] NAME   (the file is /var/lib/firebird/3.0/data/NAME.fdb)
set -e
cd "$(dirname "$0")/.."
FRESH=0
if [ "$1" = "--fresh" ]; then FRESH=1; shift; fi
DB=/var/lib/firebird/3.0/data/${1:-ease}.fdb

if ! command -v isql-fb >/dev/null || [ ! -x /usr/sbin/firebird ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq firebird3.0-server firebird3.0-utils >/dev/null
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/3050) 2>/dev/null; then
    /etc/init.d/firebird3.0 start
    for i in $(seq 30); do (exec 3<>/dev/tcp/127.0.0.1/3050) 2>/dev/null && break; sleep 1; done
fi
. /etc/firebird/3.0/SYSDBA.password

if [ $FRESH = 1 ] && [ -f "$DB" ]; then
    echo "DROP DATABASE;" | isql-fb -q -user "$ISC_USER" -password "$ISC_PASSWORD" "localhost:$DB"
fi
if [ ! -f "$DB" ]; then
    { echo "CREATE DATABASE 'localhost:$DB' USER '$ISC_USER' PASSWORD '$ISC_PASSWORD';"
      cat src/main/sql/schema.sql; } | isql-fb -q -bail
    echo "Created $DB"
fi
