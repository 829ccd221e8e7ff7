#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the classes of each AAR on the class path,
# builds the app's resources with Debian's aapt and generates R for the app, its library packages
# and the AARs, then tells Robolectric where the resources, manifest and assets are.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
t=$top/target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

res=()
packages=(com.evrevel.bletriggertool com.evrevel.orange_tpms_library com.orange.jzchi)
unpack() {  # unpack <aar> <folder its classes go to>
    local dir=$t/aar-x/$(basename "$1" .aar)
    mkdir -p "$dir" && (cd "$dir" && jar xf "$1")
    [ -f "$dir/classes.jar" ] && (cd "$2" && jar xf "$dir/classes.jar")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Debian's aapt reads neither <id name=""/> nor the attr android:lStar (its framework is API 29)
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/name="android:lStar"/d' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
}
for aar in "$t"/aar/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/aar-test/*.aar; do unpack "$aar" "$t/test-classes"; done

aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
    -A "$top/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
PROPS
