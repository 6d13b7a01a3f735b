#!/usr/bin/env python3
"""Generate-sources step of the app module.

1. Stages the sources the build compiles in target/staged-src: all of src/main/java.
2. Runs Debian's aapt over src/main/res and the AARs' resources (android-libs/target/aar): the
   resource table target/resources.ap_, the app's R (tv.vhx, constant fields) into staged-src,
   com.valrebex.player.R with the app's own resources, and each AAR's R (its names, merged values),
   compiled into target/lib-r-classes for the test classpath.
3. Writes com/android/tools/test_config.properties, which points Robolectric at the above.
"""
import glob, os, re, shutil, subprocess, sys

app = os.path.abspath(sys.argv[1])
root = os.path.dirname(app)
target = os.path.join(app, "target")
java_root = os.path.join(root, "src/main/java")
res_dir = os.path.join(root, "src/main/res")
manifest = os.path.join(root, "src/main/AndroidManifest.xml")
aar_dir = os.path.join(root, "android-libs/target/aar")
framework = "/usr/share/android-framework-res/framework-res.apk"
staged = os.path.join(target, "staged-src")

# The first commit's own DAO implementations are the ones compiled: kapt must not see them (Room
# writes its own, which javac would take for duplicates), so they join the sources after kapt, in
# place of Room's copies ("after-kapt").
OWN_DAO_IMPLS = ["tv/vhx/api/client/local/collection/CollectionEmbeddedDao_Impl.java",
                 "tv/vhx/api/client/local/video/subtitle/OfflineSubtitleDao_Impl.java",
                 "tv/vhx/api/client/local/video/subtitle/SubtitleDao_Impl.java"]
if sys.argv[2:] == ["after-kapt"]:
    for source in OWN_DAO_IMPLS:
        generated = os.path.join(target, "generated-sources/kapt/compile", source)
        if os.path.exists(generated):
            os.remove(generated)
        if os.path.exists(os.path.dirname(os.path.join(staged, source))):
            os.symlink(os.path.join(java_root, source), os.path.join(staged, source))
    sys.exit(0)

# 1. sources (and no classes of an earlier build, which the compilers would take over the sources)
shutil.rmtree(staged, ignore_errors=True)
shutil.rmtree(os.path.join(target, "classes"), ignore_errors=True)
shutil.rmtree(os.path.join(target, "maven-status"), ignore_errors=True)
shutil.rmtree(os.path.join(target, "generated-sources/kapt"), ignore_errors=True)
sources = [os.path.relpath(p, java_root) for p in glob.glob(java_root + "/**/*.*", recursive=True)]
for source in sources:
    if source in OWN_DAO_IMPLS:
        continue
    dest = os.path.join(staged, source)
    os.makedirs(os.path.dirname(dest), exist_ok=True)
    os.symlink(os.path.join(java_root, source), dest)

# 2. resources
libraries = []
if os.path.exists(os.path.join(aar_dir, "libraries.txt")):
    libraries = [l.rstrip("\n").split("\t") for l in open(os.path.join(aar_dir, "libraries.txt"))]
assets = os.path.join(target, "merged-assets")
shutil.rmtree(assets, ignore_errors=True)
os.makedirs(assets)
for source in [os.path.join(root, "src/main/assets")] + [os.path.join(aar_dir, n, "assets") for _, n in libraries]:
    if os.path.isdir(source):
        shutil.copytree(source, assets, dirs_exist_ok=True)
symbols = os.path.join(target, "r-txt")
os.makedirs(symbols, exist_ok=True)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-I", framework, "-S", res_dir]
for _, name in libraries:
    if os.path.isdir(os.path.join(aar_dir, name, "res")):
        command += ["-S", os.path.join(aar_dir, name, "res")]
command += ["-A", assets, "-J", staged, "--output-text-symbols", symbols,
            "-F", os.path.join(target, "resources.ap_")]
subprocess.run(command, check=True)

merged = {}  # (type, name) -> (kind, value)
for line in open(os.path.join(symbols, "R.txt")):
    kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
    merged[(rtype, name)] = (kind, value)


def write_r(package, keys, path, final):
    by_type = {}
    for key in sorted(keys):
        if key in merged:
            by_type.setdefault(key[0], []).append(key)
    lines = [f"package {package};", "", "public final class R {"]
    for rtype, entries in sorted(by_type.items()):
        lines.append(f"    public static final class {rtype} {{")
        for _, name in entries:
            kind, value = merged[(rtype, name)]
            value = value.replace("{", "{ ").replace("}", " }") if kind == "int[]" else value
            mod = "final " if final or kind == "int[]" else ""
            lines.append(f"        public static {mod}{kind} {name} = {value};")
        lines.append("    }")
    lines.append("}")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write("\n".join(lines) + "\n")


def own_resources():
    """(type, name) of every resource that src/main/res itself declares."""
    keys = set()
    values_tag = re.compile(r'<(string|color|dimen|style|bool|integer|attr|declare-styleable|string-array|'
                            r'integer-array|array|plurals|item|drawable|fraction)\b([^>]*)>')
    for folder in os.listdir(res_dir) if os.path.isdir(res_dir) else []:
        rtype = folder.split("-")[0]
        for file in os.listdir(os.path.join(res_dir, folder)):
            text = open(os.path.join(res_dir, folder, file), encoding="utf-8", errors="replace").read()
            if rtype == "values":
                for tag, attrs in values_tag.findall(text):
                    name = re.search(r'\bname="([^"]+)"', attrs)
                    if not name:
                        continue
                    name = name.group(1).replace(".", "_")
                    if tag == "item":
                        kind = re.search(r'\btype="([^"]+)"', attrs)
                        tag = kind.group(1) if kind else None
                    tag = {"string-array": "array", "integer-array": "array", "declare-styleable": "styleable"}.get(tag, tag)
                    if tag == "attr" and name.startswith("android:"):
                        continue
                    if tag:
                        keys.add((tag, name))
            else:
                keys.add((rtype, file.split(".")[0]))
            keys.update(("id", i) for i in re.findall(r'"@\+id/([^"]+)"', text))
    styleables = [name + "_" for rtype, name in keys if rtype == "styleable"]
    keys.update(k for k in merged if k[0] == "styleable" and k[1].startswith(tuple(styleables)))
    return keys


write_r("com.valrebex.player", own_resources(), os.path.join(staged, "com/valrebex/player/R.java"), True)

lib_src = os.path.join(target, "lib-r-src")
lib_classes = os.path.join(target, "lib-r-classes")
shutil.rmtree(lib_src, ignore_errors=True)
shutil.rmtree(lib_classes, ignore_errors=True)
packages = {}
for package, name in libraries:
    txt = os.path.join(aar_dir, name, "R.txt")
    if package != "tv.vhx" and os.path.exists(txt):
        keys = packages.setdefault(package, set())
        for line in open(txt):
            parts = line.split(" ")
            if len(parts) >= 3:
                keys.add((parts[1], parts[2]))
for package, keys in packages.items():
    write_r(package, keys, os.path.join(lib_src, package.replace(".", "/"), "R.java"), False)
os.makedirs(lib_classes)
files = glob.glob(lib_src + "/**/R.java", recursive=True)
if files:
    subprocess.run(["javac", "-nowarn", "-d", lib_classes] + files, check=True)

# 3. Robolectric's view of the app
config = os.path.join(target, "test-classes/com/android/tools/test_config.properties")
os.makedirs(os.path.dirname(config), exist_ok=True)
with open(config, "w") as f:
    f.write(f"android_merged_manifest={manifest}\n"
            f"android_merged_assets={assets}\n"
            f"android_resource_apk={os.path.join(target, 'resources.ap_')}\n"
            "android_custom_package=tv.vhx\n")
