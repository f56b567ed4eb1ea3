#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for; run by exec-maven-plugin at generate-sources.

1. Stages src/main/java and the SDK stand-in stubs/sdk into target/build-src, leaving out the
   files pom.xml lists as not yet in the build (kotlinc and javac compile the staged tree).
2. Unpacks each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
   target/test-classes), and its res/ into target/aar-res, rewritten for aapt1.
3. Runs Debian's aapt over the app's and the libraries' resources: R.java for the app, R.txt and
   target/resources.ap_, which Robolectric loads.
4. Writes each library's R class from its own R.txt with the ids of the app's R.txt.
5. Writes Robolectric's test_config.properties.

Usage: prepare.py BASEDIR TARGETDIR "EXCLUDED SOURCES..."
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.callelia.cycliqpluskaroo"


def stage_sources(base, target, excluded):
    src = os.path.join(base, "src/main/java")
    out = os.path.join(target, "build-src")
    shutil.rmtree(out, ignore_errors=True)
    # The Karoo SDK stand-in: the app compiles against it (no registry serves the SDK).
    shutil.copytree(os.path.join(base, "stubs/sdk"), out)
    missing = [e for e in excluded if not os.path.exists(os.path.join(src, e))]
    if missing:
        sys.exit("excluded sources that do not exist: %s" % missing)
    skip = set(os.path.normpath(e) for e in excluded)
    for root, _, files in os.walk(src):
        for name in files:
            rel = os.path.normpath(os.path.relpath(os.path.join(root, name), src))
            if rel in skip:
                continue
            dest = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            shutil.copy2(os.path.join(root, name), dest)
    return out


def aar_name(path):
    return os.path.basename(path)[:-len(".aar")]


def unpack_classes(aar, classes_dir, stamp_dir):
    stamp = os.path.join(stamp_dir, aar_name(aar) + ".classes")
    if os.path.exists(stamp) and os.path.exists(classes_dir):
        return
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for j in jars:
            tmp = os.path.join(stamp_dir, "tmp.jar")
            with open(tmp, "wb") as f:
                f.write(z.read(j))
            with zipfile.ZipFile(tmp) as jz:
                for n in jz.namelist():
                    if n.endswith("/") or n.endswith("module-info.class"):
                        continue
                    dest = os.path.join(classes_dir, n)
                    os.makedirs(os.path.dirname(dest), exist_ok=True)
                    with open(dest, "wb") as f:
                        f.write(jz.read(n))
            os.remove(tmp)
    open(stamp, "w").close()


def rewrite_for_aapt1(res):
    """aapt2-only syntax in library resources, rewritten to what aapt1 reads."""
    macros, fractions = {}, set()
    for f in glob.glob(os.path.join(res, "values*/*.xml")):
        text = open(f, encoding="utf-8").read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = value.strip()
        fractions.update(re.findall(r'<dimen name="([^"]+)">-?[0-9.]+%p?</dimen>', text))
    for f in glob.glob(os.path.join(res, "*/*.xml")):
        text = open(f, encoding="utf-8").read()
        new = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
        new = re.sub(r'@macro/([A-Za-z0-9_]+)', lambda m: macros[m.group(1)], new)
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
        new = re.sub(r'<attr\b[^>]*name="android:[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), new)
        new = re.sub(r'<dimen name="([^"]+)">(-?[0-9.]+%p?)</dimen>', r'<item name="\1" type="fraction">\2</item>', new)
        new = re.sub(r'@dimen/([A-Za-z0-9_]+)', lambda m: ("@fraction/" if m.group(1) in fractions else "@dimen/") + m.group(1), new)
        if os.path.basename(os.path.dirname(f)).startswith("layout"):
            new = re.sub(r'"@id/', '"@+id/', new)
        if new != text:
            open(f, "w", encoding="utf-8").write(new)


def unpack_res(aar, res_root):
    name = aar_name(aar)
    out = os.path.join(res_root, name)
    manifest = os.path.join(out, "AndroidManifest.xml")
    if not os.path.exists(manifest):
        shutil.rmtree(out, ignore_errors=True)
        os.makedirs(out)
        with zipfile.ZipFile(aar) as z:
            for n in z.namelist():
                if n.endswith("/"):
                    continue
                if n.startswith("res/") or n.startswith("assets/") or n in ("AndroidManifest.xml", "R.txt"):
                    dest = os.path.join(out, n)
                    os.makedirs(os.path.dirname(dest), exist_ok=True)
                    with open(dest, "wb") as f:
                        f.write(z.read(n))
        res = os.path.join(out, "res")
        if os.path.isdir(res):
            rewrite_for_aapt1(res)
    package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
    res = os.path.join(out, "res")
    has_res = os.path.isdir(res) and any(os.listdir(os.path.join(res, d)) for d in os.listdir(res))
    return package, (res if has_res else None), os.path.join(out, "R.txt")


def build_android_stub(base, target):
    """Framework resources newer than Debian's framework-res (API 29) that libraries use, with
    their real ids (build-support/android-stub), as a package named android for aapt's -I."""
    apk = os.path.join(target, "android-stub.apk")
    subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(base, "build-support/android-stub/AndroidManifest.xml"),
                    "-S", os.path.join(base, "build-support/android-stub/res"), "-I", FRAMEWORK, "-F", apk], check=True)
    return apk


def run_aapt(base, target, stub, lib_res, gen):
    assets = os.path.join(base, "src/main/assets")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(base, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK, "-I", stub,
           "-S", os.path.join(base, "src/main/res")]
    for res in lib_res:
        cmd += ["-S", res]
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-J", gen, "--output-text-symbols", target, "-F", os.path.join(target, "resources.ap_")]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit("aapt failed")


def read_symbols(path):
    symbols = {}
    for line in open(path, encoding="utf-8"):
        parts = line.rstrip("\n").split(" ", 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def write_library_r(package, r_txts, app_symbols, gen):
    by_type = {}
    lines = sorted(set(line for r_txt in r_txts for line in open(r_txt, encoding="utf-8")))
    for line in lines:
        parts = line.rstrip("\n").split(" ", 3)
        if len(parts) != 4:
            continue
        kind, rtype, name, value = parts
        if (rtype, name) in app_symbols:
            kind, value = app_symbols[(rtype, name)]
        elif kind == "int[]":
            value = "{ }"
        else:
            value = "0"
        by_type.setdefault(rtype, []).append("    public static %s %s = %s;" % (kind, name, value))
    if not by_type:
        return
    path = os.path.join(gen, package.replace(".", "/"), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write("/* Written by build-support/prepare.py from the library's R.txt. */\npackage %s;\n\npublic final class R {\n" % package)
        for rtype, fields in sorted(by_type.items()):
            f.write("  public static final class %s {\n%s\n  }\n" % (rtype, "\n".join(fields)))
        f.write("}\n")


def write_test_config(base, target):
    out = os.path.join(target, "test-classes/com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(base, "src/main/AndroidManifest.xml"))
        f.write("android_merged_resources=%s\n" % os.path.join(base, "src/main/res"))
        f.write("android_merged_assets=%s\n" % os.path.join(base, "src/main/assets"))
        f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


def main():
    base, target = sys.argv[1], sys.argv[2]
    excluded = sys.argv[3].split() if len(sys.argv) > 3 else []
    gen = stage_sources(base, target, excluded)
    stamps = os.path.join(target, "aar-stamps")
    os.makedirs(stamps, exist_ok=True)
    main_aars = sorted(glob.glob(os.path.join(target, "aar/main/*.aar")))
    main_names = set(os.path.basename(a) for a in main_aars)
    test_aars = [a for a in sorted(glob.glob(os.path.join(target, "aar/test/*.aar"))) if os.path.basename(a) not in main_names]
    for aar in main_aars:
        unpack_classes(aar, os.path.join(target, "classes"), stamps)
    for aar in test_aars:
        unpack_classes(aar, os.path.join(target, "test-classes"), stamps)
    libraries = [unpack_res(aar, os.path.join(target, "aar-res")) for aar in main_aars]
    stub = build_android_stub(base, target)
    run_aapt(base, target, stub, [res for _, res, _ in libraries if res], gen)
    app_symbols = read_symbols(os.path.join(target, "R.txt"))
    r_txts = {}
    for package, _, r_txt in libraries:
        if package != APP_PACKAGE and os.path.exists(r_txt):
            r_txts.setdefault(package, []).append(r_txt)
    for package, files in r_txts.items():
        write_library_r(package, files, app_symbols, gen)
    write_test_config(base, target)


if __name__ == "__main__":
    main()
