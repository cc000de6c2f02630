#!/usr/bin/env bash
# The Android resource step of the Maven build (called by maven-antrun-plugin in generate-sources).
# Input: the AARs that maven-dependency-plugin copied to target/aar-files, src/main/res and
# src/main/AndroidManifest.xml. Output:
#   - each AAR's classes.jar (and libs/*.jar) unpacked into target/classes, so they are on the compile
#     and test class path;
#   - R.java for the app and for each library package (target/generated-sources/r), made by Debian's aapt
#     against /usr/share/android-framework-res/framework-res.apk;
#   - target/AndroidManifest.xml: the app's manifest with the libraries' merged in (tools/merge-manifests.py);
#   - target/resources.ap_ and target/test-classes/com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/aar-res" "$T/test-classes/com/android/tools"

stamp="$T/aars/.classes-unpacked"
for f in "$T"/aar-files/*.aar; do
  d="$T/aars/$(basename "$f" .aar)"
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$f" -d "$d"; }
done
args=() packages=()
for aar in "$T"/aars/*/; do
  name=$(basename "$aar")
  if [ ! "$stamp" -nt "$0" ]; then
    # META-INF stays out, but for the Kotlin module files that make top-level functions visible
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qo "$jar" -x 'META-INF/*' -d "$T/classes"
      unzip -qo "$jar" 'META-INF/*.kotlin_module' -d "$T/classes" 2>/dev/null || true
    done
  fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res="$T/aar-res/$name"
    if [ ! -d "$res" ]; then
      cp -r "$aar/res" "$res"
      # aapt1 reads neither of these aapt2 forms
      find "$res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    fi
    args+=(-S "$res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
touch "$stamp"

extra=$(IFS=:; echo "${packages[*]}")
python3 tools/merge-manifests.py src/main/AndroidManifest.xml "$T"/aars/*/AndroidManifest.xml > "$T/AndroidManifest.xml"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M "$T/AndroidManifest.xml" -S src/main/res "${args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$T/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.renvabex.tochki
EOF
