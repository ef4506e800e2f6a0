#!/bin/bash
# Puts the classes of every AAR dependency on the class path (target/classes, or
# target/test-classes for test-only AARs) and runs Debian's aapt over the app's and the
# libraries' resources: R classes for every package, and target/resources.ap_ with the assets.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-unpacked && mkdir -p $T/aar-unpacked $T/classes $T/test-classes
RES_ARGS=()
PACKAGES=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$T/aar-unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d $out
    done
    if [ $scope = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      RES_ARGS+=(-S "$dir/res")
      PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
mkdir -p $T/generated-sources/r
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  ${EXTRA:+--extra-packages $EXTRA} -J $T/generated-sources/r -F $T/resources.ap_
