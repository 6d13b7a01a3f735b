#!/usr/bin/env python3
"""Unpacks the AARs that copy-dependencies put in TARGET/aars.

- classes.jar and libs/*.jar of each AAR go into TARGET/classes (this module's output, which the
  app's compile, test and Robolectric classpaths use); each META-INF/*.kotlin_module is kept under
  a name of its AAR so that equal names do not clash, and META-INF/services files are joined.
- res/, assets/, R.txt and AndroidManifest.xml go into TARGET/aar/<name>/, the res rewritten for
  aapt v1: <id name="x"/> as <item type="id" name="x"/>, no format on android: attrs of a
  declare-styleable, "@id/x" as "@+id/x" outside values.
- TARGET/aar/libraries.txt lists package and folder of each AAR, one a line.
"""
import os, re, shutil, sys, zipfile, io

target = sys.argv[1]
aars = sorted(f for f in os.listdir(os.path.join(target, "aars")) if f.endswith(".aar"))
out_classes = os.path.join(target, "classes")
out_aar = os.path.join(target, "aar")
stamp = os.path.join(out_aar, "stamp")
key = "\n".join(f"{a} {os.path.getsize(os.path.join(target, 'aars', a))}" for a in aars)
if os.path.exists(stamp) and open(stamp).read() == key:
    sys.exit(0)
shutil.rmtree(out_aar, ignore_errors=True)
os.makedirs(out_aar)
os.makedirs(out_classes, exist_ok=True)

ID = re.compile(r'<id\s+name="([^"]+)"\s*/>')
ATTR = re.compile(r'<attr\b[^>]*>')
FORMAT = re.compile(r'\s+format="[^"]*"')
AT_ID = re.compile(r'"@id/')
services = {}


def unpack_jar(data, name):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.infolist():
            if entry.is_dir():
                continue
            path = entry.filename
            if path.startswith("META-INF/"):
                if path.endswith(".kotlin_module"):
                    path = f"META-INF/{name}-{os.path.basename(path)}"
                elif path.startswith("META-INF/services/"):
                    services.setdefault(path, []).append(jar.read(entry))
                    continue
                else:
                    continue
            dest = os.path.join(out_classes, path)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            with open(dest, "wb") as f:
                f.write(jar.read(entry))


def rewrite(path, values):
    with open(path, encoding="utf-8") as f:
        text = f.read()
    if values:
        new = ATTR.sub(lambda m: FORMAT.sub("", m.group()) if 'name="android:' in m.group() else m.group(),
                       ID.sub(r'<item type="id" name="\1"/>', text))
    else:
        new = AT_ID.sub('"@+id/', text)
    if new != text:
        with open(path, "w", encoding="utf-8") as f:
            f.write(new)


libraries = []
for aar in aars:
    name = aar[:-4]
    folder = os.path.join(out_aar, name)
    with zipfile.ZipFile(os.path.join(target, "aars", aar)) as z:
        for entry in z.infolist():
            path = entry.filename
            if entry.is_dir():
                continue
            if path == "classes.jar" or (path.startswith("libs/") and path.endswith(".jar")):
                unpack_jar(z.read(entry), name)
            elif path.startswith(("res/", "assets/")) or path in ("R.txt", "AndroidManifest.xml"):
                z.extract(entry, folder)
    res = os.path.join(folder, "res")
    for root, _, files in os.walk(res):
        for file in files:
            if file.endswith(".xml"):
                rewrite(os.path.join(root, file), os.path.basename(root).startswith("values"))
    manifest = open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8").read()
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    libraries.append(f"{package}\t{name}")

for path, parts in services.items():
    dest = os.path.join(out_classes, path)
    os.makedirs(os.path.dirname(dest), exist_ok=True)
    with open(dest, "wb") as f:
        f.write(b"\n".join(p.rstrip(b"\n") for p in parts) + b"\n")

with open(os.path.join(out_aar, "libraries.txt"), "w") as f:
    f.write("".join(line + "\n" for line in libraries))
with open(stamp, "w") as f:
    f.write(key)
