#!/usr/bin/env bash
# Build step (generate-sources): puts each unpacked AAR's classes on the class path, and makes
# com.quatavan.R and the AARs' own R classes with Debian's aapt from src/main/res and the AARs' res.
# It also writes the resource package and the config that Robolectric loads in the tests.
set -euo pipefail
base="$1"; out="$2"
gen="$out/generated-sources/r"; work="$out/aar-res"
mkdir -p "$out/classes" "$out/test-aar-classes" "$out/test-classes/com/android/tools" "$gen" "$work"
unpack() { # classes of every AAR file in $1 into $2
  [ -d "$1" ] || return 0
  for a in "$1"/*.aar; do
    d="${a%.aar}"; rm -rf "$d"; unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  done
  return 0
}
unpack "$out/aars" "$out/classes"
unpack "$out/aars-test" "$out/test-aar-classes"
args=(-S "$base/src/main/res"); pkgs=()
for d in "$out"/aars/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  name=$(basename "$d"); rm -rf "$work/$name"; cp -r "$d/res" "$work/$name"
  # the old aapt knows ids only as <item type="id" .../>
  find "$work/$name" -path '*values*' -name '*.xml' -exec perl -pi -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g; s#<id name="([^"]+)"\s*>\s*</id>#<item type="id" name="$1"/>#g' {} +
  args+=(-S "$work/$name")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$out/quatavan.ap_" \
  ${extra:+--extra-packages "$extra"}
cat > "$out/test-classes/com/android/tools/test_config.properties" <<CFG
android_resource_apk=$out/quatavan.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.quatavan
CFG
