#!/usr/bin/env bash
# Runs in generate-sources: unpacks the AARs that maven-dependency-plugin copied (their classes go
# to target/classes, the test ones to target/test-classes) and has Debian's aapt make R for the app
# and for every AAR package, plus the resource package Robolectric loads (target/stickies.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/aar/x target/generated-sources/r
mkdir -p target/aar/x target/classes target/test-classes target/generated-sources/r
res=()
pkgs=()
# material first, then appcompat, then the rest: the first -S wins
for aar in target/aar/main/material-*.aar target/aar/main/appcompat-[0-9]*.aar target/aar/main/*.aar target/aar/test/*.aar; do
  dir=target/aar/x/$(basename "$aar" .aar)
  [ -d "$dir" ] && continue
  unzip -qo "$aar" -d "$dir"
  out=target/classes
  [[ $aar == target/aar/test/* ]] && out=target/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J target/generated-sources/r -F target/stickies.ap_
