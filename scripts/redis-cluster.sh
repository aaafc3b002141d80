#!/usr/bin/env bash
# Starts a one-node Redis cluster on 127.0.0.1:${REDIS_CLUSTER_PORT:-7000} (all 16384 slots on that
# node) unless one already answers there. Nothing is kept on disk.
set -euo pipefail
PORT=${REDIS_CLUSTER_PORT:-7000}
ok() { redis-cli -h 127.0.0.1 -p "$PORT" cluster info 2>/dev/null | grep -q 'cluster_state:ok'; }
ok && exit 0
command -v redis-server >/dev/null || apt-get install -y redis-server >/dev/null
if ! redis-cli -h 127.0.0.1 -p "$PORT" ping >/dev/null 2>&1; then
    DIR=$(mktemp -d /tmp/taurus-redis-XXXX)
    redis-server --port "$PORT" --bind 127.0.0.1 --cluster-enabled yes --cluster-config-file "$DIR/nodes.conf" \
        --cluster-announce-ip 127.0.0.1 --dir "$DIR" --save "" --appendonly no --daemonize yes --logfile "$DIR/redis.log"
    for _ in $(seq 100); do redis-cli -h 127.0.0.1 -p "$PORT" ping >/dev/null 2>&1 && break; sleep 0.1; done
fi
redis-cli -h 127.0.0.1 -p "$PORT" cluster addslots $(seq 0 16383) >/dev/null || true
for _ in $(seq 100); do ok && exit 0; sleep 0.1; done
echo "redis cluster on port $PORT did not reach cluster_state:ok" >&2
exit 1
