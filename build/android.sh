#!/usr/bin/env bash
# Android parts of the build, run by Maven in the initialize phase:
# - each AAR that target/aars holds (copied by maven-dependency-plugin) is unpacked; its classes
#   (classes.jar and libs/*.jar) go into target/classes, or target/test-classes for the AARs that
#   only the tests use, so that both class paths see them;
# - Debian's aapt makes R.java for the app and for each library package with an R.txt, and the
#   resource apk that Robolectric loads (target/resources.ap_), from the manifest, src/main/res and
#   the AARs' res;
# - Robolectric is told where they are (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
stamp=$T/android.stamp
if [ -f "$stamp" ] && [ -z "$(find pom.xml build src/main/res src/main/AndroidManifest.xml -newer "$stamp" 2>/dev/null)" ] \
   && [ -d "$T/classes/androidx" ]; then
  exit 0
fi
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
main_list=$(ls "$T/aars-main")
res_args=() packages=()
for f in "$T"/aars/*.aar; do
  name=$(basename "$f" .aar)
  dir=$T/aar/$name
  mkdir -p "$dir"
  unzip -q -o "$f" -d "$dir"
  if grep -qx "$name.aar" <<<"$main_list"; then out=$T/classes; else out=$T/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  [ "$out" = "$T/classes" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 reads neither aapt2's short <id name=".."/> nor API 31's android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/android:lStar/d' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -I "$FRAMEWORK" --extra-packages "$extra" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=app.galrator.android
PROPS
touch "$stamp"
