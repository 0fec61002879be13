#!/bin/bash
# Runs Debian's aapt (v1) over the app's res + every AAR's res (AARs copied to target/aar-files by
# maven-dependency-plugin); generates R.java for the app package and every library package (same merged ids),
# the binary resource apk (with the app's assets) and Robolectric's com/android/tools/test_config.properties.
# usage: aapt.sh <root with src/main> <builddir> <framework-res.apk> <app-package>
set -euo pipefail
BASE=$1; T=$2; FW=$3; PKG=$4
AAR=$T/aar; GEN=$T/generated-sources/aapt; OUT=$T/aapt; CFG=$T/generated-test-resources/aapt/com/android/tools
MAIN=$BASE/src/main; MANIFEST=$MAIN/AndroidManifest.xml
mkdir -p "$GEN" "$OUT" "$CFG" "$AAR"

# skip if nothing changed since last run
if [ -f "$OUT/resources.ap_" ] && [ -f "$CFG/test_config.properties" ] && \
   [ -z "$(find "$MAIN/res" "$MAIN/assets" "$MANIFEST" "$T/aar-files" "$0" -newer "$OUT/resources.ap_" -print -quit)" ]; then
  exit 0
fi

# 1. unzip each AAR's res/ + manifest into target/aar/<name>/
for f in "$T"/aar-files/*.aar; do
  d="$AAR/$(basename "$f" .aar)"
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$f" 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
  fi
done

# 2. aapt2-only syntax in AAR res -> aapt1 syntax (idempotent)
find "$AAR" -path '*/res/values*/*.xml' -print0 | xargs -0 -r perl -0pi -e '
  s#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;
  s#<id name="([^"]+)"\s*>\s*</id>#<item type="id" name="$1"/>#g;
  s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="$1"#g;
  s#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="$1"#g'
find "$AAR" -path '*/res/*/*.xml' ! -path '*/res/values*' -print0 | xargs -0 -r perl -pi -e 's#="\@id/#="\@+id/#g'

# -S list (app first = highest priority) and library packages for --extra-packages
S=(-S "$MAIN/res"); PKGS=()
for d in "$AAR"/*/; do
  d=${d%/}
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1 || true)
  if [ -n "$pkg" ]; then PKGS+=("$pkg"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S+=(-S "$d/res"); fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)

rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FW" "${S[@]}" -A "$MAIN/assets" \
  --extra-packages "$EXTRA" \
  -J "$GEN" -F "$OUT/resources.ap_.tmp"
mv "$OUT/resources.ap_.tmp" "$OUT/resources.ap_"

# 3. Robolectric "build system API" config (binary resources)
cat > "$CFG/test_config.properties" <<P
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
P
