#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that maven-dependency-plugin copied to
# target/aars: their classes go to target/classes, their res/ and manifest package to aapt.
# Debian's aapt then links src/main/res with them into target/resources.ap_ and writes R.java
# for this app, every AAR package and the packages the code imports R from. BuildConfig and
# Robolectric's test_config.properties are written beside them.
set -euo pipefail
T="${BUILD_DIR:-$PWD/target}"
GEN="$T/generated-sources/r"
rm -rf "$T/aar" "$GEN"
mkdir -p "$T/aar" "$T/classes" "$GEN" "$T/test-classes/com/android/tools" "$T/assets"

res=() pkgs=()
for f in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$f" .aar)"
    mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*'
        # Kotlin finds a library's top-level functions through its META-INF/*.kotlin_module
        [ -f "$j" ] && { unzip -qo "$j" 'META-INF/*.kotlin_module' -d "$T/classes" 2>/dev/null || true; }
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && pkgs+=("$p")
done
pkgs+=(com.landaria.player io.marketing.dialogs)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)

if [ -d src/main/assets ]; then cp -r src/main/assets/. "$T/assets/"; fi
aapt package -f -m -J "$GEN" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --auto-add-overlay --extra-packages "$extra" -I "${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}" \
    -A "$T/assets" -F "$T/resources.ap_"

mkdir -p "$GEN/io/landaria/player"
cat > "$GEN/io/landaria/player/BuildConfig.java" <<EOF
package io.landaria.player;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "io.landaria.player";
    public static final boolean GOOGLE_PLAY_VERSION = ${GOOGLE_PLAY_VERSION:-true};
    public static final boolean PAID = ${PAID:-false};
    public static final String API_BASE_URL = "${API_BASE_URL:-http://127.0.0.1:8087/}";
    public static final String COVERS_BASE_URL = "${COVERS_BASE_URL:-http://127.0.0.1:8088/api/}";
    public static final String LYRICS_BASE_URL = "${LYRICS_BASE_URL:-ws://127.0.0.1:8089/}";
    public static final String GENIUS_URL = "${GENIUS_URL:-http://127.0.0.1:8089/genius/}";
    public static final String PLAY_PUBLIC_KEY = "${PLAY_PUBLIC_KEY:-unset}";
}
EOF

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=io.landaria.player
EOF
