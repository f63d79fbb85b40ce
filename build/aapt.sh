#!/bin/bash
# Makes R from src/main/res (and the AARs' res) with Debian's aapt, and the resource
# APK (target/resources.ap_) that Robolectric reads through test_config.properties.
set -e
base="$1"; target="$2"; pkg="$3"
res_args=(-S "$base/src/main/res")
extra="com.bellemex com.facebook com.vk.sdk"
for dir in "$target"/aar/*/; do
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -f "$dir/AndroidManifest.xml" ]; then
        extra="$extra $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done
extra=$(echo $extra | tr ' ' '\n' | sort -u | paste -sd: -)
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
tmp=$(mktemp -d "$target/aapt.XXXX")
mkdir -p "$tmp/r/${pkg//.//}"
aapt package -f -m -J "$tmp/r" --auto-add-overlay \
    --custom-package "$pkg" --extra-packages "$extra" \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$tmp/resources.ap_"
# base/Manifest.java of the app stands for the permission class aapt writes beside R.
find "$tmp/r" -name Manifest.java -delete
rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources"
mv "$tmp/r" "$target/generated-sources/r" && mv -f "$tmp/resources.ap_" "$target/resources.ap_"
rm -rf "$tmp"
