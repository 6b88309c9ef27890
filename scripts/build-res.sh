#!/bin/bash
# Resource and native step of the build (called by Maven in generate-sources):
# unpacks the AARs, runs Debian's aapt to make R and target/resources.ap_ for Robolectric,
# and builds the native stand-in libpplite with gcc into target/native.
set -e
cd "$(dirname "$0")/.."
BASE=$(pwd)
T=$BASE/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/native" "$T/classes/com/android/tools"

RES_ARGS=()
PKGS=com.zenvetia.manual
for aar in "$T"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*' || true
    if [ -f "$dir/res/values/values.xml" ]; then
      sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$dir/res/values/values.xml"
      # android:lStar (API 31) is unknown to framework-res 29: a local attr keeps the styleable's index name.
      sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' "$dir/res/values/values.xml"
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && PKGS=$PKGS:$pkg
  fi
done

aapt package -f -m -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
  "${RES_ARGS[@]}" -I "$FRAMEWORK" --auto-add-overlay \
  --custom-package com.zenvetia.ime.freewriter --extra-packages "$PKGS" \
  -F "$T/resources.ap_"

cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.zenvetia.ime.freewriter
PROPS

if [ -d stubs/native ]; then
  JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/libpplite.so" stubs/native/*.c
fi
