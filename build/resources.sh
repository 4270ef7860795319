#!/usr/bin/env bash
# Unpacks the AAR dependencies, puts their classes on the class paths and runs Debian's aapt over
# the app's and the AARs' resources: R classes, the resources apk and Robolectric's test config.
set -euo pipefail
repo="$1"
cd "$(dirname "$0")/.."
top="$PWD"
t="$top/target"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res_args=()
packages="com.galmebex.dfpchecklib"
for scope in main test; do
  dest="$t/classes"; [ "$scope" = test ] && dest="$t/test-classes"
  IFS=: read -ra aars < "$t/aar-$scope.txt" || true
  for aar in "${aars[@]}"; do
    [ -f "$aar" ] || continue
    dir="$t/aar/$(dirname "${aar#$repo/}" | tr / .)"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]; fi
      done
    fi
    if [ "$scope" = main ]; then
      if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res_args+=(-S "$dir/res"); fi
      packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
  done
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$packages" -F "$t/resources.ap_"
# Manifest.java is the app's own, hand-written class.
find "$t/generated-sources/r" -name Manifest.java -delete
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.galmebex.metropolis.traffic.taipei
PROPS
