#!/usr/bin/env bash
# Starts the stand-ins once each, keeping their ids in target/stubs/*.pid (stubs/stop.sh ends them):
# the web server and store page (server/WebStub.java, HTTPS on 443), the MQTT broker (Debian's
# Mosquitto: TLS on 8883, plain on 127.0.0.1:1883) and two relay devices (server/RelayDevice.java,
# ESPTouch on 127.0.0.1:7001 with an activated MAC and on 127.0.0.2:7001 with one the server does
# not list). It writes the certificate, the trust store and the hosts file that surefire's argLine
# names.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=$PWD/target/stubs
mkdir -p "$dir"
if [ ! -f "$dir/truststore.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -keyout "$dir/key.pem" -out "$dir/cert.pem" -days 3650 \
    -subj "/CN=iot.device-shop.example" \
    -addext "subjectAltName=DNS:iot.device-shop.example,DNS:play.google.com,DNS:localhost" 2>/dev/null
  chmod 644 "$dir/key.pem"
  openssl pkcs12 -export -in "$dir/cert.pem" -inkey "$dir/key.pem" -name stubs \
    -out "$dir/server.p12" -passout pass:changeit
  keytool -importcert -noprompt -alias stubs -file "$dir/cert.pem" -keystore "$dir/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null
fi
printf '127.0.0.1 localhost\n127.0.0.1 iot.device-shop.example\n127.0.0.1 play.google.com\n' > "$dir/hosts"
cat > "$dir/mosquitto.conf" <<CONF
per_listener_settings false
allow_anonymous true
persistence false
log_dest stdout
listener 1883 127.0.0.1
listener 8883 127.0.0.1
certfile $dir/cert.pem
keyfile $dir/key.pem
CONF

start() {
  local name=$1 ready=$2
  shift 2
  if [ -f "$dir/$name.pid" ] && kill -0 "$(cat "$dir/$name.pid")" 2>/dev/null; then
    return
  fi
  : > "$dir/$name.log"  # emptied here, so the ready check never reads an earlier run's log
  nohup "$@" > "$dir/$name.log" 2>&1 &
  echo $! > "$dir/$name.pid"
  for _ in $(seq 100); do
    eval "$ready" 2>/dev/null && return
    kill -0 "$(cat "$dir/$name.pid")" 2>/dev/null || break
    sleep 0.1
  done
  echo "stand-in $name did not start:" >&2
  cat "$dir/$name.log" >&2
  exit 1
}

listening() { grep -q listening "$dir/$1.log"; }

start web "listening web" java stubs/server/WebStub.java 443 "$dir/server.p12" changeit stubs/data
start broker "echo > /dev/tcp/127.0.0.1/8883" mosquitto -c "$dir/mosquitto.conf"
start device "listening device" java stubs/server/RelayDevice.java 127.0.0.1 A4CF126B3D01
start device-unlisted "listening device-unlisted" java stubs/server/RelayDevice.java 127.0.0.2 A4CF126B3DFF
