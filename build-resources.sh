#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that the dependency plugin copied, links the
# app's and the libraries' resources with aapt (R as com.MessageInTime.R plus each library's R),
# and puts each AAR's classes beside the app's classes (test-only AARs beside the test classes).
set -euo pipefail
framework_res="$1"
target=target
rm -rf "$target/aar-unpacked" "$target/assets" "$target/generated-sources/r" "$target/aapt"
mkdir -p "$target/classes" "$target/test-classes" "$target/assets" "$target/generated-sources/r" "$target/aapt"

res_args=()
packages=()
for scope in main test; do
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar-unpacked/$scope/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    classes="$target/classes"
    [ "$scope" = test ] && classes="$target/test-classes"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      # unzip exits 11 for a jar that holds nothing but META-INF.
      [ ! -e "$jar" ] || unzip -qo "$jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]
    done
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
    fi
    if [ -d "$dir/assets" ]; then
      cp -r "$dir/assets/." "$target/assets/"
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework_res" \
  -S src/main/res "${res_args[@]}" -A "$target/assets" \
  -J "$target/generated-sources/r" --custom-package com.MessageInTime \
  --extra-packages "$extra" -F "$target/aapt/resources.ap_"
