#!/usr/bin/env python3
"""Flatten the dependency graph of Android (AAR) libraries for a plain Maven build.

Maven cannot resolve AndroidX/Play-services graphs by itself: their POMs name AAR
artifacts without <type>aar</type> (Maven then looks for a .jar that does not exist),
KMP "root" modules have no artifact file at all, and same-group pins like [1.7.8]
make Maven's conflict resolution fail.  This script walks the POMs itself with
Gradle-like rules (highest version wins, POM <dependencyManagement> = constraints),
and writes a flat list of <dependency> elements (AARs with <type>aar</type>; every artifact
whose POM has no <parent> with <exclusions>*:*</exclusions>, as its dependencies are listed
too; nothing for KMP root modules, whose files hold no JVM classes) between the markers
    <!-- BEGIN aardeps -->  ...  <!-- END aardeps -->
of the given pom.xml.  Only needed when versions change; the build itself never runs it.

usage: aardeps.py pom.xml roots.txt
roots.txt lines:  [test] group:artifact:version   a library the code uses (test = test scope only)
                  [test] group:artifact           the same, version taken from a bom line
                  bom group:artifact:version      a BOM (e.g. androidx.compose:compose-bom): its
                                                  versions act as Gradle's platform(): they raise
                                                  (never lower) the versions of those artifacts
                  force group:artifact:version    this version, whatever the graph asks for
                  (# starts a comment)
POMs are fetched with `mvn dependency:resolve` on a throw-away pom (Maven Central only).
"""
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET

REPO = os.environ.get("M2_REPO", os.path.expanduser("~/.m2/repository"))
MVN = os.environ.get("MVN", "mvn")
# POMs without a <parent> (all of Google's Android POMs, Kotlin's, kotlinx's) are walked and
# flattened; a POM with a <parent> (junit, guava, ...) is a plain-JVM jar that Maven resolves
# normally: it is listed without exclusions, at the highest version seen.
SKIP = {"org.jetbrains.kotlin:kotlin-stdlib-common", "org.jetbrains.kotlin:kotlin-test-common",
        "org.jetbrains.kotlin:kotlin-test-annotations-common"}


def vkey(v):
    out = []
    for p in re.split(r"[.\-]", v):
        if p.isdigit():
            out.append((2, int(p), ""))
        else:
            q = {"alpha": -4, "beta": -3, "rc": -2}.get(re.sub(r"\d+$", "", p.lower()), -1)
            out.append((1 if q == -1 else 0, q, p))
    return out


def vmax(a, b):
    if a is None:
        return b
    return a if vkey(a) >= vkey(b) else b


def base_version(v):
    v = v.strip()
    if v and v[0] in "[(":
        lo, _, hi = v[1:-1].partition(",")
        return (lo or hi).strip()
    return v


def pom_path(g, a, v):
    return os.path.join(REPO, g.replace(".", "/"), a, v, f"{a}-{v}.pom")


def fetch_poms(coords):
    """Download the .pom of every g:a:v in coords (batch; retries one by one on failure)."""
    need = [c for c in coords if not os.path.exists(pom_path(*c))]
    if not need:
        return
    def run(batch):
        deps = "".join(
            f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
            f"<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
            f"</exclusion></exclusions></dependency>" for g, a, v in batch)
        with tempfile.TemporaryDirectory() as d:
            open(os.path.join(d, "pom.xml"), "w").write(
                '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                '<groupId>tmp</groupId><artifactId>tmp</artifactId><version>1</version><packaging>pom</packaging>'
                f"<dependencies>{deps}</dependencies></project>")
            r = subprocess.run([MVN, "-B", "-q", "-f", os.path.join(d, "pom.xml"),
                                "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve"],
                               capture_output=True, text=True)
            if r.returncode != 0 and os.environ.get("DEBUG"):
                sys.stderr.write(r.stdout[-3000:] + r.stderr[-2000:])
            return r.returncode == 0
    if not run(need) and len(need) > 1:
        for c in need:
            if not os.path.exists(pom_path(*c)):
                run([c])


NS = "{http://maven.apache.org/POM/4.0.0}"


def parse_pom(g, a, v):
    p = pom_path(g, a, v)
    if not os.path.exists(p):
        return None
    root = ET.parse(p).getroot()
    def t(el, name, default=None):
        x = el.find(NS + name)
        return x.text.strip() if x is not None and x.text else default
    props = {"project.version": v, "pom.version": v, "project.groupId": g}
    pe = root.find(NS + "properties")
    if pe is not None:
        for c in pe:
            props[c.tag.replace(NS, "")] = (c.text or "").strip()
    sub = lambda s: re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), s or "")
    info = {"packaging": t(root, "packaging", "jar"), "deps": [], "constraints": [],
            "parent": root.find(NS + "parent") is not None}
    de = root.find(NS + "dependencies")
    for d in (de if de is not None else []):
        if t(d, "optional") == "true" or t(d, "scope", "compile") not in ("compile", "runtime"):
            continue
        info["deps"].append((sub(t(d, "groupId")), sub(t(d, "artifactId")),
                             base_version(sub(t(d, "version", ""))), t(d, "type", "jar"),
                             t(d, "scope", "compile")))
    dm = root.find(NS + "dependencyManagement/" + NS + "dependencies")
    for d in (dm if dm is not None else []):
        if t(d, "scope") == "import":
            continue
        info["constraints"].append((sub(t(d, "groupId")), sub(t(d, "artifactId")),
                                    base_version(sub(t(d, "version", "")))))
    return info


def is_kmp_root(g, a, v, info):
    return any(dg == g and da in (a + "-android", a + "-jvm") for dg, da, dv, *_ in info["deps"])


def resolve(roots):
    """Gradle-like: highest requested version wins; POM dependencyManagement = constraints.
    Iterates until the selection is stable; versions only ever go up."""
    sel = {}
    for scope, g, a, v in roots:
        sel[(g, a)] = vmax(sel.get((g, a)), v)
    sel.update({ga: v for ga, v in FORCE.items() if ga in sel})
    for _ in range(50):
        req, cons, reach = dict(sel), {}, {"main": set(), "test": set()}
        for scope in ("main", "test"):
            frontier = [(g, a) for s, g, a, v in roots if s == scope]
            seen = reach[scope]
            while frontier:
                frontier = [ga for ga in dict.fromkeys(frontier) if ga not in seen]
                seen.update(frontier)
                at = {ga: req[ga] for ga in frontier}   # versions visited in this step
                fetch_poms(list((g, a, v) for (g, a), v in at.items()))
                nxt = []
                for g, a in frontier:
                    v = at[(g, a)]
                    info = parse_pom(g, a, v)
                    if info is None:
                        sys.exit(f"POM not available: {g}:{a}:{v}")
                    if info["parent"]:
                        continue
                    for dg, da, dv, dt, ds in info["deps"]:
                        if f"{dg}:{da}" in SKIP or not dv:
                            continue
                        req[(dg, da)] = vmax(req.get((dg, da)), dv)
                        nxt.append((dg, da))
                    for cg, ca, cv in info["constraints"]:
                        if cv:
                            for suffix in ("", "-android", "-jvm"):
                                cons[(cg, ca + suffix)] = vmax(cons.get((cg, ca + suffix)), cv)
                frontier = nxt
        allreach = reach["main"] | reach["test"]
        new = {}
        for ga in allreach:
            v = vmax(sel.get(ga), req[ga])
            if use_constraints and ga in cons:
                v = vmax(v, cons[ga])
            if ga in BOM:
                v = vmax(v, BOM[ga])
            new[ga] = v
        new.update({ga: v for ga, v in FORCE.items() if ga in new})
        if new == sel:
            return sel, reach["main"]
        sel = new
    sys.exit("resolution did not converge")


use_constraints = os.environ.get("CONSTRAINTS", "1") == "1"
FORCE = {}
BOM = {}   # (g, a) -> version managed by a "bom" line


def main():
    pom, rootsfile = sys.argv[1], sys.argv[2]
    roots = []
    for line in open(rootsfile):
        line = line.split("#")[0].strip()
        if not line:
            continue
        scope = "main"
        if line.startswith("force "):
            g, a, v = line[6:].strip().split(":")
            FORCE[(g, a)] = v
            continue
        if line.startswith("bom "):
            g, a, v = line[4:].strip().split(":")
            fetch_poms([(g, a, v)])
            info = parse_pom(g, a, v)
            if info is None:
                sys.exit(f"BOM not available: {g}:{a}:{v}")
            for cg, ca, cv in info["constraints"]:
                if cv:
                    BOM[(cg, ca)] = vmax(BOM.get((cg, ca)), cv)
            continue
        if line.startswith("test "):
            scope, line = "test", line[5:].strip()
        parts = line.split(":")
        g, a = parts[0], parts[1]
        v = parts[2] if len(parts) > 2 else BOM.get((g, a))
        if not v:
            sys.exit(f"no version for {g}:{a} (give one, or a bom line before it that manages it)")
        roots.append((scope, g, a, v))
    sel, main_set = resolve(roots)
    lines, report = [], []
    for (g, a) in sorted(sel):
        v = sel[(g, a)]
        scope = "" if (g, a) in main_set else "<scope>test</scope>"
        info = parse_pom(g, a, v)
        if not info["parent"]:
            if info["packaging"] == "pom" or is_kmp_root(g, a, v, info):
                report.append(f"  (skipped: KMP root without JVM classes, or a pom) {g}:{a}:{v}")
                continue
            typ = "aar" if info["packaging"] == "aar" else "jar"
            excl = "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>"
        else:
            typ, excl = "jar", ""
        t = "<type>aar</type>" if typ == "aar" else ""
        lines.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId>"
                     f"<version>{v}</version>{t}{scope}{excl}</dependency>")
        report.append(f"  {typ:3} {'test' if scope else 'main'} {g}:{a}:{v}")
    text = open(pom).read()
    block = "<!-- BEGIN aardeps (generated by aardeps.py; do not edit by hand) -->\n" + "\n".join(lines) + "\n    <!-- END aardeps -->"
    new, n = re.subn(r"<!-- BEGIN aardeps.*?<!-- END aardeps -->", lambda m: block, text, flags=re.S)
    if n != 1:
        sys.exit("markers <!-- BEGIN aardeps --> / <!-- END aardeps --> not found in " + pom)
    open(pom, "w").write(new)
    print("\n".join(report))
    print(f"{len(lines)} dependencies written to {pom}")


if __name__ == "__main__":
    main()
