#!/usr/bin/env bash
# Android resource step of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the AARs that the dependency plugin copied, puts each classes.jar on the class path
# (target/classes), builds the bundled SQLite databases from src/main/db/<name>/*.sql, runs
# Debian's aapt to make R.java and the resource apk, and writes Robolectric's test_config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/assets/data" "$T/test-classes/com/android/tools"

resdirs=()
packages=()
for aar in "$T"/aars/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 reads no <id> tag
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        resdirs+=(-S "$dir/res")
    fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done

[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
# list files with malformed lines for the parser tests
[ -d src/test/assets ] && cp -r src/test/assets/. "$T/assets/"
for db in src/main/db/*/; do
    name=$(basename "$db")
    rm -f "$T/assets/data/$name.db"
    cat "$db"*.sql | sqlite3 "$T/assets/data/$name.db"
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com.norvotia.englishspeaking$' | paste -sd:)
aapt package -m -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
    -A "$T/assets" -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$extra"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.norvotia.englishspeaking
PROPS
