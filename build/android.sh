#!/usr/bin/env bash
# Android steps that Maven has no plugin for: unpacks the AARs onto the class path, strips the
# data-binding layouts, links the resources with Debian's aapt, builds the native library and
# writes Robolectric's test config. Argument: the class path of the data-binding tool.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/databinding $T/generated-sources/r
mkdir -p $T/aar $T/databinding/deps $T/classes $T/native $T/generated-sources/r $T/test-classes/com/android/tools
libres=() pkgs=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -q -o "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d $T/classes -x 'META-INF/MANIFEST.MF'
  done
  [ -d "$d/res" ] && libres+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  [ -d "$d/data-binding" ] && find "$d/data-binding" -type f -exec cp {} $T/databinding/deps/ \;
done
java -cp "$1" build/DataBindingGen.java com.bridaro.flyfish $PWD/src/main/res $T/databinding/res \
  $T/databinding/layout-info $T/generated-sources/databinding-base $T/databinding/class-log
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S $T/databinding/res "${libres[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" src/main/c/nx-libs.c -lcrypto \
  -o $T/native/libnx-libs.so
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.bridaro.flyfish
PROPS
