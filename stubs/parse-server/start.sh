#!/usr/bin/env bash
# Starts the local stand-in for the app's Parse backend: parse-server from npm on PostgreSQL
# (127.0.0.1:5432, database "collage"), with the app's cloud functions and its ping, geo-lookup
# and app-config endpoints, on http://127.0.0.1:${PARSE_PORT:-1337} (Parse API under /parse/).
# Installs node_modules when missing (npm ci), creates the database, starts the server in the
# background unless it already answers, loads the seed data into an empty database and waits
# until all of it answers. Quick when the server already runs.
#   start.sh            start (or check) the server
#   start.sh --reseed   stop it, drop the database and files, start again with fresh seed data
set -euo pipefail
cd "$(dirname "$0")"

PORT="${PARSE_PORT:-1337}"
DB="${PARSE_DB_NAME:-collage}"
DATA="${PARSE_DATA_DIR:-$PWD/data}"
PG=(-h 127.0.0.1 -p 5432 -U postgres)
export PARSE_PORT="$PORT" PARSE_DB_NAME="$DB" PARSE_DATA_DIR="$DATA"

answering() {
  curl -fsS -m 2 "http://127.0.0.1:$PORT/parse/health" 2>/dev/null | grep -q '"ok"'
}

if [ "${1:-}" = "--reseed" ]; then
  ./stop.sh
  dropdb "${PG[@]}" --if-exists "$DB"
  rm -rf "$DATA"
fi

if ! answering; then
  if [ ! -d node_modules ]; then
    npm ci --no-audit --no-fund --loglevel=error
  fi

  if ! pg_isready -q -h 127.0.0.1 -p 5432; then
    pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql)" main start
    for _ in $(seq 1 30); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 1; done
  fi
  # The database and the files folder hold one data set: a new files folder gets a new database.
  if [ ! -d "$DATA/files" ]; then
    dropdb "${PG[@]}" --if-exists "$DB"
  fi
  if ! psql "${PG[@]}" -d postgres -tAc "SELECT 1 FROM pg_database WHERE datname = '$DB'" | grep -q 1; then
    createdb "${PG[@]}" "$DB"
  fi

  mkdir -p "$DATA"
  nohup node index.js >> "$DATA/server.log" 2>&1 &
  echo $! > "$DATA/server.pid"
  for _ in $(seq 1 60); do
    answering && break
    if ! kill -0 "$(cat "$DATA/server.pid")" 2>/dev/null; then
      echo "Parse server stopped while starting; its log:" >&2
      tail -n 30 "$DATA/server.log" >&2
      exit 1
    fi
    sleep 1
  done
  if ! answering; then
    echo "Parse server did not answer on port $PORT; its log:" >&2
    tail -n 30 "$DATA/server.log" >&2
    exit 1
  fi
fi

node seed/seed.js
curl -fsS -m 5 "http://127.0.0.1:$PORT/production.json" > /dev/null
echo "Parse server ready: http://127.0.0.1:$PORT/parse/"
