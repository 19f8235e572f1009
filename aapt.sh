#!/usr/bin/env bash
# Unpacks the AARs that Maven copied under target/, compiles the resources with Debian's aapt and
# puts the AARs' classes where javac and the tests find them. Run by the build (pom.xml).
set -euo pipefail
t=target
unpack() { # $1: folder of AAR subfolders, $2: classes folder
    mkdir -p "$2"
    for d in "$1"/*/; do
        [ -e "$d/aar/AndroidManifest.xml" ] && continue
        unzip -qo "$d"/*.aar -d "$d/aar"
        for j in "$d"/aar/classes.jar "$d"/aar/libs/*.jar; do
            [ -e "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$2"
        done
        [ -d "$d/aar/res" ] && find "$d/aar/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    done
    return 0
}
unpack $t/aar $t/classes
[ -d $t/test-aar ] && unpack $t/test-aar $t/test-classes
res=(-S src/main/res) pkgs=()
for d in $t/aar/*/aar; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p $t/generated-sources/r $t/assets
cp -r stubs/www $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $t/assets \
    -J $t/generated-sources/r --custom-package com.drararo.omber \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
# src/main/java holds the app's own R, whose ids res/values/public.xml pins.
rm -f $t/generated-sources/r/com/drararo/omber/R.java
