#!/usr/bin/env bash
# Runs a command with the stand-in for the church's content server (which can't be had here) up:
# starts stubs/appserve on localhost:8765 in the background, waits until it answers, runs the
# command given as arguments, stops the server and exits with the command's status.
#   stubs/appserve/run.sh mvn -B -q test
set -u
here="$(cd "$(dirname "$0")" && pwd)"
port=8765
log="$(mktemp "${TMPDIR:-/tmp}/appserve.XXXXXX.log")"

python3 "$here/appserve.py" --port "$port" >"$log" 2>&1 &
pid=$!

stop() {
	kill "$pid" 2>/dev/null
	wait "$pid" 2>/dev/null
}
trap 'stop; exit 130' INT TERM

up=0
for _ in $(seq 1 100); do
	if ! kill -0 "$pid" 2>/dev/null; then
		break
	fi
	if grep -q "appserve: serving on" "$log" && python3 -c "import sys, urllib.request; urllib.request.urlopen('http://127.0.0.1:%s/_control/data' % sys.argv[1], timeout=2)" "$port" 2>/dev/null; then
		up=1
		break
	fi
	sleep 0.1
done
if [ "$up" != 1 ] || ! kill -0 "$pid" 2>/dev/null; then
	echo "appserve did not start on port $port:" >&2
	cat "$log" >&2
	stop
	rm -f "$log"
	exit 1
fi

"$@"
status=$?
stop
trap - INT TERM
if [ "$status" -ne 0 ]; then
	echo "appserve log: $log" >&2
else
	rm -f "$log"
fi
exit "$status"
