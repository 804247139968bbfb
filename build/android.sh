#!/usr/bin/env bash
# Maven's generate-sources step (see pom.xml): copies the sources to compile, unpacks the AARs that
# Maven copied, compiles each app's resources with Debian's aapt, writes the R classes of the
# libraries with each app's final ids, the Robolectric config of each app and the shared BuildConfig.
#   build/android.sh <api base url> "<excluded source paths>" "<compile class path>"
set -euo pipefail
base_url=$1
exclude=${2:-}
classpath=${3:-}
cd "$(dirname "$0")/.."
T=target
A=$T/android
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $FW ]; then
  echo "build/android.sh: needs Debian's aapt and framework-res: apt-get install -y aapt android-framework-res unzip" >&2
  exit 1
fi

# 1. The sources to compile: src/main/java and the stand-ins in stubs/, less the excluded paths.
rm -rf $T/src
mkdir -p $T/src
cp -r src/main/java/. $T/src/
for d in stubs/*/; do [ -d "$d" ] && cp -r "$d." $T/src/; done
find $T/src -type f ! -name '*.kt' ! -name '*.java' -delete
for x in $exclude; do rm -rf "$T/src/$x"; done

# 2. AAR classes: the main ones into target/classes, the test-only ones into target/test-classes.
if [ ! -f $A/unpacked ]; then
  mkdir -p $T/classes $T/test-classes $A/lib
  for aar in $A/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dest=$T/test-classes
    [ -f $A/aar/main/$name.aar ] && dest=$T/classes
    rm -rf $A/lib/$name
    unzip -qo "$aar" -d $A/lib/$name
    for jar in $A/lib/$name/classes.jar $A/lib/$name/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $dest -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
    done
    [ $dest = $T/classes ] || rm -rf $A/lib/$name/res
  done
  touch $A/unpacked
fi

# 3. Library resources, in forms aapt v1 and framework-res (API 29) accept: no -v30+ folders,
#    no android: attributes newer than API 29, no aapt2-only syntax (<macro>, <id>, fractions as
#    dimens, a format on an android: attr in a styleable, @id before @+id).
newer='lStar'
if [ ! -f $A/libres.done ]; then
  rm -rf $A/libres
  for lib in $A/lib/*/; do
    name=$(basename "$lib")
    [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ] || continue
    out=$A/libres/$name
    mkdir -p "$out"
    cp -r "$lib/res/." "$out/"
    rm -rf "$out"/*-v3[0-9]* "$out"/*-v3[0-9]
    macros=$(cat "$out"/values/*.xml 2>/dev/null | grep -o '<macro name="[^"]*">[^<]*</macro>' || true)
    find "$out" -name '*.xml' -print0 | xargs -0 sed -i -E \
      -e "s/ android:($newer)=\"[^\"]*\"//g" -e "/<(item|attr) name=\"android:($newer)\"/d" \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e '/<macro name=/d'
    find "$out" -path '*layout*' -name '*.xml' -print0 | xargs -0 -r sed -i 's#"@id/#"@+id/#g'
    if [ -n "$macros" ]; then
      script=$(echo "$macros" | sed -E 's#<macro name="([^"]*)">([^<]*)</macro>#s|@macro/\1"|\2"|g;s|@macro/\1<|\2<|g;#')
      find "$out" -name '*.xml' -print0 | xargs -0 sed -i "$script"
    fi
  done
  touch $A/libres.done
fi

# 4. Each app: resources.ap_, its R.txt, the libraries' R classes and Robolectric's config.
libres=()
for d in $A/libres/*/; do libres+=(-S "$d"); done
mkdir -p $T/generated-sources/android
for app in app wear; do
  manifest=src/main/$app/AndroidManifest.xml
  [ -f $manifest ] || continue
  out=$A/$app
  rm -rf $out && mkdir -p $out/gen $out/rsrc $out/classpath/com/android/tools
  # The watch's application id (its BuildConfig) differs from its R package.
  appid=()
  [ $app = wear ] && appid=(--rename-manifest-package \
    "$(grep -o 'APPLICATION_ID = "[^"]*"' src/main/java/me/minebex/wear/BuildConfig.java | cut -d'"' -f2)")
  aapt package -f -m --auto-add-overlay -M $manifest -I $FW -S src/main/$app/res "${libres[@]}" \
    "${appid[@]}" -J $out/gen -F $out/resources.ap_ --output-text-symbols $out
  pkg=$(grep -o 'package="[^"]*"' $manifest | head -1 | cut -d'"' -f2)
  # The phone app compiles against the R that aapt writes; the watch keeps its committed R.java.
  if [ $app = app ]; then cp -r $out/gen/. $T/generated-sources/android/; fi
  for lib in $A/lib/*/; do
    [ -f "$lib/R.txt" ] && [ -s "$lib/R.txt" ] || continue
    lpkg=$(grep -o 'package="[^"]*"' "$lib/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ "$lpkg" = "$pkg" ] && continue
    cat "$lib/R.txt" >> "$out/rsrc/$lpkg.txt"
  done
  for txt in $out/rsrc/*.txt; do
    lpkg=$(basename "$txt" .txt)
    mkdir -p "$out/rsrc/${lpkg//.//}"
    awk -v pkg="$lpkg" '
      FNR == NR { key = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[key] = v; next }
      { key = $2 " " $3
        # An index of a dropped newer android: attr (lStar) reads the library attr of that name.
        alt = key; sub(/_android_/, "_", alt)
        if (!(key in val) && $2 == "styleable" && (alt in val)) val[key] = val[alt]
        if (!(key in val) || seen[key]++) next
        if (!($2 in types)) { types[$2] = 1; order[++n] = $2 }
        v = val[key]
        if ($1 == "int[]") { gsub(/[{}]/, "", v); body[$2] = body[$2] "    public static final int[] " $3 " = {" v "};\n" }
        else body[$2] = body[$2] "    public static final int " $3 " = " v ";\n" }
      END {
        print "package " pkg ";\npublic final class R {"
        for (i = 1; i <= n; i++) print "  public static final class " order[i] " {\n" body[order[i]] "  }"
        print "}" }
    ' $out/R.txt "$txt" > "$out/rsrc/${lpkg//.//}/R.java"
  done
  find $out/rsrc -name R.java > $out/rsrc/files
  javac -nowarn -d $out/classpath @$out/rsrc/files
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
    "$PWD/$manifest" "$PWD/$out/resources.ap_" "$pkg" > $out/classpath/com/android/tools/test_config.properties
done

# 5. The Kotlin plugin leaves target/classes, where the AAR classes are, off its class path.
printf -- '-classpath\n%s\n' "$classpath" > $A/kotlin-cp.args

# 6. The shared library's BuildConfig: the backend's base URL is a build setting (-Dapi.baseUrl),
#    which a JVM run (the tests, a start class) may override with the system property api.baseUrl.
mkdir -p $T/generated-sources/android/me/minebex/shared
cat > $T/generated-sources/android/me/minebex/shared/BuildConfig.java <<EOF
package me.minebex.shared;

/** Written by build/android.sh. */
public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String API_BASE_URL = System.getProperty("api.baseUrl", "$base_url");
}
EOF
