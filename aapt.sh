#!/usr/bin/env bash
# The Android part of the build that Maven can't do: unzips each AAR's classes into target/classes,
# compiles the app's and the AARs' resources with aapt2, links them into target/app.ap_ (the
# resource apk that Robolectric loads) and writes the libraries' R classes. The app's R stays the
# checked-in R.java: aapt2 keeps, through --stable-ids, every id it gives that has a resource behind it,
# and writes no R of its own.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/res $t/generated-sources/r
mkdir -p $t/res $t/classes $t/generated-sources/r
resources=() packages=()
for aar in $t/aar/*.aar; do
    dir=$t/res/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d $t/classes -x 'META-INF/*'; fi
    if [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
        resources+=(-R "$dir/res.zip")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt2 compile --dir src/main/res -o $t/res/app.zip
awk '/static final class/ { type = $5 }
     type != "styleable" && match($0, /int [A-Za-z0-9_]+=[0-9]+;/) {
         split(substr($0, RSTART + 4, RLENGTH - 5), field, "=")
         printf "com.prilelor.chargeyunying:%s/%s = 0x%08x\n", type, field[1], field[2]
     }' src/main/java/com/prilelor/chargeyunying/R.java > $t/res/stable-ids.txt
extra=$(IFS=:; echo "${packages[*]:1}")
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
    --auto-add-overlay "${resources[@]}" -R $t/res/app.zip --stable-ids $t/res/stable-ids.txt \
    --java $t/generated-sources/r --custom-package "${packages[0]}" --extra-packages "$extra" -o $t/app.ap_
