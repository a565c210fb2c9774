#!/usr/bin/env bash
# Android resource/AAR step of the Maven build (run by exec-maven-plugin in generate-sources).
#
#   android-res.sh <build dir> <manifest> <res dir> <assets dir> <framework-res.apk> <resource apk out> <jar tool>
#
# maven-dependency-plugin:copy-dependencies has already copied
#   compile/runtime-scope AARs to <build dir>/aar/main/<groupId>.<artifactId>.aar
#   test-scope AARs            to <build dir>/aar/test/<groupId>.<artifactId>.aar
# This script
#   1. unzips each AAR (and each apklib, whose src/ becomes <build dir>/generated-sources/apklib) next to itself (<build dir>/aar/{main,test}/<groupId>.<artifactId>/) and
#      extracts its classes.jar (+ libs/*.jar) into target/classes (test AARs: target/test-classes),
#      so javac and surefire see them;
#   2. runs aapt once over the app res + every AAR's res, generating R.java for the app package
#      and for every AAR package (--extra-packages) into target/generated-sources/r, and the
#      resource apk that Robolectric loads (android_resource_apk in test_config.properties).
set -euo pipefail

BUILD=$1 MANIFEST=$2 RES=$3 ASSETS=$4 FRAMEWORK=$5 APK=$6 JAR=$7
AAPT=${AAPT:-aapt}
GEN=$BUILD/generated-sources/r

command -v "$AAPT" >/dev/null 2>&1 || {
    echo "android-res.sh: '$AAPT' not found; run: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || {
    echo "android-res.sh: $FRAMEWORK missing; run: apt-get install -y android-framework-res" >&2; exit 1; }

unjar() { # <zip/jar/aar> <dest dir>   (uses the JDK's jar tool: no unzip needed)
    local src
    src=$(cd "$(dirname "$1")" && pwd)/$(basename "$1")
    mkdir -p "$2"
    (cd "$2" && "$JAR" xf "$src")
}

classes_into() { # <unpacked aar dir> <classes dir>
    local j
    for j in "$1/classes.jar" "$1"/libs/*.jar; do
        [ -f "$j" ] || continue
        unjar "$j" "$2"
        rm -f "$2/META-INF/MANIFEST.MF"
    done
}

aapt_args=(package -f -m --auto-add-overlay -M "$MANIFEST" -S "$RES")
pkgs=()

shopt -s nullglob
rm -rf "$BUILD/generated-sources/apklib"
mkdir -p "$BUILD/generated-sources/apklib"
for aar in "$BUILD"/aar/main/*.aar "$BUILD"/aar/main/*.apklib; do
    d=${aar%.*}
    rm -rf "$d"; unjar "$aar" "$d"
    classes_into "$d" "$BUILD/classes"
    if [ -d "$d/src" ]; then cp -r "$d/src/." "$BUILD/generated-sources/apklib/"; fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        aapt_args+=(-S "$d/res")
    fi
    pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p')
    if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done
for aar in "$BUILD"/aar/test/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"; unjar "$aar" "$d"
    classes_into "$d" "$BUILD/test-classes"
done

if [ -d "$ASSETS" ]; then aapt_args+=(-A "$ASSETS"); fi
if [ ${#pkgs[@]} -gt 0 ]; then
    aapt_args+=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)")
fi

rm -rf "$GEN"
mkdir -p "$GEN" "$(dirname "$APK")"
aapt_args+=(-I "$FRAMEWORK" -J "$GEN" --output-text-symbols "$BUILD" -F "$APK")
# echo "android-res.sh: $AAPT ${aapt_args[*]}"
"$AAPT" "${aapt_args[@]}"
