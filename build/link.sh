#!/usr/bin/env bash
# The Android build step that Maven lacks: puts the classes of the unpacked AARs beside the
# project's classes, links the app's and the AARs' resources with Debian's aapt into the R
# classes and a resource package, and tells Robolectric where the app's parts are.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
out=$PWD/target
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=()
packages=()
for file in "$out"/aars/*.aar "$out"/aars-support/*.aar; do
  aar=${file%.aar}/
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$out/classes" -x 'META-INF/*'
  done
  # The support library's attributes clash with androidx.core's, which stand in for them.
  [ -d "$aar"res ] && [[ "$aar" != */aars-support/* ]] && res+=(-S "$aar"res)
  if [ -s "$aar"R.txt ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.quamevo.litwallz
CONFIG
