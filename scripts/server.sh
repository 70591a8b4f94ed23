# Sourced by scripts/test and scripts/start: builds the stand-in server and starts it on 127.0.0.1:443 unless one
# already answers there; the one it started is stopped when the calling script exits.
mvn -B -q -f stubs/server/pom.xml package -DskipTests
server_up() { curl -s -o /dev/null --cacert stubs/server/target/server.crt "https://localhost/mailbox?username=-"; }
if ! server_up; then
  java -jar stubs/server/target/server.jar > stubs/server/target/server.log 2>&1 &
  server_pid=$!
  trap 'kill $server_pid' EXIT
  for _ in $(seq 120); do
    server_up && break
    kill -0 $server_pid || { cat stubs/server/target/server.log; exit 1; }
    sleep 0.5
  done
fi
