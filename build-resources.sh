#!/bin/bash
# Unpacks the AAR dependencies (classes and resources) and makes R and the resource table with
# Debian's aapt; run by Maven in generate-sources (see pom.xml). Usage: build-resources.sh <framework-res.apk>
set -e
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES=()
PKGS=()
for a in $T/aars/*.aar; do
  d=$T/aar-x/$(basename "$a" .aar)
  mkdir -p "$d"
  unzip -qo "$a" 'classes.jar' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'
  [ -d "$d/res" ] || continue
  # Debian's aapt knows only the older form of an id declaration
  for v in "$d"/res/values*/*.xml; do
    [ -f "$v" ] && sed -i -E 's|<id name="([^"]*)"[[:space:]]*/>|<item type="id" name="\1"/>|g' "$v"
    # and no framework attribute newer than its framework-res (android:lStar, API 31)
    [ -f "$v" ] && sed -i -E '/<attr name="android:lStar"\/>/d' "$v"
  done
  RES+=(-S "$d/res")
  PKGS+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
  -I "$1" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
echo "android_resource_apk=$(pwd)/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
