#!/usr/bin/env bash
# Does the Android build steps Maven can't: unpacks the AARs that maven-dependency-plugin copied
# (their classes into target/classes, test AARs into target/test-classes), runs Debian's aapt over
# src/main/res and every AAR's res into the R classes and target/resources.ap_, and writes the
# test_config.properties that Robolectric reads.
set -euo pipefail
exec </dev/null
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar" "$T/generated-sources/r" "$T/assets"

unpack() { # $1 folder of AARs, $2 folder their classes go to
  [ -d "$1" ] || return 0
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="$T/aar/$(basename "$aar" .aar)"
    [ -d "$d" ] || { mkdir -p "$d" && unzip -q -o "$aar" -d "$d"; }
    [ -f "$2/.$(basename "$d")" ] && continue
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
    touch "$2/.$(basename "$d")"
  done
}
unpack "$T/aars" "$T/classes"
unpack "$T/test-aars" "$T/test-classes"

RES=(-S src/main/res)
PACKAGES=()
for d in "$T"/aar/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  case " $(ls "$T/test-aars" 2>/dev/null | tr '\n' ' ') " in *" $(basename "$d").aar "*) continue;; esac
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
  if [ -s "$d/R.txt" ]; then
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${RES[@]}" -A "$T/assets" -I "$FRAMEWORK" \
  --custom-package com.elrito.bukurekeningonline ${EXTRA:+--extra-packages "$EXTRA"} \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.elrito.bukurekeningonline
PROPS
