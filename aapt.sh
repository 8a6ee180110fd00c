#!/bin/bash
# Maven runs this before compiling (exec-maven-plugin). It unpacks the AARs that copy-dependencies put
# in target/aar: each classes.jar into target/classes (the compile and test class paths), each res/
# into one aapt link with the app's resources. Debian's aapt makes R.java for the app and every AAR's
# package, compiled here into target/classes, and target/app.ap_, which Robolectric reads through
# src/test/resources/com/android/tools/test_config.properties.
set -e
cd target
rm -rf aars r app.ap_
mkdir -p aars r classes
res=(-S ../src/main/res)
pkgs=()
for aar in aar/*.aar; do
    dir=aars/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../../$aar")
    [ -f "$dir/classes.jar" ] && (cd classes && jar xf "../$dir/classes.jar")
    # Debian's aapt rejects <id name="x"/>; <item name="x" type="id"/> is the same resource.
    find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item name="\1" type="id"\/>/g' {} +
    [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M ../src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J r -F app.ap_
javac -nowarn -d classes $(find r -name R.java)
