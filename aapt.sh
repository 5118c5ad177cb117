#!/usr/bin/env bash
# Run by Maven (pom.xml) in generate-sources, after the AARs are copied to target/aar: unpacks each
# and puts its classes on the class path, writes R for the app and for each library package with
# resources, and the resources apk that Robolectric reads through test_config.properties.
set -eu
t=$PWD/target
res=()
pkgs=()
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
for file in "$t"/aar/*.aar; do
    aar=${file%.aar}
    mkdir -p "$aar"
    (cd "$aar" && jar xf "$file")
    (cd "$t/classes" && jar xf "$aar/classes.jar")
    if [ -d "$aar/res" ]; then res+=(-S "$aar/res"); fi
    if [ -s "$aar/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.prinoria.abslock
PROPS
