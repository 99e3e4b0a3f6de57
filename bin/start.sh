#!/usr/bin/env bash
# Starts the services and stand-ins (bin/services.sh), builds the server if needed, and runs it.
# Extra arguments go to the JVM, e.g. -Dtas.name=PS02 -Dtas.port=9001 -Drest.address=http://127.0.0.1:8081/
set -e
cd "$(dirname "$0")/.."
bash bin/services.sh
[ -f target/push-server.jar ] || mvn -q -B package -DskipTests
exec java $(cat target/standin-jvm-flags 2>/dev/null) "$@" -jar target/push-server.jar
