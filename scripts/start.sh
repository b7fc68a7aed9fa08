#!/bin/sh
# Starts the app the way Android would, in its host here (Robolectric), with the stand-in display
# server beside it, both inside a private network namespace (scripts/in-netns.sh).
# Usage: scripts/start.sh [SERVER NAME] [DisplayServer options...]
# Env: HOST_SECONDS (how long the app runs before the screen is captured, default 8).
cd "$(dirname "$0")/.." || exit 1
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt || exit 1
NAME=${1:-Stub PC}; [ $# -gt 0 ] && shift
exec scripts/in-netns.sh sh -c '
  java -Djava.awt.headless=true -cp target/test-classes:target/classes:$(cat target/cp.txt) \
    ph.dorrorex.stub.DisplayServer "$@" > target/server.log 2>&1 < /dev/null &
  mvn -B -o -q surefire:test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false | grep "host:"
  kill $!; echo "server log: target/server.log"; echo "screen: target/screen.png"' start "$NAME" "$@"
