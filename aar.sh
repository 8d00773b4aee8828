#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that copy-dependencies put in target/aar/main and
# target/aar/test, puts their classes on the class path (target/classes, target/test-classes) and
# runs Debian's aapt over the app's res and the AARs' res, giving R and target/resources.ap_.
set -euo pipefail
jar=$1 framework=$2
cd "$(dirname "$0")"
top=$PWD
res=() pkgs=()
rm -rf target/aar/x
for kind in main test; do
  dest=$top/target/classes
  [ "$kind" = test ] && dest=$top/target/test-classes
  mkdir -p "$dest"
  for aar in target/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    x=$top/target/aar/x/$(basename "$aar" .aar)
    mkdir -p "$x"
    (cd "$x" && "$jar" xf "$top/$aar")
    for classes in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$classes" ] && (cd "$dest" && "$jar" xf "$classes")
    done
    rm -rf "$dest/META-INF"
    if [ "$kind" = main ] && [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      res+=(-S "$x/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
mkdir -p target/generated-sources/r
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$extra"
