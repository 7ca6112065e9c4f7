#!/usr/bin/env bash
# Android build step for Maven (called by pom.xml in generate-sources): puts the classes of every AAR that Maven
# copied to target/aars beside the app's classes, links the app's resources, assets and manifest with every AAR's
# resources by Debian's aapt into the resources apk that Robolectric reads, and writes the library R classes.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar
gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x META-INF/MANIFEST.MF
    done
    [ -d "$dir/res" ] || continue
    # aapt v1 reads <id name=…/> as a misplaced tag, and knows no attribute newer than API 29 (android:lStar).
    find "$dir/res" -name '*.xml' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J "$gen" -F "$target/resources.apk"
# The app's own R.java is checked in; public.xml gives its resources the same ids.
rm -f "$gen/jp/co/mirodor/yukiyama/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=jp.co.mirodor.yukiyama
PROPS
