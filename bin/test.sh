#!/bin/bash
# Installs and starts Firebird, creates a fresh test database, then builds and runs the tests.
set -e
cd "$(dirname "$0")/.."
bash bin/firebird.sh --fresh ease-test
. /etc/firebird/3.0/SYSDBA.password
export EASE_DB_HOST=localhost EASE_DB_USER="$ISC_USER" EASE_DB_PASSWORD="$ISC_PASSWORD"
export EASE_DB=/var/lib/firebird/3.0/data/ease-test.fdb
mvn -B test
