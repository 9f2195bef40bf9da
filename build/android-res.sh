#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied to target/aars, puts their classes on the class
# path (target/classes), packages the app's and the libraries' resources with Debian's aapt, and
# writes the libraries' R classes. The app's own R is the checked-in R.java, with its fixed ids.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-unpacked $T/generated-sources/r
mkdir -p $T/aar-unpacked $T/classes $T/test-classes $T/generated-sources/r
args=(); pkgs=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-unpacked/$name
  mkdir -p "$dir" && (cd "$dir" && unzip -qo "../../../$aar")
  if [ -f "$dir/classes.jar" ]; then
    (cd $T/classes && unzip -qo "../aar-unpacked/$name/classes.jar" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true)
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 and API 29's framework: drop android:lStar (androidx.core 1.7+), read <id> tags as items,
    # and take no format on android: attrs re-declared in a styleable.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
      -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
      -e 's/<dimen name="\([^"]*\)">\([0-9.]*%\)<\/dimen>/<item type="dimen" format="fraction" name="\1">\2<\/item>/g' {} +
    # aapt 1 does not take a forward @id reference within one layout.
    find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    # API 29 cannot compile resources for API 30 and later.
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v3[0-9].*' -exec rm -rf {} +
    args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
# API 29's aapt knows neither android:localeConfig nor the camera and microphone service types:
# it packages a copy without them; Robolectric reads the full manifest.
mkdir -p $T/aapt-manifest
sed -e '/android:localeConfig/d' -e 's/foregroundServiceType="[^"]*"/foregroundServiceType="mediaProjection"/' \
  src/main/AndroidManifest.xml > $T/aapt-manifest/AndroidManifest.xml
aapt package -f -m -M $T/aapt-manifest/AndroidManifest.xml -S src/main/res "${args[@]}" --auto-add-overlay \
  --extra-packages "$extra" -I $FRAMEWORK -F $T/resources.apk -J $T/generated-sources/r
rm -f $T/generated-sources/r/co/pelrivia/companion/R.java
# androidx.core reads ColorStateListItem_android_lStar, dropped above: it reads the library's lStar.
find $T/generated-sources/r -name R.java -exec sed -i \
  's/^\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=.*$/&\n\1public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;/' {} +
# Robolectric reads the packaged resources and manifest from here.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=co.pelrivia.companion
PROPS
