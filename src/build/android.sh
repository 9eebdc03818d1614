#!/bin/sh
# Android build steps that Maven has no plugin for (run by pom.xml in generate-sources):
# unpacks the AARs onto the class path, makes R with Debian's aapt from the app's and the AARs'
# resources, and builds the JNI library native-lib for this machine.
# Arguments: the JDK's home, then the AAR files.
set -e
jdk=$1; shift
out=target; aars=$out/aars
mkdir -p $aars $out/gen $out/classes $out/native

for aar in "$@"; do
    dir=$aars/$(basename "$aar" .aar)
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
done
for jar in $aars/*/classes.jar $aars/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out/classes
done

# aapt v1 with the API 29 framework reads the newer AAR resources only after these edits.
for macros in $(grep -l '<macro ' $aars/*/res/values/values.xml); do
    sed -n 's|.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*|s#@macro/\1\\([^a-z0-9_]\\)#\2\\1#g|p' "$macros" > $out/macros.sed
    find "$(dirname "$macros")/.." -name '*.xml' -exec sed -i -f $out/macros.sed -e '/<macro /d' {} +
done
find $aars/*/res -name '*.xml' -exec sed -i \
    -e 's|<id name=|<item type="id" name=|g' \
    -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|g' \
    -e 's|<attr format="[^"]*" name="android:\([^"]*\)"/>|<attr name="android:\1"/>|g' \
    -e 's|<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>|<item type="dimen" name="\1">\2</item>|g' \
    -e 's|"@id/|"@+id/|g' {} +

packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $aars/*/AndroidManifest.xml | sort -u | paste -sd: -)
res=$(for dir in $aars/*/res; do printf ' -S %s' "$dir"; done)
aapt package -f -m --auto-add-overlay --max-res-version 29 -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
    -J $out/gen -F $out/app.ap_ --extra-packages "$packages"
"$jdk/bin/javac" -nowarn -d $out/classes $(find $out/gen -name R.java)

gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" src/main/cpp/native-lib.c -o $out/native/libnative-lib.so
