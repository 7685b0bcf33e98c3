#!/usr/bin/env bash
# Builds and starts the gateway (port 10010) with what it needs started (see stubs/services.sh).
set -eo pipefail
cd "$(dirname "$0")"
source stubs/services.sh
mvn -q -B package -Dmaven.test.skip=true
exec java -jar target/edge-gateway-1.0.0.jar "$@"
