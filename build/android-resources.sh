#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, res for aapt) and runs aapt,
# which writes R.java for the app, com.norvivel.core and each library package, and the
# resource package (.ap_) that Robolectric reads.
# Usage: android-resources.sh <target dir> <framework-res.apk> <output .ap_>
set -euo pipefail
target=$1; framework=$2; apk=$3
base=$(cd "$(dirname "$0")/.." && pwd)

unpack() {  # <aar dir> <classes dir>
  local dir=$1 classes=$2 aar name
  mkdir -p "$classes"
  for aar in "$dir"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ -d "$target/aar/$name" ] || { mkdir -p "$target/aar/$name"; unzip -qo "$aar" -d "$target/aar/$name"; }
    for jar in "$target/aar/$name/classes.jar" "$target/aar/$name"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
    done
  done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

resdirs=(-S "$base/src/main/res")
packages=com.norvivel.core
for aar in "$target/aars/main"/*.aar; do
  name=$(basename "$aar" .aar)
  if [ -d "$target/aar/$name/res" ]; then resdirs+=(-S "$target/aar/$name/res"); fi
  if [ -s "$target/aar/$name/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target/aar/$name/AndroidManifest.xml" | head -n 1)
    packages="$packages:$pkg"
  fi
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${resdirs[@]}" -A "$base/src/main/assets" \
  -I "$framework" -J "$target/generated-sources/r" -F "$apk" --extra-packages "$packages"

mkdir -p "$target/test-classes/com/android/tools"
echo "android_resource_apk=$apk" > "$target/test-classes/com/android/tools/test_config.properties"
