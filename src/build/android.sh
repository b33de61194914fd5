#!/usr/bin/env bash
# Maven's generate-sources step (maven-antrun-plugin hands in the AAR files): unpacks each AAR,
# expands its classes into target/classes, makes R and target/resources.ap_ with Debian's aapt,
# points Robolectric at them, and builds libnative-lib.so beside a loadable libopencv_java4.so.
set -euo pipefail
t=target
rm -rf $t/aar $t/gen
mkdir -p $t/aar $t/gen $t/classes $t/test-classes/com/android/tools $t/native
res=() pkgs=()
for a in "$@"; do
    d=$t/aar/$(basename "$a" .aar)
    unzip -qo "$a" classes.jar AndroidManifest.xml 'res/*' -d "$d" || [ $? -eq 11 ]
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=pe.jaltelor
EOF
ln -sf /usr/lib/jni/libopencv_java460.so $t/native/libopencv_java4.so
g++ -shared -fPIC -O2 -o $t/native/libnative-lib.so src/main/cpp/native-lib.cpp \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" $(pkg-config --cflags opencv4) \
    -lopencv_core -lopencv_imgproc -lopencv_features2d -lopencv_calib3d -lopencv_video
