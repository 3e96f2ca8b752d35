#!/bin/sh
# Unpacks the AAR libraries Maven copied to target/aar (target/aar-test for test ones), puts
# their classes on the class path, and has Debian's aapt make R and resources.ap_ from the app's
# resources and each library's own (shared/BUILD.md).
set -e
T=${1:-target}
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar-unpacked
RES=""
PKGS=""
for dir in aar aar-test; do
    [ -d $T/$dir ] || continue
    out=$T/classes; [ $dir = aar-test ] && out=$T/test-classes
    for f in $T/$dir/*.aar; do
        u=$T/aar-unpacked/$(basename "$f" .aar)
        rm -rf "$u"; mkdir -p "$u"
        unzip -qo "$f" -d "$u"
        [ -f "$u/classes.jar" ] && unzip -qo "$u/classes.jar" -d $out -x 'META-INF/*'
        for jar in "$u"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out -x 'META-INF/*' >/dev/null; done
        if [ $dir = aar ] && [ -d "$u/res" ] && [ -n "$(ls -A "$u/res")" ]; then
            RES="$RES -S $u/res"
            p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$u/AndroidManifest.xml" | head -1)
            PKGS="$PKGS${PKGS:+:}$p"
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    $([ -d src/main/assets ] && echo -A src/main/assets) \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r --extra-packages "$PKGS" -F $T/resources.ap_
