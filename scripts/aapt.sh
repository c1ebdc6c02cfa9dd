#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project root, after
# copy-dependencies has put every AAR into target/aars. Unpacks each AAR (classes.jar into
# target/classes), then makes R.java for the app and the AndroidX packages and the resource APK
# target/resources.ap_ with Debian's aapt, and writes the file through which Robolectric finds them.
set -e
root=$(pwd)
target=$root/target
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # unpack ZIP DIR
    mkdir -p "$2"
    if command -v unzip >/dev/null; then
        unzip -qo "$1" -d "$2"
    else
        (cd "$2" && jar xf "$1")
    fi
}

mkdir -p "$target/classes" "$target/generated-sources/r"
res_args=(-S "$root/src/main/res")
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        rm -rf "$dir.part"
        unpack "$aar" "$dir.part"
        # aapt v1 takes no <id name="..."/> shorthand in values files.
        if [ -d "$dir.part/res" ]; then
            find "$dir.part/res" -path '*/values*/*.xml' -exec \
                sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        fi
        mv "$dir.part" "$dir"
    fi
    if [ -f "$dir/classes.jar" ]; then
        unpack "$dir/classes.jar" "$target/classes"
    fi
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$package" ]; then
        packages+=("$package")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
    "${res_args[@]}" ${extra:+--extra-packages "$extra"} \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

config=$target/generated-test-resources/aapt/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=ch.moapp.ekzmelder
EOF
