#!/usr/bin/env bash
# Called by the build (pom.xml, generate-sources): puts every unpacked AAR's classes on the class path
# (target/classes), links the app's and the libraries' resources with Debian's aapt against
# framework-res.apk, compiles the R classes, and tells Robolectric where the linked resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; mkdir -p $T/classes $T/r
for a in $T/aar/*.aar; do
  d=${a%.aar}
  if [ -d "$d" ] && [ "$d" -nt "$a" ]; then continue; fi
  rm -rf "$d"; unzip -qo "$a" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -x 'res/navigation/*' 'res/layout*/*dev_menu*' -d "$d" 2>/dev/null || true
  # aapt2's <id> shorthand is spelt out for aapt; lStar (API 31) is unknown to framework-res 29
  find "$d" -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' {} +
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -e "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
done
res=(-S src/main/res); pkgs=()
for d in $T/aar/*/; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); pkgs+=("$pkg"); fi
done
rm -rf $T/r/new; mkdir -p $T/r/new
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/r/new -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
if ! diff -rq $T/r/new $T/r/src >/dev/null 2>&1; then  # R changed: recompile it (and so the app)
  rm -rf $T/r/src $T/r/classes; mv $T/r/new $T/r/src; javac -nowarn -d $T/r/classes $(find $T/r/src -name R.java)
fi
mkdir -p $T/r/classes/com/android/tools
cat > $T/r/classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.obrolix.app
P
cp -r $T/r/classes/. $T/classes/
