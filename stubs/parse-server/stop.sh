#!/usr/bin/env bash
# Stops the local stand-in for the app's Parse backend that start.sh started (by its pid file).
set -euo pipefail
cd "$(dirname "$0")"
DATA="${PARSE_DATA_DIR:-$PWD/data}"
if [ -f "$DATA/server.pid" ]; then
  pid="$(cat "$DATA/server.pid")"
  if kill -0 "$pid" 2>/dev/null; then
    kill "$pid"
    for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
  fi
  rm -f "$DATA/server.pid"
fi
