#!/usr/bin/env bash
# Android resources without Gradle: unpacks the library AARs that Maven copied to target/aars, merges
# their classes into target/aar-classes, rewrites the few aapt2-only forms in their resources into
# aapt v1 syntax (same meaning), runs Debian's aapt over src/main/res and theirs, compiles the R
# classes into target/classes and tells Robolectric where the manifest and resources APK are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/aar-classes $T/classes $T/test-classes/com/android/tools

res_dirs=() packages=() asset_dirs=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar) dir=$T/aar/$(basename "$aar" .aar)
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && jar xf "../../aars/$name.aar")
        for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$j" ] && (cd $T/aar-classes && jar xf "../../$j" && rm -rf META-INF)
        done
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"#<attr name="\1"#g' \
                -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' \
                -e 's#<dimen name="\([^"]*\)">\([^<]*%\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
            find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#="@id/#="@+id/#g' {} +
        fi
        touch "$dir/.done"
    fi
    # the libraries' raw assets (e.g. threetenabp's time-zone data) go into the APK as a build would
    [ -d "$dir/assets" ] && asset_dirs+=(-A "$dir/assets")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # support-library 28 declares the same attributes as androidx core with other formats: its
        # resources stay out, its R (same names) comes from the others'
        [[ $name == support-* ]] || res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
extra=$(IFS=:; echo "za.org.zalvatro.giraffe:${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_dirs[@]}" ${asset_dirs[@]+"${asset_dirs[@]}"} -I $FRAMEWORK --custom-package za.org.zalvatro \
    --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/generated-sources/r -name R.java)

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=za.org.zalvatro
PROPS
