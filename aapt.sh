#!/bin/bash
# Puts the classes of the AARs that copy-dependencies left in target/aar and target/aar-test on the
# class path (test-only ones on the test class path), then makes R and the resource apk with aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p classes test-classes generated-sources/r test-classes/com/android/tools
res=() packages=()
for aar in aar-test/*.aar; do
  name=$(basename "$aar" .aar) dir=aar-unpacked/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  out=test-classes
  if [[ -f aar/$name.aar ]]; then
    out=classes
    [[ -d $dir/res ]] && res+=(-S "$dir/res")
    [[ -s $dir/R.txt ]] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -qo "$jar" -d "$out"
  done
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  -J generated-sources/r -F resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$PWD/resources.ap_" "$(dirname "$PWD")/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
