#!/bin/sh
# Unpacks the Support Library AARs onto the classpath, makes R and the resource APK with Debian's aapt
# and points Robolectric at them. Run by Maven in generate-sources.
set -e
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar/res
RES=""; PKGS=""
for aar in $T/aar/main/*.aar; do
    d=$T/aar/res/$(basename $aar .aar)
    unzip -qo $aar -d $d
    unzip -qo $d/classes.jar -d $T/classes
    [ -d $d/res ] && RES="$RES -S $d/res"
    [ -s $d/R.txt ] && PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
for aar in $T/aar/test/*.aar; do
    [ -f $T/aar/main/$(basename $aar) ] || { unzip -p $aar classes.jar > $T/aar/test.jar; unzip -qo $T/aar/test.jar -d $T/test-classes; }
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --extra-packages ${PKGS#:} -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.mivorio.dev781143.app1042051
END
