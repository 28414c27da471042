#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) with the project folder and the local repository.
#   tools/android-deps.txt (group:artifact:version:type[:test]) -> fetched by a generated POM whose every
#     entry excludes its transitive dependencies (androidx POMs name AARs as jars and pin ranges)
#   target/classes, target/test-classes  <- each library's classes (AAR classes.jar and libs/*.jar)
#   target/generated-sources/aapt       <- R.java of every library package that has resources
#   target/app-resources.ap_             <- binary resources + manifest that Robolectric loads
set -euo pipefail
BASE="$1"; REPO="$2"; T="$BASE/target"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$T/deps"
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
  sed -E 's#^([^:]+):([^:]+):([^:]+):([^:]+):?(.*)$#<dependency><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version><type>\4</type><scope>\5</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>#; s#<scope></scope>##' "$BASE/tools/android-deps.txt"
  echo '</dependencies></project>'
} > "$T/deps/pom.xml"
mvn -B -q -f "$T/deps/pom.xml" -Dmaven.repo.local="$REPO" \
  org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
  -Dmdep.useSubDirectoryPerScope=true -Dmdep.prependGroupId=true -DoutputDirectory="$T/aar-files"

rm -rf "$T/aar" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes"
RES_ARGS=(); PKGS=()
for scope in compile test; do
  dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
  for jar in "$T/aar-files/$scope"/*.jar; do
    [ -e "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  for aar in "$T/aar-files/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d="$T/aar/$(basename "$aar" .aar)"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$dest"
    done
    # Only main-scope libraries take part in the app's resource table.
    if [ "$scope" = compile ] && [ -s "$d/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      PKGS+=("$pkg")
      [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
    fi
  done
done

# aapt 1 predates some of what AGP 8 writes into an AAR's res/values:
#  - the <id name="x"/> shorthand: aapt 1 wants <item type="id" name="x"/>;
#  - android:lStar (API 31): aapt 1 links against API 29 framework resources, so drop the references.
find "$T/aar" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar"\s*\/>/d'
{ grep -rlE 'android:lStar' "$T/aar" --include='*.xml' || true; } | xargs -r sed -i -E 's/ android:lStar="[^"]*"//g'

# The same for the manifest: aapt gets a copy without attributes newer than API 29 (Robolectric reads
# the original, named in test_config.properties).
mkdir -p "$T/aapt"
sed -E 's/ android:dataExtractionRules="[^"]*"//' "$BASE/src/main/AndroidManifest.xml" > "$T/aapt/AndroidManifest.xml"

EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/aapt/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  --min-sdk-version 24 --target-sdk-version 35 \
  --extra-packages "$EXTRA" \
  -J "$T/generated-sources/aapt" \
  -F "$T/app-resources.ap_"

# The app package keeps its hand-written R.java: check aapt gave the same ids, then drop aapt's copy.
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
GEN="$T/generated-sources/aapt/${APP_PKG//.//}/R.java"
HAND="$BASE/src/main/java/${APP_PKG//.//}/R.java"
python3 - "$GEN" "$HAND" <<'PY'
import re, sys
gen, hand = (open(p).read() for p in sys.argv[1:3])
def ids(src):
    out, cls = {}, None
    for line in src.splitlines():
        m = re.search(r'class (\w+)', line)
        if m: cls = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m: out[f"{cls}.{m.group(1)}"] = int(m.group(2), 0)
    return out
g, h = ids(gen), ids(hand)
bad = [f"{k}: hand {h[k]:#x} aapt {g.get(k, 0):#x}" for k in h if g.get(k) != h[k]]
if bad:
    sys.exit("R ids differ from the hand-written R.java:\n  " + "\n  ".join(bad))
print(f"aapt ids match the hand-written R.java ({len(h)} ids)")
PY
rm -f "$GEN"
echo "aapt: ${#PKGS[@]} library R packages, $(ls "$T/aar" | wc -l) AARs unpacked"
