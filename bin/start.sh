#!/usr/bin/env bash
# Builds and starts the collection server. Its working directory is bin/, beside etc/.
# Optional arguments: serverPort telnetPort mongoHost mongoPort
set -e
cd "$(dirname "$0")"
(cd .. && mvn -q -DskipTests compile)
exec java -cp "../target/classes:$(cat ../target/classpath.txt)" com.lanmedex.server.StartServer "$@"
