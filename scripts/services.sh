#!/usr/bin/env bash
# Starts what Taurus talks to, when it is not running yet: the one-node Redis cluster and the stubs
# program (stubs/Stubs.java on 127.0.0.1:${STUBS_PORT:-18080}).
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
PORT=${STUBS_PORT:-18080}
"$ROOT/scripts/redis-cluster.sh"
if ! curl -s -o /dev/null "http://127.0.0.1:$PORT/log/list"; then
    nohup java -Dstubs.data="$ROOT/stubs/data" "$ROOT/stubs/Stubs.java" "$PORT" > /tmp/taurus-stubs.log 2>&1 &
    for _ in $(seq 150); do curl -s -o /dev/null "http://127.0.0.1:$PORT/log/list" && exit 0; sleep 0.2; done
    echo "stubs did not start, see /tmp/taurus-stubs.log" >&2
    exit 1
fi
