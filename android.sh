#!/usr/bin/env bash
# Run by Maven before compiling: installs Capacitor from npm, puts the AARs' classes on the class
# path, links the res with aapt into target/res.apk with the libraries' R classes, and tells
# Robolectric where the resources, manifest and assets are.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund --legacy-peer-deps
cap=$PWD/node_modules/@capacitor/android/capacitor/src/main
out=$PWD/target
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
rm -rf "$out/gen"
mkdir -p "$out/classes" "$out/gen" "$out/test-classes/com/android/tools"
for aar in "$out"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ ! -f "$jar" ] || unzip -qo "$jar" -d "$out/classes"
  done
  [ -d "$dir/res" ] || continue
  # aapt v1 rejects <id name="..."/>; <item type="id" .../> is the same resource.
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"/<item type="id" name="\1"/g' {} +
  res+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$packages" -J "$out/gen" -F "$out/res.apk"
# The app's own R is the committed one.
rm "$out/gen/com/dorlavik/road2sky/R.java"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_resource_apk=$out/res.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$cap/assets
android_custom_package=com.dorlavik.road2sky
CONFIG
