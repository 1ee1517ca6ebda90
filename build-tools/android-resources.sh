#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that
# maven-dependency-plugin copied, puts their classes on the class paths, and compiles the app's
# and the libraries' resources with Debian's aapt into R classes and target/resources.ap_.
# Arguments: project dir, build dir, framework-res.apk.
set -euo pipefail
base="$1"; target="$2"; framework="$3"
unpacked="$target/aars/unpacked"
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$unpacked/$name"
    mkdir -p "$dir"
    unzip -qq -o "$aar" -d "$dir"
    # AARs that only the tests use (Robolectric's) go to the test classes.
    out="$target/test-classes"
    [ -f "$target/aars/main/$name.aar" ] && out="$target/classes"
    [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$out"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$out"
    done
    [ "$out" = "$target/classes" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # androidx.cardview's R stays the app's own committed class.
    [ -n "$pkg" ] && [ "$pkg" != "androidx.cardview" ] && packages+=("$pkg")
    if [ -d "$dir/res" ]; then
        # aapt (v1) reads ids only as <item type="id" .../>
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res_args+=(-S "$dir/res")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --min-sdk-version 21 --target-sdk-version 34 \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
    -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
