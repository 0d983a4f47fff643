#!/usr/bin/env bash
# The start command: builds the app, starts the stand-in messenger server (stubs/messenger-server)
# on this machine, then the Launcher, the Android system and page stand-in that hosts the real
# MainActivity on Robolectric and reads plug-in calls from standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile >&2 </dev/null
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2 </dev/null
server_pid=""
if [ -f stubs/messenger-server/server.js ]; then
  (cd stubs/messenger-server && [ -d node_modules ] || npm install --silent --no-audit --no-fund >&2 </dev/null)
  port="${SBC_SERVER_PORT:-3300}"
  node stubs/messenger-server/server.js --port "$port" --files "${SBC_FILES_DIR:-stubs/messenger-server/files}" >&2 </dev/null &
  server_pid=$!
  trap '[ -n "$server_pid" ] && kill "$server_pid" 2>/dev/null' EXIT
  echo "messenger server stand-in at http://127.0.0.1:$port" >&2
fi
java -Xmx3g -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:target/android-test:$(cat target/classpath.txt)" \
  com.weltavio.privatemessenger.stubs.Launcher
