#!/usr/bin/env bash
# Builds the gateway and runs all its tests with what they need started (see stubs/services.sh).
set -eo pipefail
cd "$(dirname "$0")"
source stubs/services.sh
mvn -B test "$@"
