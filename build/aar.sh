#!/bin/sh
# Maven puts no AAR on a class path. This unpacks the AARs that maven-dependency-plugin copied to
# target/aars/<main|test>: their classes.jar and libs/*.jar go to target/classes (main) or
# target/test-classes (test). For main, Debian's aapt then builds R (for the app and for each AAR
# that has resources) and target/resources.ap_, which Robolectric loads.
set -e
kind=$1
top=$(pwd)
out=$top/target/classes
[ "$kind" = test ] && out=$top/target/test-classes
mkdir -p "$out"
res=""
pkgs=""
for aar in "$top"/target/aars/"$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$j" ] && (cd "$out" && jar xf "$j")
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res="$res -S $dir/res"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        pkgs="$pkgs${pkgs:+:}$pkg"
    fi
done
rm -rf "$out/META-INF"
[ "$kind" = main ] || exit 0
mkdir -p "$top/target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$top/target/generated-sources/r" -F "$top/target/resources.ap_" --extra-packages "$pkgs"
