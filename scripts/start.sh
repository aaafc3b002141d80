#!/usr/bin/env bash
# Starts the Redis cluster and the stubs when they are not running, then the example app in Jetty
# on http://localhost:8080/.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
"$ROOT/scripts/services.sh"
cd "$ROOT"
mvn -q install -DskipTests
MAVEN_OPTS="--add-opens java.base/java.lang=ALL-UNNAMED ${MAVEN_OPTS:-}" exec mvn -f example/pom.xml jetty:run
