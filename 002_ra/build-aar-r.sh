#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied (Maven puts no AAR on a class path), then has
# Debian's aapt make R for the app and every AAR package, and the resources apk that Robolectric reads.
# Usage: build-aar-r.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1 framework=$2 base=$(cd "$(dirname "$0")" && pwd)
unpacked=$target/aars-unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=() packages=()
for scope in main test; do
    [ -d "$target/aars/$scope" ] || continue
    for aar in "$target/aars/$scope"/*.aar; do
        name=$(basename "$aar" .aar)
        [ -d "$unpacked/$name" ] && continue
        mkdir -p "$unpacked/$name"
        unzip -q -o "$aar" -d "$unpacked/$name"
        out=$target/classes; [ $scope = test ] && out=$target/test-classes
        [ -f "$unpacked/$name/classes.jar" ] && unzip -q -o "$unpacked/$name/classes.jar" -d "$out"
        [ $scope = test ] && continue
        if [ -d "$unpacked/$name/res" ] && [ -n "$(ls -A "$unpacked/$name/res")" ]; then
            # aapt1 rejects the <id name="..."/> tag: write it as <item type="id" .../>.
            find "$unpacked/$name/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            res_args+=(-S "$unpacked/$name/res")
        fi
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/$name/AndroidManifest.xml" | head -n 1)
        [ -n "$pkg" ] && packages+=("$pkg")
    done
done
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" --extra-packages "$extra" -I "$framework" -F "$target/resources.ap_"
