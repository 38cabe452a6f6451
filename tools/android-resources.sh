#!/bin/sh
# Build step, run by Maven (generate-sources) from target/: Maven puts no AAR on a class path, so
# this unpacks each AAR dependency that Maven copied to target/aar, puts its classes.jar into
# target/classes, and links the plugin's manifest with the AARs' resources through Debian's aapt
# into target/resources.apk (read by Robolectric) and the libraries' R classes.
set -e
rm -rf aar-x generated-sources/r
mkdir -p classes aar-x generated-sources/r
res=
pkgs=
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  mkdir -p "$d"
  (cd "$d" && jar xf "../../$a")
  (cd classes && jar xf "../$d/classes.jar")
  # Debian's aapt reads <id name="x"/> only in its older form <item type="id" name="x"/>, and its
  # framework-res.apk (API 29) lacks android:lStar (API 31), which is left out.
  [ -d "$d/res" ] && res="$res -S $d/res" && find "$d/res" -name '*.xml' -exec sed -i \
    -e 's/<id name=\("[^"]*"\)/<item type="id" name=\1/' -e '/<attr name="android:lStar"\/>/d' {} +
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F resources.apk -J generated-sources/r --extra-packages "${pkgs#:}"
javac -nowarn -d classes $(find generated-sources/r -name R.java)
