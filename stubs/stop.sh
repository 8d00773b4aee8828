#!/usr/bin/env bash
# Ends the stand-ins that stubs/start.sh started, by the ids it kept: all of them, or those named
# (web, broker, device, device-unlisted).
cd "$(dirname "$0")/.."
dir=target/stubs
names=("$@")
[ ${#names[@]} -gt 0 ] || names=(web broker device device-unlisted)
for name in "${names[@]}"; do
  if [ -f "$dir/$name.pid" ]; then
    pid=$(cat "$dir/$name.pid")
    kill "$pid" 2>/dev/null && while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
    rm -f "$dir/$name.pid"
  fi
done
exit 0
