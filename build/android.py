#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for, run by the pom through antrun.

  android.py aars BASEDIR  unpacks target/aar-files/*.aar: classes into target/classes, resources patched for aapt 1
  android.py res BASEDIR   runs aapt on the app's and the AARs' resources: R.java, the libraries' R classes, the
                           resource apk and the test_config.properties that Robolectric reads
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def aar_dirs(target):
    return sorted(d for d in glob.glob(os.path.join(os.environ.get("AAR_DIR", os.path.join(target, "aar")), "*"))
                  if os.path.isdir(d))


def unpack_aars(base):
    target = os.path.join(base, "target")
    main = set(os.listdir(os.path.join(target, "aar-files")))
    # The test scope's AARs (androidx.test for Robolectric) go to the test classes only.
    tests = set(os.listdir(os.path.join(target, "aar-test-files"))) - main
    for folder, names, classes in (("aar-files", main, "classes"), ("aar-test-files", tests, "test-classes")):
        for aar in sorted(names):
            unpack(target, os.path.join(target, folder, aar), os.path.join(target, classes))


def unpack(target, aar, classes):
    """Unzips an AAR once into target/aar/NAME (its resources patched for aapt 1), and its classes into the given folder."""
    name = os.path.basename(aar)[:-4]
    out = os.path.join(target, "aar", name)
    fresh = not os.path.isdir(out)
    if fresh:
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    # room-rxjava2's module file is of Kotlin 2.x metadata, which crashes kotlinc 1.7.
                    if entry.endswith("/") or (name.startswith("room-rxjava2") and entry.endswith(".kotlin_module")):
                        continue
                    z.extract(entry, classes)
    for xml in glob.glob(os.path.join(out, "res", "values*", "*.xml")) if fresh else []:
        with open(xml, encoding="utf-8") as f:
            text = f.read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        fixed = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', fixed)
        fixed = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", fixed)
        if fixed != text:
            with open(xml, "w", encoding="utf-8") as f:
                f.write(fixed)


def manifest_package(path):
    with open(path, encoding="utf-8") as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def write_ids(dirs, out):
    """aapt 1 refuses forward @id/ references, which material makes: declare every id once."""
    ids = set()
    for d in dirs:
        for xml in glob.glob(os.path.join(d, "**", "*.xml"), recursive=True):
            with open(xml, encoding="utf-8", errors="replace") as f:
                ids.update(re.findall(r'@\+?id/([A-Za-z0-9_]+)', f.read()))
    os.makedirs(os.path.join(out, "values"), exist_ok=True)
    with open(os.path.join(out, "values", "ids.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n")
        for i in sorted(ids):
            f.write('  <item type="id" name="%s"/>\n' % i)
        f.write("</resources>\n")


def read_symbols(path):
    symbols = {}
    with open(path, encoding="utf-8") as f:
        for line in f:
            parts = line.split(" ", 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_r(package, symbols, wanted, gen):
    by_type = {}
    for key in wanted:
        if key in symbols:
            by_type.setdefault(key[0], []).append(key)
    folder = os.path.join(gen, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as f:
        f.write("package %s;\n\npublic final class R {\n" % package)
        for kind in sorted(by_type):
            f.write("  public static final class %s {\n" % kind)
            for key in sorted(by_type[kind]):
                java_type, value = symbols[key]
                if java_type == "int[]":
                    value = "{" + value.strip("{} ") + "}"
                f.write("    public static %s %s = %s;\n" % (java_type, key[1], value))
            f.write("  }\n")
        f.write("}\n")


def build_res(base):
    target = os.environ.get("BUILD_DIR", os.path.join(base, "target"))
    manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
    app_res = os.path.join(base, "src", "main", "res")
    stub_res = os.path.join(base, "stubs", "res")
    out = os.path.join(target, "android")
    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(out, exist_ok=True)
    aars = [d for d in aar_dirs(target) if os.path.isdir(os.path.join(d, "res"))]
    ids = os.path.join(out, "ids-res")
    res_dirs = [app_res] + ([stub_res] if os.path.isdir(stub_res) else [])
    write_ids(res_dirs + [os.path.join(d, "res") for d in aars], ids)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest]
    for d in res_dirs:
        cmd += ["-S", d]
    for d in aars:
        cmd += ["-S", os.path.join(d, "res")]
    cmd += ["-S", ids, "-I", FRAMEWORK, "-J", gen, "--output-text-symbols", out,
            "-F", os.path.join(out, "resources.ap_")]
    subprocess.run(cmd, check=True)
    symbols = read_symbols(os.path.join(out, "R.txt"))
    app_package = manifest_package(manifest)
    for d in aar_dirs(target):
        r_txt = os.path.join(d, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            package = manifest_package(os.path.join(d, "AndroidManifest.xml"))
            if package != app_package:
                write_r(package, symbols, read_symbols(r_txt).keys(), gen)
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\n" % manifest)
        f.write("android_resource_apk=%s\n" % os.path.join(out, "resources.ap_"))
        f.write("android_custom_package=%s\n" % app_package)


if __name__ == "__main__":
    {"aars": unpack_aars, "res": build_res}[sys.argv[1]](os.path.abspath(sys.argv[2]))
