#!/usr/bin/env bash
# Links the app's resources with Debian's aapt against the support-library AARs, unzips each AAR's
# classes.jar for the class paths, and writes Robolectric's test_config.properties.
# Usage: android-res.sh <basedir> <build dir>
set -euo pipefail
base=$1; out=$2
aars=$out/aars; classes=$out/aar-classes; res=$out/aar-res; gen=$out/generated-sources/r
rm -rf "$classes" "$res" "$gen"; mkdir -p "$classes" "$res" "$gen" "$out/test-config/com/android/tools"
args=(); pkgs=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); dir=$res/$name
  mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    args+=(-S "$dir/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "$extra" -F "$out/resources.ap_"
mkdir -p "$out/assets"
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$out/assets
android_custom_package=valnera.jpxs.com
PROPS
