#!/usr/bin/env bash
# Builds the gateway and runs all its tests with what they need started (see stubs/services.sh), the school cloud
# stand-in on 127.0.0.1:18080 with its sample data (for the box's MAC), and the sample's two sub-devices: the YQ
# face terminal at 127.0.0.21:80 and the JL access host at 127.0.0.22:8011.
set -eo pipefail
cd "$(dirname "$0")"
source stubs/services.sh
python3 stubs/cloud/cloud.py stubs/cloud/sample-school.json --gateway-mac 02:00:00:C9:2A:01 > target-cloud.log 2>&1 &
pids=$!
python3 stubs/yq/yq_device.py --host 127.0.0.21 --port 80 --mac 02:00:00:00:10:01 > target-yq.log 2>&1 &
pids="$pids $!"
python3 stubs/jl/jl_host.py --host 127.0.0.22 --sn JL-SAMPLE-1 --mac 02:00:00:00:20:01 > target-jl.log 2>&1 &
pids="$pids $!"
trap 'kill $pids 2>/dev/null || true' EXIT
mvn -B test "$@"
