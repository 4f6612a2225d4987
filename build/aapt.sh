#!/usr/bin/env bash
# Does by hand what an Android build does with its AARs and resources (run by Maven in
# generate-sources, after the AARs are copied to target/aar-files/<groupId.artifactId>.aar):
#  - unpacks each AAR into target/aars/<groupId.artifactId>;
#  - puts every AAR's classes.jar and libs/*.jar into target/classes (compile and test class paths);
#  - merges the assets (the app's, plus Capacitor's native-bridge.js) into target/assets;
#  - one aapt run over the app's, Capacitor's and every AAR's res: R classes for the app and each
#    library package into target/generated-sources/r, the resource apk target/resources.ap_;
#  - writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD T=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
fw=/usr/share/android-framework-res/framework-res.apk
app_pkg=com.renlevo.dragy

rm -rf "$T/generated-sources/r" "$T/assets" "$T/aars"
mkdir -p "$T/generated-sources/r" "$T/assets" "$T/classes" "$T/test-classes/com/android/tools"

cp -r "$cap/assets/." "$T/assets/"
if [ -d src/main/assets ]; then cp -r src/main/assets/. "$T/assets/"; fi

res=()
if [ -d src/main/res ]; then res+=(-S src/main/res); fi
res+=(-S "$cap/res")
pkgs=(com.getcapacitor.android)
for a in "$T"/aar-files/*.aar; do
  d=$T/aars/$(basename "$a" .aar)/
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt1 rejects <id name="x"/>: rewrite it as <item type="id" name="x"/>
    { grep -rlZ '<id name=' "$d/res" || true; } | xargs -0r sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g'
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$app_pkg" | grep . | sort -u | paste -sd:)

aapt package -m -f --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${res[@]}" -I "$fw" -A "$T/assets" \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=$app_pkg
PROPS
