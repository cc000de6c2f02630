#!/usr/bin/env python3
"""Merges the libraries' manifests into the app's, as the Android build does, and prints the result.

usage: merge-manifests.py APP_MANIFEST LIB_MANIFEST...

The app's entries stand; each library adds its permissions and the components of its <application>
(providers such as FirebaseInitProvider and androidx.startup's InitializationProvider, services, receivers,
activities, meta-data). Components of one name are merged into one, their meta-data joined (Firebase's
ComponentDiscoveryService lists each library's registrar). ${applicationId} becomes the app's package;
tools:node="remove" entries are left out and other tools: attributes dropped.
"""
import sys
import xml.etree.ElementTree as ET

ANDROID = "http://schemas.android.com/apk/res/android"
TOOLS = "http://schemas.android.com/tools"
ET.register_namespace("android", ANDROID)
ET.register_namespace("tools", TOOLS)
NAME = "{%s}name" % ANDROID


def key(element):
    return element.tag, element.get(NAME)


def clean(element, package):
    for e in element.iter():
        for attribute in list(e.attrib):
            if attribute.startswith("{%s}" % TOOLS):
                del e.attrib[attribute]
            else:
                e.set(attribute, e.get(attribute).replace("${applicationId}", package))
    return element


def main():
    app = ET.parse(sys.argv[1])
    root = app.getroot()
    package = root.get("package")
    application = root.find("application")
    top = {key(e): e for e in root if e.tag in ("uses-permission", "permission")}
    components = {key(e): e for e in application}
    for path in sys.argv[2:]:
        library = ET.parse(path).getroot()
        for e in library:
            if e.tag in ("uses-permission", "permission") and key(e) not in top:
                top[key(e)] = clean(e, package)
                root.insert(list(root).index(application), e)
        for e in library.findall("application/*"):
            if e.get("{%s}node" % TOOLS) == "remove":
                continue
            clean(e, package)
            if key(e) not in components:
                components[key(e)] = e
                application.append(e)
                continue
            present = {key(c) for c in components[key(e)]}
            for child in e:
                if key(child) not in present:
                    components[key(e)].append(child)
    ET.indent(app)
    sys.stdout.write(ET.tostring(root, encoding="unicode", xml_declaration=True) + "\n")


main()
