#!/usr/bin/env bash
# Unpacks the AARs, runs Debian's aapt over the app's and the AARs' resources (R.java and
# target/resources.ap_) and tells Robolectric where they are. Called by the pom: build-res.sh <target> <framework-res.apk>
set -euo pipefail
target=$1 framework=$2
base=$(cd "$target/.." && pwd)
mkdir -p "$target/aar" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=() packages=()
for f in "$target"/aar-files/*.aar; do
  name=$(basename "$f" .aar) dir="$target/aar/$name"
  if [ ! -d "$dir" ]; then
    unzip -qo "$f" -d "$dir"
    # aapt 1 knows neither <id name=".."/> nor the API 31 attribute android:lStar.
    if [ -d "$dir/res/values" ]; then
      sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' "$dir"/res/values/*.xml
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.belbenix.p2pvip
PROPS
