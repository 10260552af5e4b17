#!/usr/bin/env bash
# Unpacks the AARs onto the class paths and compiles the app's resources with theirs (Debian's aapt),
# writing R for every package and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
T=target; X=$T/aar-x; R=$T/generated-sources/r
rm -rf "$X" "$R" $T/resources.apk; mkdir -p "$X" "$R" $T/classes $T/test-classes/com/android/tools
unpack() { # aar, class folder
  local d=$X/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  return 0
}
for a in $T/aars/*.aar; do unpack "$a" $T/classes; done
for a in $T/test-aars/*.aar; do [ -f "$a" ] && unpack "$a" $T/test-classes; done

res=(-S src/main/res); pkgs=
for d in "$X"/*/; do
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither <id name=.../> in values, format on android: attributes, nor @id/ before its definition
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs=${pkgs:+$pkgs:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done

# android:lStar (API 31) is missing from Debian's framework-res.apk: a one-attribute apk supplies it
L=$T/lstar; mkdir -p $L/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $L/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $L/res/values/attrs.xml
aapt package -f -x -M $L/AndroidManifest.xml -S $L/res -F $L/lstar.apk 2>/dev/null

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I $L/lstar.apk \
  --extra-packages "$pkgs" -m -J "$R" -F $T/resources.apk 2>&1 | grep -v 'beyond type entryCount' || true
[ -f $T/resources.apk ] || { echo "aapt failed"; exit 1; }

cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.drasator.acr
P
