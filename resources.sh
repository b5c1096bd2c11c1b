#!/bin/bash
# The Android part of the build that Gradle would do, run by Maven (pom.xml) before javac:
# unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the class path,
# and has Debian's aapt make R (the app's and each library's) and the resource apk that Robolectric reads.
set -e
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=()
pkgs=()
for scope in main test; do
    out=$T/classes
    [ $scope = test ] && out=$T/test-classes
    for f in "$T"/aars/$scope/*.aar; do
        name=$(basename "$f" .aar)
        d=$T/aar/$name
        if [ $scope = test ] && [ -e "$T/aars/main/$name.aar" ]; then continue; fi
        if [ ! -d "$d" ]; then
            mkdir -p "$d"
            (cd "$d" && jar xf "$f")
            for j in "$d"/classes.jar "$d"/libs/*.jar; do
                if [ -f "$j" ]; then (cd "$out" && jar xf "$j" && rm -rf META-INF/MANIFEST.MF); fi
            done
            # aapt 10 does not take the short <id name="x"/> form
            if [ -d "$d/res" ]; then
                find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
            fi
        fi
        if [ $scope = main ] && [ -d "$d/res" ]; then
            res+=(-S "$d/res")
        fi
        if [ $scope = main ] && [ -s "$d/R.txt" ]; then
            pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
        fi
    done
done
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.soldelia.baseradio
EOF
