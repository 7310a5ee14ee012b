#!/usr/bin/env bash
# The Android part of the Maven build, run by maven-antrun-plugin in generate-sources after
# maven-dependency-plugin has copied the AARs to target/aar/{main,test}/<artifact>/:
# unpacks the AARs (classes into target/classes or target/test-classes, res for aapt), makes
# R with Debian's aapt from src/main/res and the libraries' res, compiles the R classes, and
# writes Robolectric's test_config.properties.
set -euo pipefail
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=rocks.castl.castl

mkdir -p "$T/classes" "$T/test-classes"

# 1. Unpack each AAR in its own folder; its jars go to the class path's first folder.
for scope in main test; do
    [ -d "$T/aar/$scope" ] || continue
    classes="$T/classes"; [ $scope = test ] && classes="$T/test-classes"
    for aar in "$T"/aar/$scope/*/*.aar; do
        [ -e "$aar" ] || continue
        dir=$(dirname "$aar")
        [ $scope = test ] && [ -d "$T/aar/main/$(basename "$dir")" ] && continue
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qqo "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF'
        done
        # Library res written for aapt2: the forms aapt v1 can read (each a no-op where nothing matches).
        if [ -d "$dir/res" ]; then
            rm -rf "$dir"/res/*-v3[0-9]*
            find "$dir/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
                -e 's/<id name=/<item type="id" name=/g' \
                -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
                -e 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' \
                -e 's|<dimen name="([^"]*)">([0-9.]+%)</dimen>|<item type="dimen" format="fraction" name="\1">\2</item>|g' \
                -e 's|<attr name="android:lStar"/>||g'
        fi
    done
done

# 2. Ids that library layouts use before declaring them.
mkdir -p "$T/aar-ids/values"
{
    echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    cat "$T"/aar/main/*/R.txt 2>/dev/null | awk '$2 == "id" { print "<item type=\"id\" name=\"" $3 "\"/>" }' | sort -u
    echo '</resources>'
} > "$T/aar-ids/values/ids.xml"

# 3. aapt: R.java and the resource table that Robolectric loads.
args=(-S src/main/res)
for res in "$T"/aar/main/*/res; do [ -d "$res" ] && args+=(-S "$res"); done
args+=(-S "$T/aar-ids")
[ -d src/main/assets ] && args+=(-A src/main/assets)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" "${args[@]}" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" --output-text-symbols "$T" > "$T/aapt.log" 2>&1 \
    || { cat "$T/aapt.log" >&2; exit 1; }

# 4. R classes: the app's nested classes made non-final, and one R per library package extending them.
APP_R="$T/generated-sources/r/${APP_PACKAGE//.//}/R.java"
sed -i -E 's/public static final class /public static class /' "$APP_R"
if grep -q 'ColorStateListItem_lStar=' "$APP_R" && ! grep -q 'ColorStateListItem_android_lStar' "$APP_R"; then
    sed -i -E 's/(public static final int ColorStateListItem_lStar=([0-9]+);)/\1\n        public static final int ColorStateListItem_android_lStar=\2;/' "$APP_R"
fi
for manifest in "$T"/aar/main/*/AndroidManifest.xml; do
    pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$manifest" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] || continue
    out="$T/generated-sources/r/${pkg//.//}/R.java"
    [ -e "$out" ] && continue
    mkdir -p "$(dirname "$out")"
    {
        echo "package $pkg;"
        echo "public final class R {"
        for kind in $(grep -oE 'public static class [a-z]+' "$APP_R" | awk '{print $4}'); do
            echo "    public static final class $kind extends $APP_PACKAGE.R.$kind {}"
        done
        echo "}"
    } > "$out"
done
find "$T/generated-sources/r" -name '*.java' > "$T/r-sources.txt"
javac --release 17 -nowarn -d "$T/classes" @"$T/r-sources.txt"

# 5. Robolectric's binary resources.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
