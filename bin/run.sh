#!/bin/bash
# Builds the WAR and runs it in Apache Tomcat 9 at http://localhost:8080/ease/,
# on the Firebird database /var/lib/firebird/3.0/data/ease.fdb (created when missing).
set -e
cd "$(dirname "$0")/.."
bash bin/firebird.sh ease
mvn -B -q package -DskipTests
export CATALINA_HOME="$PWD/target/tomcat"
if [ ! -x "$CATALINA_HOME/bin/catalina.sh" ]; then
    mvn -B -q dependency:copy -Dartifact=org.apache.tomcat:tomcat:9.0.98:tar.gz -DoutputDirectory=target
    mkdir -p "$CATALINA_HOME"
    tar -xzf target/tomcat-9.0.98.tar.gz -C "$CATALINA_HOME" --strip-components=1
fi
. /etc/firebird/3.0/SYSDBA.password
sed -e "s|^User = .*|User = $ISC_USER|" -e "s|^Password = .*|Password = $ISC_PASSWORD|" \
    src/main/conf/ease.ini > "$CATALINA_HOME/conf/ease.ini"
rm -rf "$CATALINA_HOME/webapps/ease"
cp target/ease.war "$CATALINA_HOME/webapps/ease.war"
exec "$CATALINA_HOME/bin/catalina.sh" run
