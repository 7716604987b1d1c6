#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that maven-dependency-plugin copied: their
# classes go to target/classes (test-only ones to target/test-classes), where kotlinc, javac and
# surefire find them. Then Debian's aapt links this project's res with the AARs' res into R.java
# and a resource apk, and test_config.properties points Robolectric at them.
set -euo pipefail
t=$PWD/target
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets"
res=(-S src/main/res)
pkgs=()
for a in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  out=$t/classes
  [[ $a == "$t"/aar-test/* ]] && out=$t/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qqo "$j" -d "$out" -x 'META-INF/*'
  done
  if [[ $out == "$t/classes" && -n "$(ls -A "$d/res" 2>/dev/null)" ]]; then
    # aapt v1 reads neither aapt2's <id> tag nor the API 31 attr android:lStar (kept as a local
    # attr, so that androidx.core's R.styleable.ColorStateListItem_android_lStar still exists).
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.payu.cardscanner
PROPS
