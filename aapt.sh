#!/usr/bin/env bash
# Called by pom.xml: unpacks the AARs that Maven copied to target/aar and target/aar-test, puts
# their classes on the class path, and runs aapt for R and the resource package Robolectric reads.
# Arguments: target dir, R source dir, resource package (.ap_).
set -e
target=$1; gen=$2; apk=$3
cd "$(dirname "$0")"
for pair in aar:classes aar-test:test-classes; do
  out="$target/${pair#*:}"
  mkdir -p "$out"
  for f in "$target/${pair%%:*}"/*.aar; do
    [ -e "$f" ] || continue
    d="${f%.aar}"
    [ -d "$d" ] && continue
    mkdir -p "$d"
    (cd "$d" && jar xf "$f")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && (cd "$out" && jar xf "$j")
    done
  done
done
args=(); pkgs=""
for d in "$target"/aar/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  [ -n "$p" ] && pkgs="$pkgs${pkgs:+:}$p"
done
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --custom-package com.ralmevio.live2d \
  --extra-packages "$pkgs" -A src/main/assets -F "$apk"
