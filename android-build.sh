#!/bin/sh
# Run by Maven with the build directory T (default target). Unpacks each AAR that Maven copied to
# T/aar and merges its classes into T/aar-classes for javac and surefire; compiles the app's res and
# each AAR's res with Debian's aapt2 and links them against the framework into T/res/resources.ap_,
# the apk Robolectric reads (with the assets), writing R.java for the app, for every library package
# that reads its own R, and for com.chad.library and com.uuzuche.lib_zxing, whose R the code reads
# from the app's own values; and writes the test_config.properties that points Robolectric at it.
set -e
T="${1:-$(pwd)/target}"
mkdir -p "$T/res" "$T/aar-classes" "$T/generated-sources/r" "$T/generated-test-resources/com/android/tools"
libs=""
pkgs="com.chad.library:com.uuzuche.lib_zxing"
for a in "$T"/aar/*.aar; do
  n=$(basename "$a" .aar)
  d="$T/aar/$n"
  mkdir -p "$d" && (cd "$d" && jar xf "$a")
  if [ "$n" != monitor ]; then (cd "$T/aar-classes" && jar xf "$d/classes.jar"); fi
  if [ -d "$d/res" ]; then
    aapt2 compile --dir "$d/res" -o "$T/res/$n.zip"
    libs="$libs -R $T/res/$n.zip"
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
echo "$pkgs" > "$T/res/packages.txt"
aapt2 compile --dir src/main/res -o "$T/res/app.zip"
aapt2 link -o "$T/res/resources.ap_" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml -A src/main/assets $libs -R "$T/res/app.zip" --auto-add-overlay \
  --java "$T/generated-sources/r" --extra-packages "$pkgs"
cat > "$T/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$T/res/resources.ap_
android_merged_assets=$(pwd)/src/main/assets
android_custom_package=ltd.ityll.pianopre_school_education
PROPS
