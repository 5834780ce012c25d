#!/usr/bin/env bash
# Links src/main/res with the AARs' resources (unpacked by build/libs) through Debian's aapt: R.java
# for the app and each library package, and the resource APK that Robolectric reads.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
out=$top/app/target
res=$out/aar-res
rm -rf "$res" "$out/generated-sources/r"
mkdir -p "$res" "$out/generated-sources/r" "$out/robolectric/com/android/tools"

overlays=()
packages=()
for aar in "$top"/build/libs/target/aar/*/; do
    [ -d "$aar/res" ] || continue
    name=$(basename "$aar")
    cp -r "$aar/res" "$res/$name"
    # aapt 1 reads neither <id name=".."/> nor format=".." on android: attrs, nor @id/ before +id.
    find "$res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
        -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' {} +
    find "$res/$name" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    overlays+=(-S "$res/$name")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${overlays[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$out/resources.ap_"

cat > "$out/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.bradenor.bradenor_ir
PROPS
