#!/usr/bin/env bash
# Android resource pipeline for a Maven-only build (no Gradle, no Android SDK).
# Called by exec-maven-plugin in generate-sources (args: project folder, build folder), after dependency:copy-dependencies
# has put the main AARs in target/aars/main and all (main+test) AARs in target/aars/all.
#  1. unpack every AAR; classes.jar (+ libs/*.jar) -> target/classes (main) or target/test-classes (test-only)
#  2. copy AAR res, stripping attributes that API 29's framework-res (aapt v1) does not know
#  3. generate values/public.xml from the hand-written R.java files so their ids are kept
#  4. aapt package -> target/res/resources.ap_ (+ R.java for every library package)
#  5. write the merged manifest and com/android/tools/test_config.properties for Robolectric
# Needs: aapt, android-framework-res (Debian), python3, unzip.
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd)
T=$(mkdir -p "${2:-$BASE/target}" && cd "${2:-$BASE/target}" && pwd)
OUT=$T/res
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_RES=$BASE/src/main/res
APP_MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_JAVA=$BASE/src/main/java
# attributes newer than API 29 that aapt v1 cannot resolve against framework-res.apk
STRIP_ATTRS=${STRIP_ATTRS:-lStar}

command -v aapt >/dev/null || { echo "build-res: aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "build-res: $FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

# up-to-date check: inputs = pom, AAR lists, app res, manifest, hand-written R.java files, this script
STAMP=$OUT/.stamp
if [ -f "$STAMP" ] && [ -d "$T/classes/androidx" ] && [ -z "$(find "$BASE/pom.xml" "$T/aars" "$APP_RES" "$APP_MANIFEST" "$APP_JAVA" "$0" \
     -newer "$STAMP" \( -name pom.xml -o -name '*.aar' -o -path "$APP_RES/*" -o -name AndroidManifest.xml -o -name R.java -o -name build-res.sh \) -print -quit)" ]; then
  echo "build-res: up to date"; exit 0
fi

rm -rf "$OUT"; mkdir -p "$OUT/aar" "$OUT/gen-res/values" "$OUT/r-all" "$OUT/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
rm -rf "$T/generated-sources/r"/*

RES_DIRS=(); PKGS=(); TEST_MANIFESTS=()
for aar in "$T"/aars/all/*.aar; do
  name=$(basename "$aar" .aar); d=$OUT/aar/$name
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  if [ -f "$T/aars/main/$name.aar" ]; then dest=$T/classes; else dest=$T/test-classes; TEST_MANIFESTS+=("$d/AndroidManifest.xml"); fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qq -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || [ $? -eq 11 ]
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    for a in $STRIP_ATTRS; do
      grep -rlE "android:$a\b" "$d/res" 2>/dev/null | xargs -r sed -i -E \
        -e "s/ *android:$a=\"[^\"]*\"//g" \
        -e "s#<attr name=\"android:$a\"[[:space:]]*/>##g" \
        -e "s#<item name=\"android:$a\">[^<]*</item>##g" || true
    done
    # aapt2-only syntax -> aapt v1: <id name="x"/> is <item type="id" name="x"/>
    grep -rl '<id name=' "$d/res" 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' || true
    RES_DIRS+=(-S "$d/res")
  fi
done

# public.xml from hand-written R.java files; prints their packages (aapt must not generate those)
OWN_PKGS=$(python3 - "$APP_JAVA" "$APP_RES" "$OUT/gen-res/values/public.xml" <<'PY'
import os, re, sys, glob, xml.etree.ElementTree as ET
java, res, out = sys.argv[1:4]
# resource names in the app's res, keyed by (type, java field name)
names = {}
def add(t, n): names[(t, n.replace('.', '_').replace('-', '_').replace(':', '_'))] = n
for vf in glob.glob(os.path.join(res, 'values*', '*.xml')):
    for el in ET.parse(vf).getroot():
        n = el.get('name')
        if not n: continue
        t = el.tag
        if t == 'item': t = el.get('type')
        t = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': 'styleable'}.get(t, t)
        add(t, n)
        if el.tag == 'declare-styleable':
            for a in el.findall('attr'): add('attr', a.get('name'))
for f in glob.glob(os.path.join(res, '*', '*')):
    t = os.path.basename(os.path.dirname(f)).split('-')[0]
    if t != 'values': add(t, os.path.basename(f).split('.')[0])
for f in glob.glob(os.path.join(res, 'layout*', '*.xml')):
    for m in re.finditer(r'@\+id/([\w.]+)', open(f).read()): add('id', m.group(1))
lines, pkgs, seen = [], [], {}
for rf in sorted(glob.glob(os.path.join(java, '**', 'R.java'), recursive=True)):
    src = open(rf).read()
    m = re.search(r'^\s*package\s+([\w.]+)\s*;', src, re.M)
    if not m or not re.search(r'\bclass\s+R\b', src): continue
    pkgs.append(m.group(1))
    for cm in re.finditer(r'static\s+(?:final\s+)?class\s+(\w+)\s*\{(.*?)(?=\bstatic\s+(?:final\s+)?class\b|\Z)', src, re.S):
        t = cm.group(1)
        if t in ('R', 'styleable'): continue
        for fm in re.finditer(r'int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|-?\d+)\s*;', cm.group(2)):
            f, v = fm.group(1), int(fm.group(2), 0) & 0xffffffff
            n = names.get((t, f))
            if n is None: continue  # an id nothing uses needs no resource
            if (t, n) in seen and seen[(t, n)] != v: sys.exit(f"build-res: R.{t}.{f}: two ids {seen[(t,n)]:#x} and {v:#x}")
            if (t, n) not in seen:
                seen[(t, n)] = v
                lines.append(f'    <public type="{t}" name="{n}" id="0x{v:08x}"/>')
with open(out, 'w') as o:
    o.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(lines) + '\n</resources>\n')
print(' '.join(pkgs))
PY
)

# merged manifest: app manifest + <application> children of test-only AARs (ui-test-manifest's
# ComponentActivity, androidx.test's bootstrap activities). Main AAR manifests are not merged
# (their startup providers/receivers are not wanted under Robolectric).
python3 - "$APP_MANIFEST" "$OUT/AndroidManifest.xml" "${TEST_MANIFESTS[@]}" <<'PY'
import sys, re
app, out, libs = sys.argv[1], sys.argv[2], sys.argv[3:]
text = open(app).read()
pkg = re.search(r'package="([^"]+)"', text).group(1)
extra = []
for lf in libs:
    s = open(lf).read().replace('${applicationId}', pkg)
    m = re.search(r'<application[^>]*?(?<!/)>(.*)</application>', s, re.S)
    if m and m.group(1).strip(): extra.append(f'        <!-- from {lf.split("/")[-2]} -->\n' + m.group(1).strip())
text = text.replace('</application>', '\n'.join(extra) + '\n    </application>')
open(out, 'w').write(text)
PY

EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vxF -f <(printf '%s\n' $OWN_PKGS) | paste -sd: -)
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$APP_MANIFEST" | head -1)
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$OUT/assets/"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$OUT/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S "$OUT/gen-res" -S "$APP_RES" "${RES_DIRS[@]}" \
  -A "$OUT/assets" \
  -J "$OUT/r-all" --extra-packages "$EXTRA" --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"

# stripped framework attrs: styleable index fields S_android_A that library code still reads
# (e.g. androidx.core ColorStateListItem_android_lStar) alias the same-named app attr S_A
python3 - "$OUT/r-all" $STRIP_ATTRS <<'PY'
import os, re, sys
root, attrs = sys.argv[1], sys.argv[2:]
for dp, _, fs in os.walk(root):
    for f in fs:
        p = os.path.join(dp, f); src = open(p).read(); add = []
        for a in attrs:
            for m in re.finditer(r'public static (?:final )?int (\w+)_%s\s*=\s*(\d+);' % a, src):
                s = m.group(1)
                if s.endswith('_android'): continue
                if not re.search(r'\b%s_android_%s\b' % (s, a), src):
                    add.append('        public static final int %s_android_%s = %s;' % (s, a, m.group(2)))
        if add:
            i = src.index('public static final class styleable')
            i = src.index('{', i) + 1
            open(p, 'w').write(src[:i] + '\n' + '\n'.join(add) + src[i:])
PY

# keep R only for library packages; the app's own R.java files are hand-written sources
for p in $OWN_PKGS; do rm -f "$OUT/r-all/${p//.//}/R.java"; done
cp -r "$OUT/r-all/." "$T/generated-sources/r/"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$OUT/AndroidManifest.xml
android_merged_resources=$OUT/gen-res
android_merged_assets=$OUT/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
EOF
touch "$STAMP"
echo "build-res: $(ls "$T"/aars/all/*.aar | wc -l) AARs, $(( ${#RES_DIRS[@]} / 2 )) res dirs, $(echo "$EXTRA" | tr : '\n' | wc -l) library R packages"
