#!/usr/bin/env bash
# Unpacks the AAR dependencies and runs Debian's aapt to make R for the app and every library.
# Called by Maven (generate-sources) with the build directory as its argument.
set -euo pipefail
cd "$(dirname "$0")/.."
out="$1"
aars="$out/aar"; unpacked="$out/aar-unpacked"; classes="$out/classes"
rm -rf "$unpacked"; mkdir -p "$unpacked" "$classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res_args=(); packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); dir="$unpacked/$name"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  if [ -d "$dir/res" ]; then
    # aapt 1 does not read the aapt2 form <id name="x"/>
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
framework=/usr/share/android-framework-res/framework-res.apk
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$framework" -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/resources.ap_"
root=$(pwd)
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.star.dima
PROPS
