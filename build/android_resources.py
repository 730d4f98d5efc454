#!/usr/bin/env python3
"""Puts the AARs' classes on the class path and links the Android resources with Debian's aapt.

Runs in Maven's generate-sources phase, after the AARs are copied to target/aars:
1. each AAR's classes.jar and libs/*.jar are unpacked into target/classes;
2. each AAR's res is copied to target/aar-res with the edits aapt v1 needs;
3. aapt links src/main/res with them into target/resources.ap_ (the package Robolectric loads);
4. the libraries' R classes are compiled into target/classes; the app keeps its committed R.java,
   and the build fails if any id in it differs from the linked table.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
CLASSES = os.path.join(TARGET, "classes")
AAR_RES = os.path.join(TARGET, "aar-res")
GEN = os.path.join(TARGET, "generated-r")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_R = "src/main/java/com/melnevia/agentreminder/R.java"


def unpack_classes(aar, archive):
    for name in archive.namelist():
        if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
            jar_path = os.path.join(TARGET, "aar-jars", os.path.basename(aar) + "-" + os.path.basename(name))
            os.makedirs(os.path.dirname(jar_path), exist_ok=True)
            with open(jar_path, "wb") as out:
                out.write(archive.read(name))
            with zipfile.ZipFile(jar_path) as jar:
                for entry in jar.namelist():
                    if not entry.startswith("META-INF/"):
                        jar.extract(entry, CLASSES)


def fix_values(text, macros):
    for name, value in macros.items():
        text = text.replace("@macro/" + name, value)
    text = re.sub(r"\s*<macro name=\"[^\"]+\">[^<]*</macro>", "", text)
    text = re.sub(r"<id name=", "<item type=\"id\" name=", text)
    text = re.sub(r"(<item type=\"id\" name=\"[^\"]+\"\s*)>\s*</id>", r"\1/>", text)
    text = re.sub(r"<attr [^>]*name=\"android:[^>]*>", lambda m: re.sub(r"\s+format=\"[^\"]*\"", "", m.group(0)), text)
    text = re.sub(r"<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", r'<item type="dimen" name="\1">\2</item>', text)
    text = text.replace('"@id/', '"@+id/')
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    return text


def copy_res(aar, archive):
    names = [n for n in archive.namelist() if n.startswith("res/") and not n.endswith("/")]
    if not names:
        return None
    dest = os.path.join(AAR_RES, os.path.basename(aar)[:-4])
    macros = {}
    for name in names:
        if name.endswith(".xml") and "/values" in name:
            for key, value in re.findall(r"<macro name=\"([^\"]+)\">([^<]*)</macro>", archive.read(name).decode("utf-8")):
                macros[key] = value
    for name in names:
        folder = name.split("/")[1]
        version = re.search(r"-v(\d+)", folder)
        if version and int(version.group(1)) >= 30:
            continue
        path = os.path.join(dest, name[len("res/"):])
        os.makedirs(os.path.dirname(path), exist_ok=True)
        data = archive.read(name)
        if name.endswith(".xml"):
            data = fix_values(data.decode("utf-8"), macros).encode("utf-8")
        with open(path, "wb") as out:
            out.write(data)
    manifest = archive.read("AndroidManifest.xml").decode("utf-8")
    return dest, re.search(r"package=\"([^\"]+)\"", manifest).group(1)


def r_values(path):
    values = {}
    text = open(path, encoding="utf-8").read()
    for block in re.finditer(r"static final class (\w+) \{(.*?)\n    \}", text, re.S):
        for name, value in re.findall(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", block.group(2)):
            values[(block.group(1), name)] = int(value, 0)
    return values


def main():
    os.chdir(ROOT)
    for folder in (AAR_RES, GEN):
        shutil.rmtree(folder, ignore_errors=True)
    os.makedirs(CLASSES, exist_ok=True)
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar"))):
        with zipfile.ZipFile(aar) as archive:
            unpack_classes(aar, archive)
            copied = copy_res(aar, archive)
        if copied:
            res_dirs.append(copied[0])
            if copied[1] not in packages:
                packages.append(copied[1])

    manifest = open("src/main/AndroidManifest.xml", encoding="utf-8").read()
    manifest = re.sub(r"\s*android:foregroundServiceType=\"[^\"]*(systemExempted|specialUse)[^\"]*\"", "", manifest)
    manifest = re.sub(r"\s*android:enableOnBackInvokedCallback=\"[^\"]*\"", "", manifest)
    aapt_manifest = os.path.join(TARGET, "aapt", "AndroidManifest.xml")
    os.makedirs(os.path.dirname(aapt_manifest), exist_ok=True)
    with open(aapt_manifest, "w", encoding="utf-8") as out:
        out.write(manifest)

    os.makedirs(GEN)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", aapt_manifest, "-S", "src/main/res"]
    for folder in res_dirs:
        command += ["-S", folder]
    command += ["-I", FRAMEWORK, "-J", GEN, "--extra-packages", ":".join(packages),
                "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(command, check=True)

    generated_app_r = os.path.join(GEN, "com/melnevia/agentreminder/R.java")
    linked = r_values(generated_app_r)
    wrong = [f"{t}.{n}" for (t, n), v in r_values(APP_R).items() if linked.get((t, n)) != v]
    if wrong:
        sys.exit("R.java ids differ from the linked resource table: " + ", ".join(wrong))
    os.remove(generated_app_r)
    sources = glob.glob(os.path.join(GEN, "**", "R.java"), recursive=True)
    subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "-d", CLASSES] + sources, check=True)


if __name__ == "__main__":
    main()
