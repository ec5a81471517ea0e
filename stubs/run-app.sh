#!/bin/sh
# Starts the app against the stand-ins in stubs/: the API server on a free local port, the egress
# proxy of the seeded "Google" workspace, a scratch state folder, the stand-in engine, then the
# window. Its arguments go to bin/wasl, e.g. `--main CLASS` for a smoke main.
set -eu
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
[ -f target/classpath.txt ] || mvn -B -q compile
scratch=${WASL_SCRATCH:-$(mktemp -d /tmp/wasl-run.XXXXXX)}
mkdir -p "$scratch"
rm -f "$scratch/api.port"
python3 stubs/server.py --port 0 --port-file "$scratch/api.port" --seed stubs/seed.json 2>"$scratch/server.log" &
api=$!
python3 stubs/proxy.py --port 18888 2>"$scratch/proxy.log" &
proxy=$!
trap 'kill $api $proxy 2>/dev/null' EXIT INT TERM
while [ ! -s "$scratch/api.port" ]; do sleep 0.2; done
base="http://127.0.0.1:$(cat "$scratch/api.port")"
echo "stand-in API at $base/api; app state in $scratch/WASL Browser; codes are printed below"
export APPDATA="$scratch"
export WASL_FIREFOX_PATH="$root/stubs/firefox/firefox.exe"
export WASL_DESKTOP_EXE="$root/bin/wasl"
export WASL_JAVA_OPTS="${WASL_JAVA_OPTS:-} -Dwasl.api.baseUrl=$base/api -Dwasl.update.url=$base/desktop-version.json -Dwasl.ipcheck.url=$base/ip"
bin/wasl "$@"
