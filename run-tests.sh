#!/usr/bin/env bash
# Builds the gateway and runs all its tests with what they need started (see stubs/services.sh), and the
# school cloud stand-in on 127.0.0.1:18080 with its sample data, for the box's MAC.
set -eo pipefail
cd "$(dirname "$0")"
source stubs/services.sh
python3 stubs/cloud/cloud.py stubs/cloud/sample-school.json --gateway-mac 02:00:00:C9:2A:01 > target-cloud.log 2>&1 &
cloud=$!
trap 'kill $cloud 2>/dev/null || true' EXIT
mvn -B test "$@"
