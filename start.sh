#!/bin/bash
# Starts what MOSAIC needs: PostgreSQL (role and databases made when missing); then, unless "db" is
# given, the GreenMail mail server and the site in Jetty on port 8080.
set -e
cd "$(dirname "$0")"
command -v pg_ctlcluster >/dev/null || { apt-get update && apt-get install -y postgresql; }
pg_isready -q || { rm -f /var/lib/postgresql/15/main/postmaster.pid /var/run/postgresql/.s.PGSQL.5432.lock /var/run/postgresql/15-main.pid
	pg_ctlcluster 15 main start; }
sql() { su postgres -c "psql -qtAc \"$1\""; }
[ "$(sql "SELECT 1 FROM pg_roles WHERE rolname='mosaic'")" = 1 ] || sql "CREATE ROLE mosaic LOGIN PASSWORD 'mosaic'"
for d in mosaic mosaic_test; do
	[ "$(sql "SELECT 1 FROM pg_database WHERE datname='$d'")" = 1 ] || su postgres -c "createdb -O mosaic $d"
done
[ "$1" = db ] && exit 0
PGPASSWORD=mosaic psql -qh localhost -U mosaic mosaic -c "CREATE TABLE IF NOT EXISTS settings(id SERIAL PRIMARY KEY,name VARCHAR UNIQUE,value VARCHAR);
	INSERT INTO settings(name,value) VALUES('mail host','127.0.0.1'),('mail smtp port','3025'),('mail imap port','3143'),('mail list domain','lists.example') ON CONFLICT DO NOTHING"
mvn -q -B dependency:copy -Dartifact=com.icegreen:greenmail-standalone:1.6.15 -DoutputDirectory=target
java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.imap -Dgreenmail.auth.disabled -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.api.port=8079 -jar target/greenmail-standalone-1.6.15.jar > target/greenmail.log 2>&1 &
trap "kill $! 2>/dev/null" EXIT
mvn -B jetty:run -Dhttp.proxyHost=localhost -Dhttp.proxyPort=8080
