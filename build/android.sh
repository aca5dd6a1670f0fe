#!/usr/bin/env bash
# Maven runs this before compiling. Maven puts no AAR on a class path, so the classes of each AAR
# that it copied to target/aar go into target/classes; Debian's aapt2 then links the app's,
# Capacitor's and the AARs' resources into the R classes (target/r) and one resource APK
# (target/res.apk) for Robolectric, with the assets merged in target/assets.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aars $T/flat $T/r $T/assets
mkdir -p $T/aars $T/flat $T/r $T/classes
cp -r $CAP/assets $T/assets && cp -r src/main/assets/. $T/assets/
packages=com.getcapacitor.android links=()
for a in $T/aar/*.aar; do
  d=$T/aars/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d "$d/res" ] || continue
  # android:lStar is an API 31 attribute that Debian's API 29 framework-res.apk lacks.
  find "$d/res" -name values.xml -exec sed -i '/android:lStar/d' {} +
  aapt2 compile --dir "$d/res" -o "$d.zip"
  links+=(-R "$d.zip")
  packages+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
done
# The same framework-res.apk has no foregroundServiceType "microphone" (API 30): aapt2 links a copy without it.
sed 's/ android:foregroundServiceType="[a-z]*"//' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt2 compile --dir $CAP/res -o $T/flat/capacitor.zip
aapt2 compile --dir src/main/res -o $T/flat/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest $T/AndroidManifest.xml \
  "${links[@]}" -R $T/flat/capacitor.zip -R $T/flat/app.zip --auto-add-overlay -A $T/assets \
  --java $T/r --extra-packages "$packages" -o $T/res.apk
