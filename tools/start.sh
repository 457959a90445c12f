#!/usr/bin/env bash
# Starts the stand-in chat server and the app's launcher under Robolectric, pointed at it;
# prints the screen it reaches and, on x86_64 (NATIVE graphics), saves target/start-screen.png.
set -e
cd "$(dirname "$0")/.."
PORT=${PORT:-8765}
mkdir -p target
python3 stubs/chat_server.py "$PORT" > target/chat_server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 1
GRAPHICS=()
[ "$(uname -m)" = x86_64 ] && GRAPHICS=(-Drobolectric.graphicsMode=NATIVE)
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dkshare.server="http://127.0.0.1:$PORT/" "${GRAPHICS[@]}"
grep -E '^(Screen|  |Screenshot)' target/surefire-reports/com.nornerix.kshare.AppStart-output.txt
